/*
 * Represents a room and its lock, built from a JSON object and written back out as JSON or as a
 * delimited record string. parseRooms turns a byte array holding URL-encoded JSON with a lines
 * array into RoomInfo objects, each filled by the JSONObject constructor. toJson and
 * toRecordString go the other way. The name getters map status bytes to the labels in the static
 * arrays, and the owner checks look only at ownerMobile.
 */
package unnamed;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RoomInfo extends BaseRecord2{
    public final static String[] usageTypeNames = new String[]{"自住", "长租", "酒店公寓", "短租", "集体宿舍", "办公室", "设备", "其他"};
    public static final String[] roomModelNames = new String[]{"单间", "一室一厅", "二室一厅", "二室二厅", "三室一厅", "三室二厅", "四室一厅", "四室二厅", "办公室", "集体宿舍", "其他", ""};
    public static final String[] rentStatusNames = new String[]{"自住", "出租", "待售"};
    public final static String[] houseStatusNames = new String[]{"空闲", "入住", "满房"};
    public long roomId = 0;
    /**
     * Sixteen zero bytes until the JSON supplies a 32-character hex roomCode.
     */
    public byte[] roomCode = new byte[16];
    public String roomName = "";
    public byte roomKind = 0;
    /**
     * Index into roomModelNames; the default 5 picks its sixth entry.
     */
    public byte roomModel = 5;
    private String countryCode = "CN";
    public String province = "";
    public String cityName = "";
    public String addr = "";
    public String village = "";
    public String unitNo = "";
    public String doorNo = "";
    public int locationId = 0;
    public String ownerMobile = "";
    public String ownerName = "";
    public byte rentKind = 0;
    public int adminNum = 0;
    public int maxUserNum = 40;
    public int userNum = 0;
    public String roomLock = "";
    public int payLimitDay = 0;
    public String comments = "";
    /**
     * Index into houseStatusNames; the default 1 picks its second entry.
     */
    public byte houseStatus = 1;
    public byte rentStatus = 0;
    public byte[] btMac = new byte[6];
    public int status = 0;
    public boolean dirty = false;
    /**
     * The JSON this room was built from, or the object made by the last toJson call.
     */
    public JSONObject source = null;

    public RoomInfo() {

    }

    /**
     * roomId, roomCode and every key read with getByte or getInteger must be present. A missing
     * one gives null, which throws NullPointerException when unboxed or when length() is called on
     * it. Missing string keys just leave null fields.
     */
    public RoomInfo(JSONObject data) {
        source = data;
        roomId = data.getLong("roomId");
        String roomCodeStr = data.getString("roomCode");
        // Only a 32-character hex string, which is 16 bytes, replaces the zeroed roomCode; any
        // other length keeps it.
        if(roomCodeStr.length() == 32){
            roomCode = TextUtils2.hexToBytes(roomCodeStr);
        }
        roomName = data.getString("roomName");
        roomKind = data.getByte("roomKind");
        roomModel = data.getByte("roomModel");
        countryCode = data.getString("countryCode");
        province = data.getString("province");
        cityName = data.getString("cityName");
        addr = data.getString("addr");
        village = data.getString("village");
        unitNo = data.getString("unitNo");
        doorNo = data.getString("doorNo");
        locationId = data.getInteger("locationId");
        ownerMobile = data.getString("ownerMobile");
        ownerName = data.getString("ownerName");
        rentKind = data.getByte("rentKind");
        adminNum = data.getInteger("adminNum");
        maxUserNum = data.getInteger("maxUserNum");
        userNum = data.getInteger("userNum");
        roomLock = data.getString("roomLock");
        payLimitDay = data.getInteger("payLimitDay");
        comments = data.getString("comments");
        houseStatus = data.getByte("houseStatus");
        rentStatus = data.getByte("rentStatus");
        String btMacStr = data.getString("btMac");
        // A missing "btMac" or any length other than 12 keeps the zeroed default.
        if(btMacStr != null && btMacStr.length() == 12){
            btMac = TextUtils2.hexToBytes(btMacStr);
        }
        status = data.getInteger("status");
        // A 32-character roomLock is decoded to 16 bytes and passed to setRawData, and deviceType
        // then takes byte index 2 of rawData.
        if(roomLock != null && roomLock.length() == 32){
            setRawData(BleUtils.hexToBytes(roomLock));
            deviceType = this.rawData[2];
        }
    }

    /**
     * Throws ArrayIndexOutOfBoundsException when roomModel is negative or past the last of the 12
     * names.
     */
    public String getRoomModelName(){
        return roomModelNames[(int)roomModel];
    }

    /**
     * Valid only for houseStatus 0 to 2; other values throw ArrayIndexOutOfBoundsException.
     */
    public String getHouseStatusName(){
        return houseStatusNames[(int)houseStatus];
    }

    /**
     * Valid only for rentStatus 0 to 2; other values throw ArrayIndexOutOfBoundsException.
     */
    public String getRentStatusText(){
        return rentStatusNames[(int)rentStatus];
    }

    /** 房主是当前登录账号 */
    public boolean isOwnerRoom(){
        // A room whose ownerMobile is set but differs from the configured mobile is neither an
        // owner room nor public.
        return ownerMobile != null && !ownerMobile.isEmpty() && ownerMobile.equals(DataCenter.clearConfig().skConfig.mobile);
    }

    /** 无房主的公共门锁 */
    public boolean isPublic(){
        return ownerMobile == null || ownerMobile.isEmpty();
    }


    // Fields as "index<char 1>value", separated by char 2
    public String toRecordString() {
        StringBuffer s = new StringBuffer();
        // Each field is written as its index, char 1, the value, then char 2. Indices run 0 to 24,
        // and status uses 255 with no closing char 2. Example: roomId 7 becomes "0", char 1, "7",
        // char 2. A null String field is written as the text null.
        s.append(0+""+ (char)1 + (long)roomId + ""+ (char)2);
        // roomCode here and btMac at index 24 are written as hex text.
        s.append(1+""+ (char)1 + (String)BleUtils.bytesToHex(roomCode) + ""+ (char)2);
        s.append(2+""+ (char)1 + (String)roomName + ""+ (char)2);
        s.append(3+""+ (char)1 + (int)roomKind + ""+ (char)2);
        s.append(4+""+ (char)1 + (int)roomModel + ""+ (char)2);
        s.append(5+""+ (char)1 + (String)countryCode + ""+ (char)2);
        s.append(6+""+ (char)1 + (String)province + ""+ (char)2);
        s.append(7+""+ (char)1 + (String)cityName + ""+ (char)2);
        s.append(8+""+ (char)1 + (String)addr + ""+ (char)2);
        s.append(9+""+ (char)1 + (String)village + ""+ (char)2);
        s.append(10+""+ (char)1 + (String)unitNo + ""+ (char)2);
        s.append(11+""+ (char)1 + (String)doorNo + ""+ (char)2);
        s.append(12+""+ (char)1 + (int)locationId + ""+ (char)2);
        s.append(13+""+ (char)1 + (String)ownerMobile + ""+ (char)2);
        s.append(14+""+ (char)1 + (String)ownerName + ""+ (char)2);
        s.append(15+""+ (char)1 + (int)rentKind + ""+ (char)2);
        s.append(16+""+ (char)1 + (int)adminNum + ""+ (char)2);
        s.append(17+""+ (char)1 + (int)maxUserNum + ""+ (char)2);
        s.append(18+""+ (char)1 + (int)userNum + ""+ (char)2);
        s.append(19+""+ (char)1 + (String)roomLock + ""+ (char)2);
        s.append(20+""+ (char)1 + (int)payLimitDay + ""+ (char)2);
        s.append(21+""+ (char)1 + (String)comments + ""+ (char)2);
        s.append(22+""+ (char)1 + (int)houseStatus + ""+ (char)2);
        s.append(23+""+ (char)1 + (int)rentStatus + ""+ (char)2);
        s.append(24+""+ (char)1 + (String)BleUtils.bytesToHex(btMac) + ""+ (char)2);
        s.append(255+""+ (char)1 + (int)status + "");
        return s.toString();
    }

    public JSONObject toJson(){
        // Holds the same keys the constructor reads, with roomCode and btMac as hex, and becomes
        // the new source.
        JSONObject result = new JSONObject(30);
        result.put("roomId",roomId);
        result.put("roomCode", BleUtils.bytesToHex(roomCode));
        result.put("roomName",roomName);
        result.put("roomKind",roomKind);
        result.put("roomModel",roomModel);
        result.put("countryCode",countryCode);
        result.put("province",province);
        result.put("cityName",cityName);
        result.put("addr",addr);
        result.put("village",village);
        result.put("unitNo",unitNo);
        result.put("doorNo",doorNo);
        result.put("locationId",locationId);
        result.put("ownerMobile",ownerMobile);
        result.put("ownerName",ownerName);
        result.put("rentKind",rentKind);
        result.put("adminNum",adminNum);
        result.put("maxUserNum",maxUserNum);
        result.put("userNum",userNum);
        result.put("roomLock",roomLock);
        result.put("payLimitDay",payLimitDay);
        result.put("comments",comments);
        result.put("houseStatus",houseStatus);
        result.put("rentStatus",rentStatus);
        result.put("btMac",BleUtils.bytesToHex(btMac));
        result.put("status",status);
        source = result;
        return result;
    }


    public static List<RoomInfo> parseRooms(byte[] val) {
        ArrayList<RoomInfo> result = new ArrayList<RoomInfo>();
        // An empty array gives an empty list. Otherwise the bytes are read as UTF-8, URL-decoded,
        // and parsed as a JSON object whose lines array holds one object per room. Entries that
        // are not objects are skipped.
        if (val.length < 1) {
            return result;
        }
        try {
            String str = new String(val, "utf-8");
            // URL decoding also turns each plus sign into a space before the JSON is parsed.
            str = URLDecoder.decode(str, "utf-8");
            JSONObject data = JSONObject.parseObject(str);
            JSONArray lines = data.getJSONArray("lines");
            if (lines == null) {
                return result;
            }
            for (Object objS : lines) {
                if (objS instanceof JSONObject) {
                    JSONObject objJson = (JSONObject) objS;
                    RoomInfo room = new RoomInfo(objJson);
                    result.add(room);
                }
            }
        } catch (Exception e) {
            // An exception from any room stops the loop, and the list returned holds only the
            // rooms parsed before it.
            e.printStackTrace();
            BleUtils.logMessage(e.toString());
        }
        return result;
    }


    @Override
    public void write(DataWriter writer) {

    }

    @Override
    public void read(DataReader reader) {

    }
}
