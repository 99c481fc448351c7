package unnamed;

/**
 * Opcode 0x1D, push on/off for a user: id (sent in result) and 12 name bytes, all zero for off.
 * Reply: result, 0 on failure.
 */
public class NamePacket2 extends BaseMessage
{
	public byte result;
	public String label;

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeByte(this.result);
		writer.writeString(this.label, 12);
		writer.writePadding(3);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.result = reader.readByte();
	}

	public byte getCommandId()
	{
		return 0x1D;
	}
}
