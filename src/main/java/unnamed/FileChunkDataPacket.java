/*
 * Uses the FileChunkPacket layout under code 4; only the code differs.
 */
package unnamed;

public class FileChunkDataPacket extends FileChunkPacket {
	@Override
	public byte getCode() {
		return 4;
	}
}
