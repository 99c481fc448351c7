/*
 * Reuses the PinMessage layout under command id 15.
 */
package unnamed;

public class NamedPinMessage extends PinMessage
{
	public byte getCommandId()
	{
		return 15;
	}
}
