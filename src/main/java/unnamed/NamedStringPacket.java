/*
 * Request with code 0x55 sends two single bytes, a name at width 11, 3 padding bytes, a code at
 * width 8 and 8 more padding bytes; the reply gives the result code, a reserved byte and a name,
 * leaving code as it was.
 */
package unnamed;

/**
 * 卡号转成卡名称
 */
public class NamedStringPacket extends BasePacket {

    private byte reserved = 0;
    public String name = "";
    public String code = "";

    @Override
    public void encode(DataWriter writer) {
        super.encode(writer);
        writer.writeByte(reserved);
        writer.writeByte((byte) 0);
        writer.writeString(name, 11);
        writer.writePadding(3);
        writer.writeString(code, 8);
        writer.writePadding(8);
    }

    @Override
    public void readFrom(DataReader in) {
        super.readFrom(in);
        resultCode = in.readByte();
        reserved = in.readByte();
        name = (String) in.readStringInCharset(11);
        in.readBytes(3);
    }

    @Override
    public byte getCode() {
        return (byte) 0x55;
    }
}
