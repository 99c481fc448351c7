/*
 * Key entry that appends 19 bytes after IdentifiedEntry's 34: a 16-byte password, then the type,
 * status and index bytes. The field comments count from the end of the parent layout.
 */
package unnamed;

public class KeyEntry extends IdentifiedEntry{
    public byte[] password=new byte[16];//0
    public byte type=(byte)0;//16
    public byte status=(byte)0;//17
    public byte index=(byte)0;//18

    public KeyEntry(){

    }
    public KeyEntry(byte[] data) {
        DataReader reader = new StreamDataReader(data);
        this.read(reader);
        reader.close();
    }

    /**
     * super.write runs first so the parent fields lead the record, matching super.read in read.
     */
    @Override
    public void write(DataWriter writer) {
        super.write(writer);
        writer.writeBytes(this.password);
        writer.writeByte(this.type);
        writer.writeByte(this.status);
        writer.writeByte(this.index);
    }

    @Override
    public void read(DataReader reader) {
        super.read(reader);
        this.password = reader.readBytes(16);
        this.type=reader.readByte();
        this.status=reader.readByte();
        this.index=reader.readByte();
    }
}
