/*
 * Holds which weekdays are selected and converts them to and from one byte through LongBitField,
 * with Sunday at bit 0 through Saturday at bit 6 and a reserved bit 7. describe turns the
 * selection into a short Chinese label.
 */
package unnamed;

/**
 * +-----+-----+-----+-----+-----+-----+-----+-----+
 * | 7   | 6   | 5   | 4   | 3   | 2   | 1   | 0   |
 * |保留 | 周六| 周五| 周四| 周三| 周二| 周一| 周日|
 *
 */
public class WeekPlan {
    public boolean reserved;
    public boolean saturday;
    public boolean friday;
    public boolean thursday;
    public boolean wednesday;
    public boolean tuesday;
    public boolean monday;
    public boolean sunday;

    public byte toByte() {
        // Sunday and Monday alone give 0x03.
        return this.toBits().toByteValue();
    }

    public LongBitField toBits() {
        LongBitField bits = new LongBitField();
        bits.setBit(7, this.reserved);
        bits.setBit(6, this.saturday);
        bits.setBit(5, this.friday);
        bits.setBit(4, this.thursday);
        bits.setBit(3, this.wednesday);
        bits.setBit(2, this.tuesday);
        bits.setBit(1, this.monday);
        bits.setBit(0, this.sunday);
        return bits;
    }

    public void fromByte(byte value) {
        // Every field, including reserved, is overwritten from the byte.
        LongBitField bits = new LongBitField(value);
        reserved = bits.getBit(7);

        saturday = bits.getBit(6);
        friday = bits.getBit(5);
        thursday = bits.getBit(4);

        wednesday = bits.getBit(3);
        tuesday = bits.getBit(2);
        monday = bits.getBit(1);

        sunday = bits.getBit(0);
    }

    public String describe() {
        // The reserved bit is not checked, so 0x7F and 0xFF both give "每天".
        if (this.sunday && this.monday && this.tuesday && this.wednesday && this.thursday && this.friday && this.saturday) {
            return "每天";
        }
        // Days are listed Monday first and Sunday last, each but Sunday followed by two spaces:
        // 0x03 gives "周一  周日" and 0x00 gives an empty string.
        StringBuilder builder = new StringBuilder();
        if (this.monday) {
            builder.append("周一  ");
        }
        if (this.tuesday) {
            builder.append("周二  ");
        }
        if (this.wednesday) {
            builder.append("周三  ");
        }
        if (this.thursday) {
            builder.append("周四  ");
        }
        if (this.friday) {
            builder.append("周五  ");
        }
        if (this.saturday) {
            builder.append("周六  ");
        }
        if (this.sunday) {
            builder.append("周日");
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        // Shows the bits through LongBitField.toString rather than day names.
        return toBits().toString();
    }
}
