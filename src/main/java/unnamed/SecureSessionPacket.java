/*
 * Session packet with code 112, built on SimCardBase. encode works out the padding and length
 * fields from payload, then writes the header, a digest of simCardNo from computeDigest, flag,
 * token, payload and checksum. readFrom keeps session id, version, result code, flag, token,
 * timestamp and algorithm from the reply and skips the rest.
 */
package unnamed;

public class SecureSessionPacket extends SimCardBase {
	public long sessionId;
	public int version;
	public byte paddingLength;
	public byte algorithm;
	public byte flag;
	public byte[] token;
	public int dataLength;
	public long timestamp;
	public int status;
	public byte[] payload;
	private int checksum;

	public SecureSessionPacket() {
		this.sessionId = 0L;
		this.version = 8;
		this.paddingLength = 0;
		this.algorithm = 8;
		this.flag = 0;
		this.token = new byte[16];
		this.dataLength = 0;
		this.timestamp = 0L;
		this.status = 0;
		this.payload = new byte[16];
		this.checksum = 0;
	}

	@Override
	public void encode(DataWriter dw) {
		super.encode(dw);
		// Both derived fields are set here, so callers only fill payload; a 16-byte payload gives
		// dataLength 18 and padding computed from 69.
		this.paddingLength = BleUtils.calcPadding(this.payload.length + 53);
		this.dataLength = this.payload.length + 2;
		dw.writeUInt(this.sessionId);
		dw.writeUShort(this.version);
		dw.writeByte(this.paddingLength);
		dw.writeRawByte(this.algorithm);
		dw.writeBytes(this.computeDigest(this.simCardNo));
		// Two fill bytes follow the digest.
		dw.writePadding(2);
		dw.writeByte(this.flag);
		dw.writeBytes(this.token);
		dw.writeUShort(this.dataLength);
		dw.writeUInt(this.timestamp);
		dw.writeUShort(this.status);
		dw.writeBytes(this.payload);
		dw.writeUShort(this.checksum);
		if (this.paddingLength > 0) {
			dw.writePadding(this.paddingLength);
		}
	}

	@Override
	public void readFrom(DataReader dr) {
		super.readFrom(dr);
		this.sessionId = dr.readUInt();
		this.version = dr.readUShort();
		this.resultCode = dr.readByte();
		this.flag = dr.readByte();
		this.token = dr.readBytes(16);
		// Fields read only to move the reader on: one byte here, then a date, 14 bytes and a
		// trailing unsigned short.
		dr.readByte();
		this.timestamp = dr.readUInt();
		dr.readDateSecond();
		this.algorithm = dr.readSignedByte();
		dr.readBytes(14);
		dr.readUShort();
	}

	@Override
	public byte getCode() {
		return 112;
	}
}
