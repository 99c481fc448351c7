package unnamed;

/**
 * Opcode 0x07 (subclasses reuse the layout under 9 and 10): user id and 12 name bytes. Reply:
 * user id, 3 flag bytes, success.
 */
public class LabelPacket2 extends BaseMessage
{
	public byte userId;
	public String userName = "";
	public byte[] flagBytes = new byte[3];
	public boolean success;

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeByte(this.userId);
		writer.writeString(this.userName, 12);
		writer.writePadding(3);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.userId = reader.readByte();
		this.flagBytes = reader.readBytes(3);
		this.success = reader.readBoolean();
	}

	public byte getCommandId()
	{
		return 0x07;
	}
}
