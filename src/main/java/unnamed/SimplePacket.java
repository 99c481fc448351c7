/*
 * Uses code 0x19 and takes all encoding and decoding from Utf8FileChunkPacket.
 */
package unnamed;

/**
 * 请求服务器文件下载
 */
public class SimplePacket extends Utf8FileChunkPacket {
    @Override
    public byte getCode() {
        return (byte) 0x19;
    }
}
