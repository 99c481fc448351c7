/*
 * Sends a 16-byte session key under code 8. It reads back a result code, seven bytes into
 * timeBytes and a timestamp into createdTime.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public class HandshakeRequestPacket extends BasePacket {
	public byte[] sessionKey;
	public byte[] timeBytes;
	public Date createdTime;

	public HandshakeRequestPacket() {
		this.sessionKey = new byte[16];
		this.timeBytes = new byte[7];
		this.createdTime = Calendar.getInstance().getTime();
	}

	@Override
	public void encode(DataWriter dw) {
		super.encode(dw);
		dw.writeBytes(this.sessionKey);
	}

	@Override
	public void readFrom(DataReader dr) {
		super.readFrom(dr);
		this.resultCode = dr.readByte();
		// timeBytes sits between the result code and the timestamp, so it must be read first to
		// stay aligned.
		dr.readInto(this.timeBytes);
		this.createdTime = dr.readTimestamp();
	}

	@Override
	public byte getCode() {
		return 8;
	}
}
