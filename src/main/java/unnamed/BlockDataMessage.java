/*
 * Message 24 writes a serial byte, the current GMT+8 time and the 12-byte payload. It reads back a
 * serial byte, a 3-byte header and 12 payload bytes into freshly allocated arrays.
 */
package unnamed;

public class BlockDataMessage extends BaseMessage
{
	public byte sn = -2;
	public byte[] header = new byte[3];
	public byte[] payload = new byte[12];

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeByte(this.sn);
		writer.writeBytesN(super.currentTimeBytes(), 3);
		writer.writeBytesN(this.payload, payload.length);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.sn = reader.readByte();
		this.header = new byte[3];
		reader.readIntoN(this.header, this.header.length);
		this.payload = new byte[12];
		reader.readIntoN(this.payload, this.payload.length);
	}

	public byte getCommandId()
	{
		return 24;
	}
}
