/*
 * Message 44 sends a 12-byte head, a constant byte, a flag and an unsigned short. It reads the
 * reply in the same layout, but stores the 12 bytes in tail, and the constant byte after them is
 * skipped without any check.
 */
package unnamed;

public class AuthMessage extends BaseMessage
{
	public byte flag;
	public int value;
	public byte[] head = new byte[12];
	public byte[] tail = new byte[12];

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeBytes(this.head);
		writer.writeByte((byte)170);
		writer.writeByte(this.flag);
		writer.writeUShort(this.value);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.tail = reader.readBytes(12);
		reader.readByte();
		this.flag = reader.readByte();
		this.value = reader.readUShort();
	}

	public byte getCommandId()
	{
		return 44;
	}
}
