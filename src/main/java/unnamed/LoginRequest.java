/*
 * Builds a login message with fixed-width device id, user code, admin code and serial fields
 * followed by a password signature. readFrom reads back the result code, password type and user
 * code. The signature is keyed by the admin code when passwordType is 3 and by the user code
 * otherwise.
 */
package unnamed;

public class LoginRequest extends BasePacket {
    public String deviceId;
    public byte passwordType;
    public String userCode;
    public String adminCode;
    public String serialNo;
    public String password;

    public LoginRequest() {
        this.deviceId = AppConfig.appName;
        this.passwordType = (byte) 0;
        this.userCode = "";
        this.adminCode = "";
        this.serialNo = "";
        this.password = "";
    }

    private byte[] computePasswordHash() {
        byte[] code;
        // Only type 3 selects adminCode. Every other value, including the default 0, selects
        // userCode.
        if (this.passwordType == 3) {
            code = TextUtils2.computeSignature(this.adminCode, this.password);
        } else {
            code = TextUtils2.computeSignature(this.userCode, this.password);
        }
        return code;
    }

    @Override
    public void encode(DataWriter bw) {
        super.encode(bw);
        bw.writeString(this.deviceId, 10);
        bw.writeByte(this.passwordType);
        // A constant 4 sits between the password type and the user code in every message.
        bw.writeByte((byte) 4);
        bw.writeString(this.userCode, 13);
        bw.writeString(this.adminCode, 13);
        bw.writeString(this.serialNo, 6);
        bw.writeBytes(computePasswordHash());
    }

    @Override
    public void readFrom(DataReader br) {
        super.readFrom(br);
        this.resultCode = br.readByte();
        this.passwordType = br.readByte();
        this.userCode = br.readStringInCharset(13);
        // Three trailing reply bytes are consumed without use.
        br.readBytes(3);
    }

    @Override
    public byte getCode() {
        return (byte) -119;
    }
}
