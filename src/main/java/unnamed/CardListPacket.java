package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Opcode 0x10: one page of open-door records from startIndex. Reply: startIndex, count, then
 * count records of 7 bytes (user id, 5-byte time, type).
 */
public class CardListPacket extends BaseMessage
{
	public int startIndex;
	public int count;
	public List<IndexedPacket> cards = new ArrayList<>();

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeByte((byte) this.startIndex);
		writer.writePadding(15);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.startIndex = reader.readByte() & 0xFF;
		this.count = reader.readByte() & 0xFF;
		for (int i = 0; i < this.count; i++) {
			IndexedPacket card = new IndexedPacket();
			card.read(reader);
			card.index = this.startIndex + i;
			this.cards.add(card);
		}
	}

	public byte getCommandId()
	{
		return 0x10;
	}
}
