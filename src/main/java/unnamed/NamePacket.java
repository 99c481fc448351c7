/*
 * Writes header B2 03 and the name in 14 bytes, one 16-byte frame; reading does nothing.
 */
package unnamed;

public class NamePacket extends SerializableBase {

    public String name = "";

    @Override
    public void write(DataWriter writer) {
        writer.writeBytes(new byte[] { (byte) 0xB2, (byte) 0x03 });
        writer.writeUtf8String(this.name, 14);
    }

    @Override
    public void read(DataReader reader) {
        // not implemented
    }
}
