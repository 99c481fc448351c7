/*
 * Uses the FileChunkPacket layout under code -21; only the code differs.
 */
package unnamed;

public class FileChunkAckPacket extends FileChunkPacket {
	@Override
	public byte getCode() {
		return -21;
	}
}
