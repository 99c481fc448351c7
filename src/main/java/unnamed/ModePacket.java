package unnamed;

public class ModePacket extends SerializableBase {

    public byte mode = (byte) 0x00;
    public String label = "";

    @Override
    public void write(DataWriter writer) {
        // A 2-byte header, the mode and 13 padding bytes, 16 in all.
        writer.writeBytes(new byte[] { (byte) 0xBB, (byte) 0x0B });
        writer.writeByte(mode);
        writer.writePadding(13);
    }

    @Override
    public void read(DataReader reader) {
        byte a = reader.readByte();
        byte b = reader.readByte();
        // Reply header 55, 38 carries the mode and a 12-byte label.
        if (a == 55 && b == 38) {
            this.mode = reader.readByte();
            this.label = reader.readUtf8String(12);
        }
    }

}
