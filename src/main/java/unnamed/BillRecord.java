/*
 * Holds one rental bill: room and tenant ids, a lock id, the period's amounts and the key dates.
 * It has three forms. The constructor reads a fastjson object. write and read exchange a binary
 * record, field by field, in matching order. toSerialString produces numbered text delimited by
 * \001 and \002. parseBills turns a URL-encoded UTF-8 JSON payload with a lines array into
 * records. totalMoney changes only when computeTotalMoney is called or a form is read back.
 */
package unnamed;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 账单信息
 */
public class BillRecord extends SerializableBase {

    // 账单ID
    public long billId = 0;
    // 房间ID
    public long roomId = 0;
    // 租房者ID
    public long roomUserId = 0;
    // 门锁ID
    public byte[] lockId = new byte[16];
    // 户主电话号码
    public String userMobile = "";

    // 上次交租日期
    public Date lastPayDay = OleDateUtils.addMonths((new Date()), 1);
    // 本期房租
    public double rentMoney = 0;
    // 本期水费
    public double waterMoney = 0;
    // 本期电费
    public double elecMoney = 0;
    // 本期气费
    public double gasMoney = 0;

    /**
     * Property and communication amounts; both are summed by computeTotalMoney and carried by all
     * three serialized forms.
     */
    public double propertyMoney = 0;
    public double commMoney = 0;
    // 本期网络费
    public double catvMoney = 0;

    // 本期清洁费
    public double clearMoney = 0;
    // 本期维修费
    public double fixMoney = 0;
    // 本期停车费
    public double parkMoney = 0;
    // 本期其他金额
    public double otherMoney = 0;
    // 本期合计金额
    public double totalMoney = 0;


    // 下次交租日期
    public Date nextPayDay = OleDateUtils.addMonths((new Date()), 6);
    // 交租日期
    public Date lastRentDay = OleDateUtils.addYears((new Date()), 1);
    // 出租备注
    public String comments = "";
    // 起租日期
    public Date startRentDay = new Date();


    // 支付间隔
    public long payInterval = 6;
    // 账单状态
    public int status = 0;
    // 创建日期
    public Date recordDate = new Date();

    // 到期日期
    public Date expireDay = OleDateUtils.addDays((new Date()), 7);


    /**
     * Parallel to PAY_TERM_MONTHS: the label at an index describes the month count at the same
     * index, so both arrays must keep the same length and order.
     */
    public static final String[] PAY_TERM_NAMES = {"不设定", "1个月", "3个月", "6个月", "12个月"};
    public static final int[] PAY_TERM_MONTHS = {0, 1, 3, 6, 12};


    /**
     * Leaves every field at its declared default; the date fields are computed from the clock at
     * construction, so records built at different times get different defaults.
     */
    public BillRecord() {
    }

    /**
     * Reads every field by its JSON key except recordDate and expireDay, which keep their
     * construction-time defaults. Numeric values are unboxed, so a missing numeric key throws
     * NullPointerException, which parseBills catches.
     */
    public BillRecord(JSONObject jo) {
        billId = jo.getLong("billId");
        roomId = jo.getLong("roomId");
        roomUserId = jo.getLong("roomUserId");
        lockId = TextUtils2.hexToBytes(jo.getString("lockId"));
        userMobile = jo.getString("userMobile");

        // Dates arrive as 14-digit yyyyMMddHHmmss strings, the same pattern toSerialString writes.
        lastPayDay = TextUtils2.parseDate(jo.getString("lastPayDay"), "yyyyMMddHHmmss");
        rentMoney = jo.getDouble("rentMoney");
        waterMoney = jo.getDouble("waterMoney");
        elecMoney = jo.getDouble("elecMoney");
        gasMoney = jo.getDouble("gasMoney");
        propertyMoney = jo.getDouble("propertyMoney");

        commMoney = jo.getDouble("commMoney");
        catvMoney = jo.getDouble("catvMoney");
        clearMoney = jo.getDouble("clearMoney");
        fixMoney = jo.getDouble("fixMoney");
        parkMoney = jo.getDouble("parkMoney");
        otherMoney = jo.getDouble("otherMoney");
        totalMoney = jo.getDouble("totalMoney");

        nextPayDay = TextUtils2.parseDate(jo.getString("nextPayDay"), "yyyyMMddHHmmss");
        lastRentDay = TextUtils2.parseDate(jo.getString("lastRentDay"), "yyyyMMddHHmmss");
        comments = jo.getString("comments");
        startRentDay = TextUtils2.parseDate(jo.getString("startRentDay"), "yyyyMMddHHmmss");
        payInterval = jo.getLong("payInterval");

        status = jo.getInteger("status");
    }


    // 获取支付租期
    public int getPayTermIndex() {
        // Linear search for the exact month count. payInterval 6 returns index 3, while an
        // unlisted value such as 2 falls through to index 0, the same index as 0 months.
        for (int i = 0; i < PAY_TERM_MONTHS.length; i++) {
            if (PAY_TERM_MONTHS[i] == payInterval) {
                return i;
            }
        }
        return 0;
    }


