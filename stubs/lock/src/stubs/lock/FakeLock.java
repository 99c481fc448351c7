package stubs.lock;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import unnamed.AccessSchedule;
import unnamed.BleUtils;
import unnamed.CryptoUtil;
import unnamed.Crc16;
import unnamed.DataReader;
import unnamed.DataWriter;
import unnamed.DeviceSession;
import unnamed.Frame;
import unnamed.LockSettings;
import unnamed.Message2;
import unnamed.PacketCodec;
import unnamed.SlotBlock;
import unnamed.StatusPacket2;
import unnamed.StreamDataReader;
import unnamed.StreamDataWriter;
import unnamed.TokenMessage;
import unnamed.UserAccountFull;

/**
 * STAND-IN for the Bluetooth smart lock (a device, not app code). It takes one request frame as
 * the app writes it (EF 01 header, opcode, body, CRC16), decrypts it with the app's own
 * CryptoUtil under the key the app's PacketCodec picks for that opcode, and answers as a lock
 * would, from the request and its own state: users and their binding codes, keyA/keyB/keyD,
 * the session keys, name, battery levels; the user table (names,
 * privileges, fingerprints, NFC cards, schedules, week plans), the door and temporary passwords,
 * emergency keys, GSM numbers, the settings block, open and alarm records. Nothing is canned.
 * GattLockHook plugs it into Robolectric's Bluetooth shadows.
 */
public class FakeLock {

    public final String name;
    public final String mac;
    /** what it advertises (GattLockHook.record): kind 2 a lock or a gateway, 1 a key fob; its model (6 a gateway) */
    public byte kind = 2, model = 7;
    /** 16-byte lock uuid: [0] one-key flag, [2] user limit, [4..16) the 12-byte tmpPwdMac. */
    public final byte[] uuid = new byte[16];
    public byte[] keyA = random(16);
    public byte[] keyD;
    public String alias = "";
    public byte batteryLeft = 87, batteryRight = 64, batteryBackup = 100;
    /** userId -> 16-byte binding code. */
    public final Map<Byte, byte[]> users = new HashMap<>();
    /** one entry per accepted or refused open: "userId:status". */
    public final List<String> records = new ArrayList<>();
    /** opcodes of every request frame that passed the CRC check, in order. */
    public final List<Integer> received = new ArrayList<>();
    public boolean settingsMode = true;
    /** the 16-byte settings block (0x15), changed by 0x12, 0x1A, 0x1E, 0x21, 0x23, 0x24, 0x32 */
    public final LockSettings settings = new LockSettings();
    /** the user table, ids 1..40 and the emergency keys A (-2) and B (-1) */
    public final Map<Byte, User> table = new TreeMap<>();
    public int userLimit = 40;
    /** the door password (digits), set by 0x0E, tried by 0x17 and 0x2B */
    public String password = "";
    /** tenant passwords by user (0x24 type 6), temporary password (0x32), double-verify code (0x19) */
    public final Map<Byte, String> tenantPwds = new HashMap<>();
    public String tmpPwd = "", verifyCode = "";
    /** GSM alarm numbers, slots 1..5 (0x1B, 0x20) */
    public final String[] phones = new String[5];
    /** a card held to the reader; 0x07 enrols it */
    public byte[] cardOnReader;
    /** 7-byte open records [user, y, m, d, h, min, way] and 6-byte alarms [y, m, d, h, min, type] */
    public final List<byte[]> openLog = new ArrayList<>(), alarms = new ArrayList<>();
    public byte nbUpload, pairStep;
    /** wrong passwords in a row; the third ends the link */
    public int failures;
    /** remote management password (0x24 type 5); the 0x3B operations need it set */
    public String remotePwd = "";
    /** as a gateway: admin password, name and Wi-Fi hotspot */
    public String adminPwd = "123456789ABC", gatewayName = "", ssid = "", wifiPwd = "";
    /** as a gateway: the locks in its reach by device id, the ids bound to it (bit id-1), its status */
    public final Map<Byte, FakeLock> reach = new TreeMap<>();
    public final byte[] bound = new byte[5];
    public int snr;
    public boolean activated, serverConnected, verified;
    /** set when the lock refused an open and ends the link, as a real lock does. */
    public boolean dropLink;

    private final DeviceSession keys = new DeviceSession();
    private final PacketCodec rules = new PacketCodec();
    private byte[] handshakeTail;
    private byte handshakeUser;
    /** the decrypted request frame being answered */
    private byte[] request;

    /** One user of the lock: the app's record plus what the lock keeps beside it. */
    public static class User extends UserAccountFull {
        public byte week = (byte) 0x7F;
        public String tel = "";
        public byte[] card, btKey = new byte[12], grant, key3 = new byte[12];

