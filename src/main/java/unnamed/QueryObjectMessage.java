/*
 * Message 46 asks the lock for one object type and decodes the reply according to that type. write
 * sends the type as an unsigned short, padded to 16 bytes. read takes the type from the reply and
 * fills only the field that belongs to it, so the fields for other types keep their defaults or
 * earlier values.
 */
package unnamed;

public class QueryObjectMessage extends BaseMessage {
    public int queryType;
    public boolean enabled = false;
    public int limit = 10;
    public String text = "";
    public int extra;
    public byte keyOne;
    public byte optionE = 0;
    public byte optionF = 0;
    public byte optionG = 0;
    public byte optionH = 0;
    public byte[] uuid = new byte[16];
    public byte[] mac = new byte[12];

    public void write(DataWriter writer) {
        super.write(writer);
        writer.writeUShort(this.queryType);
        writer.writePadding(14);
    }

    public void read(DataReader reader) {
        super.read(reader);
        this.queryType = reader.readUShort();
        switch (this.queryType) {
            case 12:
                this.text = reader.readUtf8String(16);
                break;
            case 1:
                this.optionE = reader.readByte();
                break;
            case 10:
                this.uuid = reader.readBytes(16);
                // For type 10 all 16 bytes go into uuid. keyOne comes from byte 0, limit from byte
                // 2 and mac from bytes 4 to 15.
                this.keyOne = uuid[0];
                // The byte is signed, so a stored 0xFF gives a limit of -1.
                this.limit = uuid[2];
                System.arraycopy(uuid, 4, mac, 0, mac.length);
                break;
            case 2:
                this.optionF = reader.readByte();
                break;
            case 3:
                this.optionG = reader.readByte();
                break;
            case 7:
                this.optionH = reader.readByte();
                break;
            case 9:
                this.limit = reader.readUShort();
                break;
            case 13:
                this.enabled = reader.readByte() == 1;
                break;
            // Any unlisted type, such as 4, stores an unsigned short in extra.
            default:
                this.extra = reader.readUShort();
                break;
        }
    }

    public String toString() {
        String str = "";
        str = str + "QueryObjectType = " + this.queryType + "\n";
        str = str + "LockMAC = " + BleUtils.bytesToHexString(this.mac) + "\n";
        str = str + "lockUUID = " + BleUtils.bytesToHexString(this.uuid) + "\n";
        return str;
    }

    public byte getCommandId() {
        return 46;
    }
}
