package unnamed;

/**
 * Opcode 0x1E, alarm on (0xAA) or off (0x55) and 15 zero bytes; the reply result is 0x55 on success.
 */
public class ResetPacket extends BaseMessage
{
	public int value;
	public int result;

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeByte((byte) this.value);
		writer.writePadding(15);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.result = reader.readByte();
	}

	public byte getCommandId()
	{
		return 0x1E;
	}
}
