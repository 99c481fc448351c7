/*
 * Message 17 sends the current time and 13 zero bytes, making a 16-byte body. It reads the lock
 * state, door state and mode, followed by two signed values.
 */
package unnamed;

public class LockStateMessage extends BaseMessage
{
	public byte lockState;
	public byte doorState;
	public byte mode;
	public byte valueA;
	public byte valueB;

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeBytesN(super.currentTimeBytes(), 3);
		byte[] padding = new byte[13];
		writer.writeBytesN(padding, padding.length);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		// The first body byte of the reply is skipped.
		reader.readByte();
		this.lockState = reader.readByte();
		this.doorState = reader.readByte();
		this.mode = reader.readByte();
		this.valueA = reader.readSignedByte();
		this.valueB = reader.readSignedByte();
	}

	public byte getCommandId()
	{
		return 17;
	}
}
