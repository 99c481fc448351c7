package unnamed;

/**
 * Opcode 0x0B (InfoMessage reuses the layout under 12): user id, privilege, rights, 12 name
 * bytes, 11 phone bytes, padding to 32. Reply: user id and success.
 */
public class StatePacket extends BaseMessage
{
	public byte userId;
	public byte privilege;
	public byte rights;
	public String userName = "";
	public String tel = "";
	public boolean success;

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeByte(this.userId);
		writer.writeByte(this.privilege);
		writer.writeByte(this.rights);
		writer.writeString(this.userName, 12);
		writer.writeString(this.tel, 11);
		writer.writePadding(6);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.userId = reader.readByte();
		this.success = reader.readBoolean();
	}

	public byte getCommandId()
	{
		return 0x0B;
	}
}
