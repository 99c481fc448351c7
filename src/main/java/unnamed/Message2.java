/*
 * Contract every message implements: a command id, a session key, and reading and writing on the
 * wire.
 */
package unnamed;

public abstract interface Message2 {
	public abstract byte getCommandId();

	public abstract void setKey(DeviceSession session);

	public abstract void read(DataReader reader);

	public abstract void write(DataWriter writer);
}
