package unnamed;

/**
 * Opcode 0x05: asks for one user (id in kind, name in number). Reply: hasEntry, the 34-byte
 * user record, the week plan byte, locked and paired.
 */
public class EntryPacket extends BaseMessage
{
	public byte kind;
	public String number = "";
	public boolean hasEntry;
	public UserAccountFull entry;
	public WeekPlan flags = new WeekPlan();
	public boolean locked;
	public boolean paired;

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeByte(this.kind);
		writer.writeString(this.number, 12);
		writer.writePadding(3);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.hasEntry = reader.readBoolean();
		UserAccountFull user = new UserAccountFull();
		user.read(reader);
		this.entry = this.hasEntry ? user : null;
		this.flags.fromByte(reader.readByte());
		this.locked = reader.readBoolean();
		this.paired = reader.readBoolean();
	}

	public byte getCommandId()
	{
		return 0x05;
	}
}
