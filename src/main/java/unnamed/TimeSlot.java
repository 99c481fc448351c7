/*
 * Daily time window stored as two 10-byte text times and an enabled flag, 21 bytes in read and
 * write order. The defaults cover the whole day. The times are kept as plain strings, with no
 * parsing or checks.
 */
package unnamed;

public class TimeSlot extends SerializableBase{
    public String startTime="00:00";//0---9
    public String endTime="23:59";//10---19
    public boolean enabled=true;//20
    public TimeSlot(){

    }
    @Override
    public void write(DataWriter writer) {
        writer.writeUtf8String(this.startTime,10);
        writer.writeUtf8String(this.endTime,10);
        writer.writeBoolean(enabled);
    }

    @Override
    public void read(DataReader reader) {
        this.startTime=reader.readUtf8String(10);
        this.endTime=reader.readUtf8String(10);
        this.enabled=reader.readBoolean();
    }
}
