package unnamed;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RoomInfo2 {
    public long roomId;
    public String roomLock; 
    public String ownerCode; 
    public boolean landlord;
    public String roomName; 
    public Date registerTime;
    public Date lastModifyTime;
    public Date startTime;
    public Date endTime;
    public String comments; 
    public byte type; 
    public String ownerName; 
    public String mobile;
    private final String dateFormat;

    public RoomInfo2() {
        this.dateFormat = "yyyyMMddHHmmss";
        this.roomId = 0L;
        this.roomLock = "";
        this.ownerCode = "";
        this.landlord = false;
        this.roomName = "";
        this.registerTime = new Date();
        this.lastModifyTime = new Date();
        this.startTime = new Date();
        this.endTime = new Date();
        this.comments = "";
        this.type = 0;
        this.ownerName = "";
        this.mobile = "";
    }

    public RoomInfo2(JSONObject json) {
        this.dateFormat = "yyyyMMddHHmmss";
        this.roomId = json.getLong("roId");
        this.roomLock = json.getString("roomLock");
        this.ownerCode = json.getString("ownerCode");
        this.landlord = json.getBoolean("landlord");
        this.roomName = json.getString("roomName");
        this.registerTime = TextUtils2.parseDate(json.getString("regiDay"), "yyyyMMddHHmmss");
        this.lastModifyTime = TextUtils2.parseDate(json.getString("lastModify"), "yyyyMMddHHmmss");
        this.startTime = TextUtils2.parseDate(json.getString("startDay"), "yyyyMMddHHmmss");
        this.endTime = TextUtils2.parseDate(json.getString("endDay"), "yyyyMMddHHmmss");
        this.comments = json.getString("comments");
        this.ownerName = json.getString("ownerName");
        this.mobile = json.getString("mobile");
    }

    public String toText() {
        char valueSep = '\u0001';
        char entrySep = '\u0002';
        StringBuffer buffer = new StringBuffer();
        buffer.append("" + 0 + valueSep + roomLock + entrySep);
        buffer.append("" + 1 + valueSep + ownerCode + entrySep);
        buffer.append("" + 2 + valueSep + (this.landlord ? 1 : 0) + entrySep);
        buffer.append("" + 3 + valueSep + roomName + entrySep);
        buffer.append("" + 4 + valueSep + OleDateUtils.formatDate(startTime, "yyyyMMddHHmmss") + entrySep);
        buffer.append("" + 5 + valueSep + OleDateUtils.formatDate(endTime, "yyyyMMddHHmmss") + entrySep);
        buffer.append("" + 6 + valueSep + comments + entrySep);
        buffer.append("" + 7 + valueSep + type + entrySep);
        buffer.append("" + 8 + valueSep + ownerName + entrySep);
        buffer.append("" + 9 + valueSep + mobile);
        return buffer.toString();
    }

    public static List<RoomInfo2> parseList(byte[] bytes) {
        ArrayList<RoomInfo2> list = new ArrayList<RoomInfo2>();
        if (bytes.length < 1) {
            return list;
        }

        try {
            String value = new String(bytes, "utf-8");
            value = URLDecoder.decode(value, "utf-8");
            JSONObject root = JSONObject.parseObject(value);
            JSONArray jsonArray = root.getJSONArray("lines");
            if (jsonArray == null) {
                return list;
            }

            for (Object object : jsonArray) {
                if (object instanceof JSONObject) {
                    list.add(new RoomInfo2((JSONObject)object));
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
            BleUtils.logMessage(exception.toString());
        }

        return list;
    }
}