    /**
     * Field order here is the binary layout, and read must consume exactly the same sequence. The
     * ids, mobile number, comments, start date and status are absent from this form.
     */
    @Override
    public void write(DataWriter writer) {
        writer.writeTimestamp(recordDate);
        writer.writeBytes(lockId);
        writer.writeTimestamp(lastPayDay);

        writer.writeDouble(rentMoney);
        writer.writeDouble(waterMoney);
        writer.writeDouble(elecMoney);
        writer.writeDouble(gasMoney);

        writer.writeDouble(catvMoney);
        writer.writeDouble(commMoney);
        writer.writeDouble(parkMoney);
        writer.writeDouble(propertyMoney);
        writer.writeDouble(otherMoney);
        writer.writeDouble(totalMoney);

        writer.writeTimestamp(nextPayDay);
        writer.writeTimestamp(lastRentDay);
        // payInterval leaves through writeUInt and returns through readUInt, so both sides use the
        // same encoding.
        writer.writeUInt(payInterval);
        writer.writeTimestamp(expireDay);
    }

    @Override
    public void read(DataReader reader) {
        // Mirrors write step by step; reordering either method without the other misreads every
        // following value.
        recordDate = reader.readTimestamp();
        // Always takes 16 bytes, matching the default lockId size.
        lockId = reader.readBytes(16);
        lastPayDay = reader.readTimestamp();

        rentMoney = reader.readDouble();
        waterMoney = reader.readDouble();
        elecMoney = reader.readDouble();
        gasMoney = reader.readDouble();

        catvMoney = reader.readDouble();
        commMoney = reader.readDouble();
        parkMoney = reader.readDouble();
        propertyMoney = reader.readDouble();
        otherMoney = reader.readDouble();
        totalMoney = reader.readDouble();

        nextPayDay = reader.readTimestamp();
        lastRentDay = reader.readTimestamp();
        payInterval = reader.readUInt();
        expireDay = reader.readTimestamp();
    }


    // 重新计算合计金额
    public void computeTotalMoney() {
        // Overwrites any total loaded from JSON or binary with the sum of the amounts named here.
        // For example, rent 1000, water 30, electricity 70 and the rest 0 give 1100.0.
        totalMoney = rentMoney + waterMoney + elecMoney + gasMoney + catvMoney + commMoney + parkMoney + propertyMoney + otherMoney;
    }


    /**
     * Builds index\001value pairs separated by \002, for indices 0 to 22. Doubles print in Java's
     * default form such as 1000.0, and lockId prints as uppercase hex.
     */
    public String toSerialString() {
        StringBuffer sb = new StringBuffer();
        sb.append(0 + "\001" + billId + '\002');
        sb.append(1 + "\001" + roomId + '\002');
        sb.append(2 + "\001" + roomUserId + '\002');
        sb.append(3 + "\001" + BleUtils.bytesToHex(lockId) + '\002');
        sb.append(4 + "\001" + userMobile + '\002');
        sb.append(5 + "\001" + OleDateUtils.formatDate(lastPayDay, "yyyyMMddHHmmss") + '\002');

        sb.append(6 + "\001" + rentMoney + '\002');
        sb.append(7 + "\001" + waterMoney + '\002');
        sb.append(8 + "\001" + elecMoney + '\002');
        sb.append(9 + "\001" + gasMoney + '\002');

        sb.append(10 + "\001" + propertyMoney + '\002');
        sb.append(11 + "\001" + commMoney + '\002');
        sb.append(12 + "\001" + catvMoney + '\002');
        sb.append(13 + "\001" + clearMoney + '\002');
        sb.append(14 + "\001" + fixMoney + '\002');
        sb.append(15 + "\001" + parkMoney + '\002');
        sb.append(16 + "\001" + otherMoney + '\002');
        sb.append(17 + "\001" + totalMoney + '\002');

        sb.append(18 + "\001" + OleDateUtils.formatDate(nextPayDay, "yyyyMMddHHmmss") + '\002');
        sb.append(19 + "\001" + OleDateUtils.formatDate(lastRentDay, "yyyyMMddHHmmss") + '\002');
        sb.append(20 + "\001" + comments + '\002');
        sb.append(21 + "\001" + OleDateUtils.formatDate(startRentDay, "yyyyMMddHHmmss") + '\002');
        // The last pair carries no trailing \002, so splitting on \002 yields exactly 23 pairs.
        sb.append(22 + "\001" + payInterval);
        return sb.toString();
    }


    /**
     * Expects UTF-8 bytes of a URL-encoded JSON object whose lines array holds one object per
     * bill. An empty array gives an empty list, and a null array throws before the try block.
     */
    public static List<BillRecord> parseBills(byte[] bytes) {

        List<BillRecord> bills = new ArrayList<>();
        if (bytes.length < 1) {
            return bills;
        }

        try {
            Charset cs = Charset.forName ("UTF-8");
            String s = new String(bytes, cs);
            // URL-decoding runs after byte decoding, so %XX escapes and plus signs (which become
            // spaces) are undone before JSON parsing.
            s = URLDecoder.decode(s,  "utf-8");

            JSONObject jo = JSONObject.parseObject(s);
            JSONArray array = jo.getJSONArray("lines");
            // A missing lines key yields an empty list rather than an error.
            if (array == null) {
                return bills;
            }

            for (Object obj : array) {
                // Entries that are not objects, such as numbers or strings, are skipped without
                // logging.
                if (!(obj instanceof JSONObject)) {
                    continue;
                }
                jo = (JSONObject) obj;
                BillRecord bill = new BillRecord(jo);
                bills.add(bill);
            }

        } catch (Exception e){
            // Any failure, such as malformed JSON or a missing numeric field, ends parsing. Bills
            // already added are still returned, so the result can be a leading part of the array.
            e.printStackTrace();
            BleUtils.logMessage(e.toString());
        }

        return bills;
    }
}
