/*
 * Base for card messages that proves a password with two rounds of folded SHA-1. computeSha1
 * hashes a string built from a fixed prefix, the card's company code, its real card number and the
 * password. computeDigest hashes that result together with sessionKey and serverSalt. card and
 * serverSalt start null, so both must be set before computeDigest runs.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class SimCardBase extends BasePacket {
    public String simCardNo;
    public byte[] sessionKey = new byte[16];
    public VirtualCard card = null;
    public byte[] serverSalt = null;
    protected byte[] digest = new byte[20];

    protected byte[] computeSha1(String password) {
        // For company code ABC, card number 42 and password pw, the string ends in ABC@42@pw after
        // the fixed prefix. getBytes() uses the platform default charset.
        String str = String.format("%s%s@%d@%s", "PASSWORD_SALT_PLACEHOLDER", this.card.companyCode, Long.valueOf(this.card.realCardNo), password);
        byte[] hash = Sha1Folder.digestSha1Folded(str.getBytes());
        return hash;
    }

    protected byte[] computeDigest(String password) {
        byte[] pwdHash = computeSha1(password);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(100);
            bytes.write(pwdHash);
            bytes.write(this.sessionKey);
            bytes.write(this.serverSalt);
            byte[] dataToHash = bytes.toByteArray();
            bytes.close();
            byte[] bytesDigest = Sha1Folder.digestSha1Folded(dataToHash);
            BleUtils.logBytes("sha1  dst", bytesDigest);
            return bytesDigest;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String toString() {
        TextBuilder sb = new TextBuilder();
        sb.appendWithHex("移信卡 = ", this.sessionKey);
        sb.append(describeResult());
        return sb.toString();
    }
}
