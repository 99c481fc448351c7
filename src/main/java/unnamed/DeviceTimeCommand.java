/*
 * Builds and parses a two-block device time command. The first block, prefixed AA 01, carries four
 * setting bytes and two minute-precision dates; the second, prefixed AA 02, carries two date-only
 * values, the name bytes and two trailing bytes. read checks each prefix on its own and skips a
 * block whose prefix does not match, while readLegacy reads a layout without prefixes.
 */
package unnamed;

import java.util.Date;

/**
 * 0xAA 设置或查询设备时间
 */
public class DeviceTimeCommand extends SerializableBase {
    public byte deviceType = 0;
    public byte mode = 4;
    public byte param1 = 0;
    public byte param2 = 0;
    /**
     * Defaults span from 30 minutes before construction to one month after it.
     */
    public Date startDate = OleDateUtils.addMinutes(new Date(), -30);
    public Date endDate = OleDateUtils.addMonths(new Date(), 1);

    public Date startTime = new Date();
    public Date endTime = new Date();
    public String name = "";

    @Override
    public void write(DataWriter writer) {
        writer.writeByte((byte) 0xAA);
        writer.writeByte((byte) 0x01);

        writer.writeByte(deviceType);
        writer.writeByte(mode);
        writer.writeByte(param1);
        writer.writeByte(param2);
        writer.writeDateMinute(startDate);
        writer.writeDateMinute(endDate);

        writer.writeByte((byte) 0xAA);
        writer.writeByte((byte) 0x02);

        writer.writeDateOnly(startTime);
        writer.writeDateOnly(endTime);
        // The name is converted with TextUtils2.parseMacAddress; read turns six bytes back into
        // text with ByteUtils.toHexSkipFirst.
        byte[] nameBytes = TextUtils2.parseMacAddress(name);
        writer.writeBytes(nameBytes);


        // Two zero bytes end the frame; read consumes them as the last two bytes of the second
        // block.
        writer.writeByte((byte) 0x00);
        writer.writeByte((byte) 0);
    }

    @Override
    public void read(DataReader reader) {
        // the second prefix byte is only read when the first one matches
        if ((byte) 0xAA == reader.readByte() && 0x01 == reader.readByte()) {
            this.deviceType = reader.readByte();
            this.mode = reader.readByte();
            this.param1 = reader.readByte();
            this.param2 = reader.readByte();
            this.startDate = reader.readDateMinute();
            this.endDate = reader.readDateMinute();
        }

        // If the first prefix failed, its block's fields were not consumed, so this check reads
        // whatever bytes follow the failed prefix; as above, a wrong first byte leaves the second
        // unread.
        if ((byte) 0xAA == reader.readByte() && 0x02 == reader.readByte()) {
            this.startTime = reader.readDateOnly();
            this.endTime = reader.readDateOnly();
            byte[] nameBytes = reader.readBytes(6);
            this.name = ByteUtils.toHexSkipFirst(nameBytes);
            // Discards the two trailing bytes written after the name.
            reader.readByte();
            reader.readByte();
        }
    }

    /**
     * Reads both blocks back to back with no prefixes, skipping two bytes between the blocks and
     * four after the name.
     */
    public void readLegacy(DataReader reader) {
        this.deviceType = reader.readByte();
        this.mode = reader.readByte();
        this.param1 = reader.readByte();
        this.param2 = reader.readByte();
        this.startDate = reader.readDateMinute();
        this.endDate = reader.readDateMinute();
        reader.readByte();
        reader.readByte();

        this.startTime = reader.readDateOnly();
        this.endTime = reader.readDateOnly();
        byte[] nameBytes = reader.readBytes(6);
        this.name = ByteUtils.toHexSkipFirst(nameBytes);
        reader.readByte();
        reader.readByte();
        reader.readByte();
        reader.readByte();
    }
}
