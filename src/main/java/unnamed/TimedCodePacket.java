/*
 * Writes header B1 02, the timestamp as an unsigned integer and the code in 10 bytes; reading does
 * nothing.
 */
package unnamed;

public class TimedCodePacket extends SerializableBase {

    public long timestamp = 0L;

    public String code = "";

    @Override
    public void write(DataWriter writer) {
        writer.writeBytes(new byte[] { (byte) 0xB1, (byte) 0x02 });

        writer.writeUInt(this.timestamp);

        writer.writeUtf8String(this.code, 10);
    }

    @Override
    public void read(DataReader reader) {
        // not implemented
    }
}
