/*
 * Message 14 sends the PIN as one byte per digit in a 12-byte field, after the current time. The
 * reply gives a status byte followed by three ignored bytes.
 */
package unnamed;

public class PinMessage extends BaseMessage
{
	public int status;
	public String code;

	public void write(DataWriter writer)
	{
		super.write(writer);
		// The command id is written a second time here, after the header's copy.
		writer.writeByte(getCommandId());
		writer.writeBytesN(super.currentTimeBytes(), 3);
		String digits = this.code;
		// Only the first 12 digits are sent, and a null code throws NullPointerException. An
		// 8-digit code, for example, leaves 4 fill bytes.
		if (digits.length() > 12) {
			digits = this.code.substring(0, 12);
		}
		for (int i = 0; i < digits.length(); i++)
		{
			writer.writeByte((byte)Integer.parseInt(digits.substring(i, i + 1)));
		}
		// Fill the rest of the 12-byte field with 0xFF
		int j = 12 - digits.length();
		for (int i = 0; i < j; i++)
		{
			writer.writeByte((byte)255);
		}
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.status = reader.readByte();
		reader.readByte();
		reader.readByte();
		reader.readByte();
	}

	public byte getCommandId()
	{
		return 14;
	}
}
