/*
 * Sends a login record made of a folded SHA-1 of the 64-byte secret, a timestamp, and a
 * length-prefixed, padded UTF-8 user name. readFrom parses the reply's timestamp, result code,
 * lengths and name. DerivedLoginInfoRequest extends it.
 */
package unnamed;

import java.util.Date;

public class LoginInfoRequest extends BasePacket {
    public byte[] secret = new byte[64];
    public Date createTime = new Date();
    private byte nameLength = 0;
    private byte paddingLength = 0;
    public String userName = "";

    @Override
    public void encode(DataWriter bw) {
        super.encode(bw);
        byte[] bs = TextUtils2.getBytes2(this.userName, "utf-8");
        // The length fits one signed byte, so names of 128 to 255 bytes become negative and a
        // 256-byte name wraps to 0.
        this.nameLength = (byte) bs.length;
        // Padding is computed for the name length plus 30 bytes.
        this.paddingLength = BleUtils.calcPadding(this.nameLength + 30);
        byte[] hash = Sha1Folder.digestSha1Folded(this.secret);
        bw.writeBytes(hash);
        bw.writeTimestamp(this.createTime);
        bw.writeByte(this.nameLength);
        bw.writeByte(this.paddingLength);
        bw.writeBytes(bs);
        if (this.paddingLength > 0) {
            bw.writePadding(this.paddingLength);
        }
    }

    @Override
    public void readFrom(DataReader br) {
        super.readFrom(br);
        this.createTime = br.readTimestamp();
        this.resultCode = br.readByte();
        this.nameLength = br.readByte();
        this.paddingLength = br.readByte();
        // paddingLength is read, but the padding bytes after the name are not consumed here.
        this.userName = br.readStringInCharset(this.nameLength);
    }

    @Override
    public byte getCode() {
        return 6;
    }
}
