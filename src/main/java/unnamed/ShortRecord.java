/*
 * Packs two kind bytes and a 16-bit value into the 4 bytes given by size.
 */
package unnamed;

public class ShortRecord implements BinarySerializable {
    public static int size = 4;
    public byte kindA = 0;
    public byte kindB= 0;
    public long value = 0L;

    @Override
    public void write(DataWriter writer) {
        writer.writeByte(this.kindA);
        writer.writeByte(this.kindB);
        // Only the low 16 bits of value are written, so 70000 goes out as 4464 and reads back as
        // 4464.
        writer.writeUShort((short)this.value);
    }

    @Override
    public void read(DataReader reader) {
        this.kindA = reader.readByte();
        this.kindB = reader.readByte();
        this.value = reader.readUShort();
    }
}
