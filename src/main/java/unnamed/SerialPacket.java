/*
 * Sends a fixed 16-byte request: the header, bytes 0 to 6 and seven padding bytes. A reply with
 * header 55, 37 is parsed into five ID bytes and a bit array over them.
 */
package unnamed;

public class SerialPacket extends SerializableBase {

    public byte[] ids = new byte[5];
    public ByteBitArray serialInfo = new ByteBitArray();

    @Override
    public void write(DataWriter writer) {
        writer.writeBytes(new byte[] { (byte) 0xBA, 10 });
        writer.writeBytes(new byte[] { 0, 1, 2, 3, 4, 5, 6 });
        writer.writePadding(7);
    }

    @Override
    public void read(DataReader reader) {
        byte a = reader.readByte();
        byte b = reader.readByte();
        // Any other header consumes only two bytes and leaves ids and serialInfo unchanged.
        if (a == 55 && b == 37) {
            this.ids = reader.readBytes(5);
            this.serialInfo = new ByteBitArray(this.ids);
        }

    }

}
