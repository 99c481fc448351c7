/*
 * Reads a page of items under code -69. It has no encode override, so only what BasePacket writes
 * is sent. readFrom reads the page header, then as many BinaryPayload items as dataLength allows.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ItemListPacket extends BasePacket {
	public long userId;
	public int resultCode2;
	public int pageIndex;
	public long lastUpdate;
	public int dataLength;
	private byte reservedFlagA;
	private byte reservedFlagB;
	public List<BinaryPayload> items;

	public ItemListPacket() {
		this.userId = 0L;
		this.resultCode2 = 0;
		this.pageIndex = 0;
		this.lastUpdate = 0L;
		this.dataLength = 0;
		this.reservedFlagA = 0;
		this.reservedFlagB = 0;
		// readFrom appends to this list without clearing it, so reading twice into one packet adds
		// to the items already there.
		this.items = new ArrayList<BinaryPayload>();
	}

	@Override
	public void readFrom(DataReader dr) {
		super.readFrom(dr);
		this.userId = dr.readUInt();
		this.resultCode2 = dr.readUShort();
		this.pageIndex = dr.readUShort();
		this.lastUpdate = dr.readUInt();
		this.dataLength = dr.readUShort();
		this.reservedFlagA = dr.readByte();
		this.reservedFlagB = dr.readByte();
		if (this.dataLength >= 20) {
			// The item count is dataLength / 20 with the remainder dropped: 50 gives 2 items, and
			// anything under 20 gives none.
			final int count = this.dataLength / 20;
			for (int i = 0; i < count; ++i) {
				final BinaryPayload item = new BinaryPayload();
				item.read(dr);
				this.items.add(item);
			}
		}
	}

	@Override
	public byte getCode() {
		return -69;
	}
}
