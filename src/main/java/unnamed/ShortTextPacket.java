/*
 * Writes header B8 08, the text in 12 bytes and two padding bytes, a 16-byte frame; reading does
 * nothing.
 */
package unnamed;

public class ShortTextPacket extends SerializableBase {

    public String text = "";

    @Override
    public void write(DataWriter writer) {
        writer.writeBytes(new byte[] { (byte) 0xB8, (byte) 0x08 });
        writer.writeUtf8String(this.text, 12);
        writer.writePadding(2);
    }

    @Override
    public void read(DataReader reader) {
        // not implemented
    }
}
