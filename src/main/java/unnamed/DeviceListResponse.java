/*
 * Handles a device list message whose outgoing and incoming layouts differ. encode writes the
 * sizes of entries and records, the hasMore and flags bytes, then each EventRecord2 and each
 * StatusRecord3. readFrom reads a device count, result code, subtype and point count, then
 * deviceCount DevicePoints into devices. toString reports the parsed side.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class DeviceListResponse extends BasePacket {
    public short subType;
    public List<EventRecord2> entries = new ArrayList();
    public boolean hasMore = true;
    public byte flags;
    public List<StatusRecord3> records = new ArrayList();
    private int deviceCount;
    private long pointCount;
    public List<DevicePoints> devices = new ArrayList();

    @Override
    public void encode(DataWriter bw) {
        int i;
        super.encode(bw);
        // The size is narrowed to short first, so 40000 entries become -25536 before reaching
        // writeUShort.
        this.deviceCount = (short) this.entries.size();
        this.pointCount = this.records.size();
        bw.writeUShort(this.deviceCount);
        bw.writeBoolean(this.hasMore);
        bw.writeByte(this.flags);
        bw.writeUInt(this.pointCount);
        for (int i2 = 0; i2 < this.entries.size(); i2++) {
            this.entries.get(i2).write(bw);
        }
        for (i = 0; i < this.records.size(); i++) {
            this.records.get(i).write(bw);
        }
    }

    @Override
    public void readFrom(DataReader br) {
        super.readFrom(br);
        this.deviceCount = br.readUShort();
        this.resultCode = br.readByte();
        this.subType = (short) br.readByte();
        this.pointCount = br.readUInt();
        if (this.deviceCount < 0 || this.pointCount < 0) {
            return;
        }
        // devices is replaced on each read. pointCount is only read and displayed; the records
        // list is not filled from the reply.
        this.devices = new ArrayList(this.deviceCount);
        for (int i = 0; i < this.deviceCount; i++) {
            DevicePoints ss = new DevicePoints();
            ss.read(br);
            this.devices.add(ss);
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("应答码 = " + String.format("0x%02X %s \n", Byte.valueOf(this.resultCode), getResultMessage()));
        sb.append("设备数 = " + this.deviceCount + "\n");
        sb.append("点数 = " + this.pointCount + "\n");
        sb.append("设备数据\n");
        for (DevicePoints ss : this.devices) {
            sb.append(ss.toString() + "\n");
        }
        return sb.toString();
    }

    @Override
    public byte getCode() {
        return (byte) 80;
    }
}
