/*
 * Builds a 16-byte key frame: a two-byte header marking encrypted or plain, the command code, 12
 * key bytes and a trailing zero. Reading does nothing.
 */
package unnamed;

public class KeyPacket extends SerializableBase {

    public boolean encrypted = true;

    public byte commandCode = (byte) 0x00;

    public byte[] keyBytes = new byte[16];

    @Override
    public void write(DataWriter writer) {
        if (this.encrypted) {
            writer.writeBytes(new byte[] { (byte) 0xAA, (byte) 0xAA });
        } else {
            writer.writeBytes(new byte[] { (byte) 0xDD, (byte) 0xDD });
        }

        writer.writeByte(this.commandCode);

        // 只写入后12个字节
        byte[] keyBytesReal = new byte[12];
        // Copies keyBytes[4..15]; keyBytes must hold at least 16 bytes or arraycopy throws.
        System.arraycopy(this.keyBytes, 4, keyBytesReal, 0, keyBytesReal.length);
        writer.writeBytes(keyBytesReal);

        writer.writeByte((byte) 0x00);
    }

    @Override
    public void read(DataReader reader) {
        // not implemented
    }
}
