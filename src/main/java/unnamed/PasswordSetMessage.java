/*
 * Message 27 sends a user number, a digit string, the current time and a zero byte, then reads one
 * result byte.
 */
package unnamed;

public class PasswordSetMessage extends BaseMessage
{
	public int number;
	public String digits;
	public int result;

	public PasswordSetMessage()
	{
	}

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeByte((byte)this.number);
		// Each character becomes one byte, so "123" writes 1, 2, 3. A null or empty string writes
		// 11 zero bytes instead, and a non-digit character throws NumberFormatException.
		if ((this.digits != null) && (!this.digits.equals(""))) {
			for(int i=0; i<this.digits.length(); i++) {
				writer.writeByte((byte)Integer.parseInt(this.digits.substring(i, i+1)));
			}
		} else {
			writer.writeBytesN(new byte[11], 11);
		}
		writer.writeBytesN(super.currentTimeBytes(), 3);
		byte[] padding = new byte[1];
		writer.writeBytesN(padding, padding.length);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.result = reader.readByte();
	}

	public byte getCommandId()
	{
		return 27;
	}
}
