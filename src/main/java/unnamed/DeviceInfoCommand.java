/*
 * Serializes a device information command: the prefix B0 05, four single-byte settings, a start
 * and end date, name bytes from TextUtils2.parseMacAddress, a 12-byte UTF-8 code, description
 * bytes from TextUtils2.parseHexPaddedTruncated and eight bytes of padding.
 */
package unnamed;

import java.util.Date;

/**
 * 设置或查询设备信息
 */
public class DeviceInfoCommand extends SerializableBase {
    public byte flag = 0x00;
    /**
     * Defaults are 4 for both level and count.
     */
    public byte level = 4;
    public byte count = 4;
    public byte reserved = 0x00;

    public Date startDate = new Date();
    public Date endDate = new Date();

    public String name = "";
    public String code = "";
    public String description = "";

    @Override
    public void write(DataWriter writer) {
        writer.writeByte((byte) 0xB0);
        writer.writeByte((byte) 0x05);
        writer.writeByte(flag);
        writer.writeByte(level);
        writer.writeByte(count);
        writer.writeByte(reserved);

        writer.writeDateMinute(startDate);
        writer.writeDateMinute(endDate);

        byte[] nameBytes = TextUtils2.parseMacAddress(name);
        writer.writeBytes(nameBytes);
        writer.writeUtf8String(code, 12);

        // The description text is converted by TextUtils2.parseHexPaddedTruncated and then written
        // as raw bytes.
        byte[] bytes = TextUtils2.parseHexPaddedTruncated(description);
        writer.writeBytes(bytes);

        writer.writePadding(8);
    }

    @Override
    public void read(DataReader reader) {

    }
}
