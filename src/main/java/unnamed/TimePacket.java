package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Opcode 0x03, the status poll: the 6-byte date of createdAt (now when unset) and 10 zero bytes;
 * the lock answers in clear with its own 6-byte date.
 */
public class TimePacket extends BaseMessage
{
	public Date createdAt;

	public void write(DataWriter writer)
	{
		super.write(writer);
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		if (this.createdAt != null) {
			calendar.setTime(this.createdAt);
		}
		writer.writeBytesN(super.toDateBytes(calendar), 6);
		writer.writePadding(10);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.createdAt = reader.readDateSecond();
	}

	public byte getCommandId()
	{
		return 0x03;
	}
}
