/*
 * Serializes a point number, a split flag and two bit sets, which go on the wire as a value count
 * plus two 64-bit words. write derives the count and the words from the sets before writing; read
 * takes them from the stream and loads the words back into the sets.
 */
package unnamed;

public class PointSetting implements BinarySerializable {
    public int pointNo;
    public byte splitFlag; 
    private short valueNum; 
    private long flagBits;
    private long dataBits;
    public ExtendedBitSet setFlag; 
    public ExtendedBitSet setData; 

    public PointSetting() {
        this.setFlag = new ExtendedBitSet();
        this.setData = new ExtendedBitSet();
    }

    @Override
    public void write(DataWriter writer)
    {
        // The count sent is the number of bits set in setFlag, recomputed on every write so it
        // cannot fall out of step with the set.
        this.valueNum = (short)this.setFlag.countBits();
        this.flagBits = this.setFlag.toLong();
        this.dataBits = this.setData.toLong();
        writer.writeUShort((short)this.pointNo);
        writer.writeByte(this.splitFlag);
        writer.writeByte((byte)this.valueNum);
        writer.writeLong(this.flagBits);
        writer.writeLong(this.dataBits);
    }

    @Override
    public void read(DataReader reader) {
        this.pointNo = reader.readUShort();
        this.splitFlag = reader.readByte();
        this.valueNum = (short)reader.readByte();
        this.flagBits = reader.readLong();
        this.dataBits = reader.readLong();
        // valueNum is kept as read and is not checked against the restored setFlag.
        this.setFlag.setLong(this.flagBits);
        this.setData.setLong(this.dataBits);
    }

    @Override
    public String toString() {
        TextBuilder builder = new TextBuilder();
        builder.appendLine("PointNo = " + this.pointNo);
        builder.appendLine("SplitFlag = " + this.splitFlag);
        builder.appendLine("ValueNum = " + this.valueNum);
        builder.appendLine("SetFlag = " + this.setFlag.toString());
        builder.appendLine("SetData = " + this.setData.toString());
        return builder.toString();
    }
}
