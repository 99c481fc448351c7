package unnamed;

/**
 * Opcode 0x02, sent and answered in clear: the request carries the session id (the lock builds
 * the session key from it and the frame address), the reply a 16-byte digest encrypted with that
 * key, which becomes the default key.
 */
public class DataPacket extends BaseMessage
{
	public byte[] payload = new byte[16];
	public byte opcode;
	public byte[] digest = new byte[16];

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeBytesN(this.payload, 16);
		writer.writeByte(this.opcode);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.digest = reader.readBytes(16);
	}

	public byte getCommandId()
	{
		return 0x02;
	}
}
