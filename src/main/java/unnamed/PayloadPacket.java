package unnamed;

/**
 * Opcode 0x15: 16 zero bytes; the reply is the lock's 16-byte settings block.
 */
public class PayloadPacket extends BaseMessage
{
	public LockSettings payload = new LockSettings();

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writePadding(16);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.payload.read(reader);
	}

	public byte getCommandId()
	{
		return 0x15;
	}
}
