/*
 * Sends text under code 65 and, when the result is zero, turns the reply's UTF-8 body into a
 * UserInfo. encode sets the length and padding bytes from the encoded text before writing.
 */
package unnamed;

public class StringSendPacket extends BasePacket {
	public byte textLength;
	public byte paddingLength;
	public byte version;
	public byte flags;
	public String text;
	public UserInfo payload;

	public StringSendPacket() {
		this.textLength = 0;
		this.paddingLength = 0;
		this.version = 3;
		this.flags = 0;
		this.text = "";
	}

	@Override
	public void encode(DataWriter dw) {
		super.encode(dw);
		// The two-character suffix is counted in the length: "abc" becomes 5 bytes, so textLength
		// is 5 and padding is computed from 9.
		final String appText = this.text + "04";
		final byte[] appBytes = TextUtils2.getBytes2(appText, "utf-8");
		this.textLength = (byte) appBytes.length;
		this.paddingLength = BleUtils.calcPadding(this.textLength + 4);
		dw.writeByte(this.textLength);
		dw.writeByte(this.paddingLength);
		dw.writeByte(this.version);
		dw.writeByte(this.flags);
		dw.writeBytes(appBytes);
		if (this.paddingLength > 0) {
			dw.writePadding(this.paddingLength);
		}
	}

	@Override
	public void readFrom(DataReader dr) {
		super.readFrom(dr);
		this.resultCode = dr.readByte();
		// A non-zero result stops parsing here, leaving payload as it was (null on a new packet).
		if (this.resultCode != 0) {
			return;
		}
		this.version = dr.readByte();
		final int len = dr.readUShort();
		this.paddingLength = dr.readByte();
		this.flags = dr.readByte();
		// A zero length leaves payload unset.
		if (len > 0) {
			final byte[] brr = dr.readBytes(len);
			this.payload = new UserInfo(ByteUtils.decodeString(brr, "utf-8"));
		}
	}

	@Override
	public byte getCode() {
		return 65;
	}
}
