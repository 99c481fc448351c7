/*
 * Uses LabelPacket2's layout with command id 10.
 */
package unnamed;

public class PresetTenMessage extends LabelPacket2
{
	public byte getCommandId()
	{
		return 10;
	}
}
