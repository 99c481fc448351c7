/*
 * A DataBlockPacket that differs only in its message code, -75 as a signed byte.
 */
package unnamed;

public class StatusResponse extends DataBlockPacket {
    @Override
    public byte getCode() {
        return (byte) -75;
    }
}
