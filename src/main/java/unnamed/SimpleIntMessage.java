/*
 * Message 0 sends a number byte, the current time and 12 zero bytes, and reads one byte into
 * value. The subclasses shown change only the command id.
 */
package unnamed;

public class SimpleIntMessage extends BaseMessage
{
	public int number;
	public int value;

	public SimpleIntMessage()
	{
	}

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeByte((byte)this.number);
		writer.writeBytesN(super.currentTimeBytes(), 3);
		writer.writeBytesN(new byte[12], 12);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.value = reader.readByte();
	}

	public byte getCommandId()
	{
		return 0;
	}
}
