/*
 * Message 36 lays out its body by type. Type 4 sends a mode, validity dates and a MAC, 5 a 12-byte
 * alias string, 6 the alias as digits, 8 a MAC and 9 a level. Any other type sends a flag. The
 * reply holds only the echoed type and a count byte.
 */
package unnamed;

import java.util.Date;

public class UserRecordMessage extends BaseMessage
{
	public int type;
	public byte flag;
	public int count;
	public Date startTime = new Date();
	public Date endTime = new Date();
	public Date beginDate = new Date();
	public Date finishDate = new Date();
	public String name = "";
	public String alias = "";
	public byte mode = 0;
	public byte level = 0;

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeUShort(this.type);
		if (this.type == 4) {
			writer.writeByte(this.mode);
			writer.writeByte((byte)-86);
			writer.writeByte((byte)-35);
			writer.writeDateMinute(this.startTime);
			writer.writeDateMinute(this.endTime);
			writer.writeDateOnly(this.beginDate);
			writer.writeDateOnly(this.finishDate);
			writer.writeBytes(TextUtils2.parseMacAddress(this.name));
			writer.writePadding(5);
		} else if (this.type == 5) {
			writer.writeByte((byte)-86);
			writer.writeByte((byte)-35);
			writer.writeString(this.alias, 12);
		} else if (this.type == 6) {
			writer.writeByte((byte)-86);
			writer.writeByte(this.mode);
			String str = this.alias;
			// An alias longer than 12 characters is cut to 12. The fill count below is 12 minus
			// the character count, so a 10-character alias gets 2 bytes of 0xFF.
			if (str.length() > 12) {
				str = this.alias.substring(0, 12);
			}
			byte[] digitBytes = TextUtils2.digitsToBytes(str);
			writer.writeBytes(digitBytes);
			// Fill the rest of the 12-byte field with 0xFF
			int i = 12 - str.length();
			for(int j=0;j<i;j++){
				writer.writeByte((byte)0xff);
			}
		} else if (this.type == 8) {
			writer.writeByte((byte)-86);
			writer.writeByte(this.mode);
			byte[] macBytes = TextUtils2.parseMacAddress(this.name);
			writer.writeBytes(macBytes);
			writer.writePadding(6);
		} else if (this.type == 9) {
			writer.writeByte((byte)9);
			writer.writeByte(this.level);
			writer.writePadding(12);
		} else {
			writer.writeByte(this.flag);
			writer.writeByte((byte)-86);
			writer.writeByte((byte)-35);
			writer.writePadding(11);
		}
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.type = reader.readUShort();
		this.count = reader.readByte();
	}

	public byte getCommandId()
	{
		return 36;
	}
}