        User(byte id, String name, byte privilege) {
            userId = id;
            userName = name;
            this.privilege = privilege;
            // no dates yet: the year bytes are 0 (2000), the months and days 0
            schedule.startYear = schedule.endYear = 2000;
            for (int i = 0; i < 3; i++) {
                schedule.segments.add(new SlotBlock());
            }
        }
    }
    private static final SecureRandom RANDOM = new SecureRandom();

    public FakeLock(String name, String mac) {
        this.name = name;
        this.mac = mac;
        byte[] tmpPwdMac = random(12);
        uuid[0] = 1;
        uuid[2] = 10;
        System.arraycopy(tmpPwdMac, 0, uuid, 4, 12);
        rules.setKeys(keys);
        settings.antiLock = 1;
        settings.bluetoothVersion = 0;
        settings.outerFirmwareVersion = 0;
        settings.machineType = 0;
    }

    /** A user bound earlier (as by 0x34): the lock keeps its binding code, the phone got a copy. */
    public byte[] bind(byte userId) {
        table.putIfAbsent(userId, new User(userId, "U" + userId, (byte) 1));
        byte[] code = random(16);
        users.put(userId, code);
        return code;
    }

    /** keyB of the current link, as the lock derived it on 0x31. */
    public byte[] keyB() {
        return keys.keyB;
    }

    public byte[] tmpPwdMac() {
        return Arrays.copyOfRange(uuid, 4, 16);
    }

    /**
     * One request frame with its CRC in, the reply frame out (null when the lock stays silent:
     * bad CRC, a body it cannot decrypt, or an opcode it does not know).
     */
    public byte[] onFrame(byte[] frame) {
        int end = frame.length - 2;
        byte[] data = Arrays.copyOf(frame, end);
        int crc = ((frame[end] & 0xFF) << 8) | (frame[end + 1] & 0xFF);
        if (frame.length < 13 || Crc16.compute(data) != crc) {
            return null;
        }
        byte op = data[10];
        received.add(op & 0xFF);
        int start = op == 0x3b ? 13 : 11;
        if (rule("isEncryptedRequest", op)) {
            byte[] key = key(op);
            if (key == null || (end - start) % 16 != 0) {
                return null;
            }
            byte[] plain = CryptoUtil.decrypt(Arrays.copyOfRange(data, start, end), key);
            System.arraycopy(plain, 0, data, start, plain.length);
        }
        request = data;
        StreamDataReader in = new StreamDataReader(data);
        Frame header = new Frame();
        header.read(in);
        in.readByte();
        StreamDataWriter out = new StreamDataWriter(32);
        // names travel in the charset the settings block's version index names (0x21 sets it)
        String charset = settings.versionIndex == 0 ? "gbk" : settings.versionIndex == 3 ? "unicode" : "utf-8";
        in.setCharset(charset);
        out.setCharset(charset);
        if (!answer(op, in, out, header.address)) {
            return null;
        }
        return frame(op, header.address, out.toBytes());
    }

