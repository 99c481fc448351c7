/*
 * Holds the reply decoded under code 23. readFrom fills every field from the DataReader in wire
 * order after BasePacket's part. encode adds nothing to what BasePacket writes. The constructor's
 * defaults only last until readFrom runs.
 */
package unnamed;

import java.util.Date;

public class AccountInfoPacket extends BasePacket {
	public String serialCode;
	private byte[] token;
	public int version;
	private int keyLength;
	public Date createdTime;
	private boolean enabled;
	private byte typeA;
	private byte typeB;
	private byte typeC;
	public String name;
	public byte[] payload;

	public AccountInfoPacket() {
		this.serialCode = AppConfig.appName;
		this.token = new byte[16];
		this.version = 0;
		this.keyLength = 0;
		this.createdTime = new Date();
		this.enabled = true;
		this.typeA = 13;
		this.typeB = 0;
		this.typeC = 0;
		this.name = "";
		this.payload = new byte[16];
	}

	@Override
	public void encode(DataWriter dw) {
		super.encode(dw);
	}

	@Override
	public void readFrom(DataReader dr) {
		super.readFrom(dr);
		this.serialCode = dr.readStringInCharset(10);
		this.token = dr.readBytes(16);
		this.version = dr.readUShort();
		// keyLength is kept because it sets how many payload bytes are read at the end.
		this.keyLength = dr.readUShort();
		this.createdTime = dr.readTimestamp();
		this.enabled = dr.readBoolean();
		this.typeA = dr.readByte();
		this.typeB = dr.readByte();
		this.typeC = dr.readByte();
		this.name = dr.readStringInCharset(11);
		// The two characters read here are thrown away, but reading them keeps the reader lined up
		// with the payload that follows.
		dr.readStringInCharset(2);
		this.payload = dr.readBytes(this.keyLength);
	}

	@Override
	public byte getCode() {
		return 23;
	}
}
