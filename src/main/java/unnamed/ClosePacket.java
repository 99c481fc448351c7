package unnamed;

/**
 * Opcode 0x1A, double-verification type 0..3 and 15 zero bytes; the reply status is 0x55 on success.
 */
public class ClosePacket extends BaseMessage
{
	public int value;
	public byte status;

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeByte((byte) this.value);
		writer.writePadding(15);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.status = reader.readByte();
	}

	public byte getCommandId()
	{
		return 0x1A;
	}
}
