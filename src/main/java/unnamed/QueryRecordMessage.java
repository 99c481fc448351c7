/*
 * Message 58 queries records by kind. Kind 1 sends value, kind 2 sends a constant 2, and any other
 * kind sends nothing more before the padding.
 */
package unnamed;

import java.util.Date;

public class QueryRecordMessage extends BaseMessage
{
	public int kind = 1;
	public byte value = 0;
	public Date startTime = new Date();
	public Date endTime = new Date();
	public Date beginDate = new Date();
	public Date finishDate = new Date();
	public String name = "";
	public byte status = 0;

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeUShort(this.kind);
		switch (this.kind) {
		case 1:
			writer.writeByte(this.value);
			break;
		case 2:
			writer.writeByte((byte)2);
		}
		writer.writePadding(13);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.kind = reader.readUShort();
		// For kind 1, a positive value means a record follows: two minute-precision dates, two
		// date-only values and six bytes rendered as hex. A zero or negative value leaves the
		// defaults.
		switch (this.kind) {
		case 1:
			this.value = reader.readByte();
			if (this.value > 0) {
				this.startTime = reader.readDateMinute();
				this.endTime = reader.readDateMinute();
				this.beginDate = reader.readDateOnly();
				this.finishDate = reader.readDateOnly();
				this.name = BleUtils.bytesToHex(reader.readBytes(6));
				// Drop the leading hex digit of the 12-character value
				if(this.name.length() == 12){
					this.name = this.name.substring(1);
				}
			}
			break;
		case 2:
			this.status = reader.readByte();
		}
	}

	public byte getCommandId()
	{
		return 58;
	}
}
