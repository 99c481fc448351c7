package unnamed;

public class FileChunkAckPacket extends FileChunkPacket {
	@Override
	public byte getCommandId() {
		return -21;
	}
}
