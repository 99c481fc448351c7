package unnamed;

/**
 * Opcode 0x26, saves a user's password and week plan: id, 12 password bytes, the week plan
 * byte, 2 zero bytes. Reply: result, 0 on success.
 */
public class ChannelPacket extends BaseMessage
{
	public byte channel;
	public byte[] key3 = new byte[12];
	public WeekPlan flags = new WeekPlan();
	public int result;

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeByte(this.channel);
		writer.writeBytesN(this.key3, 12);
		writer.writeByte(this.flags.toByte());
		writer.writePadding(2);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.result = reader.readByte();
	}

	public byte getCommandId()
	{
		return 0x26;
	}
}
