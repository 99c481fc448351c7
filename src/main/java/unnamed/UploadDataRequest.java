/*
 * Uploads a device's data points. encode writes the device number, timestamp and item count, then
 * serialises every DataPoint into a separate writer so the block can be prefixed with its byte
 * length. readFrom reads the echoed device number and time, skips a 2-byte field and takes the
 * result code.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UploadDataRequest extends BasePacket {
    public long deviceNo = 0;
    public Date uploadTime = new Date();
    public List<DataPoint> dataItems = new ArrayList();

    @Override
    public void encode(DataWriter bw) {
        super.encode(bw);
        bw.writeUInt(this.deviceNo);
        bw.writeTimestamp(this.uploadTime);
        bw.writeUShort(this.dataItems.size());
        // A second writer is needed because the block's length must be written before its bytes.
        DataWriter bw2 = new StreamDataWriter();
        for (DataPoint it : this.dataItems) {
            // no and kind are cut to one byte each, so a value of 300 is written as 44.
            bw2.writeByte((byte) it.no);
            bw2.writeByte((byte) it.kind);
            bw2.writeBytes(it.valueBytes);
        }
        byte[] bs = bw2.toBytes();
        bw.writeUShort(bs.length);
        bw.writeBytes(bs);
        bw2.close();
        BleUtils.logMessage("上传数据 deviceNo = " + this.deviceNo);
    }

    @Override
    public void readFrom(DataReader br) {
        super.readFrom(br);
        this.deviceNo = br.readUInt();
        this.uploadTime = br.readTimestamp();
        br.readUShort();
        this.resultCode = br.readByte();
        BleUtils.logFormat("上传数据  ResCode = 0x%02X  deviceNo = %d", Byte.valueOf(this.resultCode), Long.valueOf(this.deviceNo));
    }

    @Override
    public byte getCode() {
        return (byte) -90;
    }
}
