/*
 * Message 25 sends a 6-byte MAC, the current time and seven zero bytes, 16 in all. It reads back
 * one count byte.
 */
package unnamed;

public class PairingMessage extends BaseMessage
{
	public byte[] mac = new byte[6];
	public int count;

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeBytesN(this.mac, 6);
		writer.writeBytesN(super.currentTimeBytes(), 3);
		
		byte[] padding = new byte[7];
		writer.writeBytesN(padding, padding.length);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.count = reader.readByte();
	}

	public byte getCommandId()
	{
		return 25;
	}
}
