/*
 * Packet with code 0x60 that sends session key, digest, serial, device number, two rule counts and
 * a mode count, then every DeviceConfig followed by every DataPoint. The reply brings device
 * number, session key, serial, an answer flag, result code, answering entity and 4 reserved bytes.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class SplitRuleListPacket extends SimInfoBase {
    public short ruleCount;
    private short rulesCount;
    private int modeCount;
    public List<DeviceConfig> rules = new ArrayList<>();
    public List<DataPoint> modes = new ArrayList<>();
    public byte[] reserved = new byte[4];

    @Override
    public void encode(DataWriter writer) {
        super.encode(writer);
        // rulesCount follows the rules list, while the public ruleCount is written right after it
        // exactly as the caller set it.
        rulesCount = (short) rules.size();
        modeCount = (int) modes.size();
        digest = computeDigest(simCardNo);

        writer.writeBytes(sessionKey);
        writer.writeBytes(digest);
        writer.writeUInt(settingSerial);
        writer.writeUInt(deviceNo);
        writer.writeUShort(rulesCount);
        writer.writeUShort(ruleCount);

        // The mode count goes out as UInt, unlike the two UShort rule counts.
        writer.writeUInt((long) modeCount);
        for (int i = 0; i < rules.size(); i++) {
            rules.get(i).write(writer);
        }
        for (int i = 0; i < modes.size(); i++) {
            modes.get(i).write(writer);
        }
    }

    @Override
    public void readFrom(DataReader in) {
        super.readFrom(in);
        deviceNo = in.readUInt();
        in.readInto(sessionKey);
        settingSerial = in.readUInt();
        answerFlag = in.readUShort();
        resultCode = (byte) in.readByte();
        answerEntity = (short) in.readByte();

        in.readInto(reserved);
    }

    @Override
    public byte getCode() {
        return 0x60;
    }

}
