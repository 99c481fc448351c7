package unnamed;

/**
 * Opcode 0x0D, renames a user: id, old name (12), new name (12), padding to 32. Reply: enabled.
 */
public class PairPacket extends BaseMessage
{
	public byte kind;
	public String first = "";
	public String second = "";
	public boolean enabled;

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeByte(this.kind);
		writer.writeString(this.first, 12);
		writer.writeString(this.second, 12);
		writer.writePadding(7);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.enabled = reader.readBoolean();
	}

	public byte getCommandId()
	{
		return 0x0D;
	}
}
