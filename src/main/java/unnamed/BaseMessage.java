/*
 * Common base for lock protocol messages. write builds a new frame from the session's address and
 * the subclass's command id, writes it, then writes the id byte. read parses a new frame and takes
 * the next byte as the id. The subclasses here call super first, so their own fields follow this
 * header. Helpers also build date and time byte arrays in the GMT+8 zone for message bodies.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;

public abstract class BaseMessage implements Message2
{
	public Frame frame = new Frame();

	public BaseMessage()
	{
	}

	public void write(DataWriter writer)
	{
		this.frame = new Frame();
		// setKey must have been called before write, or getKey() returns null and this dereference
		// throws NullPointerException.
		frame.address = getKey().address;
		frame.reserved = getCommandId();

		frame.write(writer);

		writer.writeByte(frame.reserved);
	}

	public void read(DataReader reader)
	{
		frame = new Frame();
		frame.read(reader);
		frame.reserved = reader.readByte();
	}

	public int sequence;
	private DeviceSession key;

	public DeviceSession getKey()
	{
		return this.key;
	}

	public void setKey(DeviceSession session)
	{
		this.key = session;
	}

	public byte[] toDateBytes(Calendar calendar)
	{
		byte[] bytes = new byte[6];
		// The year is stored as an offset from 2000, so 2024 becomes 24, and the month is made
		// 1-based.
		bytes[0] = ((byte)(calendar.get(Calendar.YEAR) - 2000 & 0xFF));
		bytes[1] = ((byte)(1 + calendar.get(Calendar.MONTH) & 0xFF));
		bytes[2] = ((byte)(calendar.get(Calendar.DAY_OF_MONTH) & 0xFF));
		bytes[3] = ((byte)(calendar.get(Calendar.HOUR_OF_DAY) & 0xFF));
		bytes[4] = ((byte)(calendar.get(Calendar.MINUTE) & 0xFF));
		bytes[5] = ((byte)(calendar.get(Calendar.SECOND) & 0xFF));
		return bytes;
	}

	public byte[] toTimeBytes(Calendar calendar)
	{
		byte[] bytes = new byte[3];
		bytes[0] = ((byte)(calendar.get(Calendar.HOUR_OF_DAY) & 0xFF));
		bytes[1] = ((byte)(calendar.get(Calendar.MINUTE) & 0xFF));
		bytes[2] = ((byte)(calendar.get(Calendar.SECOND) & 0xFF));
		return bytes;
	}

	public byte[] currentDateBytes()
	{
		return toDateBytes(Calendar.getInstance(TimeZone.getTimeZone("GMT+8")));
	}

	public byte[] currentTimeBytes()
	{
		return toTimeBytes(Calendar.getInstance(TimeZone.getTimeZone("GMT+8")));
	}

	// Maps Calendar.DAY_OF_WEEK (Sunday = 1) to 0-based weekday
	public byte currentWeekday()
	{
		byte[] arr = { -1, 0, 1, 2, 3, 4, 5, 6 };
		// Sunday (1) yields 0 and Saturday (7) yields 6.
		return arr[(Calendar.getInstance(TimeZone.getTimeZone("GMT+8"))
				.get(Calendar.DAY_OF_WEEK))];
	}

	public abstract byte getCommandId();
}
