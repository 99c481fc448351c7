package unnamed;

import java.io.ByteArrayOutputStream;

public class SessionKeyPacket extends SerializableBase {

    public byte deviceId = (byte) 0x00;
    public byte[] uuid = new byte[16];

    @Override
    public void write(DataWriter writer) {
        writer.writeBytes(new byte[] { (byte) 0xB9, (byte) 0x09 });
        writer.writeByte(deviceId);
        writer.writePadding(13);
    }

    @Override
    public void read(DataReader reader) {
        // The key arrives in two 16-byte frames: 4 bytes after the deviceId in the first, and 12 in
        // the second.
        try {
            byte a, b;
            a = reader.readByte();
            b = reader.readByte();
            ByteArrayOutputStream os = new ByteArrayOutputStream(16);
            // When this header does not match, the rest of the frame is skipped so the next
            // header check starts at the second frame.
            if (a == 55 && b == 36) {
                this.deviceId = reader.readByte();
                byte[] data1 = reader.readBytes(4);
                os.write(data1);
                reader.readBytes(9);

            } else {
                reader.readBytes(14);
            }

            a = reader.readByte();
            b = reader.readByte();
            if (a == 55 && b == 36) {
                byte[] data2 = reader.readBytes(12);
                os.write(data2);
                reader.readBytes(2);
                // Replaced only when both headers match and the full 16-byte key was read.
                if (os.size() == 16) {
                    this.uuid = os.toByteArray();
                }
            }

            os.close();

        } catch (Exception e) {
            // Errors are only printed, and uuid keeps its previous value.
            e.printStackTrace();
        }

    }
}
