package unnamed;

public class Utf8FileChunkAckPacket extends Utf8FileChunkPacket {
	@Override
	public byte getCommandId() {
		return -17;
	}
}
