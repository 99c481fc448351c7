/*
 * Parses one event from six bytes: year offset from 2000, month, day, hour, minute, then the event
 * type. The date fields become a Date in GMT+8, and valid records whether the month byte was in
 * range.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class EventRecord implements BinarySerializable {
    public Date time;
    public byte eventType;
    public boolean valid;
    public int index;

    @Override
    public void read(DataReader reader) {
        int year = 2000 + reader.readByte();
        byte month = reader.readByte();
        byte day = reader.readByte();
        byte hour = reader.readByte();
        byte minute = reader.readByte();
        // The month byte counts from 1, so 1 becomes Calendar.JANUARY (0); valid is true only for
        // bytes 1 to 12.
        int monthInt = ((int) month) - 1;
        if (monthInt >= Calendar.JANUARY && monthInt <= Calendar.DECEMBER) {
            this.valid = true;
        } else {
            this.valid = false;
        }

        // Calendar is lenient, so an out-of-range value still yields a date: month byte 13 gives
        // monthInt 12, which rolls into January of the next year while valid stays false.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthInt);
        calendar.set(Calendar.DAY_OF_MONTH, (int) day);
        calendar.set(Calendar.HOUR_OF_DAY, (int) hour);
        calendar.set(Calendar.MINUTE, (int) minute);
        calendar.set(Calendar.SECOND, 0);
        this.time = calendar.getTime();

        this.eventType = reader.readByte();
    }

    @Override
    public void write(DataWriter inputStream) {
    }
}
