package unnamed;

/**
 * Opcode 0x06, one fingerprint enrolment step: user id, mode, step count, name; the reply is the
 * step result.
 */
public class SlotPacket extends BaseMessage
{
	public byte kind;
	public int slot;
	public int channel;
	public String text = "";
	public int value;

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeByte(this.kind);
		writer.writeByte((byte) this.slot);
		writer.writeByte((byte) this.channel);
		writer.writeString(this.text, 12);
		writer.writePadding(1);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.value = reader.readByte();
	}

	public byte getCommandId()
	{
		return 0x06;
	}
}
