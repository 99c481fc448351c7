/*
 * Message 42 writes firstBlock, two constant bytes and the counter. It reads a 12-byte block into
 * secondBlock, skips the next two bytes, then reads the counter.
 */
package unnamed;

public class KeyMessage extends BaseMessage
{
	public byte[] firstBlock = new byte[12];
	public byte[] secondBlock = new byte[12];
	public int counter;

	public KeyMessage()
	{
	}

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeBytes(firstBlock);
		writer.writeByte((byte)170);
		writer.writeByte((byte)221);
		writer.writeUShort(counter);
	}

	public void read(DataReader reader)
	{ super.read(reader);
		this.secondBlock = reader.readBytes(12);
		reader.readByte();
		reader.readByte();
		this.counter = reader.readUShort();
	}

	public byte getCommandId()
	{
		return 42;
	}
}
