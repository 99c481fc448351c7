/*
 * Parses a pushed data report: device number, point count, status and timestamp, followed by
 * pointCount PointRecord entries read one after another. encode adds nothing beyond BasePacket,
 * and toString lists the header and every record.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataPushRequest extends BasePacket {
    public long deviceNo;
    public int pointCount;
    public int status;
    /**
     * Starts one year before construction time, until readFrom replaces it.
     */
    public Date updateTime = OleDateUtils.addYears(new Date(), -1);
    public List<PointRecord> points = new ArrayList();

    @Override
    public void encode(DataWriter bw) {
        super.encode(bw);
    }

    @Override
    public void readFrom(DataReader br) {
        super.readFrom(br);
        this.deviceNo = br.readUInt();
        this.pointCount = br.readUShort();
        this.status = br.readUShort();
        this.updateTime = br.readTimestamp();
        if (this.pointCount < 0) {
            return;
        }
        // The list is rebuilt on every read, so records from an earlier read are dropped. A count
        // of 0 leaves an empty list.
        this.points = new ArrayList(this.pointCount);
        for (int i = 0; i < this.pointCount; i++) {
            PointRecord record = new PointRecord();
            record.read(br);
            this.points.add(record);
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("数据推送\n");
        sb.append("设备号 = " + this.deviceNo + "\n");
        sb.append("点数 = " + this.pointCount + "\n");
        sb.append("更新时间 = " + this.updateTime + "\n");
        sb.append("点数据 \n");
        for (PointRecord record : this.points) {
            sb.append(record.toString() + "\n");
        }
        return sb.toString();
    }

    @Override
    public byte getCode() {
        return 83;
    }
}
