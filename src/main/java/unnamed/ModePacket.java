package unnamed;

public class ModePacket extends SerializableBase {

    public byte deviceId = (byte) 0x00;
    public String name = "";

    @Override
    public void write(DataWriter writer) {
        // A 2-byte header, the deviceId and 13 padding bytes, 16 in all.
        writer.writeBytes(new byte[] { (byte) 0xBB, (byte) 0x0B });
        writer.writeByte(deviceId);
        writer.writePadding(13);
    }

    @Override
    public void read(DataReader reader) {
        byte a = reader.readByte();
        byte b = reader.readByte();
        // Reply header 55, 38 carries the deviceId and a 12-byte name.
        if (a == 55 && b == 38) {
            this.deviceId = reader.readByte();
            this.name = reader.readUtf8String(12);
        }
    }

}
