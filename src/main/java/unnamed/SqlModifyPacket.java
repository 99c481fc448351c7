/*
 * Sends an SQL statement as UTF-8 under code -81 and reads back the result code and rowsAffected.
 * encode works out the length and padding from the encoded bytes before writing anything.
 */
package unnamed;

public class SqlModifyPacket extends BasePacket {
	private int sqlLength;
	private byte paddingLength;
	public byte dbType;
	private long reserved;
	public long rowsAffected;
	public String sql;

	@Override
	public void encode(DataWriter dw) {
		super.encode(dw);
		try {
			final byte[] data = this.sql.getBytes("utf-8");
			this.sqlLength = data.length;
			// Length comes from the UTF-8 bytes, not the characters; a 10-character ASCII
			// statement gives sqlLength 10 and padding computed from 18.
			this.paddingLength = BleUtils.calcPadding(data.length + 8);
			dw.writeUShort(this.sqlLength);
			dw.writeByte(this.paddingLength);
			dw.writeByte(this.dbType);
			dw.writeUInt(this.reserved);
			dw.writeBytes(data);
			BleUtils.logMessage("SKReqModifyDBData SQL-->" + this.sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void readFrom(DataReader dr) {
		super.readFrom(dr);
		this.resultCode = dr.readByte();
		this.paddingLength = dr.readByte();
		this.sqlLength = dr.readUShort();
		// A 4-byte field read only to move the reader on.
		dr.readUInt();
		this.reserved = dr.readUInt();
		this.rowsAffected = dr.readUInt();
		BleUtils.logFormat("SKReqModifyDBData ResCode = 0x%02X RowsAffected = %d", this.resultCode, this.rowsAffected);
	}

	@Override
	public byte getCode() {
		return -81;
	}
}
