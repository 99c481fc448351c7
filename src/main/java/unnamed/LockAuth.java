package unnamed;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LockAuth {
    public long roomAuthId;
    public long roomId;
    public String lockId;
    public String auther;
    public String userMobile;
    public byte clientKind;
    public String userName;
    public boolean valid;
    public int authKind;
    public byte[] authData;
    public Date authTime; 
    public Date startTime; 
    public Date stopTime; 
    public String periods; 
    public String comments; 
    public byte[] btMac; 
    public String iosUuid; 
    public String andriodUuid;
    public int lockType; 
    public String lockName; 
    public int status; 
    public Date registerTime;
    public Date lastModify; 
    public Date createTime;
    public byte kind;
    public byte[] iosKey;
    public byte[] andriodKey;

    public LockAuth() {
        this.roomAuthId = 0L;
        this.roomId = 0L;
        this.lockId = "";
        this.auther = "房东";
        this.userMobile = "";
        this.clientKind = 0;
        this.userName = "";
        this.valid = true;
        this.authKind = 0;
        this.authData = new byte[192];
        this.authTime = new Date();
        this.startTime = new Date();
        this.stopTime = new Date();
        this.periods = "00:00-23:59";
        this.comments = "";
        this.btMac = new byte[6];
        this.iosUuid = "";
        this.andriodUuid = "";
        this.lockType = 0;
        this.lockName = "";
        this.status = 0;
        this.registerTime = new Date();
        this.lastModify = new Date();
        this.createTime = new Date();
        this.kind = 0;
    }

    public LockAuth(JSONObject json) {
        this();
        this.createTime = new Date();
        this.roomAuthId = json.getLong("roomAuthId");
        this.roomId = json.getLong("roomId");
        this.lockId = json.getString("lockId");
        this.auther = json.getString("auther");
        this.userMobile = json.getString("userMobile");
        this.clientKind = json.getByte("clientKind");
        this.userName = json.getString("userName");
        this.authKind = json.getInteger("authKind");
        this.authData = TextUtils2.hexToBytes( json.getString("authData"));
        this.authTime = TextUtils2.parseDate(json.getString("authTime"), "yyyyMMddHHmmss");
        this.startTime = TextUtils2.parseDate(json.getString("startTime"), "yyyyMMddHHmmss");
        this.stopTime = TextUtils2.parseDate(json.getString("stopTime"), "yyyyMMddHHmmss");
        this.registerTime = TextUtils2.parseDate(json.getString("regiTime"), "yyyyMMddHHmmss");
        this.lastModify = TextUtils2.parseDate(json.getString("lastModify"), "yyyyMMddHHmmss");
        this.periods = json.getString("periods");
        this.comments = json.getString("comments");
        String mac = json.getString("btMac");
        if (mac != null && mac.length() == 12) {
            this.btMac = TextUtils2.hexToBytes(mac);
        }

        this.iosUuid = json.getString("iosUUID");
        this.andriodUuid = json.getString("andriodUUID");
        this.lockType = json.getInteger("lockType");
        this.lockName = json.getString("lockName");
        this.status = json.getInteger("status");
        byte[] lockBytes = this.toLockBytes();
        if (this.iosUuid != null && this.iosUuid.length() == 32) {
            byte[] uuidBytes = TextUtils2.hexToBytes(this.iosUuid);
            this.iosKey = CryptoUtil.deriveKey(uuidBytes, lockBytes);
        }

        if (this.andriodUuid != null && this.andriodUuid.length() == 32) {
            byte[] uuidBytes = TextUtils2.hexToBytes(this.andriodUuid);
            this.andriodKey = CryptoUtil.deriveKey(uuidBytes, lockBytes);
        }
    }

    public byte[] toLockBytes() {
        return TextUtils2.hexToBytes(this.lockId);
    }

    public String toRecordString() {
        char valueSep = '\u0001';
        char entrySep = '\u0002';
        StringBuffer buffer = new StringBuffer();
        buffer.append("" + 0 + valueSep + roomAuthId + entrySep);
        buffer.append("" + 1 + valueSep + roomId + entrySep);
        buffer.append("" + 2 + valueSep + lockId + entrySep);
        buffer.append("" + 3 + valueSep + auther + entrySep);
        buffer.append("" + 4 + valueSep + userMobile + entrySep);
        buffer.append("" + 5 + valueSep + clientKind + entrySep);
        buffer.append("" + 6 + valueSep + userName + entrySep);
        buffer.append("" + 7 + valueSep + (this.valid ? 1 : 0) + entrySep);
        buffer.append("" + 8 + valueSep + authKind + entrySep);
        buffer.append("" + 9 + valueSep + BleUtils.bytesToHex(this.authData) + entrySep);
        buffer.append("" + 10 + valueSep + OleDateUtils.formatDate(authTime, "yyyyMMddHHmmss") + entrySep);
        buffer.append("" + 11 + valueSep + OleDateUtils.formatDate(startTime, "yyyyMMddHHmmss") + entrySep);
        buffer.append("" + 12 + valueSep + OleDateUtils.formatDate(stopTime, "yyyyMMddHHmmss") + entrySep);
        buffer.append("" + 13 + valueSep + periods + entrySep);
        buffer.append("" + 14 + valueSep + comments + entrySep);
        buffer.append("" + 15 + valueSep + BleUtils.bytesToHex(this.btMac) + entrySep);
        buffer.append("" + 16 + valueSep + iosUuid + entrySep);
        buffer.append("" + 17 + valueSep + andriodUuid + entrySep);
        buffer.append("" + 18 + valueSep + lockType + entrySep);
        buffer.append("" + 19 + valueSep + lockName);
        return buffer.toString();
    }

    public static List<LockAuth> parseList(byte[] bytes)
    {
        ArrayList<LockAuth> list = new ArrayList<LockAuth>();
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
                    list.add(new LockAuth((JSONObject)object));
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
            BleUtils.logMessage(exception.toString());
        }

        return list;
    }

    public byte[] toBytes(byte kind) {
        ByteSink byteSink = new ArrayByteSink();
        DataWriter writer = new StreamDataWriter(byteSink);
        writer.writeByte(kind);
        writer.writeLong(roomAuthId);
        writer.writeLong(this.roomId);
        writer.writeBytes(this.toLockBytes());
        writer.writeUtf8String(this.userMobile, 20);
        writer.writeUtf8String(this.userName, 30);
        writer.writeUShort(this.authKind);
        byte[] bytes = byteSink.toBytes();
        writer.close();
        return bytes;
    }

    public static LockAuth fromBytes(byte[] bytes) {
        LockAuth lockAuth = new LockAuth();
        DataReader reader = new StreamDataReader(bytes);
        lockAuth.kind = reader.readByte();
        lockAuth.roomAuthId = reader.readLong();
        lockAuth.roomId = reader.readLong();
        byte[] bytes2 = reader.readBytes(16);
        lockAuth.userMobile = reader.readUtf8String(20);
        lockAuth.userName = reader.readUtf8String(30);
        lockAuth.authKind = reader.readUShort();
        reader.close();
        lockAuth.lockId = BleUtils.bytesToHexString(bytes2);
        return lockAuth;
    }
}
