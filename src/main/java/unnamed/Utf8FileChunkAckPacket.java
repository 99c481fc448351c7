/*
 * Uses the Utf8FileChunkPacket layout under code -17; only the code differs.
 */
package unnamed;

public class Utf8FileChunkAckPacket extends Utf8FileChunkPacket {
	@Override
	public byte getCode() {
		return -17;
	}
}
