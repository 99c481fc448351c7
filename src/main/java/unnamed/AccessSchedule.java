/*
 * Holds a date range and a list of SlotBlock segments, checks them, and converts them to and from
 * a compact byte layout. validate builds both dates in a GMT+8 Calendar and returns the first
 * problem it finds as a message, or null when the range and the first three segments pass. write
 * emits six date bytes followed by every segment in the list, while read always rebuilds exactly
 * three segments.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 刷卡时间表
 *
 */
public class AccessSchedule implements BinarySerializable {
    public int startYear;
    public int startMonth;
    public int startDay;

    public int endYear;
    public int endMonth;
    public int endDay;

    /**
     * Validation needs at least three entries; read replaces the contents with three new ones.
     */
    public List<SlotBlock> segments = new ArrayList<>();

    /**
     * 验证日期和时间段是否合法
     */
    public String validate() {
        // The same calendar is reused for the end date, so hour, minute, second and milliseconds
        // match and only the date parts decide the comparison.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        calendar.set(Calendar.YEAR, startYear);
        // The month fields go straight into Calendar.MONTH, which counts from zero, and a lenient
        // Calendar rolls out-of-range values over instead of failing.
        calendar.set(Calendar.MONTH, startMonth);
        calendar.set(Calendar.DAY_OF_MONTH, startDay);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Date startDate = calendar.getTime();
        calendar.set(Calendar.YEAR, endYear);
        calendar.set(Calendar.MONTH, endMonth);
        calendar.set(Calendar.DAY_OF_MONTH, endDay);
        Date endDate = calendar.getTime();
        // Equal dates pass; only a start later than the end is rejected.
        if (startDate.getTime() > endDate.getTime()) {
            return "起始日期必须小于终止日期";
        }
        if (this.segments.size() < 3) {
            return "时间段错误";
        }
        SlotBlock slot1 = this.segments.get(0);
        SlotBlock slot2 = this.segments.get(1);
        SlotBlock slot3 = this.segments.get(2);
        // Each bound becomes one number, 60 times the first field plus the second, e.g. 8 and 30
        // give 510; starts come from slotA/slotB and ends from slotC/slotD.
        int m1 = 60 * slot1.slotA + slot1.slotB,
                n1 = 60 * slot1.slotC + slot1.slotD;
        int m2 = 60 * slot2.slotA + slot2.slotB,
                n2 = 60 * slot2.slotC + slot2.slotD;
        int m3 = 60 * slot3.slotA + slot3.slotB,
                n3 = 60 * slot3.slotC + slot3.slotD;
        // A segment whose start equals its end passes.
        if (m1 > n1) return "时间段一：起始时间必须小于终止时间";
        if (m2 > n2) return "时间段二：起始时间必须小于终止时间";
        if (m3 > n3) return "时间段三：起始时间必须小于终止时间";
        // Each check tests whether one segment's start or end lies strictly inside another, so
        // segments that only touch, such as 480–720 and 720–840, are accepted.
        if (m1 > m2 && m1 < n2) return "时间段一和时间段二不能重叠";
        if (n1 > m2 && n1 < n2) return "时间段一和时间段二不能重叠";
        if (m1 > m3 && m1 < n3) return "时间段一和时间段三不能重叠";
        if (n1 > m3 && n1 < n3) return "时间段一和时间段三不能重叠";
        if (m2 > m1 && m2 < n1) return "时间段一和时间段二不能重叠";
        if (n2 > m1 && n2 < n1) return "时间段一和时间段二不能重叠";
        if (m2 > m3 && m2 < n3) return "时间段二和时间段三不能重叠";
        if (n2 > m3 && n2 < n3) return "时间段二和时间段三不能重叠";
        if (m3 > m1 && m3 < n1) return "时间段一和时间段三不能重叠";
        if (n3 > m1 && n3 < n1) return "时间段一和时间段三不能重叠";
        if (m3 > m2 && m3 < n2) return "时间段二和时间段三不能重叠";
        if (n3 > m2 && n3 < n2) return "时间段二和时间段三不能重叠";
        return null;
    }

    @Override
    public void write(DataWriter writer) {
        // index: 0-5
        writer.writeByte((byte) (this.startYear - 2000));
        writer.writeByte((byte) this.startMonth);
        writer.writeByte((byte) this.startDay);
        // Years are stored in one byte as the offset from 2000, e.g. 2024 becomes 24; read adds
        // 2000 back.
        writer.writeByte((byte) (this.endYear - 2000));
        writer.writeByte((byte) this.endMonth);
        writer.writeByte((byte) this.endDay);
        // Every segment in the list is written, however many there are.
        for (int i = 0; i < this.segments.size(); i++) {
            this.segments.get(i).write(writer);
        }
    }

    @Override
    public void read(DataReader reader) {
        this.startYear = reader.readByte() + 2000;
        this.startMonth = reader.readByte();
        this.startDay = reader.readByte();
        this.endYear = reader.readByte() + 2000;
        this.endMonth = reader.readByte();
        this.endDay = reader.readByte();
        // Clearing first stops old segments from piling up when one instance reads more than once.
        this.segments.clear();
        for (int i = 0; i < 3; i++) {
            SlotBlock slot = new SlotBlock();
            slot.read(reader);
            this.segments.add(slot);
        }
    }
}
