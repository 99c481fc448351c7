/*
 * Packet with code 0x51 whose request sends only a status byte, a zero byte, a name at width 11
 * and 3 padding bytes, so code is not sent. The reply puts the result code before status, and a
 * code at width 6 plus 6 reserved bytes after the name.
 */
package unnamed;

public class ShortStringPacket extends BasePacket {
    private byte status = 0;
    public String name = "";
    public String code = ""; // 代码

    @Override
    public void encode(DataWriter writer) {
        super.encode(writer);
        writer.writeByte(status);
        writer.writeByte((byte) 0);
        writer.writeString(name, 11);
        writer.writePadding(3);
    }

    @Override
    public void readFrom(DataReader in) {
        super.readFrom(in);
        resultCode = in.readByte();
        status = in.readByte();
        name = (String) in.readStringInCharset(11);
        in.readBytes(3);
        code = (String) in.readStringInCharset(6);

        reserved = in.readBytes(6);
    }

    public byte[] reserved = new byte[6];

    @Override
    public byte getCode() {
        return (byte) 0x51;
    }
}
