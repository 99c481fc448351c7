package unnamed;

public class FileChunkDataPacket extends FileChunkPacket {
	@Override
	public byte getCommandId() {
		return 4;
	}
}
