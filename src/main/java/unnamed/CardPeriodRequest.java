/*
 * Period-setting request with code 0xAB: encode writes sequence, version, key length, start and
 * end timestamps, four setting bytes, count, offset, the UTF-8 key and padding. The reply is read
 * in another layout, with offset before count, then a data length, the result code and a padding
 * count, followed by the key, the skipped padding and any trailing payload. keyLength is
 * recomputed from key on each encode, so callers cannot set it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Date;

/**
 * 第三代通行时段设置
 */
public class CardPeriodRequest extends BasePacket {

    public long sequence = 0;
    public int version = 4;//服务版本 目前为4
    private int keyLength = 0;//密钥长度

    public Date startDate = new Date();//开始日期
    public Date endDate = new Date();

    public byte status = 0; //4  设置状态 两个方向的状态。0x00--两个方向均限制，0x01--开方向限制，0x10--关方向限制 0x11--均不限制。
    public byte interval = 30;//10  抽样周期 30秒
    public byte level = 3;//8  记录等级 = 3,  3 刷卡事件,正刷,反刷,累计
    // 记录等级  1  正刷
    // 记录等级  2  正刷, 反刷
    // 记录等级  3  刷卡 , 正刷, 反刷,   累积
    // 记录等级  4  刷卡 , 所有状态
    // 记录等级  5  刷卡超短脉冲
    public byte mode = 0;//4 0x00 存在时段
    public long count = 1;//8  总包数
    public long offset = 0;//8  序号
    public String key = "";//密钥

    /**
     * Replaces the field defaults with a window from three years before now to three years after.
     */
    public CardPeriodRequest() {
        startDate = OleDateUtils.addYears(new Date(), -3);
        endDate = OleDateUtils.addYears(new Date(), 3);
    }

    @Override
    public void encode(DataWriter writer) {
        super.encode(writer);
        byte[] bs = TextUtils2.getBytes2(key, "utf-8");
        // Padding covers 36 fixed bytes plus the key's encoded length, so a 5-byte key gives
        // calcPadding(41).
        byte padding = BleUtils.calcPadding(36 + bs.length);
        writer.writeUInt(sequence);
        writer.writeUShort(version);
        // Counts encoded bytes rather than characters: a key of two Chinese characters in UTF-8
        // gives 6.
        keyLength = bs.length;
        writer.writeUShort(keyLength);
        writer.writeTimestamp(startDate);
        writer.writeTimestamp(endDate);
        writer.writeByte(status);
        writer.writeByte(interval);
        writer.writeByte(level);
        writer.writeByte(mode);
        writer.writeUInt(count);
        writer.writeUInt(offset);

        writer.writeBytes(bs);

        if (padding > 0) {
            writer.writePadding(padding);
        }
    }

    @Override
    public void readFrom(DataReader reader) {
        super.readFrom(reader);
        sequence = reader.readUInt();
        version = reader.readUShort();
        keyLength = reader.readUShort();
        startDate = reader.readTimestamp();
        endDate = reader.readTimestamp();
        offset = reader.readUInt();
        count = reader.readUInt();
        long dataLen = reader.readUInt();
        resultCode = (byte) reader.readByte();
        interval = reader.readByte();
        reader.readByte();
        // This byte tells how many bytes to skip after the key; zero or a negative value skips
        // none.
        byte padding = reader.readByte();
        level = reader.readByte();
        mode = (byte) reader.readByte();
        key = reader.readUtf8String(keyLength);
        if (padding > 0)
            reader.readBytes(padding);

        // With a data length of 0 the payload keeps its old value, which is null on a fresh
        // object.
        if (dataLen > 0) {
            payload = readPayload(reader, dataLen);
        }
    }

    /**
     * Reads at most 8192 bytes per call, so a length of 20000 is read as 8192, 8192 and 3616, and
     * stops on a null or short chunk, leaving the result shorter than asked.
     */
    private static byte[] readPayload(DataReader reader, long length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long left = length;
        while (left > 0) {
            int n = (int) Math.min(left, 8192);
            byte[] chunk = reader.readBytes(n);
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

    public byte[] payload; //附加数据

    @Override
    public byte getCode() {
        return (byte) 0xAB;
    }

}
