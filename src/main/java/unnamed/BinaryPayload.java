/*
 * Holds a record that is only decoded: read takes the mode byte, the level byte, a readUShort
 * count and a 16-byte key, in that order.
 */
package unnamed;

public class BinaryPayload implements BinarySerializable {



    public byte mode = 0;
    public byte level = 0;
    // 计数值
    public int count = 0;
    // 密钥序列
    public byte[] keyBytes = new byte[16];


    public BinaryPayload() {
    }

    @Override
    public void write(DataWriter writer) {
    }

    @Override
    public void read(DataReader reader) {
        mode = reader.readByte();
        level = reader.readByte();
        count = reader.readUShort();
        keyBytes = reader.readBytes(16);
    }

}
