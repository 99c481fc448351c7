/*
 * Writes and reads a frame header in the order header, six address bytes, version, status.
 */
package unnamed;

public class Frame implements BinarySerializable {
    public int header = 0xEF01;
    public byte version = 1;
    public byte[] address = new byte[6];
    /**
     * Only the low byte is written, and read stores the signed byte, so 0x90 comes back as -112.
     */
    public int status;

    /**
     * Not part of the written or read layout.
     */
    public byte reserved;

    @Override
    public void write(DataWriter outputStream) {
        outputStream.writeUShort(header);
        outputStream.writeBytes(address);
        outputStream.writeByte(version);
        outputStream.writeByte((byte) this.status);
    }

    @Override
    public void read(DataReader inputStream) {
        header = inputStream.readUShort();
        address = inputStream.readBytes(6);
        version = inputStream.readByte();
        status = inputStream.readByte();
    }
}
