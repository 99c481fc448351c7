/*
 * Exchanges card data. encode sends two 16-byte nonces, a version byte, a double ratio and a
 * 39-wide UTF-8 device name. readFrom fills nonceB and the 64-byte encrypted block from the reply
 * and derives the result code from them.
 */
package unnamed;

public class VirtualCardRequest extends BasePacket {
    public byte[] nonceA = new byte[16];
    public byte[] nonceB = new byte[16];
    public byte version = 1;
    public double ratio = 0.0;
    public String deviceName;
    public VirtualCard card = new VirtualCard();
    public byte[] encrypted = new byte[64];

    @Override
    public void encode(DataWriter bw) {
        super.encode(bw);
        bw.writeBytesN(this.nonceA, this.nonceA.length);
        bw.writeBytesN(this.nonceB, this.nonceB.length);
        bw.writeByte(this.version);
        bw.writeDouble(this.ratio);
        bw.writeUtf8String(this.deviceName, 39);
    }

    @Override
    public void readFrom(DataReader br) {
        super.readFrom(br);
        // Reads into the existing arrays, so 16 and 64 bytes are consumed and the nonceB value
        // sent earlier is overwritten.
        br.readInto(this.nonceB);
        br.readInto(this.encrypted);
        // an all-zero nonce means the first encrypted byte carries the result code
        int nn = 0;
        for (int j = 0; j < this.nonceB.length; j++) {
            if (this.nonceB[j] == 0) {
                nn++;
            }
        }
        // If even one nonce byte is nonzero, the result code is 0 whatever encrypted holds.
        if (nn == this.nonceB.length) {
            this.resultCode = this.encrypted[0];
        } else {
            this.resultCode = 0;
        }
    }

    @Override
    public byte getCode() {
        return 9;
    }
}
