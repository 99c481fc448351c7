/*
 * Fixed 64-byte record: a 16-byte key, an 8-byte serial number, two UTF-8 strings of 11 bytes
 * each, an unsigned 16-bit flags field and a 16-byte checksum. read consumes the fields in the
 * same order write emits them, so any layout change must be made in both. The byte-array
 * constructor parses a record and then closes its reader.
 */
package unnamed;

public class DeviceInfoPacket extends SerializableBase {

    public byte[] sessionKey = new byte[16];
    public long serialNumber = 0L;
    public String phoneNumber = "";
    public String authCode = "";
    public int flags;
    public byte[] checksum = new byte[16];

    public DeviceInfoPacket() {

    }

    public DeviceInfoPacket(byte[] data) {
        DataReader reader = new StreamDataReader(data);
        this.read(reader);
        reader.close();
    }

    @Override
    public void write(DataWriter writer) {
        writer.writeBytes(this.sessionKey);
        writer.writeInt64(this.serialNumber);
        writer.writeUtf8String(this.phoneNumber, 11);
        writer.writeUtf8String(this.authCode, 11);
        writer.writeUShort(this.flags);
        writer.writeBytes(this.checksum);
    }

    @Override
    public void read(DataReader reader) {
        this.sessionKey = reader.readBytes(16);
        this.serialNumber = reader.readInt64();
        this.phoneNumber = reader.readUtf8String(11);
        this.authCode = reader.readUtf8String(11);
        this.flags = reader.readUShort();
        this.checksum = reader.readBytes(16);
    }
}
