/*
 * Message 52 sends a 12-byte head, a mark byte, a level and an unsigned-short timestamp. read
 * parses the same layout, but puts the 12 bytes in body rather than head and overwrites mark with
 * the received byte.
 */
package unnamed;

public class CredentialMessage extends BaseMessage
{
	public LockDevice cardInfo;
	public byte[] head = new byte[12];
	public byte mark = -86;
	public byte level;
	public byte[] body = new byte[12];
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
		this.body = reader.readBytes(12);
		this.mark = reader.readByte();
		this.level = reader.readByte();
		this.timestamp = reader.readUShort();
	}

	public byte getCommandId()
	{
		return 52;
	}
}
