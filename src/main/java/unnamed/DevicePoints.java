/*
 * Holds the point records of one device and moves them through the binary reader and writer. The
 * layout is a timestamp, the device number as an unsigned int, an unsigned short count, then that
 * many PointRecord entries. read rebuilds the list from the count, and toString prints the device,
 * the time and each point.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DevicePoints implements BinarySerializable {
    public long deviceNo;
    public int pointCount;
    public Date updateTime = OleDateUtils.addYears(new Date(),-1);
    public List<PointRecord> points = new ArrayList<PointRecord>();

    @Override
    public void write(DataWriter writer) {
        // The count is taken from the list just before writing, so the header matches the records
        // that follow it.
        pointCount = (short)points.size();
        writer.writeTimestamp(updateTime);
        writer.writeUInt(deviceNo);
        writer.writeUShort(pointCount);
        for (int i = 0; i < points.size(); i++) {
            points.get(i).write(writer);
        }
    }

    @Override
    public void read(DataReader reader) {
        // Fields are read in the same order write emits them, and the list is replaced rather than
        // appended to.
        updateTime = reader.readTimestamp();
        deviceNo = reader.readUInt();
        pointCount = reader.readUShort();
        points = new ArrayList<PointRecord>(pointCount);
        for (int i = 0; i < pointCount; i++) {
            PointRecord rec = new PointRecord();
            rec.read(reader);
            points.add(rec);
        }
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("设备号 = " + deviceNo+"\n");
        result.append("更新时间 = " + updateTime+"\n");
        result.append("数据点数据" +"\n");
        for(PointRecord pt : points){
            result.append(pt.toString()+"\n");
        }
        return result.toString();
    }
}
