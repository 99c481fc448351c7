package unnamed;

/**
 * Opcode 0x3C (device key); only registered for replies, no caller reads a field.
 */
public class EntryListPacket extends BaseMessage
{
	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writePadding(16);
	}

	public byte getCommandId()
	{
		return 0x3C;
	}
}
