/*
 * Parses a controller user record, one user id byte, 12 name bytes and one privilege byte, and
 * maps the privilege to a label.
 */
package unnamed;

/**
 * 门禁控制器用户
 * 用户ID 1byte
 * 用户姓名 12bytes
 * 用户权限 1byte
 */
public class UserAccount extends SerializableBase {
    private final int passwordLength = 12;
    public byte userId = 0x00;
    public String userName = "";
    public byte[] password = new byte[passwordLength];
    public byte privilege;
    public boolean flag;

    @Override
    public void write(DataWriter stream) {
    }

    @Override
    public void read(DataReader stream) {
        this.userId = stream.readByte();
        // The 12 bytes are kept both as password and, decoded with the stream's charset and
        // stripped of NUL characters, as userName.
        this.password = new byte[passwordLength];
        stream.readIntoN(this.password, passwordLength);

        try {
            this.userName = new String(this.password, stream.getCharset());
            this.userName = this.userName.replace("\0", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.privilege = stream.readByte();
    }

    public String getPrivilegeName() {
        String privilege = "密码";
        // Values 1 to 7 have labels; anything else, including 0, keeps the default.
        switch (this.privilege) {
            case 1:
                privilege = "管理员";
                break;
            case 2:
                privilege = "普通用户";
                break;
            case 3:
                privilege = "临时用户";
                break;
            case 4:
                privilege = "租客管理员";
                break;
            case 5:
                privilege = "租客普通用户";
                break;
            case 6:
                privilege = "租客临时用户";
                break;
            case 7:
                privilege = "授权用户";
                break;
        }
        return privilege;
    }

    public boolean isManager() {
        // Compares the signed byte, so 0 to 3 and negative values count as manager; e.g. 3 gives
        // true and 4 gives false.
        return this.privilege < 4;
    }

    @Override
    public String toString() {
        // %02X prints the byte as unsigned two-digit hex, e.g. -1 shows as FF.
        return String.format("用户ID=0x%02X 用户名称=%s 用户权限=%d", this.userId, this.userName, this.privilege);
    }
}
