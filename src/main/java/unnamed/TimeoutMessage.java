/*
 * Reuses the SimpleIntMessage layout under command id 0x1C, which is 28.
 */
package unnamed;

public class TimeoutMessage extends SimpleIntMessage {
	@Override
	public byte getCommandId() {
		return 0x1C;
	}
}
