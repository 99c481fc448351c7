/*
 * Bodiless message that writes and reads only the shared frame and command id -36.
 */
package unnamed;

public class AckMessage extends BaseMessage
{
	public byte getCommandId()
	{
		return -36;
	}
}
