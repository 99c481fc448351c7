/*
 * Writes and reads a sequence number, two 16-bit values and two single bytes, in one fixed order
 * that both methods must share.
 */
package unnamed;

public class StatusRecord3 implements BinarySerializable {
    /**
     * Declared long so that an unsigned 32-bit value fits without turning negative.
     */
    public long sequence;
    public int level;
    public int index;
    public byte mode; 
    public byte state; 

    @Override
    public void write(DataWriter writer) {
        writer.writeUInt(this.sequence);
        writer.writeUShort(this.level);
        writer.writeUShort(this.index);
        writer.writeByte(this.mode);
        writer.writeByte(this.state);
    }

    @Override
    public void read(DataReader reader) {
        this.sequence = reader.readUInt();
        this.level = reader.readUShort();
        this.index = reader.readUShort();
        this.mode = reader.readByte();
        this.state = reader.readByte();
    }
}
