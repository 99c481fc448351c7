/*
 * A virtual card record whose fixed binary layout is read and written by the mirror methods read
 * and write. decrypt splits 64 bytes of ciphertext into two 32-byte halves, decrypts each with its
 * own key and parses the plaintext. It accepts the card only when hardwareId equals the second key
 * and a CRC-16 over all but the last two bytes matches crc16. loadValidity parses an already plain
 * record and marks the card invalid when its yyyyMMdd validDate lies before now.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class VirtualCard implements BinarySerializable {
    public long realCardNo;
    /**
     * A date stored as the decimal digits yyyyMMdd, parsed by loadValidity.
     */
    public int validDate;
    public String staffName;
    public byte deviceType;
    public byte flag;
    public int companyCodeCrc;
    /**
     * decrypt compares these bytes with key2, so a match needs key2 to have the same length and
     * content.
     */
    public byte[] hardwareId;
    public String companyCode;
    public byte[] extraData;
    public int crc16;
    /**
     * Starts true. Only loadValidity clears it, when the date has passed.
     */
    public boolean valid;
    public String statusMessage;
    /**
     * The bytes the fields were last parsed from: the src given to loadValidity or the plaintext
     * built by decrypt.
     */
    public byte[] rawData;

    public VirtualCard() {
        hardwareId = new byte[16];
        extraData = new byte[4];
        valid = true;
        statusMessage = "";
        rawData = null;
    }

    /**
     * Field order and widths must mirror read exactly: card number, date, 16-wide GB2312 name,
     * device type and flag bytes, company-code CRC, hardwareId, 10-wide GB2312 company code,
     * extraData, then crc16.
     */
    @Override // unnamed.BinarySerializable
    public void write(DataWriter out) {
        out.writeLong(this.realCardNo);
        out.writeInt(this.validDate);
        out.writeGb2312String(this.staffName, 16);
        out.writeByte(this.deviceType);
        out.writeByte(this.flag);
        out.writeUShort(this.companyCodeCrc);
        // The current array lengths decide how many bytes go out, so replacing hardwareId or
        // extraData with a different-sized array changes the layout.
        out.writeBytesN(this.hardwareId, this.hardwareId.length);
        out.writeGb2312String(this.companyCode, 10);
        out.writeBytesN(this.extraData, this.extraData.length);
        out.writeUShort(this.crc16);
    }

    @Override // unnamed.BinarySerializable
    public void read(DataReader in) {
        this.realCardNo = in.readLong();
        this.validDate = in.readInt32();
        this.staffName = in.readGb2312String(16);
        this.deviceType = in.readByte();
        this.flag = in.readByte();
        this.companyCodeCrc = in.readUShort();
        // Fills the existing arrays, so their lengths (16 and 4 as constructed) fix how many bytes
        // are consumed.
        in.readIntoN(this.hardwareId, this.hardwareId.length);
        this.companyCode = in.readGb2312String(10);
        in.readIntoN(this.extraData, this.extraData.length);
        this.crc16 = in.readUShort();
    }

    public void loadValidity(byte[] src) {
        try {
            // rawData is set before parsing, so it keeps src even when the date later fails to
            // parse.
            this.rawData = src;
            ArrayByteSource arrayByteSource = new ArrayByteSource(src);
            DataReader br = new StreamDataReader(arrayByteSource);
            read(br);
            br.close();
            // validDate is printed as plain decimal digits and parsed as yyyyMMdd at local
            // midnight. A ParseException is only printed, leaving valid and statusMessage
            // unchanged.
            Date date = new SimpleDateFormat("yyyyMMdd").parse(String.format("%d", Integer.valueOf(this.validDate)));
            Calendar calendar = Calendar.getInstance();
            long now = calendar.getTimeInMillis();
            calendar.setTime(date);
            long val2 = calendar.getTimeInMillis();
            // A card counts as expired from midnight of its valid date, since any later moment
            // that same day is already after that midnight.
            if (val2 < now) {
                this.valid = false;
                this.statusMessage = "卡已过期";
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null on a wrong length, a hardwareId mismatch, a CRC mismatch or any exception, so
     * callers must check for null. The valid flag is not evaluated here.
     */
    public static VirtualCard decrypt(byte[] sourceData, byte[] key1, byte[] key2) {
        try {
            long mylen = sourceData.length;
            // Exactly 64 bytes are required; 63 or 65 are rejected before any decryption.
            if (mylen != 64) {
                BleUtils.logMessage("卡数据错误，length=" + mylen);
                return null;
            }
            BleUtils.logBytes("VirtualCardData密文", sourceData);
            byte[] d1 = new byte[32];
            System.arraycopy(sourceData, 0, d1, 0, d1.length);
            byte[] d2 = new byte[32];
            System.arraycopy(sourceData, d1.length, d2, 0, d2.length);
            // Bytes 0 to 31 are decrypted with key1 and bytes 32 to 63 with key2. The plaintext is
            // the two results joined in that order.
            byte[] p1 = CryptoUtil.decryptBlock(d1, key1);
            byte[] p2 = CryptoUtil.decryptBlock(d2, key2);
            byte[] data = new byte[p1.length + p2.length];
            System.arraycopy(p1, 0, data, 0, p1.length);
            System.arraycopy(p2, 0, data, p1.length, p2.length);
            BleUtils.logBytes("VirtualCardData明文", data);
            ArrayByteSource arrayByteSource = new ArrayByteSource(data);
            DataReader streamReader = new StreamDataReader(arrayByteSource);
            VirtualCard card = new VirtualCard();
            card.read(streamReader);
            streamReader.close();
            card.rawData = data;
            BleUtils.logMessage(card.toString());
            BleUtils.logBytes("HardwareId", card.hardwareId);
            BleUtils.logBytes("dev uuid", key2);
            // key2 serves both as the second half's key and as the expected hardware binding.
            if (!Arrays.equals(card.hardwareId, key2)) {
                BleUtils.logMessage("DEVUUID检验失败");
                return null;
            }
            // The CRC covers everything except the final two bytes (bytes 0 to 61 of a 64-byte
            // plaintext) and must equal the crc16 parsed by read.
            byte[] tmp2 = new byte[data.length - 2];
            System.arraycopy(data, 0, tmp2, 0, tmp2.length);
            BleUtils.logBytes("CRC src", tmp2);
            int crc = Crc16.compute(tmp2);
            BleUtils.logMessage("my crc = " + crc);
            BleUtils.logMessage("card.CrcValue = " + card.crc16);
            if (crc == card.crc16) {
                BleUtils.logMessage("CRC16 检验成功");
                return card;
            }
            BleUtils.logMessage("CRC16 检验失败");
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Leaves out flag, extraData and the validity fields. decrypt logs this text.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("真实卡号 = " + this.realCardNo + "\n");
        sb.append("有效日期 = " + this.validDate + "\n");
        sb.append("人员姓名 = " + this.staffName + "\n");
        sb.append("设备类型 = " + ((int) this.deviceType) + "\n");
        sb.append("公司码CRC = " + this.companyCodeCrc + "\n");
        sb.append("硬件绑定 = " + BleUtils.bytesToHexString(this.hardwareId) + "\n");
        sb.append("公司编码 = " + this.companyCode + "\n");
        sb.append("CRC16 = " + this.crc16 + "\n");
        return sb.toString();
    }
}
