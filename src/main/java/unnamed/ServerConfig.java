/*
 * Holds server connection settings and owner details and serializes them as fixed-width fields.
 * read consumes the fields in exactly the order and widths that write produces, so a change to one
 * must be mirrored in the other or every later field shifts. With the widths noted in write, one
 * record takes 320 bytes.
 */
package unnamed;

public class ServerConfig extends SerializableBase {
    public String serverHost;
    public int serverPort; 
    public String clientName;
    public String username;
    public String remark; 
    public byte protocol;
    public String companyName;
    public String projectName;
    public String deviceName;
    public String mobile;
    public String ownerName;
    public String countryCode;
    public String province;
    public String cityName;

    /**
     * read replaces every one of these fields except serverHost, which ends up with this same
     * value.
     */
    public ServerConfig() {
        this.serverHost = "service.example";
        this.serverPort = 9901;
        this.clientName = "Lock";
        this.username = "";
        this.remark = "";
        this.protocol = 0;
        this.companyName = "";
        this.projectName = "";
        this.deviceName = "";
        this.mobile = "";
        this.ownerName = "";
        this.countryCode = "";
        this.province = "";
        this.cityName = "";
    }

    @Override
    public void write(DataWriter writer)
    {
        // The widths are 30, 30, 20, 50, 30, 30 and 30 bytes for the strings, plus 2 bytes for the
        // port and 1 byte for the protocol; the owner fields take 20, 30, 10, 20 and 17 bytes, the
        // 97 bytes once reserved for them.
        writer.writeUtf8String(this.serverHost, 30);
        writer.writeUShort(this.serverPort);
        writer.writeUtf8String(this.clientName, 30);
        writer.writeUtf8String(this.username, 20);
        writer.writeUtf8String(this.remark, 50);
        // protocol is a single byte between the remark and the company fields; moving it would
        // shift every string that follows.
        writer.writeByte(this.protocol);
        writer.writeUtf8String(this.companyName, 30);
        writer.writeUtf8String(this.projectName, 30);
        writer.writeUtf8String(this.deviceName, 30);
        writer.writeUtf8String(this.mobile, 20);
        writer.writeUtf8String(this.ownerName, 30);
        writer.writeUtf8String(this.countryCode, 10);
        writer.writeUtf8String(this.province, 20);
        writer.writeUtf8String(this.cityName, 17);
    }

    @Override
    public void read(DataReader reader) {
        // The host read here is discarded at the end of read, but its 30 bytes must still be
        // consumed so that the port and everything after it line up.
        this.serverHost = reader.readUtf8String(30);
        this.serverPort = reader.readUShort();
        this.clientName = reader.readUtf8String(30);
        this.username = reader.readUtf8String(20);
        this.remark = reader.readUtf8String(50);
        this.protocol = reader.readByte();
        this.companyName = reader.readUtf8String(30);
        this.projectName = reader.readUtf8String(30);
        this.deviceName = reader.readUtf8String(30);
        this.mobile = reader.readUtf8String(20);
        this.ownerName = reader.readUtf8String(30);
        this.countryCode = reader.readUtf8String(10);
        this.province = reader.readUtf8String(20);
        // cityName takes 17 bytes, unlike the other owner fields; this width must match the one in
        // write.
        this.cityName = reader.readUtf8String(17);
        // the stored host is always replaced by the built-in one
        this.serverHost = "service.example";
    }
}
