/*
 * A fixed header of serial number, type, flags and value, written and read in little-endian order.
 */
package unnamed;

import java.nio.ByteOrder;

public class HeaderInfo implements BinarySerializable {
    /**
     * Counts 4 + 1 + 1 + 4 bytes for the fields below.
     */
    public static int SIZE = 10;
    public long serialNo = 0;
    public byte type = 0;
    public byte flags = 0;
    public long value = 0;


    @Override
    public void write(DataWriter writer) {
        writer.setByteOrder(ByteOrder.LITTLE_ENDIAN);
        writer.writeUInt(serialNo);
        writer.writeByte(type);
        writer.writeByte(flags);
        writer.writeUInt(value);
        // Resets the writer to big-endian afterwards, whatever order it had before, so data after
        // the header is big-endian; read does the same for the reader.
        writer.setByteOrder(ByteOrder.BIG_ENDIAN);
    }

    @Override
    public void read(DataReader reader) {
        reader.setByteOrder(ByteOrder.LITTLE_ENDIAN);
        serialNo = reader.readUInt();
        type = reader.readByte();
        flags = reader.readByte();
        value = reader.readUInt();
        reader.setByteOrder(ByteOrder.BIG_ENDIAN);
    }
}