    private boolean answer(byte op, DataReader in, DataWriter out, byte[] address) {
        switch (op) {
            case 0x01: {                        // 状态查询: resCode, fingerprint, openDoor, admin, pair, 3 flags, loginType, date
                out.writeByte((byte) 0);
                out.writeByte((byte) 0);
                out.writeByte((byte) 0);
                // the admin this setup acts for: without one, user 1, the lock's first admin
                out.writeByte((byte) (users.isEmpty() ? 1 : users.keySet().iterator().next()));
                out.writeByte((byte) (users.isEmpty() ? 0 : 1));
                out.writeByte((byte) (users.isEmpty() ? 0 : 0x11));
                out.writeByte((byte) 0);
                out.writeByte((byte) 0);
                out.writeByte((byte) 1);
                out.writeBytes(now6());
                return true;
            }
            case 0x02: {                        // 会话密钥: digest = defaultKey under the key built from address, deviceId, sessionId
                DeviceSession s = new DeviceSession();
                s.address = address;
                s.deviceId = new byte[6];
                s.sessionId = in.readBytes(16);
                keys.defaultKey = random(16);
                out.writeBytes(CryptoUtil.encrypt(keys.defaultKey, s.buildPrimaryKey()));
                return true;
            }
            case 0x03:                          // 对时轮询: the lock's own clock
                out.writeBytes(now6());
                return true;
            case 0x11:                          // 电量
                out.writeByte((byte) 0);
                out.writeByte(batteryLeft);
                out.writeByte(batteryRight);
                out.writeByte(batteryBackup);
                out.writeByte((byte) 0);
                out.writeByte((byte) 0);
                return true;
            case 0x16: {                        // 通道: channel 3 leaves the settings mode
                in.readByte();
                byte channel = in.readByte();
                settingsMode = channel != 3;
                out.writeByte(channel);
                return true;
            }
            case 0x1F:                          // 门锁名称
                alias = in.readUtf8String(12).trim();
                out.writeByte((byte) 0x55);
                return true;
            case 0x22:                          // 名称查询
                out.writeUtf8String(name, 12);
                return true;
            case 0x2C: {                        // 握手: tail, and the open key cipher from the user's binding code
                byte[] head = in.readBytes(12);
                in.readByte();
                handshakeUser = in.readByte();
                int seq = in.readUShort();
                handshakeTail = random(12);
                byte[] code = users.get(handshakeUser);
                // an unknown user gets a cipher nobody else holds, so its open is refused
                keys.cipher = code == null ? random(16) : CryptoUtil.encrypt(concat(handshakeTail, u16(seq),
                        Arrays.copyOfRange(head, 10, 12)), code);
                out.writeBytes(handshakeTail);
                out.writeByte((byte) 0xAA);
                out.writeByte(handshakeUser);
                out.writeUShort(seq);
                return true;
            }
            case 0x2D: {                        // 一键开门: tail[0..6] + binding code[0..6], under the cipher
                byte[] proof = in.readBytes(12);
                byte[] code = users.get(handshakeUser);
                byte status;
                if (code == null || handshakeTail == null) {
                    status = 1;                 // 用户不存在或已删除
                } else if (Arrays.equals(Arrays.copyOf(proof, 6), Arrays.copyOf(handshakeTail, 6))
                        && Arrays.equals(Arrays.copyOfRange(proof, 6, 12), Arrays.copyOf(code, 6))) {
                    status = 0;                 // 开门
                } else {
                    status = 3;                 // 密码错误，断开连接
                    dropLink = true;
                }
                handshakeTail = null;
                records.add(handshakeUser + ":" + status);
                logOpen(handshakeUser, status, 8);
                out.writeByte(status);
                out.writeByte((byte) 0);
                return true;
            }
            case 0x2E: {                        // 查询
                int type = in.readUShort();
                out.writeUShort(type);
                if (type == 10) {
                    out.writeBytes(uuid);
                } else if (type == 12) {
                    out.writeUtf8String(mac.replace(":", ""), 16);
                } else if (type == 1) {
                    out.writeByte(batteryLeft);
                } else if (type == 2) {
                    out.writeByte(batteryRight);
                } else if (type == 3) {
                    out.writeByte(batteryBackup);
                } else if (type == 9) {
                    out.writeUShort(users.size());
                } else if (type == 13) {
                    out.writeByte((byte) (settingsMode ? 1 : 0));
                } else if (type == 7) {
                    out.writeByte(pairStep);
                } else {
                    out.writeUShort(records.size());
                }
                return true;
            }
            case 0x2F:                          // keyD
            case 0x30: {                        // 注册 keyA
                byte[] seed = in.readBytes(12);
                byte mark = in.readByte();
                byte mode = in.readByte();
                int seq = in.readUShort();
                byte[] part = random(12);
                byte[] key = CryptoUtil.encrypt(concat(seed, Arrays.copyOfRange(part, 8, 12)),
                        concat(tmpPwdMac(), Arrays.copyOf(part, 4)));
                if (op == 0x30) {
                    keyA = key;
                } else {
                    keyD = key;
                }
                out.writeBytes(part);
                out.writeByte(mark);
                out.writeByte(mode);
                out.writeUShort(seq);
                return true;
            }
            case 0x31: {                        // keyB under keyA
                byte[] seed = in.readBytes(12);
                in.readByte();
                in.readByte();
                int seq = in.readUShort();
                byte[] part = random(12);
                keys.keyB = CryptoUtil.encrypt(concat(part, u16(seq), Arrays.copyOfRange(seed, 10, 12)), keyA);
                out.writeBytes(part);
                out.writeByte((byte) 0xAA);
                out.writeByte((byte) 0xDD);
                out.writeUShort(seq);
                return true;
            }
            case 0x34: {                        // 绑定 (AA) / 解绑 (DD) a user's phone
                byte[] seed = in.readBytes(12);
                byte mark = in.readByte();
                byte userId = in.readByte();
                int seq = in.readUShort();
                byte[] body = random(12);
                if (mark == (byte) 0xAA) {
                    users.put(userId, CryptoUtil.encrypt(concat(seed, Arrays.copyOfRange(body, 8, 12)),
                            concat(tmpPwdMac(), Arrays.copyOf(body, 4))));
                } else {
                    users.remove(userId);
                }
                out.writeBytes(body);
                out.writeByte(mark);
                out.writeByte(userId);
                out.writeUShort(seq);
                return true;
            }
            case 0x04: {                        // 用户列表: the users of ids start..start+4: id, name, privilege
                byte begin = in.readByte();
                List<User> page = new ArrayList<>();
                for (User u : table.values()) {
                    if (u.userId >= begin && u.userId < begin + 5) {
                        page.add(u);
                    }
                }
                out.writeByte(begin);
                out.writeByte((byte) page.size());
                for (User u : page) {
                    out.writeByte(u.userId);
                    out.writeString(u.userName, 12);
                    out.writeByte(u.privilege);
                }
                return true;
            }
            case 0x05: {                        // 用户查询: hasEntry, the 34-byte record, week plan, one-key bound (locked, paired)
                User u = table.get(in.readByte());
                out.writeByte((byte) (u == null ? 0 : 1));
                if (u == null) {
                    out.writePadding(37);
                    return true;
                }
                out.writeByte(u.userId);
                out.writeString(u.userName, 12);
                out.writeByte(u.privilege);
                u.write(out);                   // accessMask (fingerprints), extraFlag (NFC card), schedule
                out.writeByte(u.week);
                out.writeByte((byte) (users.containsKey(u.userId) ? 1 : 0));   // locked: a phone is bound
                out.writeByte((byte) (users.containsKey(u.userId) ? 1 : 0));   // paired
                return true;
            }
            case 0x06: {                        // 指纹录入: one press per step; the last step fills the user's next free finger slot (of 3)
                User u = table.get(in.readByte());
                in.readByte();
                int step = in.readByte();
                boolean ok = u != null && u.accessMask != 7;
                if (ok && step >= settings.fingerprintSensorType) {
                    u.accessMask |= Integer.lowestOneBit(~u.accessMask);
                }
                out.writeByte((byte) (ok ? 1 : 0));
                return true;
            }
            case 0x07: {                        // NFC卡/应急钥匙录入: the card on the reader goes to the user, unless someone holds it
                byte id = in.readByte();
                String name = in.readStringInCharset(12).replace("\0", "");
                byte[] flags = new byte[3];
                User holder = null;
                for (User u : table.values()) {
                    if (cardOnReader != null && Arrays.equals(cardOnReader, u.card)) {
                        holder = u;
                    }
                }
                User u = table.get(id);
                if (cardOnReader != null && holder != null) {
                    flags = new byte[]{(byte) 0xDD, holder.userId, 0};
                } else if (cardOnReader != null && (u != null || id < 0)) {
                    if (u == null) {
                        u = new User(id, name, (byte) 0);
                        table.put(id, u);
                    }
                    u.card = cardOnReader;
                    u.extraFlag = 1;
                    cardOnReader = null;
                    flags[0] = (byte) 0xAA;
                }
                out.writeByte(id);
                out.writeBytes(flags);
                out.writeByte((byte) (flags[0] == (byte) 0xAA ? 1 : 0));
                return true;
            }
            case 0x09:                          // 删除NFC卡/应急钥匙
            case 0x0A: {                        // 删除用户 (and its phone binding)
                byte id = in.readByte();
                User u = table.get(id);
                boolean done = u != null && (op == 0x0A || u.card != null);
                if (done && (op == 0x0A || id < 0)) {
                    table.remove(id);
                    users.remove(id);
                } else if (done) {
                    u.card = null;
                    u.extraFlag = 0;
                }
                out.writeByte(id);
                out.writePadding(3);
                out.writeByte((byte) (done ? 1 : 0));
                return true;
            }
            case 0x0B:                          // 修改用户权限 (a new id is added)
            case 0x0C: {                        // 新增用户: id, privilege, rights, name, tel
                byte id = in.readByte();
                in.readByte();
                byte rights = in.readByte();
                String name = in.readStringInCharset(12).replace("\0", "");
                String tel = in.readStringInCharset(11).replace("\0", "");
                User u = table.get(id);
                boolean ok;
                if (u != null && (op == 0x0B || u.userName.equals(name))) {
                    u.privilege = rights;       // 0x0C refuses an id another user holds
                    ok = true;
                } else if (u == null && id >= 1 && id <= 40 && userCount() < userLimit) {
                    u = new User(id, name, rights);
                    table.put(id, u);
                    ok = true;
                } else {
                    ok = false;                 // 用户表已满或ID无效
                }
                if (ok && !tel.isEmpty()) {
                    u.tel = tel;
                }
                out.writeByte(id);
                out.writeByte((byte) (ok ? 1 : 0));
                return true;
            }
            case 0x0D: {                        // 修改用户名称: id, old name, new name
                User u = table.get(in.readByte());
                String old = in.readStringInCharset(12).replace("\0", "");
                String name = in.readStringInCharset(12).replace("\0", "");
                boolean ok = u != null && u.userName.equals(old);
                if (ok) {
                    u.userName = name;
                }
                out.writeByte((byte) (ok ? 1 : 0));
                return true;
            }
            case 0x0E:                          // 设置开门密码: 14, time, digits (0xFF fill)
            case 0x0F: {                        // 校验开门密码
                in.readBytes(4);
                StringBuilder digits = new StringBuilder();
                for (byte b : in.readBytes(12)) {
                    if (b >= 0 && b <= 9) {
                        digits.append(b);
                    }
                }
                boolean ok = digits.length() > 0 && (op == 0x0E || digits.toString().equals(password));
                if (ok && op == 0x0E) {
                    password = digits.toString();
                }
                out.writeByte((byte) (ok ? 1 : 0));
                out.writePadding(3);
                return true;
            }
            case 0x10: {                        // 开门记录: ten records from startIndex
                int begin = in.readByte() & 0xFF;
                int n = Math.max(0, Math.min(10, openLog.size() - begin));
                out.writeByte((byte) begin);
                out.writeByte((byte) n);
                for (int i = begin; i < begin + n; i++) {
                    out.writeBytes(openLog.get(i));
                }
                return true;
            }
            case 0x12:                          // 智能反锁 (settings byte 1, 0 = on)
                settings.antiLock = in.readByte();
                out.writeByte((byte) 1);
                return true;
            case 0x13: {                        // 用户时间表: id, name, schedule
                User u = table.get(in.readByte());
                in.readBytes(12);
                AccessSchedule schedule = new AccessSchedule();
                schedule.read(in);
                if (u != null) {
                    u.schedule = schedule;
                }
                out.writeByte((byte) (u == null ? 1 : 0));
                return true;
            }
            case 0x14: {                        // 告警记录: count alarms from startIndex
                int begin = in.readByte() & 0xFF;
                int n = Math.max(0, Math.min(Math.min(in.readByte() & 0xFF, 16), alarms.size() - begin));
                out.writeByte((byte) begin);
                out.writeByte((byte) n);
                for (int i = begin; i < begin + n; i++) {
                    out.writeBytes(alarms.get(i));
                }
                return true;
            }
            case 0x15:                          // 设置块
                settings.write(out);
                return true;
            case 0x17: {                        // 手机开门: the door password, under keyA
                String tried = in.readStringInCharset(12).replace("\0", "");
                byte status = tryPassword(!password.isEmpty() && tried.equals(password), (byte) 1, 4);
                out.writeByte(status);
                out.writeByte((byte) 0);
                return true;
            }
            case 0x18: {                        // 清空应急钥匙: done (header[2] 0x55) once both are gone
                byte sn = in.readByte();
                table.remove((byte) -2);
                table.remove((byte) -1);
                out.writeByte(sn);
                out.writeBytes(new byte[]{0, 0, 0x55});
                out.writePadding(12);
                return true;
            }
            case 0x19: {                        // 双重验证码: six digits
                StringBuilder digits = new StringBuilder();
                for (byte b : in.readBytes(6)) {
                    digits.append(b >= 0 && b <= 9 ? String.valueOf(b) : "?");
                }
                boolean ok = digits.indexOf("?") < 0;
                if (ok) {
                    verifyCode = digits.toString();
                }
                out.writeByte((byte) (ok ? 0x55 : 0));
                return true;
            }
            case 0x1A: {                        // 双重验证类型 0..3
                byte type = in.readByte();
                boolean ok = type >= 0 && type <= 3;
                if (ok) {
                    settings.doubleVerifyCode = type;
                }
                out.writeByte((byte) (ok ? 0x55 : 0));
                return true;
            }
            case 0x1B: {                        // GSM号码: slot, 11 digits (all zero clears); a number in another slot is refused
                int slot = in.readByte();
                StringBuilder digits = new StringBuilder();
                for (byte b : in.readBytes(11)) {
                    digits.append(b);
                }
                String number = digits.toString().replace("0", "").isEmpty() ? null : digits.toString();
                byte result = (byte) (slot >= 1 && slot <= phones.length ? 0x55 : 0);
                for (int i = 0; i < phones.length; i++) {
                    if (number != null && number.equals(phones[i]) && i != slot - 1) {
                        result = (byte) 0xAA;
                    }
                }
                if (result == 0x55) {
                    phones[slot - 1] = number;
                }
                out.writeByte(result);
                return true;
            }
            case 0x1C: {                        // GSM号码同步 (0xAA)
                out.writeByte((byte) ((in.readByte() & 0xFF) == 0xAA ? 0x55 : 0));
                return true;
            }
            case 0x1D: {                        // 推送开关: id, the name (all zero = off)
                User u = table.get(in.readByte());
                boolean on = !in.readStringInCharset(12).replace("\0", "").isEmpty();
                if (u != null) {
                    u.extra = on ? 1 : 0;
                }
                out.writeByte((byte) (u == null ? 0 : u.userId));
                return true;
            }
            case 0x1E: {                        // 低电量推送: 0xAA on, 0x55 off
                int v = in.readByte() & 0xFF;
                if (v == 0xAA || v == 0x55) {
                    settings.lowBatteryPush = (byte) (v == 0xAA ? 1 : 0);
                }
                out.writeByte((byte) (v == 0xAA || v == 0x55 ? 0x55 : 0));
                return true;
            }
            case 0x20: {                        // GSM号码查询: slot, its 11 digits
                byte slot = in.readByte();
                String number = slot >= 1 && slot <= phones.length ? phones[slot - 1] : null;
                out.writeByte(slot);
                for (int i = 0; i < 11; i++) {
                    out.writeByte((byte) (number == null ? 0 : number.charAt(i) - '0'));
                }
                return true;
            }
            case 0x21: {                        // 字符集 (settings version index 0..3)
                byte index = in.readByte();
                boolean ok = index >= 0 && index <= 3;
                if (ok) {
                    settings.versionIndex = index;
                }
                out.writeByte((byte) (ok ? 0x55 : 0));
                return true;
            }
            case 0x23: {                        // 常开模式: 1 on, 0 off
                settings.normalOpenMode = in.readByte();
                out.writeByte((byte) 0x55);
                return true;
            }
            case 0x24: {                        // 用户记录: 1/7 temporary password mode, 2 rent mode, 3 buffer days,
                int type = in.readUShort();     // 4 a tenant's grant, 5 remote password, 6 tenant password, 8 tenant phone, 9 NB upload
                byte first = in.readByte();
                byte second = in.readByte();
                if (type == 1 || type == 7) {
                    settings.tempPasswordState = first;
                } else if (type == 2) {
                    settings.rentMode = first;
                } else if (type == 3) {
                    settings.bufferDays = first;
                } else if (type == 4) {
                    in.readByte();
                    tenant(first).grant = in.readBytes(22);
                } else if (type == 5) {
                    remotePwd = text(in.readBytes(12), 0, 12);
                } else if (type == 6) {
                    StringBuilder digits = new StringBuilder();
                    for (byte b : in.readBytes(12)) {
                        if (b >= 0 && b <= 9) {
                            digits.append(b);
                        }
                    }
                    tenantPwds.put(second, digits.toString());
                } else if (type == 8) {
                    User u = tenant(second);
                    u.grant = u.grant == null ? new byte[22] : u.grant;
                    System.arraycopy(in.readBytes(6), 0, u.grant, 16, 6);
                } else if (type == 9) {
                    nbUpload = second;
                }
                out.writeUShort(type);
                out.writeByte((byte) 0x55);
                return true;
            }
            case 0x25:                          // 临时密码令牌
                out.writeBytes(tmpPwdMac());
                return true;
            case 0x26: {                        // 用户密码和星期: id, 12 key bytes, week plan
                User u = table.get(in.readByte());
                byte[] key3 = in.readBytes(12);
                byte week = in.readByte();
                if (u != null) {
                    u.key3 = key3;
                    u.week = week;
                }
                out.writeByte((byte) (u == null ? 1 : 0));
                return true;
            }
            case 0x2A: {                        // 蓝牙密码密钥: bleKey = block + u32 counter + first[10..12] under the uuid
                byte[] first = in.readBytes(12);
                in.readUShort();
                int seq = in.readUShort();
                byte[] block = random(12);
                keys.bleKey = CryptoUtil.encrypt(concat(block, new byte[]{0, 0}, u16(seq),
                        Arrays.copyOfRange(first, 10, 12)), uuid);
                out.writeBytes(block);
                out.writeByte((byte) 0xAA);
                out.writeByte((byte) 0xDD);
                out.writeUShort(seq);
                return true;
            }
            case 0x2B: {                        // 蓝牙密码开门: A55B04030201 + window under (uuid under the password digits)
                byte[] plain = CryptoUtil.decrypt(in.readBytes(16), CryptoUtil.encrypt(uuid,
                        Arrays.copyOf(BleUtils.parseDigitsToBytes(password), 16)));
                boolean ok = !password.isEmpty() && Arrays.equals(Arrays.copyOf(plain, 6),
                        new byte[]{(byte) 0xA5, 0x5B, 4, 3, 2, 1});
                out.writeByte(tryPassword(ok, (byte) 3, 4));
                out.writeByte((byte) 0);
                return true;
            }
            case 0x32: {                        // 临时密码预设: 8 digits, under keyB; 2 = set, 1 = not in install state
                byte[] digits = in.readBytes(8);
                in.readBytes(6);
                int seq = in.readUShort();
                byte flag = (byte) (settingsMode ? 2 : 1);
                if (settingsMode) {
                    StringBuilder b = new StringBuilder();
                    for (byte d : digits) {
                        b.append(d);
                    }
                    tmpPwd = b.toString();
                    settings.tempPasswordState = 1;
                }
                out.writeByte(flag);
                out.writeUShort(seq);
                return true;
            }
            case 0x35: {                        // 蓝牙钥匙查询: the user's key id, AA when the user exists
                StatusPacket2 q = read(new StatusPacket2());
                User u = table.get(q.level);
                out.writeBytes(u == null ? new byte[12] : u.btKey);
                out.writeByte((byte) (u == null ? 0 : 0xAA));
                out.writeByte(q.level);
                out.writeUShort(q.sequence2);
                return true;
            }
            case 0x36: {                        // 蓝牙钥匙登记: key id for the user
                TokenMessage q = read(new TokenMessage());
                User u = table.get(q.level);
                if (u != null) {
                    u.btKey = q.head;
                }
                out.writeBytes(q.head);
                out.writeByte((byte) (u == null ? 0 : 0xAA));
                out.writeByte(q.level);
                out.writeUShort(q.timestamp);
                return true;
            }
            case 0x3A: {                        // 租客记录: kind 1 the user's grant, kind 2 the NB upload state
                int kind = in.readUShort();
                byte value = in.readByte();
                out.writeUShort(kind);
                if (kind == 1) {
                    User u = table.get(value);
                    boolean has = u != null && u.grant != null;
                    out.writeByte(has ? value : (byte) 0);
                    if (has) {
                        out.writeBytes(u.grant);
                    }
                } else if (kind == 2) {
                    out.writeByte(nbUpload);
                }
                return true;
            }
            case 0x3C:                          // 设备密钥应答: empty
                return true;
            case 0x3B: {                        // 远程/网关操作: the nonce under the key of the password it needs
                byte sub = in.readByte();
                byte[] nonce = in.readBytes(in.readByte() & 0xFF);
                byte result = 0x05;
                StreamDataWriter payload = new StreamDataWriter(16);
                if (sub >= 9 && sub <= 19 && sub != 13) {
                    byte[] plain = CryptoUtil.decrypt(nonce, pwdKey(adminPwd));
                    FakeLock one = reach.get(plain[2]);
                    if (sub == 9) {
                        result = text(plain, 2, 14).equals(adminPwd) ? (byte) 0x05 : (byte) 0x03;
                    } else if (sub == 10) {
                        adminPwd = text(plain, 4, 12);
                    } else if (sub == 11) {
                        ssid = text(plain, 2, 14) + text(plain, 18, 14);
                    } else if (sub == 12) {
                        wifiPwd = text(plain, 2, 14) + text(plain, 18, 14);
                    } else if (sub == 14) {
                        gatewayName = text(plain, 2, 12);
                    } else if (sub == 16) {     // 设备列表: 55 37, the bound ids
                        payload.writeBytes(concat(new byte[]{55, 37}, bound));
                    } else if (sub == 19) {     // 状态: 55 39, snr, activated, server connected, verified
                        payload.writeBytes(new byte[]{55, 39, (byte) snr});
                        payload.writeBoolean(activated);
                        payload.writeBoolean(serverConnected);
                        payload.writeBoolean(verified);
                    } else if (one == null) {
                        result = 0x03;          // no lock with that id in reach
                    } else if (sub == 15) {     // 设备UUID: 55 36, id, uuid[0..4], 9 zero | 55 36, uuid[4..16], 2 zero
                        payload.writeBytes(concat(new byte[]{55, 36, plain[2]}, Arrays.copyOf(one.uuid, 4), new byte[9],
                                new byte[]{55, 36}, Arrays.copyOfRange(one.uuid, 4, 16), new byte[2]));
                    } else if (sub == 17) {     // 设备名称: 55 38, id, 12-byte name
                        payload.writeBytes(new byte[]{55, 38, plain[2]});
                        payload.writeUtf8String(one.name, 12);
                    } else if (Arrays.equals(Arrays.copyOfRange(plain, 3, 15), one.tmpPwdMac())) {
                        // 18 绑定 (AA) / 解绑 (DD): id and the lock's uuid[4..16]
                        int id = (plain[2] & 0xFF) - 1;
                        bound[id / 8] = (byte) (plain[0] == (byte) 0xAA ? bound[id / 8] | 1 << id % 8 : bound[id / 8] & ~(1 << id % 8));
                    } else {
                        result = 0x03;          // 18 with a key that is not the lock's
                    }
                } else if (remotePwd.isEmpty()) {
                    result = 0x03;
                } else if (nonce.length < 16 || !remoteMark(CryptoUtil.decrypt(nonce, pwdKey(remotePwd)))) {
                    result = 0x03;              // not sealed with the remote password
                } else if (sub == 6) {
                    byte[] plain = CryptoUtil.decrypt(nonce, pwdKey(remotePwd));
                    for (int id = 1; id <= 40; id++) {
                        if ((plain[2 + (id - 1) / 8] >> ((id - 1) % 8) & 1) != 0) {
                            users.remove((byte) id);
                            table.remove((byte) id);
                        }
                    }
                } else if (sub == 1 || sub == 5) {   // 租客管理员登录: AA 01, user id, privilege; the user's record back
                    byte[] plain = CryptoUtil.decrypt(nonce, pwdKey(remotePwd));
                    User u = table.computeIfAbsent(plain[2], k -> new User(k, "", plain[3]));
                    u.privilege = sub == 1 ? plain[3] : u.privilege;
                    payload.writeByte(u.userId);
                    payload.writeString(u.userName, 12);
                    payload.writeByte(u.privilege);
                } else if (sub == 2) {          // 远程授权开门: the open record back
                    logOpen((byte) 0, (byte) 0, 11);
                    payload.writeBytes(Arrays.copyOfRange(openLog.get(openLog.size() - 1), 1, 7));
                }
                byte[] more = payload.toBytes();
                out.writeByte(sub);
                out.writeByte(result);
                out.writeByte((byte) more.length);
                out.writeBytes(more);
                return true;
            }
            case (byte) 0xDC:                   // 应答
                return true;
            default:
                return false;
        }
    }

