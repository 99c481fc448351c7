/*
 * Base entry with a 34-byte layout: a 16-byte id, the name in 12 UTF-8 bytes and a 6-byte MAC, at
 * the offsets the field comments mark. write and read use the same order, so subclasses append
 * after it.
 */
package unnamed;

public class IdentifiedEntry extends SerializableBase{
    public byte[] id=new byte[16];//0
    public String name="";//16
    public byte[] mac=new byte[6];//28--33

    public IdentifiedEntry(){

    }
    @Override
    public void write(DataWriter writer) {
        writer.writeBytes(this.id);
        writer.writeUtf8String(this.name,12);
        writer.writeBytes(this.mac);
    }

    @Override
    public void read(DataReader reader) {
        this.id=reader.readBytes(16);
        this.name=reader.readUtf8String(12);
        this.mac = reader.readBytes(6);
    }
}
