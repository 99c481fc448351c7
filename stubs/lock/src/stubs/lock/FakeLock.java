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

import unnamed.CryptoUtil;
import unnamed.Crc16;
import unnamed.DataReader;
import unnamed.DataWriter;
import unnamed.DeviceSession;
import unnamed.Frame;
import unnamed.PacketCodec;
import unnamed.StreamDataReader;
import unnamed.StreamDataWriter;

/**
 * STAND-IN for the Bluetooth smart lock (a device, not app code). It takes one request frame as
 * the app writes it (EF 01 header, opcode, body, CRC16), decrypts it with the app's own
 * CryptoUtil under the key the app's PacketCodec picks for that opcode, and answers as a lock
 * would, from the request and its own state: users and their binding codes, keyA/keyB/keyD,
 * the session keys, name, battery levels and the open-door records. Nothing is canned.
 * GattLockHook plugs it into Robolectric's Bluetooth shadows.
 */
public class FakeLock {

    public final String name;
    public final String mac;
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
    /** set when the lock refused an open and ends the link, as a real lock does. */
    public boolean dropLink;

    private final DeviceSession keys = new DeviceSession();
    private final PacketCodec rules = new PacketCodec();
    private byte[] handshakeTail;
    private byte handshakeUser;
    private static final SecureRandom RANDOM = new SecureRandom();

    public FakeLock(String name, String mac) {
        this.name = name;
        this.mac = mac;
        byte[] tmpPwdMac = random(12);
        uuid[0] = 1;
        uuid[2] = 10;
        System.arraycopy(tmpPwdMac, 0, uuid, 4, 12);
        rules.setKeys(keys);
    }

    /** A user bound earlier (as by 0x34): the lock keeps its binding code, the phone got a copy. */
    public byte[] bind(byte userId) {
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
        StreamDataReader in = new StreamDataReader(data);
        Frame header = new Frame();
        header.read(in);
        in.readByte();
        StreamDataWriter out = new StreamDataWriter(32);
        if (!answer(op, in, out, header.address)) {
            return null;
        }
        return frame(op, header.address, out.toBytes());
    }

    private boolean answer(byte op, DataReader in, DataWriter out, byte[] address) {
        switch (op) {
            case 0x01: {                        // 状态查询: resCode, fingerprint, openDoor, admin, pair, 3 flags, loginType
                out.writeByte((byte) 0);
                out.writeByte((byte) 0);
                out.writeByte((byte) 0);
                out.writeByte((byte) (users.isEmpty() ? 0 : users.keySet().iterator().next()));
                out.writeByte((byte) (users.isEmpty() ? 0 : 1));
                out.writeByte((byte) (users.isEmpty() ? 0 : 0x11));
                out.writeByte((byte) 0);
                out.writeByte((byte) 0);
                out.writeByte((byte) 1);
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
            case (byte) 0xDC:                   // 应答
                return true;
            default:
                return false;
        }
    }

    /** Builds the reply: header with the request's address, body padded to 16, encrypted per opcode, CRC. */
    private byte[] frame(byte op, byte[] address, byte[] body) {
        byte[] padded = Arrays.copyOf(body, (body.length + 15) / 16 * 16);
        if (rule("isEncryptedResponse", op)) {
            padded = CryptoUtil.encrypt(padded, key(op));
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