    /** Builds the reply: header with the request's address, body padded to 16, encrypted per opcode, CRC. */
    private byte[] frame(byte op, byte[] address, byte[] body) {
        // a 0x3B reply keeps operation, result and payload length in clear; its payload is padded and sealed
        int clear = op == 0x3B ? 3 : 0;
        byte[] padded = Arrays.copyOf(body, clear + (body.length - clear + 15) / 16 * 16);
        if (rule("isEncryptedResponse", op) && padded.length > clear) {
            System.arraycopy(CryptoUtil.encrypt(Arrays.copyOfRange(padded, clear, padded.length), key(op)), 0,
                    padded, clear, padded.length - clear);
        }
        StreamDataWriter out = new StreamDataWriter(32);
        Frame header = new Frame();
        header.address = address;
        header.status = 1 + padded.length + 2;
        header.write(out);
        out.writeByte(op);
        out.writeBytes(padded);
        byte[] data = out.toBytes();
        int crc = Crc16.compute(data);
        return concat(data, new byte[]{(byte) (crc >> 8), (byte) crc});
    }

    /** The key the app's PacketCodec picks for this opcode, here from the lock's own copies. */
    private byte[] key(byte op) {
        keys.keyA = keyA;
        keys.deviceKey = uuid;
        try {
            Method m = PacketCodec.class.getDeclaredMethod("selectKey", byte.class);
            m.setAccessible(true);
            return (byte[]) m.invoke(rules, op);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean rule(String name, byte op) {
        try {
            Method m = PacketCodec.class.getDeclaredMethod(name, byte.class);
            m.setAccessible(true);
            return (Boolean) m.invoke(rules, op);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A remote command opens with its tag, AA..B0 (AA 01 grant, AB 01 validity, AC 01 sync, AF 01 range...), or 01 AB. */
    private static boolean remoteMark(byte[] plain) {
        return (plain[0] & 0xFF) >= 0xAA && (plain[0] & 0xFF) <= 0xB0 || plain[0] == 1 && plain[1] == (byte) 0xAB;
    }

    private int userCount() {
        int n = 0;
        for (byte id : table.keySet()) {
            n += id > 0 ? 1 : 0;
        }
        return n;
    }

    /** A tenant's entry (0x24 types 4, 8), added when the lock has none for that id. */
    private User tenant(byte id) {
        return table.computeIfAbsent(id, k -> new User(k, "", (byte) 5));
    }

    /** The request frame read by the app's own class, for requests laid out as their replies. */
    private <T extends Message2> T read(T message) {
        message.read(new StreamDataReader(request));
        return message;
    }

    /** An open by password: 0 opens, a wrong one gets the refusal code; the third in a row ends the link. */
    private byte tryPassword(boolean ok, byte refusal, int way) {
        failures = ok ? 0 : failures + 1;
        byte status = ok ? 0 : failures >= 3 ? 3 : refusal;
        if (status == 3) {
            failures = 0;
            dropLink = true;
        }
        logOpen((byte) 0, status, way);
        return status;
    }

    /** An accepted open goes to the open records, a refusal that ends the link to the alarms (系统锁定). */
    private void logOpen(byte user, byte status, int way) {
        byte[] t = Arrays.copyOf(now6(), 5);
        if (status == 0) {
            openLog.add(concat(new byte[]{user}, t, new byte[]{(byte) way}));
        } else if (status == 3) {
            alarms.add(concat(t, new byte[]{1}));
        }
    }

    /** The key the app derives from a password: the uuid under the password's 16-byte block. */
    private byte[] pwdKey(String pwd) {
        StreamDataWriter w = new StreamDataWriter(16);
        w.writeUtf8String(pwd, 12);
        w.writePadding(4);
        return CryptoUtil.encrypt(uuid, w.toBytes());
    }

    private static String text(byte[] b, int from, int len) {
        return new String(b, from, len, java.nio.charset.StandardCharsets.UTF_8).replace("\0", "");
    }

    private static byte[] now6() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        return new byte[]{(byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    private static byte[] u16(int v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] r = new byte[n];
        int pos = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, r, pos, p.length);
            pos += p.length;
        }
        return r;
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }
}
