package unnamed;

/**
 * 数据传输-块
 */
public class DataBlockPacket extends BasePacket{

    private byte[] reserved = new byte[4];//保留
    public long timestamp = 0; //时间戳
    public long counter = 0; //计数
    public int version = 4;//协议版本
    /**
     * Sub-kind of the operation: sent in the first reserved byte, answered after the result code.
     */
    public byte subCode = 0;

    public byte[] payload = new byte[16];//数据负载

    @Override
    public void encode(DataWriter writer) {
        super.encode(writer);

        byte[] bs = payload;
        reserved[0] = subCode;
        writer.writeBytes(reserved);
        writer.writeUInt(timestamp);
        writer.writeUInt(counter);
        writer.writeUShort(version);
        writer.writeUShort(bs.length);

        writer.writeBytes(bs);
        // The padding count covers the payload plus the padding byte itself, which is written
        // after the payload.
        byte padding = BleUtils.calcPadding(1 + bs.length);

        writer.writeByte(padding);

        if (padding > 0) {
            writer.writePadding((int) padding);
        }
    }

    @Override
    public void readFrom(DataReader in) {
        super.readFrom(in);
        reserved = in.readBytes(4);
        timestamp = in.readUInt();
        counter = in.readUInt();
        version = in.readUShort();
        // The reply ends with the result code and the sub-kind; payload is not read.
        resultCode = (byte) in.readByte();
        subCode = in.readByte();
    }

    @Override
    public byte getCode() {
        return 0x00;
    }
}
