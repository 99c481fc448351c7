/*
 * Packet with code 0x62 that sends session key, digest, card id, gateway and target device
 * numbers, split mode and flag, then a point count and each PointSetting in list order. The reply
 * returns the same identifiers plus the result code and an answering byte but no points, so points
 * keeps whatever was set before. toString prints the fields, the result text and then each point.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * 拆分模式 拆分闸机数据
 */
public class SplitPointDataPacket extends SimCardBase {
    public long cardId;
    public long deviceSn; //网关设备号
    public long targetDevice; //目标设备
    public byte splitMode;//拆分模式
    public byte splitFlag;//拆分标志
    public int pointCount;
    public short answer;
    public List<PointSetting> points = new ArrayList<>();

    @Override
    public void encode(DataWriter writer) {
        super.encode(writer);
        // Count and digest are derived here on each encode, so the written count follows the list
        // size rather than a caller-set value.
        pointCount = points.size();
        digest = computeDigest(simCardNo);
        writer.writeBytes(sessionKey);
        writer.writeBytes(digest);
        writer.writeUInt(cardId);
        writer.writeUInt(deviceSn);
        writer.writeUInt(targetDevice);
        writer.writeByte(splitMode);
        writer.writeByte(splitFlag);
        writer.writeUShort((short) pointCount);
        for (int i = 0; i < points.size(); i++) {
            points.get(i).write(writer);
        }
    }

    @Override
    public void readFrom(DataReader in) {
        super.readFrom(in);
        in.readInto(this.sessionKey);
        cardId = in.readUInt();
        deviceSn = in.readUInt();
        targetDevice = in.readUInt();
        splitMode = (byte) in.readByte();
        splitFlag = (byte) in.readByte();
        resultCode = (byte) in.readByte();
        answer = (short) in.readByte();
    }

    @Override
    public String toString() {
        TextBuilder tb = new TextBuilder();
        // The session key is shown in hex; splitFlag is not printed.
        tb.appendWithHex("设置者虚拟卡Id = ", sessionKey);
        tb.append("发起方的设置唯一标志 = " + cardId);
        tb.append("网关设备号 = " + deviceSn);
        tb.append("目标设备 = " + targetDevice);
        tb.append("拆分模式 = " + splitMode);
        tb.append(super.describeResult());
        tb.append("谁应答 = " + answer);
        tb.append("========SplitPointData==========");
        for (PointSetting dp : points) {
            tb.append(dp.toString());
        }
        return tb.toString();
    }

    @Override
    public byte getCode() {
        return 0x62;
    }

}
