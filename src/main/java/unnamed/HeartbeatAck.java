/*
 * A DataBlockPacket whose only own behaviour is its message code, -74 as a signed byte.
 */
package unnamed;

public class HeartbeatAck extends DataBlockPacket {
    public HeartbeatAck() {
    }

    @Override
    public byte getCode() {
        return (byte) -74;
    }
}
