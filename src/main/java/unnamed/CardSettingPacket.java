/*
 * Setting packet with code 0xAD: encode writes interval, version, name length, flags, padding
 * count, start, end and limit, then the UTF-8 name and that many padding bytes. The reply keeps
 * the first fields' layout but carries the result code where flags were, and adds an extra field
 * and a data length whose bytes are read into data.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * 第三代门禁设置--年、月、周
 */
public class CardSettingPacket extends BasePacket {
    public byte interval = 30;//抽样频率 = 30（对于存款机则表示数据包总个数）
    private byte version = 3;//版本
    private int nameLength;
    private byte flags;
    private byte padding;
    public long startTime;
    public long endTime;
    public long extra;
    public long limit;

    public String name = "";
    public byte[] data = new byte[0]; // 上传的数据

    @Override
    public void encode(DataWriter writer) {
        super.encode(writer);
        // Any exception is only printed, leaving whatever was already written in the writer.
        try {
            byte[] bs = name.getBytes("utf-8");
            nameLength = bs.length;
            // Computed from 18 fixed bytes plus the name bytes, and sent both as a field and as
            // trailing bytes.
            padding = BleUtils.calcPadding(18 + nameLength);
            writer.writeByte(interval);
            writer.writeByte(version);
            writer.writeUShort(nameLength);
            writer.writeByte(flags);
            writer.writeByte(padding);
            writer.writeUInt(startTime);
            writer.writeUInt(endTime);
            writer.writeUInt(limit);

            writer.writeBytes(bs);

            if (padding > 0) {
                writer.writePadding(padding);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void readFrom(DataReader in) {
        super.readFrom(in);
        interval = in.readByte();
        version = in.readByte();
        nameLength = in.readUShort();
        resultCode = in.readByte();
        padding = in.readByte();
        startTime = in.readUInt();
        extra = in.readUInt();
        long dataLen = in.readUInt();

        limit = in.readUInt();

        name = in.readUtf8String(nameLength);
        in.readBytes((int) padding);
        // data is always replaced; a zero length yields an empty array.
        data = readPayload(in, dataLen);
    }

    /**
     * Chunked read of up to 8192 bytes per call that stops early on a null or short chunk.
     */
    private static byte[] readPayload(DataReader in, long length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long left = length;
        while (left > 0) {
            int n = (int) Math.min(left, 8192);
            byte[] chunk = in.readBytes(n);
            if (chunk == null) {
                break;
            }
            out.write(chunk, 0, chunk.length);
            if (chunk.length < n) {
                break;
            }
            left -= n;
        }
        return out.toByteArray();
    }


    @Override
    public byte getCode() {
        return (byte) (0xAD);
    }

}
