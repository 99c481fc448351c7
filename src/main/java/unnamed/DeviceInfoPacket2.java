/*
 * Sends device identification under code -96 and reads back a result, a session id and a time.
 * encode writes the device UUID, then the folded SHA-1 from signTime, then sequence, platform,
 * channel, protocol version, the device's API level and reservedA. The timestamp itself is not
 * sent; it only feeds the digest. readFrom fills resultCode, sessionId and createdTime.
 */
package unnamed;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;

public class DeviceInfoPacket2 extends BasePacket {
	public byte[] deviceUuid;
	public long timestamp;
	public byte[] salt;
	public int sequence;
	public byte platform;
	public byte channel;
	public byte protocolVersion;
	public int sdkVersion;
	public byte[] reservedA;
	public byte[] reservedB;
	public Date createdTime;
	public long sessionId;

	public DeviceInfoPacket2() {
		this.deviceUuid = new byte[16];
		this.timestamp = 0L;
		this.salt = new byte[64];
		this.sequence = 0;
		this.platform = 0;
		this.channel = 0;
		this.protocolVersion = 1;
		// Taken from the running device's API level and sent as an unsigned short.
		this.sdkVersion = Build.VERSION.SDK_INT;
		this.reservedA = new byte[3];
		this.reservedB = new byte[3];
		this.createdTime = Calendar.getInstance().getTime();
	}

	/**
	 * Digest input is the timestamp as 8 big-endian bytes, then deviceUuid, then salt, in that
	 * order. On IOException it prints the trace and returns null.
	 */
	private byte[] signTime() {
		try {
			final DirectBinaryBuffer directBinaryBuffer = new DirectBinaryBuffer();
			// Big-endian puts the timestamp's most significant byte first in the digest input.
			directBinaryBuffer.setByteOrder(ByteOrder.BIG_ENDIAN);
			directBinaryBuffer.writeLong(this.timestamp);
			directBinaryBuffer.getData();
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(directBinaryBuffer.getData());
			baos.write(this.deviceUuid);
			baos.write(this.salt);
			final byte[] signBytes = baos.toByteArray();
			baos.close();
			return Sha1Folder.digestSha1Folded(signBytes);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void encode(DataWriter dw) {
		super.encode(dw);
		dw.writeBytes(this.deviceUuid);
		dw.writeBytes(this.signTime());
		dw.writeUInt((long) this.sequence);
		dw.writeByte(this.platform);
		dw.writeByte(this.channel);
		dw.writeByte(this.protocolVersion);
		dw.writeUShort(this.sdkVersion);
		dw.writeBytes(this.reservedA);
	}

	@Override
	public void readFrom(DataReader dr) {
		super.readFrom(dr);
		this.resultCode = dr.readByte();
		dr.readInto(this.reservedB);
		this.sessionId = dr.readUInt();
		this.createdTime = dr.readTimestamp();
	}

	@Override
	public byte getCode() {
		return -96;
	}
}
