/*
 * Stores one point's number, update time and 8 raw data bytes, and turns the bytes into text
 * according to a caller-given type code and scale. write and read use the same field order, so a
 * change to one must be made in the other.
 */
package unnamed;

import java.text.DecimalFormat;
import java.util.Date;

public class PointRecord implements BinarySerializable {
    public int pointNo;
    /**
     * Starts as the current time passed through OleDateUtils.addYears with -1, until read replaces
     * it.
     */
    public Date updateTime = OleDateUtils.addYears(new Date(), -1);
    public byte[] data = new byte[8]; // 8

    @Override
    public void write(DataWriter writer) {
        writer.writeUShort(pointNo);
        writer.writeTimestamp(updateTime);
        writer.writeBytes(data);
    }

    @Override
    public void read(DataReader reader) {
        this.pointNo = reader.readUShort();
        this.updateTime = reader.readTimestamp();
        // Fills the existing 8-byte array in place instead of replacing it.
        reader.readInto(this.data);
    }

    /**
     * Types 1 to 7 decode an integer into longValue, which is passed to BleUtils.formatScaled with
     * scale. Types 0, 8 and 9 return stringValue as is, and any other type shows all 8 bytes as
     * hex.
     */
    public String formatValue(int type, byte scale) {
        BinaryBuffer buffer = new BinaryBuffer();
        buffer.setData(this.data);
        // Long.MAX_VALUE marks values that are shown without scaling
        long longValue = Long.MAX_VALUE;
        String stringValue = null;
        switch (type)
        {
            case 0:
                stringValue = "" + buffer.readBoolean(); break;
            case 1:
                longValue = buffer.readUnsignedByte(); stringValue = "" + longValue; break;
            case 2:
                longValue = buffer.readByte(); stringValue = "" + longValue; break;
            case 3:
                longValue = buffer.readUnsignedShort(); stringValue = "" + longValue; break;
            case 4:
                longValue = buffer.readShort(); stringValue = "" + longValue; break;
            case 5:
                longValue = buffer.readUnsignedInt(); stringValue = "" + longValue; break;
            case 6:
                longValue = buffer.readInt(); stringValue = "" + longValue; break;
            case 7:
                longValue = buffer.readLong(); stringValue = "" + longValue; break;
            case 8:
                double doubleValue = buffer.readDouble();
                // The pattern "#" drops the fraction using DecimalFormat's default half-even
                // rounding, e.g. 2.5 gives "2" and 3.5 gives "4".
                stringValue = new DecimalFormat("#").format(doubleValue);
                break;
            case 9:
                Date date = buffer.readDate();
                stringValue = ParseUtils.formatDate(date, "yyyy-MM-dd HH:mm:ss");
                break;
            default:
                stringValue = BleUtils.bytesToHexString(this.data); break;
        }

        String valueText = stringValue;
        // A type 7 value equal to Long.MAX_VALUE cannot be told apart from the marker, so it comes
        // back unscaled.
        if (longValue != Long.MAX_VALUE) {
            valueText = BleUtils.formatScaled(longValue, scale);
        }

        return valueText;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("点号 = " + this.pointNo + "\n");
        buffer.append("更新时间 = " + this.updateTime + "\n");
        buffer.append("数据 = " + BleUtils.bytesToHexString(this.data) + "\n");
        return buffer.toString();
    }
}
