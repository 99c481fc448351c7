package unnamed;

/**
 * Opcode 0x23, auto-lock on (1) or off (0) and 15 zero bytes; the reply result is 0x55 on success.
 */
public class AckPacket extends BaseMessage
{
	public byte value;
	public byte result;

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
		return 0x23;
	}
}
