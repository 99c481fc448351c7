package unnamed;

/**
 * Fixed-width record. Each string has its own field width, and read must use the same widths and
 * order as write, or every later field shifts.
 */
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
    public byte[] configBlock; 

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
        // read always takes 97 bytes, so keep this size the same when the block is replaced.
        this.configBlock = new byte[97];
    }

    @Override
    public void write(DataWriter writer)
    {
        // The widths are 30, 30, 20, 50, 30, 30 and 30 bytes for the strings, plus 2 bytes for the
        // port, 1 byte for the protocol and 97 bytes for the block.
        writer.writeUtf8String(this.serverHost, 30);
        writer.writeUShort(this.serverPort);
        writer.writeUtf8String(this.clientName, 30);
        writer.writeUtf8String(this.username, 20);
        writer.writeUtf8String(this.remark, 50);
        writer.writeByte(this.protocol);
        writer.writeUtf8String(this.companyName, 30);
        writer.writeUtf8String(this.projectName, 30);
        writer.writeUtf8String(this.deviceName, 30);
        writer.writeBytes(this.configBlock);
    }

    @Override
    public void read(DataReader reader) {
        this.serverHost = reader.readUtf8String(30);
        this.serverPort = reader.readUShort();
        this.clientName = reader.readUtf8String(30);
        this.username = reader.readUtf8String(20);
        this.remark = reader.readUtf8String(50);
        this.protocol = reader.readByte();
        this.companyName = reader.readUtf8String(30);
        this.projectName = reader.readUtf8String(30);
        this.deviceName = reader.readUtf8String(30);
        this.configBlock = reader.readBytes(97);
        // the stored host is always replaced by the built-in one
        this.serverHost = "service.example";
    }
}
