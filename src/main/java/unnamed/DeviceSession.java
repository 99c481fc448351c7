package unnamed;

import java.util.Date;

/**
 * Per-session byte fields; the trailing numbers give each array's expected length.
 */
public class DeviceSession {
    public byte[] nonceA;
    public byte[] nonceB;
    public byte[] nonceC;
    public byte[] nonceD;
    public byte[] address;//6
    public byte[] sessionId;//16
    public byte[] seed;//12
    public byte[] salt;//16
    public byte[] ivA;//16

    public byte[] deviceId;//6
    public byte[] primaryKey;//16 BB+DB+KS
    public byte[] secondaryKey;//16

    public byte[] payload;

    // Keys the codec picks per opcode (PacketCodec.selectKey) and the handshakes fill in.
    public byte[] defaultKey;
    public byte[] deviceKey;
    public byte[] key;
    public byte[] cipher;
    public byte[] bleKey;
    public byte[] keyA;
    public byte[] keyB;
    public byte[] keyD;
    public byte[] sessionUuid;
    public int lastFrameId;
    public Date serverTime;

    /**
     * address, deviceId and sessionId must be set before the keys are built. The keys are computed
     * once here, so later changes to those fields do not update them.
     */
    public DeviceSession() {
        this.nonceA = new byte[16];
        this.nonceB = new byte[16];
        this.nonceC = new byte[16];
        this.nonceD = new byte[16];
        this.address = BleUtils.randomBytesBounded(6, 0xff);
        this.sessionId = BleUtils.randomBytesBounded(16, 0xff);
        this.seed = BleUtils.randomBytesBounded(12, 0xff);
        this.salt = BleUtils.randomBytesBounded(16, 0xff);

        this.ivA = new byte[16];

        this.deviceId = new byte[6];
        // buildPrimaryKey reads index 5 of address and deviceId and index 14 of sessionId, so they
        // need at least 6, 6 and 15 bytes.
        this.primaryKey = buildPrimaryKey();

        this.secondaryKey = buildSecondaryKey();
    }

    /**
     * Primary Key
     * = (B1+B3+B5 if B5 is even, else B0+B2+B4) + (D1+D3+D5 if D5 is even, else D0+D2+D4)
     * + KS[0]+KS[2]+KS[4]+KS[6]+KS[7]+KS[9]+KS[10]+KS[12]+KS[13]+KS[14]
     **/
    public byte[] buildPrimaryKey() {
        byte[] bb = address;
        byte[] db = deviceId;
        byte[] ks = sessionId;

        byte[] BB = null;
        // pick the odd or even positions depending on the parity of the sixth byte
        if ((bb[5] & 0xff) % 2 == 0) {
            BB = new byte[]{bb[1], bb[3], bb[5]};
        } else {
            BB = new byte[]{bb[0], bb[2], bb[4]};
        }

        byte[] DD = null;
        // pick the odd or even positions depending on the parity of the sixth byte
        if ((db[5] & 0xff) % 2 == 0) {
            DD = new byte[]{db[1], db[3], db[5]};
        } else {
            DD = new byte[]{db[0], db[2], db[4]};
        }
        byte[] KS = new byte[]{ks[0], ks[2], ks[4], ks[6], ks[7], ks[9], ks[10], ks[12], ks[13], ks[14]};

        // 3 + 3 + 10 = 16 bytes, exactly the writer's initial size.
        ByteArrayWriter writer = new ByteArrayWriter(16);
        writer.write(BB, BB.length);
        writer.write(DD, DD.length);
        writer.write(KS, KS.length);
        byte[] result = writer.toByteArray();
        writer.close();
        return result;
    }

    /**
     * The lock encrypts the DataPacket digest (the next defaultKey) with this key; it can build it
     * from the frame address, deviceId and the sessionId the DataPacket request carries.
     */
    public byte[] getSessionKey() {
        return this.primaryKey;
    }

    /**
     * Secondary Key
     * = B0+B1+B2+B4+B5 + T0+T1+T2+T3+T4+T5+T6+T7+T8+T9+T11
     **/
    public byte[] buildSecondaryKey() {
        byte[] mTokenBytes = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};

        // 5 MAC bytes plus 11 token bytes make 16. MAC index 3 and token index 10 are left out.
        byte[] B01245 = new byte[]{address[0], address[1], address[2], address[4], address[5]};
        byte[] TT = new byte[]{mTokenBytes[0], mTokenBytes[1], mTokenBytes[2], mTokenBytes[3], mTokenBytes[4], mTokenBytes[5], mTokenBytes[6], mTokenBytes[7], mTokenBytes[8], mTokenBytes[9], mTokenBytes[11]};
        byte[] KEY2 = new byte[16];
        System.arraycopy(B01245, 0, KEY2, 0, B01245.length);
        System.arraycopy(TT, 0, KEY2, B01245.length, TT.length);
        return KEY2;
    }

}
