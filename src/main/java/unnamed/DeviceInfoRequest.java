/*
 * Reports this Android device to the peer. encode sends the 16-byte UUID, the app name, protocol
 * and platform bytes, the SDK level as a double, the suffix with "04" appended, and a
 * maker/model/OS summary. readFrom takes a result code, skips 5 bytes, then reads a 10-wide
 * version string, 16 id bytes and 64 extra bytes.
 */
package unnamed;

import android.os.Build;

public class DeviceInfoRequest extends BasePacket {
    public String softwareVersion;
    public byte[] deviceUuid = new byte[16];

    private byte protocolVer = 13;
    private byte platform = 1;
    private double sdkLevel = 0.0;
    public String suffix = "";
    private String deviceInfo = "";
    public byte[] idBytes = new byte[16];
    public byte[] extra = new byte[0];
    public VirtualCard card = new VirtualCard();

    public DeviceInfoRequest() {
        this.softwareVersion = AppConfig.appName;
        this.sdkLevel = Build.VERSION.SDK_INT;
        // Produces text of the form maker,model,OS<release>,SDK<level>; for example, release 13 at
        // level 33 ends in OS13,SDK33.
        this.deviceInfo = String.format("%s,%s,OS%s,SDK%d", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Integer.valueOf(Build.VERSION.SDK_INT));
    }

    @Override
    public void encode(DataWriter bw) {
        super.encode(bw);
        bw.writeBytes(this.deviceUuid);
        bw.writeString(this.softwareVersion, 10);
        bw.writeByte(this.protocolVer);
        bw.writeByte(this.platform);
        bw.writeDouble(this.sdkLevel);
        // "04" is appended on every encode, so the 40-wide field holds suffix plus those two
        // characters.
        bw.writeString(this.suffix + "04", 40);
        bw.writeUtf8String(this.deviceInfo, 36);
    }

    @Override
    public void readFrom(DataReader br) {
        super.readFrom(br);
        this.resultCode = br.readByte();
        br.readBytes(5);
        this.softwareVersion = br.readStringInCharset(10);
        this.idBytes = br.readBytes(16);
        this.extra = br.readBytes(64);
    }

    @Override
    public byte getCode() {
        return 14;
    }
}
