package unnamed;

/**
 * Opcode 0x17, phone unlock: the password (12 bytes), the 3-byte time and a zero byte. The reply
 * comes in clear: mode (the open status) and flags.
 */
public class PasswordPacket extends BaseMessage
{
	public String password = "";
	public int mode;
	public int flags;

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeString(this.password, 12);
		writer.writeBytesN(super.currentTimeBytes(), 3);
		writer.writePadding(1);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.mode = reader.readByte();
		this.flags = reader.readByte();
	}

	public byte getCommandId()
	{
		return 0x17;
	}
}
