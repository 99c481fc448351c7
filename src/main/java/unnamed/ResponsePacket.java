package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Opcode 0x3B, a remote or gateway operation passed through the lock. Request: the operation
 * (opcode) and the nonce length in clear, then the nonce and, when timestamp is set, a block of
 * its 6 date bytes and 10 zero bytes. Reply: opcode, resultCode and the payload length in clear,
 * then the payload, read as the record the operation returns.
 */
public class ResponsePacket extends BaseMessage
{
	public byte opcode;
	public byte[] nonce = new byte[0];
	public Date timestamp;
	public byte resultCode;

	public UserAccount statusRecord;
	public UserAccount passwordRecord;
	public EventRecord timeRecord;
	public SessionKeyPacket uuidResult;
	public SerialPacket deviceList;
	public ModePacket deviceName;
	public StatusPacket statusInfo;

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeByte(this.opcode);
		writer.writeByte((byte) this.nonce.length);
		writer.writeBytes(this.nonce);
		if (this.timestamp != null) {
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
			calendar.setTime(this.timestamp);
			writer.writeBytesN(super.toDateBytes(calendar), 6);
			writer.writePadding(10);
		}
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.opcode = reader.readByte();
		this.resultCode = reader.readByte();
		byte[] payload = reader.readBytes(reader.readByte() & 0xFF);
		DataReader in = new StreamDataReader(payload);
		in.setCharset(reader.getCharset());
		switch (this.opcode) {
		case 1:
			this.statusRecord = new UserAccount();
			this.statusRecord.read(in);
			break;
		case 2:
			this.timeRecord = new EventRecord();
			this.timeRecord.read(in);
			break;
		case 5:
			this.passwordRecord = new UserAccount();
			this.passwordRecord.read(in);
			break;
		case 15:
			this.uuidResult = new SessionKeyPacket();
			this.uuidResult.read(in);
			break;
		case 16:
			this.deviceList = new SerialPacket();
			this.deviceList.read(in);
			break;
		case 17:
			this.deviceName = new ModePacket();
			this.deviceName.read(in);
			break;
		case 19:
			this.statusInfo = new StatusPacket();
			this.statusInfo.read(in);
			break;
		}
		in.close();
	}

	public String describeResult()
	{
		return this.resultCode == 0x05 ? "操作成功" : String.format("错误码0x%02X", this.resultCode);
	}

	public byte getCommandId()
	{
		return 0x3B;
	}
}
