/*
 * Carries a list of ProtocolMessage items as one UTF-8 text block, with each item's toText joined
 * by character 3. encode counts the items and measures the encoded bytes. It then writes a header
 * of a 10-wide name, serial, item count, byte length, a padding byte and a reserved byte, followed
 * by the text. readFrom reads the same header, with the result code where the reserved byte sits.
 * It then reads the text in chunks and splits it back into items through ProtocolMessage.fromText.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DeviceDataRequest extends BasePacket {
    private final char separator;
    public String deviceName;
    public long serialNo;
    private int itemCount;
    public int dataLength;
    public byte lengthCheck;
    public byte reserved;
    public List<ProtocolMessage> items;

    public DeviceDataRequest() {
        this.deviceName = AppConfig.appName;
        this.serialNo = 0;
        this.itemCount = 0;
        this.dataLength = 0;
        this.lengthCheck = 0;
        this.reserved = 0;
        // Character 3 must not occur inside any item's text, or a read would split that item into
        // separate fragments.
        this.separator = (char) 3;
        this.items = new ArrayList();
    }

    @Override
    public void encode(DataWriter bw) {
        super.encode(bw);
        this.itemCount = this.items.size();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.items.size(); i++) {
            sb.append(this.items.get(i).toText());
            // No separator follows the last item, so three items give a, separator, b, separator,
            // c: two separators.
            if (i < this.items.size() - 1) {
                sb.append(this.separator);
            }
        }
        String str = sb.toString();
        byte[] bs = TextUtils2.getBytes2(str, "utf-8");
        this.dataLength = bs.length;
        this.lengthCheck = BleUtils.calcPadding(this.dataLength + 2);
        bw.writeString(this.deviceName, 10);
        bw.writeUInt(this.serialNo);
        bw.writeUShort(this.itemCount);
        bw.writeUInt(this.dataLength);
        bw.writeByte(this.lengthCheck);
        bw.writeByte(this.reserved);
        bw.writeBytes(bs);
    }

    @Override
    public void readFrom(DataReader br) {
        super.readFrom(br);
        this.deviceName = br.readStringInCharset(10);
        this.serialNo = br.readUInt();
        this.itemCount = br.readUShort();
        long length = br.readUInt();
        this.dataLength = (int) length;
        this.lengthCheck = br.readByte();
        this.resultCode = br.readByte();
        // A length outside int range stops parsing before any text is read, leaving items
        // untouched.
        if (length < 0 || length > Integer.MAX_VALUE) {
            return;
        }
        byte[] bs = readInChunks(br, this.dataLength);
        // An empty body adds nothing. Otherwise each separator-delimited piece becomes one message
        // appended to the existing list, which is not cleared first.
        if (bs.length > 0) {
            String txt = ByteUtils.decodeString(bs, "utf-8");
            String[] es = txt.split(new String(new char[]{this.separator}));
            for (String et : es) {
                ProtocolMessage mm = ProtocolMessage.fromText(et);
                this.items.add(mm);
            }
        }
    }

    /**
     * Reads at most 8192 bytes per call and stops early when a call returns fewer bytes than
     * asked, so a short body yields a shorter array instead of looping. For example, length 20000
     * reads 8192, 8192 and then 3616.
     */
    private static byte[] readInChunks(DataReader br, int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, 8192);
            byte[] chunk = br.readBytes(n);
            out.write(chunk, 0, chunk.length);
            if (chunk.length < n) {
                break;
            }
            remaining -= n;
        }
        return out.toByteArray();
    }

    @Override
    public byte getCode() {
        return (byte) -121;
    }
}
