/*
 * Message 22 sends a constant 1, the channel, 11 zero bytes and the current time. It reads a count
 * and then 15 more bytes that it does not keep.
 */
package unnamed;

public class StatusInfoMessage extends BaseMessage
{
	public int channel;
	public int count;

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeByte((byte)1);
		writer.writeByte((byte)this.channel);
		byte[] padding = new byte[11];
		writer.writeBytesN(padding, padding.length);
		writer.writeBytesN(super.currentTimeBytes(), 3);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.count = reader.readByte();
		byte[] data = new byte[15];
		reader.readIntoN(data, data.length);
	}

	public byte getCommandId()
	{
		return 22;
	}
}
