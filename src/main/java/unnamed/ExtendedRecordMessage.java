/*
 * Reuses the SimpleIntMessage layout under command id 33.
 */
package unnamed;

public class ExtendedRecordMessage extends SimpleIntMessage
{
	public byte getCommandId()
	{
		return 33;
	}
}
