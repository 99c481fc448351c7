/*
 * Message 45 sends a 12-byte block, two constant bytes and the device id. It turns the reply's
 * status byte into a message text.
 */
package unnamed;

public class PasswordReplyMessage extends BaseMessage
{
	public byte statusCode;
	public byte retryMinutes;
	public String message;
	public byte[] firstHalf = new byte[12];
	public byte[] secondHalf = new byte[12];
	public int deviceId;

	public PasswordReplyMessage()
	{
	}

	public void write(DataWriter writer)
	{
		super.write(writer);
		
		// Only the first 6 bytes of each half are copied, so bytes 6 to 11 of both arrays are not
		// sent.
		byte[] bytes = new byte[12];
		System.arraycopy(this.firstHalf, 0, bytes, 0, 6);
		System.arraycopy(this.secondHalf, 0, bytes, 6, 6);
		writer.writeBytes(bytes);
		writer.writeByte((byte)170);
		writer.writeByte((byte)187);
		writer.writeUShort(this.deviceId);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.statusCode = reader.readByte();
		this.retryMinutes = reader.readByte();
		byte status = this.statusCode;
		// Codes 0 to 3 map to fixed texts, and code 2 also includes retryMinutes. Any other code
		// is shown in hex, so 7 gives 0x07.
		switch (status)
		{
		case 0:
			this.message = "请开门";
			break;
		case 1:
			this.message = "用户权限可能已经过期，请检查用户是否已经被删除、临时用户过期或者同一个用户先后绑定过两部手机";
			break;
		case 2:
			this.message = String.format("密码错误，请等待 %d 分钟后，再尝试输入", this.retryMinutes);
			break;
		case 3:
			this.message = "密码错误，智能锁断开连接";
			break;
		default:
			this.message = String.format("错误码 0x%02X", this.statusCode);
		}
	}

	public byte getCommandId()
	{
		return 45;
	}
}
