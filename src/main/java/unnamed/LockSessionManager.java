package unnamed;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public final class LockSessionManager extends BaseNetClient {
    private static LockSessionManager instance = new LockSessionManager();
    private FileChunkSyncPacket pendingRequest;
    public ConfigLoader config = null;
    public boolean inForeground = false;
    private Handler handler6 = new Handler();
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if(LockSessionManager.this.inForeground) {
                BleUtils.logMessage("后台运行时间到,断开服务器连接");
                LockSessionManager.this.disconnect();
            }

        }
    };
    private boolean pushReceived = false;

    private LockSessionManager() {
    }


    public static LockSessionManager getInstance() {
        return instance;
    }

    public void attachContext(DeviceManager manager) {
        account = manager;
        loadLocalConfig();
    }

    @Override
    protected void onPacket(PayloadCodec packet) {
        super.onPacket(packet);
        if(packet instanceof FileChunkSyncPacket) {
            FileChunkSyncPacket message = (FileChunkSyncPacket) packet;
            onFileResponse(message);
            onDataReceived(message);
        } else if(packet instanceof AccountInfoPacket) {
            onPushData((AccountInfoPacket) packet);
        } else if(packet instanceof CardPeriodRequest) {
            onCommandReply((CardPeriodRequest) packet);
        } else if(packet instanceof DeviceInfoPacket2) {
            DeviceInfoPacket2 message1 = (DeviceInfoPacket2) packet;
            if(message1.resultCode == 0) {
                BleUtils.logMessage("登录成功，服务器时间" + message1.createdTime.toString());
                this.loggedIn = true;
                account.deviceQueries.clear();

                for(LockDevice item : account.devices) {
                    item.sessionA = null;
                    item.clearSessions();
                }
                stopHeartbeat();
                requestFile("/private/base.xml");
                sendDeviceList();
            } else {
                BleUtils.logFormat("登录失败 错误码0x%02X", new Object[]{Byte.valueOf(message1.resultCode)});
            }
        } else if(packet instanceof ItemListPacket) {
            onGatewayPush((ItemListPacket) packet);
        } else if(packet instanceof Utf8FileChunkAckPacket) {
            onDownloadReply((Utf8FileChunkAckPacket) packet);
        }

        if(this.listener != null) {
            this.listener.onPacket(packet);
        }
    }

    private void loadLocalConfig() {
        this.config = new ConfigLoader(this.account.storage);
        this.config.loadBaseConfig();
        if(!BleUtils.isPhoneNumber(this.account.skConfig.mobile)) {
            if(BleUtils.isPhoneNumber(this.config.config.cardNoText)) {
                this.account.skConfig.mobile = this.config.config.cardNoText;
                // the login's grant query went out before the phone was known: ask again now
                if(this.loggedIn) {
                    this.stopHeartbeat();
                }
            }

            this.account.skConfig.ownerName = this.config.config.holderName;
            this.account.skConfig.countryCode = this.config.config.countryCode;
            this.account.skConfig.province = this.config.config.province;
            this.account.skConfig.cityName = this.config.config.cityName;
            this.account.saveSkConfig();
        }

        this.startHeartbeat();
    }

    public void startHeartbeat() {
        Iterator configIterator = this.config.config.devices.iterator();

        while(configIterator.hasNext()) {
            DeviceConfig dc = (DeviceConfig) configIterator.next();
            Iterator deviceIterator = this.account.devices.iterator();

            while(deviceIterator.hasNext()) {
                LockDevice lockDevice = (LockDevice) deviceIterator.next();
                if(lockDevice.deviceUuid.equalsIgnoreCase(dc.devCode)) {
                    lockDevice.session = dc;
                    BleUtils.logFormat("%s LockUUID = %s  devNo = %d", lockDevice.getDisplayName(), lockDevice.deviceUuid, Long.valueOf(dc.devNo));
                    break;
                }
            }
        }

    }

    public void createSession(LockDevice device) {
        Iterator configIterator = this.config.config.devices.iterator();

        while(configIterator.hasNext()) {
            DeviceConfig dc = (DeviceConfig) configIterator.next();
            if(device.deviceUuid.equalsIgnoreCase(dc.devCode)) {
                device.session = dc;
                break;
            }
        }

    }

    private void requestFile(String url) {
        this.pendingRequest = new FileChunkSyncPacket();
        this.pendingRequest.url = url;
        this.pendingRequest.lastModified = this.account.storage.lastModified(url);
        super.send(this.pendingRequest);
    }

    private void onFileResponse(FileChunkSyncPacket response) {
        if(this.pendingRequest != null && this.pendingRequest.url.equalsIgnoreCase(response.url)) {
            FileChunkSyncPacket message = this.pendingRequest;
            if(response.resultCode == 0) {
                if(message.offset == 0L) {
                    this.account.storage.delete(response.url);
                }

                if(response.data.length > 0) {
                    this.account.storage.saveWithTimeAppend(response.url, response.data, response.lastModified, true);
                }

                if(response.isComplete()) {
                    this.pendingRequest = null;
                    if(response.url.equalsIgnoreCase("/private/base.xml")) {
                        this.loadLocalConfig();
                        this.requestFile("/comp/devicePoints.xml");
                    } else if(response.url.equalsIgnoreCase("/comp/devicePoints.xml")) {
                        this.loadLocalConfig();
                    }
                } else {
                    message.offset += (long) response.data.length;
                    super.send(message);
                }
            } else if(response.resultCode == 10) {
                if(response.url.equalsIgnoreCase("/private/base.xml")) {
                    this.requestFile("/comp/devicePoints.xml");
                }
            }

        }
    }

    private void onDataReceived(FileChunkSyncPacket response) {
        if(response.resultCode == 0) {
            if(response.data.length == 176 && response.url.endsWith("LockItemBase")) {
                this.account.handleLockItemBase(response);
            }

            if(response.data.length == 128 && response.url.endsWith("LockAttach")) {
                this.account.handleLockAttach(response);
            }

            if(response.data.length == 16 && (response.url.equalsIgnoreCase("/device/" + this.account.primaryDevice.deviceUuid + "/KeyC") || response.url.equalsIgnoreCase("/device/" + this.account.primaryDevice.pairCode + "/KeyC") || response.url.equalsIgnoreCase("/comp/" + this.account.primaryDevice.getDeviceNo() + "/KeyC"))) {
                this.account.primaryDevice.keyC = CryptoUtil.decrypt(response.data, this.account.primaryDevice.getRawData());
                this.account.saveKeyC(this.account.primaryDevice);
            }

            if(this.account.secondaryDevice != null) {
                byte[] aesKey = this.account.secondaryDevice.getRawData();
                String str = this.account.secondaryDevice.deviceUuid;
                String lockStatus = "/device/" + str + "/LockStatus";
                String userInfo = "/device/" + str + "/UserInfo";
                String userItem = "/device/" + str + "/UserItem";
                String keyC = "/device/" + this.account.secondaryDevice.deviceUuid + "/KeyC";
                if(response.url.equalsIgnoreCase(lockStatus)) {
                    byte[] buf = CryptoUtil.decrypt(response.data, aesKey);
                    LockSettings ls = new LockSettings(buf);
                    this.account.secondaryDevice.settings = ls;
                    String filePath = str + "/LockStatus";
                    this.account.storage.save(filePath, response.data);
                } else if(response.url.equalsIgnoreCase(userInfo)) {
                    UserAccountFull[] chunk = UserAccountFull.parseAll(CryptoUtil.decrypt(response.data, aesKey));
                    this.account.secondaryDevice.lockStates = chunk;
                    String filePath = str + "/UserInfo";
                    this.account.storage.save(filePath, response.data);
                } else if(response.url.equalsIgnoreCase(userItem)) {
                    CardholderRecord[] records = CardholderRecord.parseAll(CryptoUtil.decrypt(response.data, aesKey));
                    this.account.secondaryDevice.keySlots = records;
                    String filePath = str + "/UserItem";
                    this.account.storage.save(filePath, response.data);
                } else if(response.url.equalsIgnoreCase(keyC)) {
                    this.account.secondaryDevice.keyC = CryptoUtil.decrypt(response.data, this.account.secondaryDevice.getRawData());
                    this.account.saveKeyC(this.account.secondaryDevice);
                }
            }
        }

    }

    public void onDataReply(AccountInfoPacket request) {
        StatusResponse response = new StatusResponse();
        response.version = 3;
        response.payload = request.payload;
        super.send(response);
    }

    public void syncDevice(String lockUuid) {
        FileChunkSyncPacket request = new FileChunkSyncPacket();
        request.url = "/device/" + lockUuid + "/LockItemBase";
        request.lastModified = this.account.storage.lastModified(lockUuid + "/LockItemBase");
        super.send(request);
    }

    public void syncDeviceFiles(String lockUuid) {
        FileChunkSyncPacket request = new FileChunkSyncPacket();
        request.url = "/device/" + lockUuid + "/LockAttach";
        request.lastModified = this.account.storage.lastModified(lockUuid + "/LockAttach");
        super.send(request);
    }

    public void stopHeartbeat() {
        sendAuthQuery(this.account.skConfig.mobile, -1, null, new int[]{0, 1});
    }

    // Query fields are separated by \u0001 (field/value) and \u0002 (between fields).
    public void sendAuthQuery(String phone, int kind, String village, int[] vipCardId) {
        if(phone != null && BleUtils.isPhoneNumber(phone)) {
            StringBuffer sbSql = new StringBuffer();
            if(village != null) {
                sbSql.append("2" + '\u0001' + "0" + village + '\u0002');
            }

            if(phone != null) {
                sbSql.append("4" + '\u0001' + "0" + phone + '\u0002');
            }

            if(kind >= 0) {
                sbSql.append("8" + '\u0001' + "0" + kind + '\u0002');
            }

            if(vipCardId.length == 1) {
                sbSql.append("255" + '\u0001' + "0" + vipCardId[0] + "\u0003*\u0003");
            } else if(vipCardId.length > 1) {
                StringBuffer whereRest = new StringBuffer();

                for(int i = 0; i < vipCardId.length; ++i) {
                    whereRest.append("" + vipCardId[i]);
                    if(i < vipCardId.length - 1) {
                        whereRest.append(",");
                    }
                }

                sbSql.append("255" + '\u0001' + "6" + whereRest.toString() + "\u0003*\u0003");
            }

            CardPeriodRequest packet = new CardPeriodRequest();
            packet.version = 7;
            packet.key = sbSql.toString();
            super.send(packet);
        } else {
            BleUtils.logMessage("严重错误，没有手机号");
        }

    }

    public void queryDeviceAuth(LockDevice device, long beginId, long endId) {
        if(!BleUtils.isPhoneNumber(this.account.skConfig.mobile)) {
            return;
        }

        StringBuffer sbSql = (new StringBuffer()).append("2" + '\u0001' + "0" + device.deviceUuid + '\u0002').append("8" + '\u0001' + "0" + 1 + '\u0002').append("255" + '\u0001' + "6" + "0,1" + '\u0003' + '*' + '\u0003');

        CardPeriodRequest packet = new CardPeriodRequest();
        packet.version = 7;
        packet.count = beginId;
        packet.offset = endId;
        packet.key = sbSql.toString();
        BleUtils.logMessage("查询授权条件-->" + packet.key);
        super.send(packet);
    }

    public void deleteUserAuths(String devCode) {
        if(!devCode.equals("") && !devCode.equals("00000000000000000000000000000000")) {
            StringBuffer sbSql = (new StringBuffer()).append("2" + '\u0001' + "0" + devCode + '\u0002').append("4" + '\u0001' + "0" + "delete" + '\u0002').append("8" + '\u0001' + "0" + 6 + '\u0002').append("255" + '\u0001' + "0" + 0 + '\u0003' + '*' + '\u0003');
            CardPeriodRequest packet = new CardPeriodRequest();
            packet.version = 7;
            packet.key = sbSql.toString();
            BleUtils.logMessage("查询是否有删除用户的授权数据，条件-->" + packet.key);
            super.send(packet);
        }

    }

    public void updateRoomAuth(LockAuth session, long recordId, int code) {
        this.sendRoomAuthUpdate(session.roomAuthId, recordId, code);
    }

    public void sendRoomAuthUpdate(long id, long recodeId, int code) {
        int index = -1;
        if(code == 255) {
            for(int found = 0; found < this.account.deviceQueries.size(); ++found) {
                if(this.account.deviceQueries.get(found).roomAuthId == id) {
                    index = found;
                    break;
                }
            }

            if(index != -1) {
                this.account.deviceQueries.remove(index);
            }
        }

        StringBuffer sbSql = new StringBuffer();
        byte[] publicKey = this.account.storage.getUuid();
        if(publicKey == null) {
            return;
        }

        sbSql.append("1" + '\u0001' + "aflRoomAuths" + '\u0002').append("2" + '\u0001' + "roomAuthId" + '\u0002').append("3" + '\u0001' + id + '\u0002').append("4" + '\u0001' + code + '\u0002').append("5" + '\u0001' + BleUtils.bytesToHex(publicKey));

        HeartbeatAck packet = new HeartbeatAck();
        packet.version = 11;
        packet.payload = TextUtils2.getBytes2(sbSql.toString(), "utf-8");
        packet.counter = recodeId;
        super.send(packet);
    }

    public void addGrant(LockDevice lock, String session) {
        RequestBuilder request = new RequestBuilder();
        request.deviceCode = lock.deviceUuid;
        request.appCode = session;
        if(lock.isStateFour() || lock.isStateThree()) {
            request.remarks = "AFLPROXYQX";
        }

        BindDeviceUserRequest packet = new BindDeviceUserRequest();
        packet.userName = request;
        packet.deviceId = lock.getDeviceNo();
        super.send(packet);
    }

    public void updateBattery(int power, int index, LockDevice device) {
        if(device.session != null) {
            DeviceConfig dc = device.session;
            DataPoint point = null;
            if(index == 0) {
                Iterator pointIterator = dc.points.iterator();

                while(pointIterator.hasNext()) {
                    DataPoint candidate = (DataPoint) pointIterator.next();
                    if(candidate.chinese.indexOf("主电池") != -1 || candidate.chinese.indexOf("左电池") != -1) {
                        point = candidate;
                        break;
                    }
                }
            } else if(index == 1) {
                Iterator pointIterator = dc.points.iterator();

                while(pointIterator.hasNext()) {
                    DataPoint candidate = (DataPoint) pointIterator.next();
                    if(candidate.chinese.indexOf("右电池") != -1) {
                        point = candidate;
                        break;
                    }
                }
            } else if(index == 2) {
                Iterator pointIterator = dc.points.iterator();

                while(pointIterator.hasNext()) {
                    DataPoint candidate = (DataPoint) pointIterator.next();
                    if(candidate.chinese.indexOf("备用电池") != -1) {
                        point = candidate;
                        break;
                    }
                }
            }

            if(point != null) {
                point.encodeValue(power);
                UploadDataRequest req = new UploadDataRequest();
                req.deviceNo = dc.devNo;
                req.dataItems.add(point);
                BleUtils.logMessage("上传电池电量");
                super.send(req);
            }

        }
    }

    public void updateBatteries(byte bat1, byte bat2, byte bat3, LockDevice device) {
        if(device.session == null) {
            return;
        }
        DeviceConfig dc = device.session;
        UploadDataRequest req = new UploadDataRequest();
        req.deviceNo = dc.devNo;
        Iterator pointIterator = dc.points.iterator();
        while(pointIterator.hasNext()) {
            DataPoint point = (DataPoint) pointIterator.next();
            if(point.chinese.contains("主电池") || point.chinese.contains("左电池")) {
                point.encodeValue(bat1);
                req.dataItems.add(point);
            } else if(point.chinese.contains("右电池")) {
                point.encodeValue(bat2);
                req.dataItems.add(point);
            } else {
                if(point.chinese.contains("备用电池")) {
                    point.encodeValue(bat3);
                    req.dataItems.add(point);
                }
            }
        }
        super.send(req);
    }

    private void onPushData(AccountInfoPacket item) {
        byte[] lockKey;
        if(item.version == 209) {
            if(item.payload.length == 192) {
                lockKey = new byte[16];
                System.arraycopy(item.payload, 0, lockKey, 0, lockKey.length);
                byte[] baseLogo = new byte[176];
                System.arraycopy(item.payload, lockKey.length, baseLogo, 0, baseLogo.length);
                GregorianCalendar calendar = new GregorianCalendar(1970, 0, 1);
                this.account.writeLockItemBase(baseLogo, lockKey, calendar.getTime());
                this.account.deviceQueries.clear();
                Iterator deviceIterator = this.account.devices.iterator();

                while(deviceIterator.hasNext()) {
                    LockDevice lockDevice = (LockDevice) deviceIterator.next();
                    lockDevice.sessionA = null;
                    lockDevice.clearSessions();
                }

                this.stopHeartbeat();
            }
        } else if(item.version == 6) {
            BleUtils.logMessage("租客收到房东删除用户授权");
            if(item.payload.length == 64) {
                DeviceInfoPacket info = new DeviceInfoPacket(item.payload);
                this.account.removeDeviceQuery(info.serialNumber);
                this.deleteUserAuths(BleUtils.bytesToHex(info.sessionKey));
            }
        }

    }

    public void sendAuthRecord(String userRecode, String phone, byte authSession) {
        StringBuffer sbSql = new StringBuffer();
        if(authSession > 0) {
            sbSql.append("2" + '\u0001' + "0" + authSession + '\u0002');
        }

        sbSql.append("3" + '\u0001' + "0" + userRecode + '\u0002').append("4" + '\u0001' + "0" + phone + '\u0002').append("255" + '\u0001' + "0" + 0 + '\u0003' + '*' + '\u0003');
        CardPeriodRequest packet = new CardPeriodRequest();
        packet.version = 8;
        packet.key = sbSql.toString();
        super.send(packet);
    }

    public LockAuth createGrant(LockDevice lock, byte[] sessionKey, int authType, String userTel, String phone, Date startTime, Date stopTime) {
        LockAuth result = new LockAuth();
        result.lockId = lock.deviceUuid;
        result.userMobile = phone;
        result.userName = userTel;
        result.authKind = authType;
        result.authData = sessionKey;
        result.startTime = startTime;
        result.stopTime = stopTime;
        result.comments = "";
        result.btMac = lock.btMac;
        result.iosUuid = BleUtils.bytesToHex(CryptoUtil.encrypt(lock.lockKeyA, lock.getRawData()));
        result.andriodUuid = BleUtils.bytesToHex(CryptoUtil.encrypt(lock.lockKeyD, lock.getRawData()));
        result.lockType = lock.deviceType;
        result.lockName = lock.getDisplayName();
        result.auther = this.account.skConfig.mobile;
        HeartbeatAck packet = new HeartbeatAck();
        packet.version = 7;
        packet.payload = TextUtils2.getUtf8Bytes(result.toRecordString());
        packet.counter = lock.getDeviceNo();
        packet.subCode = (byte) authType;
        super.send(packet);
        return result;
    }

    public void sendCurrentLockKey(String email) {
        this.pushPassword(this.account.secondaryDevice, email);
    }

    public void pushPassword(LockDevice device, String email) {
        if(device == null) {
            return;
        }

        try {
            byte[] serverTime = device.getLockPwdBytes();
            ByteArrayOutputStream lock = new ByteArrayOutputStream(192);
            lock.write(device.getRawData());
            lock.write(CryptoUtil.encrypt(serverTime, device.getRawData()));
            LoginPacket packet = new LoginPacket();
            packet.version = 209;
            packet.password = email;
            packet.token = lock.toByteArray();
            packet.enabled = false;
            super.send(packet);
            lock.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void sendDeviceInfo(DeviceInfoPacket packet) {
        LoginPacket ack = new LoginPacket();
        ack.version = packet.flags;
        ack.password = packet.authCode;
        ack.token = packet.toBytes();
        ack.enabled = false;
        super.send(ack);
    }

    public void clearGrants(String devCode) {
        SqlModifyPacket packet = new SqlModifyPacket();
        packet.sql = "delete from aflRoomAuths where lockId = \'" + escapeSql(devCode) + "\'";
        super.send(packet);
    }

    public void scheduleClockTick() {
        if(this.account.secondaryDevice != null) {
            String lockId = this.account.secondaryDevice.deviceUuid;
            String statusFile = "/device/" + lockId + "/LockStatus";
            FileChunkSyncPacket request = new FileChunkSyncPacket();
            request.url = statusFile;
            request.lastModified = this.account.storage.lastModified(this.account.secondaryDevice.deviceUuid + "/LockStatus");
            this.send((PayloadCodec) request);
        }
    }

    public void requestUserInfo() {
        if(this.account.secondaryDevice != null) {
            String lockId = this.account.secondaryDevice.deviceUuid;
            String newFile = "/device/" + lockId + "/UserInfo";
            FileChunkSyncPacket request = new FileChunkSyncPacket();
            request.url = newFile;
            request.lastModified = this.account.storage.lastModified(this.account.secondaryDevice.deviceUuid + "/UserInfo");
            this.send((PayloadCodec) request);
        }
    }

    public void requestUserItem() {
        if(this.account.secondaryDevice != null) {
            String lockId = this.account.secondaryDevice.deviceUuid;
            String newFile = "/device/" + lockId + "/UserItem";
            FileChunkSyncPacket request = new FileChunkSyncPacket();
            request.url = newFile;
            request.lastModified = this.account.storage.lastModified(this.account.secondaryDevice.deviceUuid + "/UserItem");
            this.send((PayloadCodec) request);
        }
    }

    public void requestKeyC(LockDevice lockDevice) {
        FileChunkSyncPacket request = new FileChunkSyncPacket();
        if(!lockDevice.isStateFourOrFive() && !lockDevice.isStateThree()) {
            request.url = "/device/" + lockDevice.deviceUuid + "/KeyC";
        } else if(lockDevice.getDeviceNo() > 0L) {
            request.url = "/comp/" + lockDevice.getDeviceNo() + "/KeyC";
        } else {
            request.url = "/device/" + lockDevice.pairCode + "/KeyC";
        }

        request.lastModified = this.account.storage.lastModified(lockDevice.deviceUuid + "/KeyC");
        super.send(request);
    }

    private void onCommandReply(CardPeriodRequest request) {
        if(request.payload != null && request.payload.length > 0) {
            if(request.version == 7) {
                List<LockAuth> auths = LockAuth.parseList(request.payload);
                for(LockAuth item : auths) {
                    boolean isFound = false;
                    Iterator queries = this.account.deviceQueries.iterator();

                    while(queries.hasNext()) {
                        LockAuth query = (LockAuth) queries.next();
                        if(query.roomAuthId == item.roomAuthId) {
                            isFound = true;
                            break;
                        }
                    }

                    BleUtils.logMessage("收到授权类型-->" + item.authKind);
                    if(!isFound) {
                        this.account.deviceQueries.add(item);
                    }
                }

                this.applyAuthorizations();
            } else if(request.version == 5) {
                List<RoomInfo> rooms = RoomInfo.parseRooms(request.payload);
                for(RoomInfo room : rooms) {
                    Iterator deviceIterator = this.account.devices.iterator();

                    while(deviceIterator.hasNext()) {
                        LockDevice device = (LockDevice) deviceIterator.next();
                        if(device.deviceUuid.equalsIgnoreCase(room.roomLock)) {
                            device.passwordStore = room;
                            this.account.saveHouse(device, room.source);
                            BleUtils.logFormat("本地名称-->%s  房源名称-->%s", new Object[]{device.name, device.getDisplayName()});
                            break;
                        }
                    }
                }
            }
        }

    }

    public void applyAuthorizations() {
        Calendar currentTimeMillis = this.serverClock;
        String mobile = this.account.skConfig.mobile;
        Iterator queryIterator = this.account.deviceQueries.iterator();

        while(queryIterator.hasNext()) {
            LockAuth session = (LockAuth) queryIterator.next();
            if(session.stopTime.getTime() < currentTimeMillis.getTimeInMillis()) {
                BleUtils.logMessage("授权消息已过期 授权Id = " + session.roomAuthId);
            } else {
                LockDevice lock = this.account.findDeviceByQuery(session);
                if(lock != null) {
                    if(session.authKind == 1) {
                        if(mobile.equalsIgnoreCase(session.userMobile)) {
                            lock.sessionB = session;
                        }
                    } else if(session.authKind == 2) {
                        if(mobile.equalsIgnoreCase(session.userMobile)) {
                            lock.sessionA = session;
                        }
                    } else if(session.authKind == 6) {
                        lock.sessionC = session;
                    } else if(session.authKind == 4) {
                        lock.sessionE = session;
                    } else if(session.authKind == 208) {
                        lock.sessionH = session;
                    } else if(session.authKind == 7) {
                        lock.sessionG = session;
                    } else if(session.authKind == 5) {
                        if(mobile.equalsIgnoreCase(session.userMobile)) {
                            lock.sessionF = session;
                        }
                    } else if(session.authKind == 3) {
                        lock.sessionD = session;
                    }
                }
            }
        }

    }

    public void queryLockAuthStatus(String lockNo) {
        if(!lockNo.equalsIgnoreCase("00000000000000000000000000000000")) {
            StringBuffer sbSql = (new StringBuffer()).append("19" + '\u0001' + "0" + lockNo + '\u0002').append("255" + '\u0001' + "0" + 0 + '\u0003' + '*' + '\u0003');
            CardPeriodRequest packet = new CardPeriodRequest();
            packet.version = 5;
            packet.key = sbSql.toString();
            super.send(packet);
        }
    }

    public void requestRoomList(long page, long totalPage) {
        byte[] publicKey = this.account.storage.getUuid();
        if(publicKey == null) {
            return;
        }

        StringBuffer sbSql = (new StringBuffer()).append("1" + '\u0001' + "0" + BleUtils.bytesToHex(publicKey));
        CardPeriodRequest packet = new CardPeriodRequest();
        packet.version = 5;
        packet.count = page;
        packet.offset = totalPage;
        packet.key = sbSql.toString();
        super.send(packet);
    }

    public void activateCard(String lockUuid) {
        DeviceInfoRequest query = new DeviceInfoRequest();
        query.deviceUuid = this.account.storage.getDevUuid();
        query.suffix = lockUuid;
        super.send(query);
    }

    public void onForeground() {
        this.inForeground = false;
        this.handler6.removeCallbacks(this.timeoutTask);
        if(!this.isConnected()) {
            this.reconnect();
        }

        if(this.loggedIn) {
            this.stopHeartbeat();
        }

    }

    public void onBackground() {
        this.inForeground = true;
        if(this.isConnected()) {
            this.handler6.postDelayed(this.timeoutTask, 1800000L);
        }

    }

    public boolean changePassword(String oldVcardPass, String newVcardPass) {
        byte[] clientSalt = this.account.storage.getUuid();
        VirtualCard myCard = this.account.storage.loadCard();
        if(clientSalt != null && myCard != null) {
            ChangePasswordRequest packet = new ChangePasswordRequest();
            packet.accountName = this.account.skConfig.mobile;
            packet.oldPassword = oldVcardPass;
            packet.newPassword = newVcardPass;
            packet.salt = clientSalt;
            packet.keyMaterial = myCard.rawData;
            super.send(packet);
            return true;
        } else {
            return false;
        }
    }

    public void unbindHouse(RoomInfo session, boolean deleteRoomAuthFlag) {
        if(deleteRoomAuthFlag) {
            SqlModifyPacket packet = new SqlModifyPacket();
            packet.sql = "exec p_delete_room_and_relation  \'" + escapeSql(session.roomLock) + " \' ";
            super.send(packet);
        } else {
            SqlModifyPacket packet1 = new SqlModifyPacket();
            packet1.sql = "exec p_delete_room  \'" + escapeSql(session.roomLock) + "\' ";
            super.send(packet1);
        }

    }

    public void syncData() {
        try {
            RoomInfo item = this.account.primaryDevice.passwordStore;
            item.ownerMobile = this.account.skConfig.mobile;
            item.ownerName = this.account.skConfig.ownerName;
            item.roomCode = this.account.storage.getUuid();
            item.btMac = this.account.primaryDevice.btMac;
            item.roomName = this.account.primaryDevice.getDisplayName();
            item.roomLock = this.account.primaryDevice.deviceUuid;
            HeartbeatAck packet = new HeartbeatAck();
            packet.version = 5;
            packet.payload = (item.toRecordString()).getBytes("utf-8");
            packet.counter = this.account.primaryDevice.getDeviceNo();
            super.send(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void requestLockList(long roomAuthId, long currentVerion, long totalValue) {
        byte[] updateTableLastModify = this.account.storage.getUuid();
        if(updateTableLastModify == null) {
            return;
        }

        String sbFields = this.account.skConfig.mobile;
        StringBuffer sbSql = new StringBuffer();
        String where = "((roomCode=\'" + BleUtils.bytesToHexString(updateTableLastModify) + "\') or " + "(roomLock in (select roomLock from aflRoomOwners where mobile=\'" + escapeSql(sbFields) + "\'" + " and startDay <= GETDATE() and endDay >= GETDATE() )" + "))";
        sbSql.append("1" + '\u0001' + "aflRooms" + '\u0002').append("2" + '\u0001' + "roomId,roomCode,roomName,roomKind,roomModel,countryCode,province,cityName,addr,village,unitNo,roomNo,locationId,ownerMobile,ownerName,rentKind,adminNum,maxUserNum,userNum,regiDay,lastModify,roomLock,payLimitDay,comments,status,houseStatus,rentStatus,btMac" + '\u0002').append("3" + '\u0001' + "roomId" + '\u0002').append("4" + '\u0001' + where + '\u0002').append("5" + '\u0001' + '\u0002').append("6" + '\u0001' + "roomId");
        CardSettingPacket req = new CardSettingPacket();
        req.startTime = roomAuthId;
        req.endTime = currentVerion;
        req.limit = totalValue;
        req.name = sbSql.toString();
        super.send(req);
    }

    public void sendBindCommand(LockDevice lock, long serverOffset, long localOffset) {
        CardPeriodRequest packet = new CardPeriodRequest();
        packet.version = 17;
        packet.count = serverOffset;
        packet.offset = localOffset;
        packet.key = "0" + '\u0001' + "0" + lock.deviceUuid;
        super.send(packet);
    }

    public void sendDeviceList() {
        this.account.recordList.clear();

        SubscribeEventsPacket packet = new SubscribeEventsPacket();
        packet.enabled = true;
        packet.flagB = false;
        for(LockDevice lock : this.account.devices) {
            if(lock.getDeviceNo() > 0L && !lock.remotePwd.isEmpty() && (lock.isStateFourOrFive() || lock.isStateThree())) {
                StatusRecord2 record = new StatusRecord2();
                record.id = lock.getDeviceNo();
                record.index = 12;
                record.flag = 2;
                record.enabled = true;
                packet.events.add(record);
                this.sendDeviceRequests(lock);
            }
        }

        super.send(packet);
    }

    private void sendDeviceRequests(LockDevice lock) {
        if(lock.isStateFourOrFive()) {
            Utf8FileChunkAckPacket request = new Utf8FileChunkAckPacket();
            request.url = "/comp/" + lock.getDeviceNo() + "/1-4.dat";
            request.fileSize = 98L;
            request.offset = -1L;
            request.serialNumber = lock.getDeviceNo();
            super.send(request);
        } else if(lock.isStateThree()) {
            this.requestDeviceFile(lock.getDeviceNo(), (byte) 2, (byte) 1);
            this.requestDeviceFile(lock.getDeviceNo(), (byte) 2, (byte) 2);
            this.requestDeviceDataFile(lock.getDeviceNo(), (byte) 2);
        }

    }

    private void onGatewayPush(ItemListPacket push) {
        this.pushReceived = true;
        BleUtils.logFormat("收到网关推送数据-->DeviceNo=%d, Datas.size=%d", Long.valueOf(push.userId), Integer.valueOf(push.items.size()));
        for(BinaryPayload event : push.items) {
            BleUtils.logFormat("推送数据-->subDevId=%d,eventType=%d", Byte.valueOf(event.level), Byte.valueOf(event.mode));
            if(event.mode >= 1 && event.mode <= 3) {
                Utf8FileChunkAckPacket request = new Utf8FileChunkAckPacket();
                request.url = "/comp/" + push.userId + "/" + (int) event.level + "-" + (int) event.mode + ".dat";
                request.fileSize = event.count;
                request.offset = -1L;
                request.serialNumber = event.mode;
                super.send(request);
            }
        }
    }

    private void onDownloadReply(Utf8FileChunkAckPacket response) {
        if(response.url.length() >= 4 && response.data.length >= 98) {
            BaseRecord record;
            if(response.url.endsWith("1-4.dat")) {
                this.pushReceived = false;
                KeyStore ks = new KeyStore(response.data);
                LockDevice key = this.account.findDeviceByKey(ks.id);
                if(key != null) {
                    key.keyStore = ks;
                }

                for(int i = 0; i < ks.config.length; ++i) {
                    byte value = ks.config[i];
                    byte index = (byte) (i + 2);
                    switch(value) {
                        case 1:
                            this.requestDeviceFile(response.serialNumber, index, (byte) 1);
                            this.requestDeviceFile(response.serialNumber, index, (byte) 2);
                            if(key != null) {
                                this.requestDeviceDataFile(key.getDeviceNo(), index);
                            }
                            break;
                        case 4:
                            this.requestDeviceFile(response.serialNumber, index, (byte) 3);
                        case 2:
                        case 3:
                        default:
                            break;
                        case 5:
                            this.requestDeviceFile(response.serialNumber, index, (byte) 2);
                    }
                }
            } else if(response.serialNumber == 200L && response.url.endsWith("4.dat")) {
                KeyEntry entry = new KeyEntry(response.data);
                String[] parts = TextUtils2.split(response.url, "/");
                if(parts.length > 2) {
                    long id = Long.parseLong(parts[1]);
                    LockDevice device = this.account.findDeviceById(id);
                    if(device != null) {
                        device.keyStore.keyMap.put(BleUtils.bytesToHex(entry.id), entry);
                    }
                }
            } else if((response.serialNumber >= 1L) &&  response.serialNumber <=3) {
                if(response.resultCode == 0) {
                    long now = this.serverClock.getTimeInMillis();
                    if(response.data.length >= 98) {
                        List newRecords = new ArrayList();

                        for(int offset = 0; offset < response.data.length; offset += 98) {
                            byte[] chunk = new byte[98];
                            System.arraycopy(response.data, offset, chunk, 0, 98);
                            record = this.parseRecord(chunk,  response.serialNumber);
                            if(record != null && record.createdAt.getTime() - now < 3600000L) {
                                record.flagged = this.pushReceived;
                                newRecords.add(record);
                            }
                        }

                        if(this.account.recordList.size() > 1000) {
                            for(int removed = 0; removed < 100; ++removed) {
                                this.account.recordList.remove(0);
                            }
                        }

                        Iterator recordIterator = this.account.recordList.iterator();

                        while(recordIterator.hasNext()) {
                            BaseRecord existing = (BaseRecord) recordIterator.next();
                            existing.flagged = false;
                        }

                        this.account.recordList.addAll(newRecords);
                        Collections.sort(this.account.recordList);
                    }
                }
            }

        } else {
            return;
        }
    }

    private void requestDeviceFile(long nodeId, byte componentIndex, byte fileKind) {
        Utf8FileChunkAckPacket request = new Utf8FileChunkAckPacket();
        request.url = "/comp/" + nodeId + "/" + componentIndex + "-" + fileKind + ".dat";
        request.fileSize = 2940L;
        request.offset = -1L;
        request.serialNumber =fileKind;
        super.send(request);
    }

    private void requestDeviceDataFile(long nodeId, byte i) {
        Utf8FileChunkAckPacket request = new Utf8FileChunkAckPacket();
        request.url = "/comp/" + nodeId + "/" + i + "-4.dat";
        request.fileSize = 98L;
        request.offset = -1L;
        request.serialNumber = 200L;
        super.send(request);
    }

    private BaseRecord parseRecord(byte[] data, long node) {
        if(data.length < 16) {
            return null;
        } else {
            switch(data[0]) {
                case 1:
                    if(node == 1L) {
                        return new AlarmRecord(data);
                    } else if(node == 2L) {
                        return new PairRecord(data);
                    } else if(node == 3L) {
                        return new StatusRecord(data);
                    }
                case 2:
                case 3:
                default:
                    break;
                case 4:
                    return new StatusRecord(data);
                case 5:
                    return new FlaggedRecord(data);
            }

            return null;
        }
    }

    /**
     * 删除本地该手机号的授权
     */
    public void removeGuestLocal(String phone) {
        Iterator<LockAuth> queries = this.account.deviceQueries.iterator();
        while(queries.hasNext()) {
            if(phone.equals(queries.next().userMobile)) {
                queries.remove();
            }
        }
    }

    /**
     * 从门锁的授权手机列表中删除该手机号
     */
    public void removeGuestOnDevice(LockDevice lock, String phone) {
        lock.historyNames.remove(phone);
    }

    /**
     * 清除本地的虚拟卡和下载码
     */
    public void clearAccount() {
        this.account.storage.clearKeys();
    }

    /**
     * 追加一条开门记录到门锁的记录文件(/comp/<门锁编号>/ev<门锁编号>.dat)
     */
    public void uploadRecord(UsageRecord record) {
        UploadFilePacket request = new UploadFilePacket();
        request.overwrite = false;
        request.remoteId = -1L;
        request.deviceId = record.totalValue;
        request.url = "/comp/" + record.totalValue + "/ev" + record.totalValue + ".dat";
        request.content = record.toBytes();
        super.send(request);
    }

    public void sendToDevice(LockDevice device, byte[] response) {
        UploadFilePacket request = new UploadFilePacket();
        request.overwrite = false;
        request.remoteId = -1L;
        if(device.getDeviceNo() > 0L) {
            request.url = "/device/remote";
            request.deviceId = device.getDeviceNo();
        } else {
            request.url = "/device/" + device.deviceUuid + "/remote";
            request.deviceId = 0L;
        }

        request.content = response;
        super.send(request);
    }

    // Doubles single quotes so a value cannot close the quoted SQL literal.
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
