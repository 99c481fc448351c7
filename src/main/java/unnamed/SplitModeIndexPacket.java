/*
 * Packet with code 0x61 that sends setting serial, device number, session key, digest, mode index
 * and mode count. The reply returns serial, device number, session key, result code, answering
 * entity, mode index and 4 reserved bytes, but no mode count, so modeCount is left as it was.
 */
package unnamed;

public class SplitModeIndexPacket extends SimInfoBase {
    public int modeIndex;//模式序号
    public int modeCount;//模式计数
    public byte[] reserved = new byte[4];

    @Override
    public void encode(DataWriter writer) {
        super.encode(writer);
        // Recomputed from simCardNo on every encode, so the digest follows the current card
        // number.
        digest = computeDigest(simCardNo);
        writer.writeUInt(settingSerial);
        writer.writeUInt(deviceNo);
        writer.writeBytes(sessionKey);
        writer.writeBytes(digest);
        writer.writeUShort(modeIndex);
        writer.writeUShort(modeCount);
    }

    @Override
    public void readFrom(DataReader in) {
        super.readFrom(in);
        settingSerial = in.readUInt();
        deviceNo = in.readUInt();
        in.readInto(sessionKey);
        resultCode = (byte) in.readByte();
        answerEntity = (short) in.readByte();
        modeIndex = in.readUShort();

        in.readInto(reserved);
    }

    @Override
    public String toString() {
        return super.toString() + "模式索引 = " + modeIndex;
    }

    @Override
    public byte getCode() {
        return 0x61;
    }

}
