/*
 * Uses StatePacket's layout with command id 12.
 */
package unnamed;

public class InfoMessage extends StatePacket
{
	public byte getCommandId()
	{
		return 12;
	}
}
