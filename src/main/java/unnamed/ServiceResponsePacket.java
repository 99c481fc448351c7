/*
 * Packet with code 0xa3 whose encoding and decoding come from XorPacket.
 */
package unnamed;

public class ServiceResponsePacket extends XorPacket {

    @Override
    public byte getCode() {
        return (byte) 0xa3;
    }
}
