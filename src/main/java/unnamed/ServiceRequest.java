/*
 * Sends a DeviceInfo2 payload as length-prefixed UTF-8 text and reads only a result code back.
 */
package unnamed;

public class ServiceRequest extends BasePacket {
    public DeviceInfo2 payload = new DeviceInfo2();
    private int dataLength = 0;
    private byte checkValue = 0;
    private byte reserved = 0;

    @Override
    public void encode(DataWriter bw) {
        super.encode(bw);
        String text = this.payload.toText();
        byte[] bs = TextUtils2.getBytes2(text, "utf-8");
        this.dataLength = bs.length;
        // Padding is computed for the text length plus 4; for example, 10 text bytes pass 14 to
        // calcPadding.
        this.checkValue = BleUtils.calcPadding(this.dataLength + 4);
        bw.writeUShort(this.dataLength);
        bw.writeByte(this.checkValue);
        bw.writeByte(this.reserved);
        bw.writeBytes(bs);
    }

    @Override
    public void readFrom(DataReader br) {
        super.readFrom(br);
        this.resultCode = br.readByte();
    }

    @Override
    public byte getCode() {
        return 64;
    }
}
