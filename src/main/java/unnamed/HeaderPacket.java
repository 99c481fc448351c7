package unnamed;

/**
 * Opcode 0x13, saves a user's schedule: id, 12 name bytes, the 18-byte schedule, padding to 32.
 * Reply: enabled, 0 on success.
 */
public class HeaderPacket extends BaseMessage
{
	public byte kind;
	public String text = "";
	public AccessSchedule header = new AccessSchedule();
	public int enabled;

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeByte(this.kind);
		writer.writeString(this.text, 12);
		this.header.write(writer);
		writer.writePadding(1);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.enabled = reader.readByte();
	}

	public byte getCommandId()
	{
		return 0x13;
	}
}
