/*
 * Uses LabelPacket2's layout with command id 9.
 */
package unnamed;

public class PresetNineMessage extends LabelPacket2
{
	public byte getCommandId()
	{
		return 9;
	}
}
