package unnamed;

/**
 * Opcode 0x35, asks for a user's old BT key: 12 token bytes, status mark (0xAA), level and the
 * u16 sequence, the same both ways.
 */
public class StatusPacket2 extends BaseMessage
{
	public byte[] token = new byte[12];
	public byte status = -86;
	public byte level;
	public int sequence2;

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeBytes(this.token);
		writer.writeByte(this.status);
		writer.writeByte(this.level);
		writer.writeUShort(this.sequence2);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.token = reader.readBytes(12);
		this.status = reader.readByte();
		this.level = reader.readByte();
		this.sequence2 = reader.readUShort();
	}

	public byte getCommandId()
	{
		return 0x35;
	}
}
