/*
 * Message 54 uses a 12-byte head, a mark, a level and an unsigned-short timestamp in both
 * directions.
 */
package unnamed;

public class TokenMessage extends BaseMessage
{
	public byte[] head = new byte[12];
	public byte mark = -86;
	public byte level;
	public int timestamp;

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeBytes(this.head);
		writer.writeByte(this.mark);
		writer.writeByte(this.level);
		writer.writeUShort(this.timestamp);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		// The existing head array is filled in place, not replaced.
		reader.readInto(this.head);
		this.mark = reader.readByte();
		this.level = reader.readByte();
		this.timestamp = reader.readUShort();
	}

	public byte getCommandId()
	{
		return 54;
	}
}
