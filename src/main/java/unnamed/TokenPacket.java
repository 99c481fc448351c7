package unnamed;

/**
 * Opcode 0x25: 16 zero bytes; the reply is the 12-byte temporary-password token.
 */
public class TokenPacket extends BaseMessage
{
	public byte[] token = new byte[12];

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writePadding(16);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.token = reader.readBytes(12);
	}

	public byte getCommandId()
	{
		return 0x25;
	}
}
