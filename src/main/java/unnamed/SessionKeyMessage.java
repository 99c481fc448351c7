/*
 * Message 48 has the same layout as message 49, but mark and mode are fields that read overwrites,
 * so a later write echoes the received values.
 */
package unnamed;

public class SessionKeyMessage extends BaseMessage
{
	/**
	 * A fresh random seed is drawn for each instance.
	 */
	public byte[] seed = BleUtils.randomBytes(12);
	public byte mark = -86;
	public byte[] firstPart = new byte[12];
	public byte[] secondPart = new byte[16];
	public int result = 0;
	private byte mode = 1;

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeBytes(this.seed);
		writer.writeByte(this.mark);
		writer.writeByte(this.mode);
		writer.writeUShort(this.result);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.firstPart = reader.readBytes(12);
		this.mark = reader.readByte();
		this.mode = reader.readByte();
		this.result = reader.readUShort();
	}

	public byte getCommandId()
	{
		return 48;
	}
}
