/*
 * Writes a four-byte header and the label in 12 bytes, a 16-byte frame; title is never written,
 * and reading does nothing.
 */
package unnamed;

public class LabelPacket extends SerializableBase {

    public String title = "";
    public String label = "";

    @Override
    public void write(DataWriter writer) {
        writer.writeBytes(new byte[] { (byte) 0xB3, (byte) 0x03, (byte) 0xB4, (byte) 0x04 });
        writer.writeUtf8String(this.label, 12);
    }

    @Override
    public void read(DataReader reader) {
        // not implemented
    }
}
