/*
 * A status record of id, index, flag, enabled state and time, written and read in that order. The
 * timestamp defaults to the moment the object is created.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public class StatusRecord2 implements BinarySerializable {
    public long id;
    public int index;
    public byte flag;
    public boolean enabled;
    public Date timestamp = Calendar.getInstance().getTime();

    @Override
    public void write(DataWriter writer) {
        writer.writeUInt(id);
        writer.writeUShort(index);
        writer.writeByte(flag);
        writer.writeBoolean(enabled);
        writer.writeTimestamp(timestamp);
    }

    @Override
    public void read(DataReader reader) {
        id = reader.readUInt();
        index = reader.readUShort();
        flag = reader.readByte();
        enabled = reader.readBoolean();
        timestamp = reader.readTimestamp();
    }
}
