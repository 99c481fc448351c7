/*
 * Uses the Utf8FileChunkPacket layout under code -19; only the code differs.
 */
package unnamed;

public class Utf8FileChunkDataPacket extends Utf8FileChunkPacket {
	@Override
	public byte getCode() {
		return -19;
	}
}
