/*
 * Packet with code 0xa1 whose encoding and decoding come from XorPacket.
 */
package unnamed;

/**
 * 服务请求
 */
public class ServiceRequestPacket extends XorPacket{
    @Override
    public byte getCode() {
        return (byte) 0xa1;
    }
}
