/*
 * Login request with code 0x0f: encode writes the account with width 10, salt, version, token
 * length, date, enabled flag, client type, padding count and a reserved byte, then the password
 * with "04" appended at width 13, the token and padding. The reply supplies signature, salt,
 * version, token length, date and result code.
 */
package unnamed;

import java.util.Date;

public class LoginPacket extends BasePacket {

    public String account = AppConfig.appName;
    private byte[] salt = new byte[16];

    public int version = 0;
    private int tokenLength = 0;
    public Date loginDate = new Date();
    public boolean enabled = true;
    private byte clientType = 13; // 客户端类型

    private byte padding = 0;
    private byte reserved = 0;

    public String password = "";

    public byte[] token = new byte[16];
    public byte[] signature = new byte[16];


    @Override
    public void encode(DataWriter writer) {
        super.encode(writer);

        byte[] loginToken = token;

        tokenLength = loginToken.length;
        // Padding counts 55 fixed bytes plus the token, so the default 16-byte token gives
        // calcPadding(71).
        padding = BleUtils.calcPadding(55 + loginToken.length);
        writer.writeString(account, 10);
        writer.writeBytes(salt);
        writer.writeUShort(version);
        writer.writeUShort(tokenLength);
        writer.writeTimestamp(loginDate);
        writer.writeBoolean(enabled);
        writer.writeByte(clientType);
        writer.writeByte(padding);
        writer.writeByte(reserved);

        writer.writeString(password + "04", 13);
        writer.writeBytes(loginToken);

        if (padding > 0)
            writer.writePadding((int) padding);
    }

    @Override
    public void readFrom(DataReader in) {
        super.readFrom(in);
        signature = in.readBytes(16);
        // The salt from the reply replaces the local one and is what later encodes send.
        salt = in.readBytes(16);
        version = in.readUShort();
        tokenLength = in.readUShort();
        loginDate = in.readTimestamp();
        resultCode = in.readByte();

        reserved = in.readByte();
    }

    @Override
    public byte getCode() {
        return 0x0f;
    }
}
