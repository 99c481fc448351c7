/*
 * Carries one event as id, kind, count and time; write and read handle these in the same order, so
 * a record written here reads back field for field.
 */
package unnamed;

import java.util.Date;

public class EventRecord2 implements BinarySerializable {
    public long eventId;
    public int eventKind;
    public int eventCount;
    public Date eventTime = OleDateUtils.addYears(new Date(), -1);

    @Override
    public void write(DataWriter writer) {
        writer.writeUInt(eventId);
        writer.writeUShort(eventKind);
        writer.writeUShort(eventCount);
        writer.writeTimestamp(eventTime);
    }

    @Override
    public void read(DataReader reader) {
        eventId = reader.readUInt();
        eventKind = reader.readUShort();
        eventCount = reader.readUShort();
        eventTime = reader.readTimestamp();
    }
}
