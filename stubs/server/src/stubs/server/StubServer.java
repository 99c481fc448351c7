package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ArrayByteSink;
import unnamed.ArrayByteSource;
import unnamed.ByteUtils;
import unnamed.Crc16;
import unnamed.CryptoUtil;
import unnamed.DataReader;
import unnamed.DataWriter;
import unnamed.Sha1Folder;
import unnamed.StreamDataReader;
import unnamed.StreamDataWriter;

/**
 * STAND-IN for the lock company's server (which commands gateways and locks), for tests and local
 * runs only: plain Java 17, no Android, listening on 127.0.0.1. It speaks the app's TCP framing
 * (10-byte header, code, u16 body length, body encrypted with the session key through the app's
 * own CryptoUtil) and answers every request from the request and its in-memory state: accounts,
 * SMS codes, cards, files, rooms, grants, bills. Nothing is canned.
 * Start: java -cp target/classes:target/test-classes stubs.server.StubServer [port] (default 9901),
 * or StubServer.start(port) in-process.
 */
public class StubServer {

    /** One account per phone. */
    public static class Account {
        public String phone;
        public byte[] pwdHash;
        public String name = "";
        public String sex = "";
        public byte[] cardId;      // download code issued by 0x0E
        public byte[] cardPlain;   // 64-byte virtual card
        public byte[] devUuid;     // hardware the card is bound to
        public boolean rebind;     // a fresh SMS check allows binding a new phone
        public Date modified = new Date(); // of the profile, served as /private/base.xml
    }

    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** The SMS texts "sent" to each phone: the last code issued. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Map<String, Date> fileDates = new ConcurrentHashMap<>();
    /** Table rows by table name (aflRooms, aflRoomAuths, aflBills, aflRoomOwners, aflInstalls), as JSON-ready maps. */
    public final Map<String, List<Map<String, Object>>> tables = new ConcurrentHashMap<>();
    /** Keys and grant tokens sent for each phone (0x0F), and the users bound to each device (0x88). */
    public final Map<String, List<byte[]>> grants = new ConcurrentHashMap<>();
    public final Map<Long, List<String>> bindings = new ConcurrentHashMap<>();
    /** Devices registered by 0x87 (uuid or IMEI, upper case → device number) and the phone that registered each; lock commands relayed to each by 0x70. */
    public final Map<String, Long> devices = new ConcurrentHashMap<>();
    public final Map<String, String> owners = new ConcurrentHashMap<>();
    /** The rent mode held for each registered lock (uuid): 0 (自住) at registration, then the one of the owner's attach file (LockAttach). */
    public final Map<String, Byte> rentModes = new ConcurrentHashMap<>();
    public final Map<Long, List<byte[]>> relayed = new ConcurrentHashMap<>();
    /** The last data points (battery) each device number reported by 0xA6: its no, kind, value items as sent. */
    public final Map<Long, byte[]> reports = new ConcurrentHashMap<>();
    public final Map<Long, Date> reportTimes = new ConcurrentHashMap<>();

