/*
 * Sends sessionKey XORed byte by byte with xorKey under code 1, and reads a 16-byte responseKey
 * from the reply.
 */
package unnamed;

public class ObfuscatedKeyPacket extends BasePacket {
	public byte[] sessionKey;
	// XOR mask applied to the session key before sending
	private final byte[] xorKey;
	public byte[] responseKey;

	public ObfuscatedKeyPacket() {
		this.sessionKey = new byte[16];
		this.xorKey = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		this.responseKey = new byte[16];
	}

	@Override
	public void encode(DataWriter dw) {
		super.encode(dw);
		// The result is sized from sessionKey, but the loop runs over xorKey's 16 bytes, so
		// sessionKey needs at least 16 bytes.
		final byte[] sk = new byte[this.sessionKey.length];
		for (int i = 0; i < this.xorKey.length; ++i) {
			sk[i] = (byte) (this.xorKey[i] ^ this.sessionKey[i]);
		}
		dw.writeBytesN(sk, sk.length);
	}

	@Override
	public void readFrom(DataReader dr) {
		super.readFrom(dr);
		// The reply's bytes fill the existing responseKey array.
		dr.readInto(this.responseKey);
	}

	@Override
	public byte getCode() {
		return 1;
	}
}
