/*
 * Abstract base that parses a token, device id, serial id, flag and length, then reads dataLen
 * payload bytes into datas. toString dumps all six values. Encoding is left to BasePacket.
 */
package unnamed;

public abstract class XorPacket extends BasePacket {
    @Override
    public void readFrom(DataReader br) {
        super.readFrom(br);
        this.xorToken = br.readUInt();
        this.deviceId = br.readUInt();
        this.serialId = br.readUInt();
        this.flag = br.readUShort();
        this.dataLen = br.readUShort();
        // The payload size comes from the length field read just before, so these two reads must
        // stay in this order.
        this.datas = br.readBytes(this.dataLen);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("XorToken = " + this.xorToken + "\n");
        sb.append("DeviceId = " + this.deviceId + "\n");
        sb.append("SerialId = " + this.serialId + "\n");
        sb.append("Flag = " + this.flag + "\n");
        sb.append("DataLen = " + this.dataLen + "\n");
        sb.append("Datas = " + java.util.Arrays.toString(this.datas) + "\n");
        return sb.toString();
    }

    public long xorToken;
    public long deviceId;
    public long serialId;
    public int flag;
    public int dataLen;
    public byte[] datas;
}