    private final SecureRandom random = new SecureRandom();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private static final int PAGE_SIZE = 20;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9901;
        StubServer s = start(port);
        System.out.println("stand-in server on 127.0.0.1:" + s.getPort());
        // the accept thread is a daemon (tests end without stopping it): keep this one alive
        new java.util.concurrent.CountDownLatch(1).await();
    }

    private StubServer() {
        // The company's device point table every client fetches after login: the lock type and the
        // battery points its locks report (0xA6); /private/base.xml is made per account (baseXml).
        putFile("/comp/devicePoints.xml", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><project compCode=\"0\">"
                + "<kinds></kinds><devices><device dpt=\"lock\" cn=\"门锁\">"
                + "<point no=\"1\" dkind=\"1\" name=\"主电池\" cn=\"主电池\"/><point no=\"2\" dkind=\"1\" name=\"右电池\" cn=\"右电池\"/>"
                + "<point no=\"3\" dkind=\"1\" name=\"备用电池\" cn=\"备用电池\"/></device></devices></project>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static final Map<Integer, StubServer> running = new ConcurrentHashMap<>();

    /**
     * Listens on 127.0.0.1:port, or gives back the one this class already runs there. A copy of
     * this class loaded by another class loader (another Robolectric sandbox) gives the port up.
     */
    public static synchronized StubServer start(int port) throws IOException {
        StubServer s = running.get(port);
        if (s == null) {
            Object other = System.getProperties().get("stubs.server.socket." + port);
            if (other instanceof ServerSocket) ((ServerSocket) other).close();
            s = new StubServer();
            s.listen(port);
            running.put(port, s);
            System.getProperties().put("stubs.server.socket." + port, s.server);
        }
        return s;
    }

    private void listen(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket c = server.accept();
                    clients.add(c);
                    new Thread(() -> serve(c)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Drops every open client link (the server keeps listening). */
    public void dropClients() {
        for (Socket c : clients) {
            try { c.close(); } catch (IOException ignored) { }
        }
        clients.clear();
    }

    public void stop() throws IOException {
        running.remove(getPort());
        System.getProperties().remove("stubs.server.socket." + getPort());
        dropClients();
        server.close();
    }

    public void putFile(String url, byte[] data) {
        files.put(url, data);
        fileDates.put(url, new Date());
    }

    public List<Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>());
    }

    /** Columns by the index the app's records and queries use (RoomInfo/LockAuth.toRecordString); 255 = status. */
    static final String[] ROOM_COLUMNS = {"roomId", "roomCode", "roomName", "roomKind", "roomModel", "countryCode",
            "province", "cityName", "addr", "village", "unitNo", "doorNo", "locationId", "ownerMobile", "ownerName",
            "rentKind", "adminNum", "maxUserNum", "userNum", "roomLock", "payLimitDay", "comments", "houseStatus",
            "rentStatus", "btMac"};
    static final String[] AUTH_COLUMNS = {"roomAuthId", "roomId", "lockId", "auther", "userMobile", "clientKind",
            "userName", "valid", "authKind", "authData", "authTime", "startTime", "stopTime", "periods", "comments",
            "btMac", "iosUUID", "andriodUUID", "lockType", "lockName"};
    static final String[] BILL_COLUMNS = {"billId", "roomId", "roomUserId", "lockId", "userMobile", "lastPayDay",
            "rentMoney", "waterMoney", "elecMoney", "gasMoney", "propertyMoney", "commMoney", "catvMoney", "clearMoney",
            "fixMoney", "parkMoney", "otherMoney", "totalMoney", "nextPayDay", "lastRentDay", "comments",
            "startRentDay", "payInterval"};
    /** RoomInfo2.toText: the landlords a room's owner delegates (index 0 is the lock, the id is roId). */
    static final String[] OWNER_COLUMNS = {"roomLock", "ownerCode", "landlord", "roomName", "startDay", "endDay",
            "comments", "type", "ownerName", "mobile"};
    /** WorkOrder.toRecordString: installer reports (index 0 is the order number, the id is installId). */
    static final String[] INSTALL_COLUMNS = {"orderNo", "createTime", "originCode", "customerName", "customerMobile",
            "roomNo", "buildingNo", "countryCode", "workerName", "workerMobile", "startTime", "endTime", "lockNo", "keyNo",
            "materialNo", "remark", "fee", "payType", "invoiceNo", "contact", "address", "district", "city", "province", "extra"};
    static final List<String> NUMBERS = Arrays.asList("roomId", "roomKind", "roomModel", "locationId", "rentKind",
            "adminNum", "maxUserNum", "userNum", "payLimitDay", "houseStatus", "rentStatus", "status", "roomAuthId",
            "clientKind", "valid", "authKind", "lockType", "billId", "roomUserId", "payInterval");

    private static String[] columns(String table) {
        return table.equals("aflRooms") ? ROOM_COLUMNS : table.equals("aflBills") ? BILL_COLUMNS
                : table.equals("aflRoomOwners") ? OWNER_COLUMNS : table.equals("aflInstalls") ? INSTALL_COLUMNS : AUTH_COLUMNS;
    }

    /** Adds a row to aflRooms, aflRoomAuths, aflBills, aflRoomOwners or aflInstalls with every column set (given values, else 0 / "" / now) and the next id. */
    public Map<String, Object> addRow(String table, Map<String, ?> values) {
        List<Map<String, Object>> t = table(table);
        Map<String, Object> row = new LinkedHashMap<>();
        List<String> cols = new ArrayList<>(Arrays.asList(columns(table)));
        cols.add("status");
        if (table.equals("aflRoomAuths")) cols.addAll(Arrays.asList("regiTime", "lastModify"));
        if (table.equals("aflRoomOwners")) cols.addAll(Arrays.asList("regiDay", "lastModify"));
        String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        for (String c : cols) {
            Object v = values.get(c);
            String text = v == null ? "" : String.valueOf(v);
            if (NUMBERS.contains(c)) {
                row.put(c, text.isEmpty() ? 0L : Long.parseLong(text));
            } else if (c.endsWith("Money")) {
                row.put(c, text.isEmpty() ? 0.0 : Double.parseDouble(text));
            } else {
                row.put(c, v != null ? text : c.endsWith("Time") || c.endsWith("Day") || c.equals("lastModify") ? now : "");
            }
        }
        // ids are never reused: one past the highest (rows deleted by 0xAF leave gaps)
        String id = table.equals("aflRoomOwners") ? "roId" : table.equals("aflInstalls") ? "installId" : cols.get(0);
        long next = 1;
        for (Map<String, Object> other : t) next = Math.max(next, ((Number) other.get(id)).longValue() + 1);
        row.put(id, next);
        t.add(row);
        return row;
    }

    // ---------------------------------------------------------------- per connection

    private class Session {
        byte[] key;        // server session key
        Account account;   // after 0xA0
        OutputStream out;
    }

    /** Logged-in links by phone, and the 0x17 bodies (grants by 0x0F) each phone is still to get, sent once it is online. */
    private final Map<String, Session> online = new ConcurrentHashMap<>();
    private final Map<String, List<byte[]>> pushes = new ConcurrentHashMap<>();

    private void flushPushes(Session s) throws IOException {
        List<byte[]> q = pushes.remove(s.account.phone);
        for (byte[] body : q == null ? new ArrayList<byte[]>() : q) {
            synchronized (s.out) {
                s.out.write(frame((byte) 0x17, body, s.key));
                s.out.flush();
            }
        }
    }

    private void serve(Socket c) {
        Session s = new Session();
        try (InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
            s.out = out;
            DataInputStream din = new DataInputStream(in);
            while (true) {
                byte[] head = new byte[4];
                din.readFully(head);
                int len = (head[0] & 0xFF) | (head[1] & 0xFF) << 8 | (head[2] & 0xFF) << 16 | (head[3] & 0xFF) << 24;
                byte[] frame = new byte[len + 10];
                System.arraycopy(head, 0, frame, 0, 4);
                din.readFully(frame, 4, frame.length - 4);
                byte[] reply = handle(s, frame);
                if (reply != null) {
                    synchronized (out) {
                        out.write(reply);
                        out.flush();
                    }
                }
                if (s.account != null && online.put(s.account.phone, s) != s) flushPushes(s);
            }
        } catch (IOException e) {
            // link closed
        } finally {
            clients.remove(c);
            if (s.account != null) online.remove(s.account.phone, s);
        }
    }

    byte[] handle(Session s, byte[] frame) {
        byte code = frame[10];
        int offset = code == (byte) 0x70 ? 18 : 14;
        byte[] body = Arrays.copyOfRange(frame, offset, frame.length);
        if (code != 0x01) {
            if (s.key == null) return null;
            body = CryptoUtil.decrypt(body, s.key);
        }
        // 0x70 keeps its device number in clear before the cipher
        if (code == (byte) 0x70) body = ByteUtils.concat(Arrays.copyOfRange(frame, 14, 18), body);
        DataReader r = new StreamDataReader(new ArrayByteSource(body));
        DataWriter w = new StreamDataWriter(new ArrayByteSink());
        switch (code) {
            case 0x01: keyExchange(s, body, w); return frame(code, w.toBytes(), Arrays.copyOf(body, 16));
            case 0x08: w.writeByte((byte) 0); w.writePadding(7); w.writeTimestamp(new Date()); break;
            case (byte) 0x89: smsOrRegister(r, w); break;
            case 0x51: customSms(r, w); break;
            case 0x0E: issueCard(r, w); break;
            case (byte) 0xA0: login(s, r, w); break;
            case (byte) 0xAB: query(s, r, w); break;
            case (byte) 0xAD: roomList(s, r, w); break;
            case 0x61: remoteOpen(s, r, w); break;
            case (byte) 0xE8: case (byte) 0xEB: case 0x04: case (byte) 0xEF: download(s, r, w, code == (byte) 0xEF); break;
            case (byte) 0xEA: upload(r, w); break;
            case (byte) 0xAF: modify(r, w); break;
            case (byte) 0xB6: case (byte) 0xB5: dataBlock(s, r, w); break;
            case 0x40: profile(s, r, w); break;
            case 0x0B: changePassword(s, r, w); break;
            case 0x54: subscribe(r, w); break;
            case 0x0F: grant(s, r, w); break;
            case (byte) 0x88: bind(r, w); break;
            case (byte) 0x87: registerDevices(s, r, w); break;
            case 0x70: relay(s, r, w); break;
            case (byte) 0xA6: report(s, r, w); break;
            case 0x50: points(s, r, w); break;
            default: w.writeByte((byte) 0xFF); break;
        }
        return frame(code, w.toBytes(), s.key);
    }

    /** Header as BasePacket.getData builds it, body padded to 16 and encrypted (0x70: unpadded, its first 4 bytes in clear). */
    private byte[] frame(byte code, byte[] body, byte[] key) {
        int pad = (16 - body.length % 16) % 16;
        if (code != (byte) 0x70) body = Arrays.copyOf(body, body.length + pad);
        byte[] enc = code == (byte) 0x70 ? ByteUtils.concat(Arrays.copyOf(body, 4), CryptoUtil.encrypt(Arrays.copyOfRange(body, 4, body.length), key))
                : CryptoUtil.encrypt(body, key);
        byte[] f = new byte[14 + enc.length];
        int len = f.length - 10;
        f[0] = (byte) len; f[1] = (byte) (len >> 8); f[2] = (byte) (len >> 16); f[3] = (byte) (len >> 24);
        f[10] = code;
        f[12] = (byte) (enc.length >> 8);
        f[13] = (byte) enc.length;
        System.arraycopy(enc, 0, f, 14, enc.length);
        return f;
    }

    private void keyExchange(Session s, byte[] body, DataWriter w) {
        s.key = new byte[16];
        random.nextBytes(s.key);
        w.writeBytes(s.key);   // encrypted with the client's key by frame()
    }

    // ---------------------------------------------------------------- registration and login

    private String newCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    /**
     * 0x89: type 1 asks for an SMS code; types 3 (a new phone for the admin's account) and 7 (reset)
     * have one sent to the user's phone; the others check it and store the password hash.
     */
    private void smsOrRegister(DataReader r, DataWriter w) {
        r.readStringInCharset(10);
        byte type = r.readByte();
        r.readByte();
        String user = r.readStringInCharset(13);
        String admin = r.readStringInCharset(13);
        String serial = r.readStringInCharset(6);
        byte[] hash = r.readBytes(20);
        byte result;
        Account a = accounts.get(user);
        if (type == 1) {
            if (a == null) {
                smsCodes.put(user, newCode());
                result = 0x10;
            } else {
                result = 1;
            }
        } else if (type == 3 || type == 7) {
            if (accounts.get(type == 3 ? admin : user) == null) {
                result = 0x02;
            } else {
                smsCodes.put(user, newCode());
                result = 0x10;
            }
        } else {
            String sent = smsCodes.get(user);
            if (sent != null && sent.equals(serial)) {
                smsCodes.remove(user);
                if (a == null) {
                    a = new Account();
                    a.phone = user;
                    accounts.put(user, a);
                }
                a.pwdHash = hash;
                a.rebind = true;
                result = 0;
            } else {
                result = 0x0C;
            }
        }
        w.writeByte(result);
        w.writeByte(type);
        w.writeString(user, 13);
        w.writePadding(3);
    }

    /** 0x51: a code the app checks itself, for a phone the server already knows. */
    private void customSms(DataReader r, DataWriter w) {
        byte status = r.readByte();
        r.readByte();
        String phone = r.readStringInCharset(11);
        String code = newCode();
        smsCodes.put(phone, code);
        w.writeByte((byte) 0);
        w.writeByte(status);
        w.writeString(phone, 11);
        w.writePadding(3);
        w.writeString(code, 6);
        w.writePadding(6);
    }

    /** 0x0E: issue a virtual card for the phone, bound to the sender's device uuid. */
    private void issueCard(DataReader r, DataWriter w) {
        byte[] devUuid = r.readBytes(16);
        String version = r.readStringInCharset(10);
        r.readByte();
        r.readByte();
        r.readDouble();
        String suffix = r.readStringInCharset(40);
        String phone = suffix.endsWith("04") ? suffix.substring(0, suffix.length() - 2) : suffix;
        Account a = accounts.get(phone);
        byte result;
        if (a == null) {
            result = 0x07;
        } else if (a.devUuid != null && !Arrays.equals(a.devUuid, devUuid) && !a.rebind) {
            result = 0x08;
        } else {
            result = 0;
            a.cardId = new byte[16];
            random.nextBytes(a.cardId);
            a.devUuid = devUuid;
            a.rebind = false;
            a.cardPlain = card(phone, devUuid);
        }
        w.writeByte(result);
        w.writePadding(5);
        w.writeString(version, 10);
        if (result == 0) {
            byte[] enc = new byte[64];
            System.arraycopy(CryptoUtil.encrypt(Arrays.copyOfRange(a.cardPlain, 0, 32), a.cardId), 0, enc, 0, 32);
            System.arraycopy(CryptoUtil.encrypt(Arrays.copyOfRange(a.cardPlain, 32, 64), devUuid), 0, enc, 32, 32);
            w.writeBytes(a.cardId);
            w.writeBytes(enc);
        } else {
            w.writePadding(80);
        }
    }

    /** The 64-byte card in VirtualCard's layout, its last two bytes the CRC16 of the rest. */
    private byte[] card(String phone, byte[] devUuid) {
        DataWriter c = new StreamDataWriter(new ArrayByteSink());
        Calendar valid = Calendar.getInstance();
        valid.add(Calendar.YEAR, 10);
        c.writeLong(random.nextLong() & Long.MAX_VALUE);
        c.writeInt(Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(valid.getTime())));
        c.writeGb2312String(phone, 16);
        c.writeByte((byte) 1);
        c.writeByte((byte) 0);
        c.writeUShort(0);
        c.writeBytesN(devUuid, 16);
        c.writeGb2312String("", 10);
        c.writeBytesN(new byte[4], 4);
        byte[] plain = Arrays.copyOf(c.toBytes(), 64);
        int crc = Crc16.compute(Arrays.copyOf(plain, 62));
        plain[62] = (byte) (crc >> 8);
        plain[63] = (byte) crc;
        return plain;
    }

    /** 0xA0: the card id and SHA1(cardNo, id, card) signature must match an issued card. */
    private void login(Session s, DataReader r, DataWriter w) {
        byte[] id = r.readBytes(16);
        byte[] sign = r.readBytes(20);
        byte result = 0x02;
        for (Account a : accounts.values()) {
            if (a.cardId != null && Arrays.equals(a.cardId, id)) {
                byte[] no = Arrays.copyOf(a.cardPlain, 8);
                byte[] raw = new byte[8 + 16 + 64];
                System.arraycopy(no, 0, raw, 0, 8);
                System.arraycopy(id, 0, raw, 8, 16);
                System.arraycopy(a.cardPlain, 0, raw, 24, 64);
                if (Arrays.equals(Sha1Folder.digestSha1Folded(raw), sign)) {
                    s.account = a;
                    result = 0;
                } else {
                    result = 0x0C;
                }
            }
        }
        w.writeByte(result);
        w.writePadding(3);
        w.writeUInt(result == 0 ? random.nextInt(Integer.MAX_VALUE) : 0);
        w.writeTimestamp(new Date());
    }

    private void profile(Session s, DataReader r, DataWriter w) {
        int len = r.readUShort();
        r.readByte();
        r.readByte();
        String text = new String(r.readBytes(len), java.nio.charset.StandardCharsets.UTF_8);
        byte result = 0x02;
        if (s.account != null) {
            String[] f = text.split("\u0002");
            for (String kv : f) {
                String[] p = kv.split("\u0001", 2);
                if (p.length == 2 && p[0].equals("0")) s.account.name = p[1];
                if (p.length == 2 && p[0].equals("1")) s.account.sex = p[1];
            }
            changed(s.account);
            result = 0;
        }
        w.writeByte(result);
    }

    private void changePassword(Session s, DataReader r, DataWriter w) {
        byte[] salt = r.readBytes(16);
        byte[] old = r.readBytes(20);
        byte[] neu = r.readBytes(20);
        byte[] chk = r.readBytes(8);
        byte result = 0x02;
        if (s.account != null) {
            // the old hash comes salted: SHA1(stored hash, salt, card) as ChangePasswordRequest builds it
            if (Arrays.equals(Sha1Folder.digestSha1Folded(ByteUtils.concat(ByteUtils.concat(s.account.pwdHash, salt), s.account.cardPlain)), old)) {
                s.account.pwdHash = neu;
                result = 0;
            } else {
                result = 0x0C;
            }
        }
        w.writeBytes(salt);
        w.writeByte(result);
        w.writeBytes(chk);
    }

    // ---------------------------------------------------------------- queries and tables

    /** 0xAB: filter a table by the key's field conditions, page it, answer URL-encoded JSON lines. */
    private void query(Session s, DataReader r, DataWriter w) {
        long seq = r.readUInt();
        int version = r.readUShort();
        int keyLen = r.readUShort();
        Date start = r.readTimestamp();
        Date end = r.readTimestamp();
        r.readByte();
        byte interval = r.readByte();
        byte level = r.readByte();
        byte mode = r.readByte();
        long page = Math.max(1, r.readUInt());
        r.readUInt();
        byte[] keyBytes = r.readBytes(keyLen);
        String key = new String(keyBytes, java.nio.charset.StandardCharsets.UTF_8);

        List<Map<String, Object>> rows = new ArrayList<>();
        String table = version == 5 ? "aflRooms" : version == 7 ? "aflRoomAuths" : version == 8 ? "aflBills" : version == 17 ? "aflRoomOwners" : null;
        if (table != null && s.account != null) {
            Map<String, String[]> cond = parseKey(key);
            for (Map<String, Object> row : table(table)) {
                if (matches(columns(table), row, cond)) rows.add(row);
            }
        }
        long pages = (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        int from = (int) Math.min(rows.size(), (page - 1) * PAGE_SIZE);
        List<Map<String, Object>> slice = rows.subList(from, (int) Math.min(rows.size(), from + PAGE_SIZE));
        byte[] payload = new byte[0];
        if (!slice.isEmpty()) {
            try {
                payload = URLEncoder.encode(json(slice), "utf-8").getBytes("utf-8");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        w.writeUInt(seq);
        w.writeUShort(version);
        w.writeUShort(keyBytes.length);
        w.writeTimestamp(start);
        w.writeTimestamp(end);
        w.writeUInt(pages);
        w.writeUInt(page);
        w.writeUInt(payload.length);
        w.writeByte(s.account == null ? (byte) 0x02 : 0);
        w.writeByte(interval);
        w.writeByte((byte) 1);
        w.writeByte((byte) 0);
        w.writeByte(level);
        w.writeByte(mode);
        w.writeBytes(keyBytes);
        w.writeBytes(payload);
    }

    /**
     * 0xAD: the rooms of the list screens, paged; the request names its condition as text: the
     * rooms registered by this phone's code, or delegated to a mobile for today (aflRoomOwners).
     */
    private void roomList(Session s, DataReader r, DataWriter w) {
        byte interval = r.readByte();
        byte version = r.readByte();
        int nameLen = r.readUShort();
        r.readByte();
        r.readByte();
        long start = r.readUInt();
        long page = Math.max(1, r.readUInt());
        r.readUInt();
        byte[] name = r.readBytes(nameLen);
        String text = new String(name, java.nio.charset.StandardCharsets.UTF_8);
        java.util.regex.Matcher code = java.util.regex.Pattern.compile("roomCode='([^']*)'").matcher(text);
        java.util.regex.Matcher mobile = java.util.regex.Pattern.compile("mobile='([^']*)'").matcher(text);
        String roomCode = code.find() ? code.group(1) : "";
        String phone = mobile.find() ? mobile.group(1) : "";
        String today = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> room : s.account == null ? new ArrayList<Map<String, Object>>() : table("aflRooms")) {
            boolean delegated = false;
            for (Map<String, Object> o : table("aflRoomOwners")) {
                delegated |= String.valueOf(o.get("roomLock")).equalsIgnoreCase(String.valueOf(room.get("roomLock")))
                        && phone.equals(o.get("mobile")) && String.valueOf(o.get("startDay")).compareTo(today) <= 0
                        && String.valueOf(o.get("endDay")).compareTo(today) >= 0;
            }
            if (roomCode.equalsIgnoreCase(String.valueOf(room.get("roomCode"))) || delegated) rows.add(room);
        }
        long pages = (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        int from = (int) Math.min(rows.size(), (page - 1) * PAGE_SIZE);
        List<Map<String, Object>> slice = rows.subList(from, (int) Math.min(rows.size(), from + PAGE_SIZE));
        byte[] payload = new byte[0];
        try {
            if (!slice.isEmpty()) payload = URLEncoder.encode(json(slice), "utf-8").getBytes("utf-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        w.writeByte(interval);
        w.writeByte(version);
        w.writeUShort(name.length);
        w.writeByte(s.account == null ? (byte) 0x02 : 0);
        w.writeByte((byte) 0);
        w.writeUInt(start);
        w.writeUInt(page);
        w.writeUInt(payload.length);
        w.writeUInt(pages);
        w.writeBytes(name);
        w.writeBytes(payload);
    }

    /**
     * 0x61: one-key open of a remote lock, relayed to its gateway for the logged-in account; the
     * card id in the request must be the account's.
     */
    private void remoteOpen(Session s, DataReader r, DataWriter w) {
        long serial = r.readUInt();
        long deviceNo = r.readUInt();
        byte[] cardId = r.readBytes(16);
        r.readBytes(20);
        int mode = r.readUShort();
        boolean ok = s.account != null && Arrays.equals(s.account.cardId, cardId);
        w.writeUInt(serial);
        w.writeUInt(deviceNo);
        w.writeBytes(cardId);
        w.writeByte(ok ? 0 : (byte) 0x0C);
        w.writeByte((byte) 0);
        w.writeUShort(mode);
        w.writePadding(4);
    }

    /** "field\u0001op value\u0002..." with op 0 = equals, 6 = one of a comma list; "\u0003*\u0003" ends it. */
    private static Map<String, String[]> parseKey(String key) {
        Map<String, String[]> cond = new LinkedHashMap<>();
        for (String part : key.replace("\u0003*\u0003", "").split("\u0002")) {
            String[] p = part.split("\u0001", 2);
            if (p.length == 2 && p[1].length() > 0) cond.put(p[0], new String[]{p[1].substring(0, 1), p[1].substring(1)});
        }
        return cond;
    }

    /** Each condition's field number is the column index (255 = status). */
    private static boolean matches(String[] columns, Map<String, Object> row, Map<String, String[]> cond) {
        for (Map.Entry<String, String[]> c : cond.entrySet()) {
            int index = Integer.parseInt(c.getKey());
            String column = index == 255 ? "status" : index < columns.length ? columns[index] : null;
            if (column == null) continue;
            String have = String.valueOf(row.get(column));
            String want = c.getValue()[1];
            boolean ok = c.getValue()[0].equals("6") ? Arrays.asList(want.split(",")).contains(have) : have.equalsIgnoreCase(want);
            if (!ok) return false;
        }
        return true;
    }

    private static String json(List<Map<String, Object>> rows) {
        StringBuilder b = new StringBuilder("{\"lines\":[");
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) b.append(',');
            b.append('{');
            int j = 0;
            for (Map.Entry<String, Object> e : rows.get(i).entrySet()) {
                if (j++ > 0) b.append(',');
                b.append('"').append(e.getKey()).append("\":");
                Object v = e.getValue();
                if (v instanceof Number) b.append(v);
                else b.append('"').append(String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
            b.append('}');
        }
        return b.append("]}").toString();
    }

    /** 0xAF: the app's statements: delete grants of a lock, a room (and its grants), a delegated landlord (lock, mobile). */
    private void modify(DataReader r, DataWriter w) {
        int len = r.readUShort();
        r.readByte();
        r.readByte();
        r.readUInt();
        String sql = new String(r.readBytes(len), java.nio.charset.StandardCharsets.UTF_8);
        String lock = sql.contains("'") ? sql.substring(sql.indexOf('\'') + 1, sql.lastIndexOf('\'')).replace("''", "'").trim() : "";
        int rows = 0;
        if (sql.startsWith("delete from aflRoomAuths where lockId")) {
            rows = removeWhere("aflRoomAuths", "lockId", lock);
        } else if (sql.startsWith("exec p_delete_room_owners")) {
            java.util.regex.Matcher q = java.util.regex.Pattern.compile("'((?:[^']|'')*)'").matcher(sql);
            String roomLock = q.find() ? q.group(1).replace("''", "'") : "";
            String mobile = q.find() ? q.group(1).replace("''", "'") : "";
            for (Map<String, Object> o : table("aflRoomOwners")) {
                if (roomLock.equalsIgnoreCase(String.valueOf(o.get("roomLock"))) && mobile.equals(o.get("mobile")) && table("aflRoomOwners").remove(o)) rows++;
            }
        } else if (sql.startsWith("exec p_delete_room_and_relation")) {
            rows = removeWhere("aflRooms", "roomLock", lock) + removeWhere("aflRoomAuths", "lockId", lock);
        } else if (sql.startsWith("exec p_delete_room")) {
            rows = removeWhere("aflRooms", "roomLock", lock);
        }
        w.writeByte(rows > 0 ? (byte) 0 : (byte) 0x02);
        w.writeByte((byte) 0);
        w.writeUShort(len);
        w.writeUInt(0);
        w.writeUInt(0);
        w.writeUInt(rows);
    }

    private int removeWhere(String table, String column, String value) {
        List<Map<String, Object>> t = table(table);
        int n = 0;
        for (Map<String, Object> row : t) {
            if (String.valueOf(row.get(column)).equalsIgnoreCase(value)) {
                t.remove(row);
                n++;
            }
        }
        return n;
    }

    /**
     * 0xB6/0xB5: version 5 stores a room record, 7 a grant, 8 a bill, 17 a delegated landlord, 4 an
     * installer report (the app's "index\u0001value\u0002"
     * texts); 11 sets the status of one row ("1" table, "2" id column, "3" id, "4" status). The
     * reply echoes sub-kind, time, counter and version.
     */
    private void dataBlock(Session s, DataReader r, DataWriter w) {
        byte[] reserved = r.readBytes(4);
        long ts = r.readUInt();
        long ctr = r.readUInt();
        int ver = r.readUShort();
        int len = r.readUShort();
        String text = new String(r.readBytes(len), java.nio.charset.StandardCharsets.UTF_8);
        Map<String, String> rec = new LinkedHashMap<>();
        for (String kv : text.split("\u0002")) {
            String[] p = kv.split("\u0001", 2);
            if (p.length == 2) rec.put(p[0], p[1]);
        }
        byte result = 0;
        String table = ver == 5 ? "aflRooms" : ver == 7 ? "aflRoomAuths" : ver == 8 ? "aflBills" : ver == 17 ? "aflRoomOwners" : ver == 4 ? "aflInstalls" : null;
        if (s.account == null) {
            result = 0x02;
        } else if (table != null) {
            Map<String, String> named = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : rec.entrySet()) {
                int i = Integer.parseInt(e.getKey());
                if (i == 255) named.put("status", e.getValue());
                else if (i < columns(table).length) named.put(columns(table)[i], e.getValue());
            }
            if (ver == 5) removeWhere(table, "roomLock", named.get("roomLock"));
            // a phone grant (kind 2) to the same phone on the same lock replaces the one before
            if (ver == 7 && "2".equals(named.get("authKind"))) {
                for (Map<String, Object> g : table(table)) {
                    if (String.valueOf(g.get("lockId")).equalsIgnoreCase(named.get("lockId")) && String.valueOf(g.get("userMobile")).equals(named.get("userMobile"))
                            && Long.valueOf(2).equals(g.get("authKind"))) table(table).remove(g);
                }
            }
            addRow(table, named);
        } else if (ver == 11) {
            result = 0x02;
            for (Map<String, Object> row : table(String.valueOf(rec.get("1")))) {
                if (String.valueOf(row.get(rec.get("2"))).equals(rec.get("3"))) {
                    row.put("status", Long.parseLong(rec.get("4")));
                    result = 0;
                }
            }
        } else {
            result = (byte) 0xFF;
        }
        w.writeBytes(reserved);
        w.writeUInt(ts);
        w.writeUInt(ctr);
        w.writeUShort(ver);
        w.writeByte(result);
        w.writeByte(reserved[0]);
    }

    /** 0x0F: keep the token for the phone it is addressed to and push it there as 0x17 (from the sender); the reply signs it. */
    private void grant(Session s, DataReader r, DataWriter w) {
        String app = r.readStringInCharset(10);
        byte[] salt = r.readBytes(16);
        int ver = r.readUShort();
        int len = r.readUShort();
        Date date = r.readTimestamp();
        r.readBytes(4);
        String to = r.readStringInCharset(13);
        byte[] token = r.readBytes(len);
        String phone = to.endsWith("04") ? to.substring(0, to.length() - 2) : to;
        byte result = phone.isEmpty() ? (byte) 0x02 : 0;
        if (result == 0) {
            grants.computeIfAbsent(phone, k -> new CopyOnWriteArrayList<>()).add(token);
            DataWriter p = new StreamDataWriter(new ArrayByteSink());
            p.writeString(app, 10);
            p.writeBytes(salt);
            p.writeUShort(ver);
            p.writeUShort(len);
            p.writeTimestamp(date);
            p.writeBoolean(true);
            p.writeByte((byte) 13);
            p.writePadding(2);
            p.writeString(s.account == null ? "" : s.account.phone, 11);
            p.writePadding(2);
            p.writeBytes(token);
            pushes.computeIfAbsent(phone, k -> new CopyOnWriteArrayList<>()).add(p.toBytes());
            Session link = online.get(phone);
            if (link != null) {
                try {
                    flushPushes(link);
                } catch (IOException e) {
                    // that link is closing; its phone gets the rest at its next login
                }
            }
        }
        w.writeBytes(Arrays.copyOf(Sha1Folder.digestSha1Folded(token), 16));
        w.writeBytes(salt);
        w.writeUShort(ver);
        w.writeUShort(len);
        w.writeTimestamp(date);
        w.writeByte(result);
        w.writeByte((byte) 1);
    }

    /** 0x88: bind the user text to the device; the reply counts the device's users. */
    private void bind(DataReader r, DataWriter w) {
        long dev = r.readUInt();
        long user = r.readUInt();
        int len = r.readUShort();
        r.readBytes(6);
        String text = new String(r.readBytes(len), java.nio.charset.StandardCharsets.UTF_8);
        List<String> users = bindings.computeIfAbsent(dev, k -> new CopyOnWriteArrayList<>());
        byte result = users.contains(text) ? (byte) 0x09 : 0;
        if (result == 0) users.add(text);
        w.writeUInt(dev);
        w.writeUInt(user);
        w.writeByte(result);
        w.writeUShort(users.size());
        w.writePadding(5);
    }

    /**
     * 0x87: register each device named by an item (field 1: uuid or IMEI) under a new device number,
     * or give back the one it has (errorCode 1); field 6 carries the number, 20 the short name
     * (field 3) the lock is given.
     */
    private void registerDevices(Session s, DataReader r, DataWriter w) {
        String app = r.readStringInCharset(10);
        long serial = r.readUInt();
        r.readUShort();
        int len = (int) r.readUInt();
        r.readByte();
        r.readByte();
        String text = new String(r.readBytes(len), java.nio.charset.StandardCharsets.UTF_8);
        List<String> out = new ArrayList<>();
        for (String item : text.isEmpty() || s.account == null ? new String[0] : text.split("\u0003")) {
            Map<String, String> f = new LinkedHashMap<>();
            for (String kv : item.split("\u0002")) {
                String[] p = kv.split("\u0001", 2);
                if (p.length == 2) f.put(p[0], p[1]);
            }
            String uuid = f.getOrDefault("1", "").toUpperCase();
            int error = uuid.isEmpty() ? 2 : devices.containsKey(uuid) ? 1 : 0;
            if (error == 0) {
                devices.put(uuid, 1000L + devices.size() + 1);
                registered(s.account, uuid, f.getOrDefault("3", ""));
            }
            out.add("0\u0001" + f.getOrDefault("0", "") + "\u00021\u0001" + f.getOrDefault("1", "") + "\u00026\u0001"
                    + devices.getOrDefault(uuid, 0L) + "\u0002-1\u0001" + error + "\u000220\u0001" + f.getOrDefault("3", ""));
        }
        byte[] data = String.join("\u0003", out).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        w.writeString(app, 10);
        w.writeUInt(serial);
        w.writeUShort(out.size());
        w.writeUInt(data.length);
        w.writeByte((byte) 0);
        w.writeByte(s.account == null ? (byte) 0x02 : 0);
        w.writeBytes(data);
    }

    /**
     * The account's base.xml has changed: its date moves to now, and at least a whole second past
     * the date before, since a download compares whole seconds and would call a change made within
     * the same second "not changed" (0x0A).
     */
    private static void changed(Account a) {
        a.modified = new Date(Math.max(System.currentTimeMillis(), a.modified.getTime() / 1000 * 1000 + 1000));
    }

    /**
     * What a registration leaves on the server: the device listed in the account's base.xml, a
     * room under its short name that the owner's room list finds (the owner among the room's
     * owners, aflRoomOwners), and for a lock rent mode 0 (自住).
     */
    private void registered(Account a, String uuid, String shortName) {
        owners.put(uuid, a.phone);
        changed(a);
        addRow("aflRooms", Map.of("roomLock", uuid, "roomName", shortName, "ownerMobile", a.phone, "ownerName", a.name));
        addRow("aflRoomOwners", Map.of("roomLock", uuid, "roomName", shortName, "mobile", a.phone, "ownerName", a.name,
                "landlord", "1", "endDay", "99991231235959"));
        if (uuid.length() == 32) rentModes.put(uuid, (byte) 0);
    }

    /**
     * 0x70: a lock command for a gateway (status 2 grant, 3 delete user), signed with the card
     * (SimCardBase.computeDigest over the phone): queued for a device 0x87 registered.
     */
    private void relay(Session s, DataReader r, DataWriter w) {
        long dev = r.readUInt();
        int ver = r.readUShort();
        r.readByte();
        byte alg = r.readByte();
        byte[] sign = r.readBytes(20);
        r.readBytes(2);
        byte flag = r.readByte();
        byte[] token = r.readBytes(16);
        int len = r.readUShort();
        long ts = r.readUInt();
        int status = r.readUShort();
        byte[] payload = r.readBytes(Math.max(0, len - 2));
        byte result = s.account == null ? (byte) 0x02 : !Arrays.equals(sign, Signer.sign(s.account)) ? (byte) 0x0C
                : devices.containsValue(dev) ? 0 : (byte) 0x02;
        if (result == 0) relayed.computeIfAbsent(dev, k -> new CopyOnWriteArrayList<>()).add(payload);
        Calendar now = Calendar.getInstance();
        w.writeUInt(dev);
        w.writeUShort(ver);
        w.writeByte(result);
        w.writeByte(flag);
        w.writeBytes(token);
        w.writeByte((byte) 0);
        w.writeUInt(ts);
        for (int field : new int[]{Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND}) {
            w.writeByte((byte) (now.get(field) - (field == Calendar.YEAR ? 2000 : field == Calendar.MONTH ? -1 : 0)));
        }
        w.writeByte(alg);
        w.writePadding(14);
        w.writeUShort(status);
    }

    /** 0xA6: keep the data points a lock reported for its device number; the reply counts them. */
    private void report(Session s, DataReader r, DataWriter w) {
        long dev = r.readUInt();
        Date time = r.readTimestamp();
        int n = r.readUShort();
        byte[] items = r.readBytes(r.readUShort());
        if (s.account != null) {
            reports.put(dev, items);
            reportTimes.put(dev, time);
        }
        w.writeUInt(dev);
        w.writeTimestamp(time);
        w.writeUShort(n);
        w.writeByte(s.account == null ? (byte) 0x02 : 0);
    }

    /**
     * 0x50: the points each device of the account last reported (0xA6: point no, kind, value of
     * the kind's width), one DevicePoints per device; a request naming no device (the screen
     * leaving) gets none.
     */
    private void points(Session s, DataReader r, DataWriter w) {
        int asked = r.readUShort();
        List<Long> nos = new ArrayList<>();
        for (Map.Entry<String, Long> d : devices.entrySet()) {
            if (asked > 0 && s.account != null && s.account.phone.equals(owners.get(d.getKey())) && reports.containsKey(d.getValue())) nos.add(d.getValue());
        }
        DataWriter body = new StreamDataWriter(new ArrayByteSink());
        int total = 0;
        for (long no : nos) {
            List<byte[]> values = new ArrayList<>();
            List<Integer> pointNos = new ArrayList<>();
            byte[] items = reports.get(no);
            for (int i = 0; i + 1 < items.length; ) {
                int kind = items[i + 1];
                int width = kind == 1 || kind == 2 ? 1 : kind == 3 || kind == 4 ? 2 : kind == 5 || kind == 6 ? 4 : kind == 7 ? 8 : 0;
                pointNos.add(items[i] & 0xFF);
                values.add(Arrays.copyOfRange(items, i + 2, Math.min(items.length, i + 2 + width)));
                i += 2 + width;
            }
            body.writeTimestamp(reportTimes.get(no));
            body.writeUInt(no);
            body.writeUShort(values.size());
            for (int i = 0; i < values.size(); i++) {
                body.writeUShort(pointNos.get(i));
                body.writeTimestamp(reportTimes.get(no));
                body.writeBytes(Arrays.copyOf(values.get(i), 8));
            }
            total += values.size();
        }
        w.writeUShort(nos.size());
        w.writeByte(s.account == null ? (byte) 0x02 : 0);
        w.writeByte((byte) 0);
        w.writeUInt(total);
        w.writeBytes(body.toBytes());
    }

    /** The app's own 0x70 signature, computed for an account from its issued card. */
    private static class Signer extends unnamed.SecureSessionPacket {
        static byte[] sign(Account a) {
            Signer p = new Signer();
            p.card = new unnamed.VirtualCard();
            p.card.read(new StreamDataReader(new ArrayByteSource(a.cardPlain)));
            p.sessionKey = a.cardId;
            p.serverSalt = a.cardPlain;
            return p.computeDigest(a.phone);
        }
    }

    private void subscribe(DataReader r, DataWriter w) {
        r.readByte();
        r.readByte();
        r.readUShort();
        long n = r.readUInt();
        w.writeByte((byte) 0);
        w.writePadding(3);
        w.writeUInt(n);
        w.writePadding(8);
    }

    // ---------------------------------------------------------------- files

    /** 0xE8 (0xEF: utf-8 url after a serial it echoes): a slice of the stored file from the requested offset; 0x0A when it has not changed. */
    private void download(Session s, DataReader r, DataWriter w, boolean utf8) {
        Date since = r.readTimestamp();
        long offset = r.readLong();
        long max = r.readUInt();
        int urlLen = r.readByte() & 0xFF;
        long serial = utf8 ? r.readUInt() : 0;
        String url = utf8 ? new String(r.readBytes(urlLen - 4), java.nio.charset.StandardCharsets.UTF_8) : r.readGb2312String(urlLen);
        byte[] data = files.get(url);
        Date modified = fileDates.get(url);
        if (url.equals("/private/base.xml") && s.account != null) {
            data = baseXml(s.account);
            modified = s.account.modified;
        }
        // a lock's base file (DeviceInfo, its key the lock's uuid) carries the rent mode held for the lock
        String[] path = url.split("/");
        if (data != null && data.length == 176 && url.endsWith("/LockItemBase") && path.length == 4 && rentModes.containsKey(path[2])) {
            byte[] lock = unnamed.TextUtils2.hexToBytes(path[2]);
            byte[] base = CryptoUtil.decrypt(data, lock);
            base[168] = rentModes.get(path[2]);
            data = CryptoUtil.encrypt(base, lock);
        }
        byte result;
        byte[] chunk = new byte[0];
        // offset -1 asks for the file's last max bytes (the latest records)
        if (offset < 0 && data != null) offset = Math.max(0, data.length - max);
        if (data == null) {
            result = 0x02;
        } else if (offset == 0 && since != null && modified != null && !since.before(new Date(modified.getTime() / 1000 * 1000))) {
            result = 0x0A;
        } else {
            result = 0;
            int from = (int) Math.min(offset, data.length);
            chunk = Arrays.copyOfRange(data, from, (int) Math.min(data.length, from + Math.max(1, max)));
        }
        byte[] urlBytes = utf8 ? url.getBytes(java.nio.charset.StandardCharsets.UTF_8) : gb2312(url);
        int urlPad = (16 - (urlBytes.length + 4 + 8 + 8 + 8 + 4 + (utf8 ? 4 : 0)) % 16) % 16;
        w.writeByte(result);
        w.writeByte((byte) (urlBytes.length + (utf8 ? 4 : 0)));
        w.writeByte((byte) urlPad);
        w.writeByte((byte) 0);
        w.writeTimestamp(modified == null ? new Date(0) : modified);
        w.writeLong(data == null ? 0 : data.length);
        w.writeLong(offset);
        w.writeUInt(chunk.length);
        if (utf8) w.writeUInt(serial);
        w.writeBytes(urlBytes);
        w.writePadding(urlPad);
        w.writeBytes(chunk);
    }

    /** 0xEA: store the content under its url, served later by 0xE8. */
    private void upload(DataReader r, DataWriter w) {
        int urlLen = r.readByte() & 0xFF;
        boolean overwrite = r.readBoolean();
        r.readByte();
        byte category = r.readByte();
        long remoteId = r.readUInt();
        Date time = r.readTimestamp();
        int size = r.readUShort();
        long devId = r.readUInt();
        String url = new String(r.readBytes(urlLen), java.nio.charset.StandardCharsets.UTF_8);
        byte[] content = r.readBytes(size);
        // a device file named by the device's number is kept under its uuid (where the app reads
        // it), a record file under the number
        String uuid = null;
        for (Map.Entry<String, Long> d : devices.entrySet()) if (d.getValue() == devId) uuid = d.getKey();
        String key = devId <= 0 ? url : (url.startsWith("/device/") && uuid != null ? "/device/" + uuid : "/comp/" + devId) + url.substring(url.lastIndexOf('/'));
        byte[] old = files.get(key);
        if (!overwrite && old != null) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(old, 0, old.length);
            b.write(content, 0, content.length);
            content = b.toByteArray();
        }
        putFile(key, content);
        // the owner's attach file (DeviceInfo.toShortBytes: alias, rent mode) sets the lock's rent mode
        String[] path = key.split("/");
        if (key.endsWith("/LockAttach") && content.length == 128 && path.length == 4 && rentModes.containsKey(path[2])) {
            rentModes.put(path[2], CryptoUtil.decrypt(content, unnamed.TextUtils2.hexToBytes(path[2]))[30]);
        }
        w.writeByte((byte) 0);
        w.writeByte((byte) url.getBytes(java.nio.charset.StandardCharsets.UTF_8).length);
        w.writeByte((byte) 1);
        w.writeByte(category);
        w.writeUInt(remoteId);
        w.writeTimestamp(time);
        w.writeUShort(size);
        w.writeBytes(url.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The account's card profile as the app's CardInfo reads it: phone as card number, name, sex, and the devices it registered. */
    private byte[] baseXml(Account a) {
        String name = a.name.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
        StringBuilder owned = new StringBuilder();
        for (Map.Entry<String, Long> d : devices.entrySet()) {
            if (a.phone.equals(owners.get(d.getKey()))) owned.append("<device devCode=\"" + d.getKey() + "\" devNo=\"" + d.getValue() + "\" dpt=\"lock\"/>");
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><card cardNo=\"" + a.phone + "\" name=\"" + name
                + "\" sex=\"" + (a.sex.isEmpty() ? "0" : a.sex) + "\" email=\"\" addr=\"\" countryCode=\"\" province=\"\" cityName=\"\">"
                + "<devices>" + owned + "</devices></card>";
        return xml.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    private static byte[] gb2312(String s) {
        try {
            return s.getBytes("gb2312");
        } catch (IOException e) {
            return s.getBytes();
        }
    }
}
