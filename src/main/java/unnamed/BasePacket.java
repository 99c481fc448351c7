/*
 * Base of the packet classes here: encode writes a header and then a trailer whose kind holds the
 * subclass's code, and subclasses append their body after calling super. getData pads that output
 * and writes two length fields over fixed bytes near its start, and readFrom reads header and
 * trailer before any subclass fields. Result codes are turned into Chinese messages through a
 * table built on first use.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.util.Hashtable;

/**
 * 包基类
 */
public abstract class BasePacket implements PayloadCodec {

    public HeaderInfo header = new HeaderInfo();
    public ShortRecord trailer = new ShortRecord();
    /**
     * 应答标志
     */
    public byte resultCode;


    /**
     * getCode is called from the constructor, so the subclass's code lands in the trailer before
     * subclass field initializers run; the overrides shown return constants and read no fields.
     */
    public BasePacket() {
        trailer.kindA = getCode();
    }

    /**
     * 写包数据
     *
     * @param writer 数据写入器
     */
    public void encode(DataWriter writer) {
        this.header.write(writer);
        this.trailer.write(writer);
    }

    /**
     * 从输入中读取报文
     *
     * @param reader 数据源
     */
    @Override
    public void readFrom(DataReader reader) {
        this.header.read(reader);
        this.trailer.read(reader);
    }

    @Override
    public byte[] getData() {
        DataWriter writer = new StreamDataWriter(new ArrayByteSink());
        encode(writer);
        byte[] data = writer.toBytes();
        // Output shorter than header plus trailer gives null instead of a frame, so callers must
        // check for null.
        if (data.length < HeaderInfo.SIZE + ShortRecord.size) {
            return null;
        }
        byte padding = BleUtils.calcPadding(data.length - HeaderInfo.SIZE - ShortRecord.size);
        // Padding is zero bytes added to the end of the array; a packet whose code is 0x70 never
        // gets it.
        if (padding > 0 && getCode() != (byte) 0x70) {
            byte[] bt = new byte[data.length + padding];
            System.arraycopy(data, 0, bt, 0, data.length);
            data = bt;
        }
        // Both lengths are taken after padding: with 20 body bytes and a padding of 4, bodyLength
        // is ShortRecord.size + 24 and bodyLength2 is 24.
        int bodyLength = data.length - HeaderInfo.SIZE;
        short bodyLength2 = (short) (data.length - HeaderInfo.SIZE - ShortRecord.size);

        DataWriter w1 = new StreamDataWriter(new ArrayByteSink());
        // The header-excluded length is encoded little-endian and copied over the first bytes of
        // the frame, replacing what the header wrote there.
        w1.setByteOrder(ByteOrder.LITTLE_ENDIAN);
        w1.writeUInt((long) bodyLength);
        byte[] bs = w1.toBytes();

        for (int i = 0; i < bs.length; i++)
            data[i] = bs[i];

        DataWriter w2 = new StreamDataWriter(new ArrayByteSink());
        // The body-only length goes big-endian into the two bytes at positions 12 and 13.
        w2.setByteOrder(ByteOrder.BIG_ENDIAN);
        w2.writeUShort(bodyLength2);
        byte[] bs2 = w2.toBytes();

        data[12] = bs2[0];
        data[13] = bs2[1];

        w2.close();
        writer.close();

        return data;
    }

    private static Hashtable<Integer, String> errorMessages;

    /**
     * 应答代码对应的消息
     *
     * @param code 应答代码
     * @return 消息
     */
    public String getErrorMessage(int code) {
        // Shared by all instances; a code missing from it falls back to its decimal text, so 0x0B
        // gives "11".
        if (errorMessages == null) {
            errorMessages = new Hashtable<Integer, String>();
            errorMessages.put(0x00, "操作成功");
            errorMessages.put(0x01, "资源已经存储");
            errorMessages.put(0x02, "资源不存在");
            errorMessages.put(0x03, "无父类");
            errorMessages.put(0x09, "重复操作");
            errorMessages.put(0x04, "卡片被禁用");
            errorMessages.put(0x05, "卡片过期");
            errorMessages.put(0x06, "错误的硬件绑定");
            errorMessages.put(0x07, "卡片未激活");
            errorMessages.put(0x08, "卡片已经激活不能再次激活");
            errorMessages.put(0x0A, "没有变化");
            errorMessages.put(0x0C, "校验错误");
            errorMessages.put(0xFC, "发送失败");
            errorMessages.put(0xFD, "连接失败");
            errorMessages.put(0xFE, "未连接或者连接被断开");
            errorMessages.put(0xFF, "其他错误");
        }
        String message = errorMessages.get(code);
        if (message == null) {
            return "" + code;
        }
        return message;
    }

    public String getResultMessage() {
        // 应答码按无符号字节查表
        return getErrorMessage(resultCode & 0xFF);
    }

    /**
     * %02X on a byte prints a negative value in unsigned form, so a code of -1 shows as FF beside
     * the 0xFF message.
     */
    public String describeResult() {
        return String.format("应答码 = 0x%02X %s", resultCode, getErrorMessage(resultCode & 0xFF));
    }


    /**
     * Returns null, after printing the stack trace, when the GB2312 charset is unavailable.
     */
    public byte[] toGb2312Bytes(String text) {
        try {
            return text.getBytes("gb2312");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return null;
    }

}
