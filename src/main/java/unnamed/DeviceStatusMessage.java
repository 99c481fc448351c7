/*
 * Message 1 queries lock status. write sends the current GMT+8 time followed by the fixed 12-byte
 * block. read decodes a run of single-byte status fields and then a date. Three of those bytes
 * become booleans.
 */
package unnamed;

import java.util.Date;

public class DeviceStatusMessage extends BaseMessage
{
	public int resCode;
	public int fingerprint;
	public int openDoor;
	public byte admin;
	public int pair;
	public boolean hasPassword;
	public boolean hasFinger;
	public boolean ownerCode = false;
	public byte loginType = 1;
	/**
	 * Server time as the lock reports it: the 6 date bytes after loginType.
	 */
	public Date serverTime;
	public byte[] fixedBytes = { 0, 0, 0, 112, 0, 77, 32, 20, 52, 2, 78, 69 };

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeBytesN(super.currentTimeBytes(), 3);
		// Together with the 3 time bytes this makes a 15-byte body after the header.
		writer.writeBytesN(this.fixedBytes, 12);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.resCode = reader.readByte();
		this.fingerprint = reader.readByte();
		this.openDoor = reader.readByte();
		this.admin = reader.readByte();
		this.pair = reader.readByte();
		// Only the byte value 17 gives true; any other value, including 0, gives false.
		this.hasPassword = (reader.readByte() == 17);
		this.hasFinger = (reader.readByte() == 17);
		this.ownerCode = (reader.readByte() == 17);
		this.loginType = reader.readByte();
		this.serverTime = reader.readDateSecond();
	}

	/**
	 * serverTime and fixedBytes are left out of this text.
	 */
	public String toString()
	{
		return new StringBuffer().append("ResCode = " + this.resCode + "\n")
				.append("Fingerprint = " + this.fingerprint + "\n")
				.append("OpenDoor = " + this.openDoor + "\n")
				.append("Admin = " + this.admin + "\n")
				.append("Pair = " + this.pair + "\n")
				.append("hasPwd = " + this.hasPassword + "\n")
				.append("hasFinger = " + this.hasFinger + "\n")
				.append("ownerCode = " + this.ownerCode + "\n")
				.append("loginType = " + this.loginType + "\n").toString();
	}

	public byte getCommandId()
	{
		return 1;
	}
}
