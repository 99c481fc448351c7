/*
 * Writes a fixed 16-byte command: the prefix AC 01 followed by the values 1 through 14.
 */
package unnamed;

public class SequenceCommand extends SerializableBase {
    @Override
    public void write(DataWriter writer) {
        writer.writeByte((byte) 0xAC);
        writer.writeByte((byte) 0x01);
        for (byte i = 1; i < 15; i++) {
            writer.writeByte((byte) i);
        }
    }

    @Override
    public void read(DataReader reader) {

    }
}
