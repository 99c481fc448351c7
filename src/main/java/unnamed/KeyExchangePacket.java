package unnamed;

/**
 * Opcode 0x2F (device key), registers keyD: 12 random bytes, mark 0xAA, 0, u16 counter. Reply:
 * 12 serial bytes, mark, mode, u16 counter.
 */
public class KeyExchangePacket extends BaseMessage
{
	public byte[] randomKey = BleUtils.randomBytes(12);
	public byte mark = -86;
	public byte mode;
	public int counter;
	public byte[] serial = new byte[12];
	public byte[] secret;

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeBytes(this.randomKey);
		writer.writeByte(this.mark);
		writer.writeByte(this.mode);
		writer.writeUShort(this.counter);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.serial = reader.readBytes(12);
		this.mark = reader.readByte();
		this.mode = reader.readByte();
		this.counter = reader.readUShort();
	}

	public byte getCommandId()
	{
		return 0x2F;
	}
}
