/*
 * Message 31 sends text in a 12-byte UTF-8 field, then the current time and one zero byte. It
 * reads back a single result byte.
 */
package unnamed;

public class NamedStringMessage extends BaseMessage
{
	public String text;
	public int value;

	public NamedStringMessage()
	{
	}

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeUtf8String(this.text, 12);
		writer.writeBytesN(super.currentTimeBytes(), 3);
		byte[] padding = new byte[1];
		writer.writeBytesN(padding, padding.length);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.value = reader.readByte();
	}

	public byte getCommandId()
	{
		return 31;
	}
}
