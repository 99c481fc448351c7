/*
 * Message 32 sends a user number with the current time. It reads the number back, followed by an
 * 11-byte code.
 */
package unnamed;

public class UserNumberMessage extends BaseMessage
{
	public int number;
	public boolean found = false;
	public String code;

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeByte((byte)this.number);
		writer.writeBytesN(super.currentTimeBytes(), 3);
		byte[] padding = new byte[12];
		writer.writeBytesN(padding, padding.length);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.number = reader.readByte();
		StringBuffer buffer = new StringBuffer();

		// Set when at least one of the 11 digits is non-zero
		int n = 0;
		for (int i = 0; i < 11; i++) {
			byte digit = reader.readByte();
			// Each byte is appended as its signed decimal value, so 5 adds "5", 12 adds "12" and
			// -1 adds "-1".
			buffer.append(digit);
			if (digit == 0) n++;
		}
		this.found = (n != 11);
		this.code = buffer.toString();
	}

	public byte getCommandId()
	{
		return 32;
	}
}
