/*
 * Serializes text as two 16-byte frames, each starting with the B5 05 header. The text's UTF-8
 * bytes are cut or zero-filled to 28 and split into two halves of 14 bytes. Reading does nothing.
 */
package unnamed;

public class ChunkedTextPacketA extends SerializableBase {

    public String text = "";

    @Override
    public void write(DataWriter writer) {
        try {
            writer.writeBytes(new byte[] { (byte) 0xB5, (byte) 0x05 });

            // 文本截断或补零到28字节，分两段各14字节写出
            byte[] utf8 = this.text.getBytes("utf-8");
            // Truncation counts bytes, so a multi-byte character can be cut at byte 28; "abc"
            // fills 3 bytes and leaves 25 zeros.
            int len = utf8.length < 28 ? utf8.length : 28;
            byte[] data = new byte[28];
            System.arraycopy(utf8, 0, data, 0, len);

            byte[] chunk1 = new byte[14];
            System.arraycopy(data, 0, chunk1, 0, 14);

            byte[] chunk2 = new byte[14];
            System.arraycopy(data, 14, chunk2, 0, 14);

            writer.writeBytes(chunk1);

            writer.writeBytes(new byte[] { (byte) 0xB5, (byte) 0x05 });

            writer.writeBytes(chunk2);

        } catch (Exception e) {
            // getBytes with a charset name throws a checked exception; any failure is only
            // printed, possibly after part of the frames was written.
            e.printStackTrace();
        }
    }

    @Override
    public void read(DataReader reader) {
        // not implemented
    }
}
