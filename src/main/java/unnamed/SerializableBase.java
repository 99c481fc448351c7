/*
 * Serializes itself into bytes through write and a fresh StreamDataWriter, taking the bytes before
 * close drops the sink.
 */
package unnamed;

public abstract class SerializableBase implements BinarySerializable {
    public byte[] toBytes() {
        DataWriter writer = new StreamDataWriter();
        this.write(writer);

        byte[] buf = writer.toBytes();
        writer.close();

        return buf;
    }
}
