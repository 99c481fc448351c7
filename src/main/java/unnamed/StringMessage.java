/*
 * Message 34 writes its own id byte again, then the current time and 12 zero bytes. It reads a
 * 12-byte UTF-8 string back.
 */
package unnamed;

public class StringMessage extends BaseMessage
{
	public String text;

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeByte((byte)34);
		writer.writeBytesN(super.currentTimeBytes(), 3);
		byte[] padding = new byte[12];
		writer.writeBytesN(padding, padding.length);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.text = reader.readUtf8String(12);
	}

	public byte getCommandId()
	{
		return 34;
	}
}
