package unnamed;

/**
 * Opcode 0x12, lock enable/disable: mode byte and 15 zero bytes; the reply value is 1 on success.
 */
public class ModePacket2 extends BaseMessage
{
	public int mode;
	public int value;

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeByte((byte) this.mode);
		writer.writePadding(15);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.value = reader.readByte();
	}

	public byte getCommandId()
	{
		return 0x12;
	}
}
