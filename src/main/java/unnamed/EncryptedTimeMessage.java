/*
 * Message 43 sends a validity window that is encrypted under a key derived from the password. It
 * reads back a status code and turns it into a user-facing text. The constructor sets the window
 * from now to one day later, in the default time zone.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public class EncryptedTimeMessage extends BaseMessage
{
	public String password = "";
	private Date startTime;
	private Date endTime;
	public byte flag;
	public byte level;
	public String statusText;
	public byte[] key2 = new byte[16];

	public EncryptedTimeMessage()
	{
		this.startTime = Calendar.getInstance().getTime();

		Calendar local = Calendar.getInstance();
		local.add(Calendar.DAY_OF_MONTH, 1);
		this.endTime = local.getTime();
	}

	public void write(DataWriter writer)
	{
		super.write(writer);

		// The password, padded to 16 bytes and encrypted, serves as the key for the validity block
		byte[] digits = BleUtils.parseDigitsToBytes(this.password);
		byte[] data1 = new byte[16];
		// If digits is longer than 16 bytes, arraycopy throws IndexOutOfBoundsException. A shorter
		// one leaves zero bytes at the end of data1.
		System.arraycopy(digits, 0, data1, 0, digits.length);
		byte[] encryptedKey = CryptoUtil.encrypt(this.key2, data1);

		DataWriter timeWriter = new StreamDataWriter(16);
		// Six constant bytes open the block, ahead of the start and end dates at minute precision.
		timeWriter.writeByte((byte)165);
		timeWriter.writeByte((byte)91);
		timeWriter.writeByte((byte)4);
		timeWriter.writeByte((byte)3);
		timeWriter.writeByte((byte)2);
		timeWriter.writeByte((byte)1);
		timeWriter.writeDateMinute(this.startTime);
		timeWriter.writeDateMinute(this.endTime);
		byte[] timeBytes = timeWriter.toBytes();
		timeWriter.close();

		// The time block is encrypted with the key produced from the password above, and only this
		// ciphertext follows the header.
		byte[] data2 = CryptoUtil.encrypt(timeBytes, encryptedKey);
		writer.writeBytes(data2);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.flag = reader.readByte();
		this.level = reader.readByte();
		byte status = this.flag;
		// Codes 0 to 3 get fixed texts, and case 2 inserts level as the number of minutes to wait.
		// Any other code is shown as two hex digits, so 5 gives 0x05.
		switch (status)
		{
		case 0:
			this.statusText = "请开门";
			break;
		case 1:
			this.statusText = "用户权限可能已经过期，请检查用户是否已经被删除、临时用户过期或者同一个用户先后绑定过两部手机";
			break;
		case 2:
			this.statusText = String.format("密码错误，请等待 %d 分钟后，再尝试输入", this.level);
			break;
		case 3:
			this.statusText = "密码错误，智能锁断开连接";
			break;
		default:
			this.statusText = String.format("错误码 0x%02X", this.flag);
		}
	}

	public byte getCommandId()
	{
		return 43;
	}
}
