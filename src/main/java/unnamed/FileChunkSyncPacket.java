/*
 * Uses the FileChunkPacket layout under code -24; only the code differs.
 */
package unnamed;

public class FileChunkSyncPacket extends FileChunkPacket {
	@Override
	public byte getCode() {
		return -24;
	}
}
