/*
 * Binds a user to a device. encode writes the device id and user id, then the user name from the
 * RequestBuilder as a length-prefixed UTF-8 block followed by padding. readFrom parses the reply's
 * ids, result code and count. Both run the BasePacket step before their own fields.
 */
package unnamed;

public class BindDeviceUserRequest extends BasePacket {
    public long deviceId = 0;
    public long userId = 0;
    public RequestBuilder userName = new RequestBuilder();
    public int count = 0;

    public BindDeviceUserRequest() {
    }

    @Override
    public void encode(DataWriter bw) {
        super.encode(bw);
        String name = this.userName.toRequestString();
        byte[] bs = TextUtils2.getBytes2(name, "utf-8");
        // The padding byte tells how many filler bytes follow the name, so it must match the final
        // writePadding call.
        byte padding = BleUtils.calcPadding(bs.length);
        bw.writeUInt(this.deviceId);
        bw.writeUInt(this.userId);
        bw.writeUShort(bs.length);
        bw.writeByte(padding);
        bw.writeByte((byte) 0);
        bw.writePadding(4);
        bw.writeBytes(bs);
        if (padding > 0) {
            bw.writePadding(padding);
        }
    }

    @Override
    public void readFrom(DataReader br) {
        super.readFrom(br);
        this.deviceId = br.readUInt();
        this.userId = br.readUInt();
        this.resultCode = br.readByte();
        this.count = br.readUShort();
        // Five trailing reply bytes are consumed without use so the reader ends past this message.
        br.readBytes(5);
        BleUtils.logFormat("SKReqBindingDevUser ResCode = 0x%02X deviceId = %d count = %d", Byte.valueOf(this.resultCode), Long.valueOf(this.deviceId), Integer.valueOf(this.count));
    }

    @Override
    public byte getCode() {
        return (byte) -120;
    }
}
