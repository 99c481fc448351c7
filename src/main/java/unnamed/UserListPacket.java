package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Opcode 0x04: one page of users from start id kind. Reply: kind, count, then count records of
 * id, 12 name bytes and privilege.
 */
public class UserListPacket extends BaseMessage
{
	public byte kind;
	public int count;
	public List<UserAccountFull> entries = new ArrayList<>();

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeByte(this.kind);
		writer.writePadding(15);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.kind = reader.readByte();
		this.count = reader.readByte();
		for (int i = 0; i < this.count; i++) {
			UserAccountFull user = new UserAccountFull();
			user.userId = reader.readByte();
			user.userName = reader.readStringInCharset(12).replace("\0", "");
			user.privilege = reader.readByte();
			this.entries.add(user);
		}
	}

	public byte getCommandId()
	{
		return 0x04;
	}
}
