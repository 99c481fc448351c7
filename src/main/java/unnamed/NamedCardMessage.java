/*
 * Message 50 sends the name converted to digit bytes, two constant bytes, a 4-byte code and the
 * counter. The reply carries a flag byte and an updated counter.
 */
package unnamed;

public class NamedCardMessage extends BaseMessage
{
	public String name = "";
	public byte[] code = new byte[4];
	public int counter = 0;
	public byte flag = 0;

	public void write(DataWriter writer)
	{
		super.write(writer);
		byte[] nameBytes = TextUtils2.digitsToBytes(this.name);
		writer.writeBytes(nameBytes);
		writer.writeByte((byte)-86);
		writer.writeByte((byte)-35);
		writer.writeBytes(this.code);
		writer.writeUShort(this.counter);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.flag = reader.readByte();
		this.counter = reader.readUShort();
	}

	public byte getCommandId()
	{
		return 50;
	}
}
