/*
 * Four values serialized as one byte each, in the order A to D.
 */
package unnamed;

public class SlotBlock implements BinarySerializable {

    public int slotA;
    public int slotB;
    public int slotC;
    public int slotD;

    @Override
    public void write(DataWriter writer) {
        // Only the low 8 bits are written, and read gives back signed bytes, so 200 returns as -56
        // and 256 as 0.
        writer.writeByte((byte) this.slotA);
        writer.writeByte((byte) this.slotB);
        writer.writeByte((byte) this.slotC);
        writer.writeByte((byte) this.slotD);
    }

    @Override
    public void read(DataReader reader) {
        this.slotA = reader.readByte();
        this.slotB = reader.readByte();
        this.slotC = reader.readByte();
        this.slotD = reader.readByte();
    }
}
