package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Opcode 0x14: one page of alarm records (startIndex, count). Reply: startIndex, count, then
 * count records of 6 bytes (5-byte time, type).
 */
public class SlotListPacket extends BaseMessage
{
	public int startIndex;
	public int count;
	public List<EventRecord> slots = new ArrayList<>();

	public void write(DataWriter writer)
	{
		super.write(writer);
		writer.writeByte((byte) this.startIndex);
		writer.writeByte((byte) this.count);
		writer.writePadding(14);
	}

	public void read(DataReader reader)
	{
		super.read(reader);
		this.startIndex = reader.readByte() & 0xFF;
		this.count = reader.readByte() & 0xFF;
		for (int i = 0; i < this.count; i++) {
			EventRecord slot = new EventRecord();
			slot.read(reader);
			slot.index = this.startIndex + i;
			this.slots.add(slot);
		}
	}

	public byte getCommandId()
	{
		return 0x14;
	}
}
