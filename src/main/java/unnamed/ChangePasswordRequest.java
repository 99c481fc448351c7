/*
 * Builds a password-change message. The old password is proven by a folded SHA-1 over its
 * signature, the salt and the key material, while the new password goes as a plain signature.
 * readFrom stores the salt and check data from a reply, and encode sends both back, so salt,
 * keyMaterial and checkData must hold the right values before encode runs.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public class ChangePasswordRequest extends BasePacket {
    public byte[] salt = new byte[16];
    public String accountName = "";
    public String oldPassword = "";
    public String newPassword = "";
    public byte[] keyMaterial = new byte[64];
    public byte[] checkData = new byte[8];

    /**
     * Concatenates the signature of accountName with the suffix, then the 16-byte salt and the
     * 64-byte key material, and folds the SHA-1 of the whole. Any exception returns null.
     */
    private byte[] hashPassword(String suffix) {
        try {
            byte[] pwd = TextUtils2.computeSignature(accountName, suffix);
            ByteArrayOutputStream bo = new ByteArrayOutputStream(100);
            bo.write(pwd);
            bo.write(this.salt);
            bo.write(this.keyMaterial);
            byte[] ret = Sha1Folder.digestSha1Folded(bo.toByteArray());
            bo.close();
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void encode(DataWriter bw) {
        super.encode(bw);
        byte[] oldPwdSha1 = hashPassword(this.oldPassword);
        byte[] newPwdSha1 = TextUtils2.computeSignature(accountName, this.newPassword);
        bw.writeBytes(this.salt);
        bw.writeBytes(oldPwdSha1);
        bw.writeBytes(newPwdSha1);
        bw.writeBytes(this.checkData);
    }

    @Override
    public void readFrom(DataReader br) {
        super.readFrom(br);
        // The reply order is 16 salt bytes, one result byte, then 8 check bytes.
        this.salt = br.readBytes(16);
        this.resultCode = br.readByte();
        this.checkData = br.readBytes(8);
    }

    @Override
    public byte getCode() {
        return 11;
    }
}
