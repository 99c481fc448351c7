package unnamed;

public class FileChunkSyncPacket extends FileChunkPacket {
	@Override
	public byte getCommandId() {
		return -24;
	}
}
