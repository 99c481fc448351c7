/*
 * Builds lock command packets, sends them through the inherited sendRequest, and turns the lock's
 * replies into session keys and saved device records. The start methods for auth, key exchange,
 * registration, key B and BLE password each keep their request in a pending field. handleResponse
 * then dispatches a reply by its class to a handler that combines that pending request's bytes
 * with bytes from the reply and encrypts them with CryptoUtil.encrypt. Derived keys go to the
 * shared DeviceSession and, for some keys, to deviceStore.primaryDevice, which is then saved and
 * may be uploaded through dataLogger. Each handler needs its start method to have run first:
 * handleKeyAResponse reads pendingRegisterPacket from startKeyRegister, and handleSessionAck reads
 * sessionRandom from sendHandshake.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 蓝牙
 */
final public class LockCommandSender extends BluetoothController {

    /**
     * Single shared instance; every caller goes through getInstance(), so pending packets and
     * sessionRandom are shared by all of them.
     */
    private static LockCommandSender INSTANCE = new LockCommandSender();

    /**
     * Twelve random bytes made by sendHandshake and sent as the handshake head; handleSessionAck
     * reuses the last two, so sendHandshake must run before a session ack is handled.
     */
    private byte[] sessionRandom;
    /**
     * Tail of the lock's AuthMessage reply, stored by handleSessionAck and sent back as firstHalf
     * by verifyCrc.
     */
    private byte[] deviceMac;
    /**
     * Last auth or bind request; handleAuthResponse reads its cardInfo to build the binding code,
     * and resetGrantState clears it so a later reply saves nothing.
     */
    private CredentialMessage pendingAuthPacket;
    /**
     * Request from startKeyExchange; handleKeyDResponse reads its randomKey.
     */
    private KeyExchangePacket pendingKeyAPacket;
    /**
     * Request from startKeyRegister; handleKeyAResponse reads its seed.
     */
    private SessionKeyMessage pendingRegisterPacket;
    /**
     * Request from startKeyBExchange; handleKeyBResponse reads bytes 10 and 11 of its seed.
     */
    private RandomKeyMessage pendingKeyBPacket;
    /**
     * Request from startBleAuth; handleBlePasswordResponse copies the reply's secondBlock into it
     * and reads the last two bytes of its firstBlock.
     */
    private KeyMessage pendingBlePacket;

    /**
     * Handlers and uploads all go through deviceStore.primaryDevice, so this must be set before
     * replies arrive.
     */
    public void setSession(DeviceManager session) {
        this.deviceStore = session;
    }

    public static LockCommandSender getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the base handling first, then picks a branch by the reply's runtime class, where the
     * first matching instanceof test wins. After the branch, responseCallback, if set, gets the
     * reply whether or not a branch handled it. That is why handlers write derived keys back onto
     * the reply packet.
     */
    @Override
    protected void handleResponse(Message2 message) {
        Logger.log("dispatchEvent-->" + message.getClass().getName());
        super.handleResponse(message);
        if (message instanceof AuthMessage) {
            handleSessionAck((AuthMessage) message);
        } else if (message instanceof CredentialMessage) {
            CredentialMessage packet = (CredentialMessage) message;
            // Exceptions from the auth handler are printed and swallowed, so the listener below
            // still receives the packet.
            try {
                handleAuthResponse(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (message instanceof KeyMessage) {
            handleBlePasswordResponse((KeyMessage) message);
        } else if (message instanceof QueryObjectMessage) {
            QueryObjectMessage blePacket = (QueryObjectMessage) message;
            // lastFrameId is updated for every QueryObjectMessage reply, before its query type is
            // checked.
            this.session.lastFrameId = blePacket.frame.status;

            // Query type 10 carries lock info. Its uuid becomes the session UUID, the device's raw
            // data and the session device key, and its mac becomes tmpPwdMac, which the key A, key
            // D and binding-code derivations start from.
            if (10 == blePacket.queryType) {

                this.session.sessionUuid = blePacket.uuid;
                deviceStore.findDeviceById(blePacket.limit);
                BleUtils.logMessage("门锁回复2E指令 ReqLockInfo--->\n" + blePacket.toString());

                deviceStore.primaryDevice.setRawData(blePacket.uuid);
                // setRawData keeps the new array, so the session's device key (set on connect) follows it
                this.session.deviceKey = blePacket.uuid;
                deviceStore.primaryDevice.tmpPwdMac = blePacket.mac;
                deviceStore.primaryDevice.visible = true;
                deviceStore.primaryDevice.locked = true;
                // The record is saved before the dataLogger session is created and before the sync
                // calls.
                deviceStore.saveDevice(deviceStore.primaryDevice);

                // A dataLogger session is created only when the device has none, so a repeated
                // info reply does not create a second one.
                if (deviceStore.primaryDevice.session == null) {
                    dataLogger.createSession(deviceStore.primaryDevice);
                }

                // An empty deviceUuid is only logged; the sync calls below still run with it.
                if (deviceStore.primaryDevice.deviceUuid.isEmpty()) {
                    BleUtils.logMessage("严重错误mData.lockItem.lockUUIDHexString.isEmpty()");
                }

                // Follow-up depends on device state. State four only sends a heartbeat. State five
                // sends a heartbeat and syncs the device. Any other state syncs the device, its
                // files and its auth status. loadDeviceExtras runs after all three.
                if (deviceStore.primaryDevice.isStateFour()) {

                    sendHeartbeat();
                } else if (deviceStore.primaryDevice.isStateFive()) {
                    sendHeartbeat();
                    dataLogger.syncDevice(deviceStore.primaryDevice.deviceUuid);
                } else {
                    dataLogger.syncDevice(deviceStore.primaryDevice.deviceUuid);
                    dataLogger.syncDeviceFiles(deviceStore.primaryDevice.deviceUuid);
                    dataLogger.queryLockAuthStatus(deviceStore.primaryDevice.deviceUuid);
                }
                deviceStore.loadDeviceExtras(deviceStore.primaryDevice);
            } else if (12 == blePacket.queryType) {
                // Query type 12 carries text that is stored as the device's pairCode.
                BleUtils.logMessage("NB_IMEI-->" + blePacket.text);
                deviceStore.primaryDevice.pairCode = blePacket.text;
                // Here syncDevice gets the pairCode, not deviceUuid.
                dataLogger.syncDevice(deviceStore.primaryDevice.pairCode);
            } else if (1 == blePacket.queryType) {
                // Query type 1 reports one battery value; it is passed as the first level, with 0
                // as the second.
                BleUtils.logMessage("左电池" + blePacket.optionE);
                dataLogger.updateBattery(blePacket.optionE, 0, deviceStore.primaryDevice);
            }

        } else if (message instanceof SessionKeyMessage) {
            handleKeyAResponse((SessionKeyMessage) message);
        } else if (message instanceof RandomKeyMessage) {
            handleKeyBResponse((RandomKeyMessage) message);
        } else if (message instanceof KeyExchangePacket) {
            handleKeyDResponse((KeyExchangePacket) message);
        } else if (message instanceof LockStateMessage) {

            // The reply's lockState, doorState and mode fields are logged and passed on as left,
            // right and backup battery levels.
            LockStateMessage lockStatusPacket = (LockStateMessage) message;
            Logger.logFormat("左电池=%d,右电池=%d,备用电池=%d", lockStatusPacket.lockState, lockStatusPacket.doorState, lockStatusPacket.mode);
            dataLogger.updateBatteries(lockStatusPacket.lockState, lockStatusPacket.doorState, lockStatusPacket.mode, deviceStore.primaryDevice);
        }
        if (responseCallback != null) {
            responseCallback.onMessageReceived(message);
        }
    }


    /**
     * 回复第二次握手
     */
    private void handleSessionAck(AuthMessage packet) {
        // The plaintext is tail, then the two-byte big-endian sequenceNumber, then the last two
        // bytes of sessionRandom. It is encrypted with session.key, the sign given to
        // sendHandshake, and stored as session.cipher. With a 12-byte tail, for example, the
        // plaintext is 12 + 2 + 2 = 16 bytes.
        try {
            deviceMac = packet.tail;
            DeviceSession session = getSession();
            byte[] key = session.key;

            int sequenceNum = this.sequenceNumber;

            ByteBuffer sqlByteBuffer = ByteBuffer.allocate(2);
            sqlByteBuffer.order(ByteOrder.BIG_ENDIAN);
            // The short cast keeps only the low 16 bits: 258 gives 0x01 0x02, and 65537 gives 0x00
            // 0x01.
            sqlByteBuffer.putShort((short) sequenceNum);
            byte[] sqlByteArray = sqlByteBuffer.array();

            ByteArrayOutputStream cipherData = new ByteArrayOutputStream(16);
            cipherData.write(packet.tail);
            cipherData.write(sqlByteArray);
            cipherData.write(sessionRandom, sessionRandom.length - 2, 2);
            byte[] data = cipherData.toByteArray();
            cipherData.close();
            byte[] cipher = CryptoUtil.encrypt(data, key);
            session.cipher = cipher;
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * 门锁回复鉴权指令
     */
    private void handleAuthResponse(CredentialMessage packet) {
        // A mark of 0xAA takes the derivation branch; any other mark sets the user id to 0 and
        // clears the stored key through clearOneKey.
        if (packet.mark == (byte) 0xAA) {
            DeviceSession session = getSession();

            CredentialMessage request = pendingAuthPacket;

            // Without a pending request, for example after resetGrantState, a 0xAA reply changes
            // nothing.
            if (request != null) {
                byte[] pdmac = request.cardInfo.tmpPwdMac;
                byte[] coupon = new byte[4];
                // The key is a 16-byte array holding tmpPwdMac, then reply body bytes 0–3, with
                // any unused tail left zero; a 12-byte tmpPwdMac plus the 4 body bytes fills it
                // exactly.
                System.arraycopy(packet.body, 0, coupon, 0, coupon.length);

                byte[] firstPart = new byte[16];
                System.arraycopy(pdmac, 0, firstPart, 0, pdmac.length);
                System.arraycopy(coupon, 0, firstPart, pdmac.length, coupon.length);

                byte[] serial = new byte[4];
                // The plaintext is session.seed followed by body bytes 8–11, in another 16-byte
                // array.
                System.arraycopy(packet.body, 8, serial, 0, serial.length);
                byte[] seed = session.seed;
                byte[] secondPart = new byte[16];
                System.arraycopy(seed, 0, secondPart, 0, seed.length);
                System.arraycopy(serial, 0, secondPart, seed.length, serial.length);
                // The binding code replaces session.key and is written to the card info and the
                // primary device, which saveOneKey then stores.
                byte[] bindingCode = CryptoUtil.encrypt(secondPart, firstPart);
                session.key = bindingCode;
                packet.cardInfo = request.cardInfo;
                packet.cardInfo.bindingCode = bindingCode;

                // 保存授权信息
                deviceStore.primaryDevice.bindingCode = packet.cardInfo.bindingCode;
                deviceStore.primaryDevice.setUserId(packet.cardInfo.getUserId());
                deviceStore.saveOneKey(deviceStore.primaryDevice);

            }
        } else {

            // 更新授权
            deviceStore.primaryDevice.setUserId((byte) 0);
            deviceStore.clearOneKey(deviceStore.primaryDevice);

        }
    }


    public void requestVersion() {
        DeviceStatusMessage packet = new DeviceStatusMessage();
        sendRequest(packet);
    }

    public void requestInfo() {
        DataPacket packet = new DataPacket();
        // The request's payload is the current session id.
        packet.payload = this.getSession().sessionId;
        sendRequest(packet);
    }


    public void requestSettings() {
        PayloadPacket packet = new PayloadPacket();
        sendRequest(packet);
    }

    public void requestStatus() {
        TimePacket packet = new TimePacket();
        sendRequest(packet);
    }

    /**
     * The sign becomes session.key, which handleSessionAck later encrypts with. Each call draws a
     * new 12-byte sessionRandom, so an ack to an older handshake is combined with the newest
     * random.
     */
    public void sendHandshake(byte[] sign, byte operation) {

        DeviceSession session = getSession();
        session.key = sign;

        sessionRandom = BleUtils.randomBytesBounded(12, 0xFF);
        AuthMessage packet = new AuthMessage();
        packet.head = sessionRandom;
        packet.flag = operation;
        packet.value = this.nextSequence();

        sendRequest(packet);
    }

    /**
     * Sends the deviceMac kept from the last session ack together with the given crc.
     * sequenceNumber is read as it stands, without calling nextSequence.
     */
    public void verifyCrc(byte[] crc) {
        PasswordReplyMessage packet = new PasswordReplyMessage();
        packet.firstHalf = deviceMac;
        packet.secondHalf = crc;
        packet.deviceId = this.sequenceNumber;
        sendRequest(packet);
    }


    public void requestLockState() {
        StringMessage packet = new StringMessage();
        sendRequest(packet);
    }

    public void setDeviceName(String name) {
        NamedStringMessage packet = new NamedStringMessage();
        packet.text = name;
        sendRequest(packet);
    }

    public void setLockEnabled(boolean unlocked) {
        ModePacket2 packet = new ModePacket2();
        // unlocked false sends mode 1; true sends mode 0.
        packet.mode = !unlocked ? 1 : 0;
        sendRequest(packet);
    }

    public void setAutoLock(boolean enabled) {
        AckPacket packet = new AckPacket();
        if (enabled) {
            packet.value = (byte) 0x01;
        } else {
            packet.value = (byte) 0x00;
        }
        sendRequest(packet);
    }

    public void setAlarm(boolean enabled) {
        ResetPacket packet = new ResetPacket();
        // Enabled sends 0xAA and disabled sends 0x55.
        if (enabled) {
            packet.value = 0xAA;
        } else {
            packet.value = 0x55;
        }
        sendRequest(packet);
    }

    public void setSoundEnabled(boolean enabled) {
        UserRecordMessage packet = new UserRecordMessage();
        packet.type = 1;
        if (enabled) {
            packet.flag = (byte) 0x01;
        } else {
            packet.flag = (byte) 0x00;
        }
        sendRequest(packet);
    }

    /**
     * Does nothing without a primary device. Special mode uses record type 7 and sends model
     * unchanged. Otherwise type 1 is used and a model above 1 is lowered to 1, so 3 sends 1. A
     * negative byte such as -1 is not above 1 and is sent as is.
     */
    public void setLockMode(byte model) {
        if (deviceStore.primaryDevice == null) {
            return;
        }
        UserRecordMessage packet = new UserRecordMessage();
        if (deviceStore.primaryDevice.isSpecialMode()) {
            packet.type = 7;
        } else {
            packet.type = 1;
            if (model > 1) {
                model = 1;
            }
        }
        packet.flag = model;
        sendRequest(packet);
    }

    public void setIntervalSeconds(int seconds) {
        // The seconds go into the inherited pendingDelay field as well as into the packet.
        this.pendingDelay = seconds;
        ExtendedRecordMessage packet = new ExtendedRecordMessage();
        packet.number = seconds;
        sendRequest(packet);
    }


    /**
     * Only a string of exactly six characters is sent; null or any other length returns silently.
     * Each character is parsed as one decimal digit into one byte, so "123456" becomes
     * {1,2,3,4,5,6}. A non-digit makes Integer.parseInt throw NumberFormatException, which is not
     * caught here.
     */
    public void setPasscode(String passcode) {
        if (passcode == null || passcode.length() != 6) {
            return;
        }

        byte[] passwordBytes = new byte[6];
        for (int index = 0; index < passcode.length(); index++) {
            int temp = Integer.parseInt(passcode.substring(index, index + 1));
            passwordBytes[index] = (byte) (temp & 0xff);
        }

        PairingMessage packet = new PairingMessage();
        packet.mac = passwordBytes;
        sendRequest(packet);
    }


    public void setLockFlags(boolean b1, boolean b2) {

        // Both flags give 3 and b1 alone gives 2. b2 alone keeps this initial 1, and neither gives
        // 0.
        int value = 1;

        if (b1 || b2) {
            if (b1 && b2) {
                value = 3;
            } else if (b1) {
                value = 2;
            } else if (!b2) {
                value = 0;
            }
        } else {
            value = 0;
        }

        ClosePacket packet = new ClosePacket();
        packet.value = value;
        sendRequest(packet);
    }

    public void setLockLevel(byte powerSaver) {
        UserListPacket packet = new UserListPacket();
        packet.kind = powerSaver;
        sendRequest(packet);
    }


    /**
     * Both auth and bind send session.seed as head, which handleAuthResponse reuses, and leave the
     * request in pendingAuthPacket. This one leaves mark at its default, while sendBindRequest
     * sets 0xDD.
     */
    public void sendAuthRequest(LockDevice newLock) {
        CredentialMessage packet = new CredentialMessage();


        DeviceSession session = getSession();

        packet.head = session.seed;
        packet.level = newLock.getUserId();
        packet.timestamp = this.nextSequence();

        packet.cardInfo = newLock;
        pendingAuthPacket = packet;

        sendRequest(packet);
    }

    public void sendBindRequest(LockDevice newLock) {
        CredentialMessage packet = new CredentialMessage();
        DeviceSession session = getSession();

        packet.head = session.seed;
        packet.mark = (byte) 0xDD;
        packet.level = newLock.getUserId();
        packet.timestamp = this.nextSequence();

        packet.cardInfo = newLock;
        pendingAuthPacket = packet;

        sendRequest(packet);
    }

    public void openWithPassword(String password) {
        PasswordPacket packet = new PasswordPacket();
        packet.password = password;
        // 0x17 goes under keyA; for a lock registered in an earlier session only the stored record
        // (loaded on connect or downloaded) holds it.
        getSession().keyA = deviceStore.primaryDevice.lockKeyA;
        sendRequest(packet);
    }

    public void setLockPassword(String password) {
        PinMessage packet = new PinMessage();
        packet.code = password;
        sendRequest(packet);
    }

    public void setTimeCycle(int i) {
        CardListPacket packet = new CardListPacket();
        packet.startIndex = i;
        sendRequest(packet);

    }

    public void restart() {
        // Only closes the connection; no reconnect is started here.
        this.closeConnection();
    }

    /**
     * 门锁状态（设置块），即 deviceStore.lockStatus
     */
    public LockSettings getBleState() {
        return deviceStore.lockStatus;
    }

    /**
     * 临时密码预设成功：记录到当前门锁并保存
     */
    public void markTempPasswordSet() {
        deviceStore.primaryDevice.settings.tempPasswordState = 1;
        deviceStore.saveDevice(deviceStore.primaryDevice);
    }

    /**
     * 丢弃未完成的鉴权/绑定请求，其回复不再保存授权
     */
    public void resetGrantState() {
        pendingAuthPacket = null;
    }

    /**
     * 设置变更后保存门锁记录，并上传 LockItemBase 与 LockAttach
     */
    public void saveLockSettings(LockDevice device) {
        // uploadLockItemBase returns early while lockKeyA is all zero, but the attach file is
        // still uploaded.
        deviceStore.saveDevice(device);
        uploadLockItemBase(device);
        uploadAttachFile(device);
    }

    public void setLockType(byte type) {
        BlockDataMessage packet = new BlockDataMessage();
        packet.sn = type;
        sendRequest(packet);
    }

    public void setDisplayCode(byte type) {
        LabelPacket2 packet = new LabelPacket2();
        packet.userId = type;
        packet.userName = "";
        sendRequest(packet);
    }

    public void requestBatteryStatus() {
        // Battery
        LockStateMessage packet = new LockStateMessage();
        sendRequest(packet);
    }


    public void sendLockInfoRequest(int type) {
        QueryObjectMessage packet = new QueryObjectMessage();
        packet.queryType = type;
        // The reply comes back as a QueryObjectMessage and is handled by the query type 10, 12 and
        // 1 branches of handleResponse.
        super.sendRequest(packet);
    }

    public void startKeyExchange() {

        pendingKeyAPacket = new KeyExchangePacket();
        pendingKeyAPacket.counter = super.nextSequence();
        super.sendRequest(pendingKeyAPacket);
    }


    /**
     * Needs startKeyExchange first. The key is tmpPwdMac plus serial bytes 0–3, and the plaintext
     * is the pending randomKey plus serial bytes 8–11. Their encryption, keyD, goes to the
     * session, the device and the reply. If anything throws, the exception is printed and the
     * record is not saved.
     */
    private void handleKeyDResponse(KeyExchangePacket response) {

        try {
            ByteArrayOutputStream cipherData = new ByteArrayOutputStream(16);
            cipherData.write(deviceStore.primaryDevice.tmpPwdMac);
            cipherData.write(response.serial, 0, 4);
            byte[] firstOne = cipherData.toByteArray();
            cipherData.close();

            ByteArrayOutputStream cipherData2 = new ByteArrayOutputStream(16);
            cipherData2.write(pendingKeyAPacket.randomKey);
            cipherData2.write(response.serial, 8, 4);
            byte[] secondOne = cipherData2.toByteArray();
            cipherData2.close();

            byte[] keyD = CryptoUtil.encrypt(secondOne, firstOne);
            this.session.keyD = keyD;

            deviceStore.primaryDevice.lockKeyD = keyD;
            // Stored on the reply so the responseCallback, which runs after this handler, can see
            // keyD.
            response.secret = keyD;
            BleUtils.logMessage("门锁生产批次号 keyD");

            deviceStore.saveDevice(deviceStore.primaryDevice);
        } catch (Exception e) {

            e.printStackTrace();
        }

    }


    public void startKeyRegister() {

        pendingRegisterPacket = new SessionKeyMessage();
        pendingRegisterPacket.result = super.nextSequence();

        super.sendRequest(pendingRegisterPacket);
    }


    /**
     * Needs startKeyRegister first and follows the same shape as key D. It uses reply firstPart
     * bytes 0–3 with tmpPwdMac as the key, and the pending seed with firstPart bytes 8–11 as
     * plaintext. The resulting keyA is saved and triggers the LockItemBase upload.
     */
    private void handleKeyAResponse(SessionKeyMessage response) {
        try {
            ByteArrayOutputStream cipherData = new ByteArrayOutputStream(16);
            cipherData.write(deviceStore.primaryDevice.tmpPwdMac);
            cipherData.write(response.firstPart, 0, 4);
            byte[] firstOne = cipherData.toByteArray();
            cipherData.close();

            ByteArrayOutputStream cipherData2 = new ByteArrayOutputStream(16);
            cipherData2.write(pendingRegisterPacket.seed);
            cipherData2.write(response.firstPart, 8, 4);
            byte[] secondOne = cipherData2.toByteArray();
            cipherData2.close();

            byte[] keyA = CryptoUtil.encrypt(secondOne, firstOne);
            this.session.keyA = keyA;
            deviceStore.primaryDevice.lockKeyA = keyA;
            response.secondPart = keyA;
            BleUtils.logMessage("门锁注册成功，获取keyA");

            deviceStore.saveDevice(deviceStore.primaryDevice);
            uploadPendingLockItem();
        } catch (IOException e) {

            e.printStackTrace();
        }

    }

    public void uploadPendingLockItem() {
        if (deviceStore.primaryDevice == null) {
            return;
        }

        // Uploads the primary device, so it is a no-op until one is set.
        this.uploadLockItemBase(deviceStore.primaryDevice);
    }

    public void uploadLockItemBase(LockDevice listData) {
        if (listData == null) {
            return;
        }
        BleUtils.logMessage("准备上传文件LockItemBase");
        BleUtils.logMessage(listData.toString());
        // The upload is skipped while lockKeyA is all zero, that is, until handleKeyAResponse has
        // stored a derived key.
        if (BleUtils.isAllZero(listData.lockKeyA)) {

            BleUtils.logMessage("未获取到KeyA，不上传LockItemBase");
            return;
        }

        byte[] file = listData.toBytes2();

        UploadFilePacket packet = new UploadFilePacket();

        // With a positive deviceTime, the fixed path is used and deviceTime is sent as the id.
        // Otherwise the path embeds deviceUuid and the id is 0.
        if (listData.deviceTime > 0) {
            packet.url = "/device/LockItemBase";
            packet.deviceId = listData.deviceTime;
        } else {
            packet.url = "/device/" + listData.deviceUuid + "/LockItemBase";
            packet.deviceId = 0;
        }

        // Content is encrypted with the device's raw data, the uuid stored from a query type 10
        // reply.
        packet.content = CryptoUtil.encrypt(file, listData.getRawData());
        dataLogger.send(packet);
    }


    /**
     * Unlike LockItemBase, the attach file has no keyA check and always uses the deviceUuid path
     * with id 0.
     */
    public void uploadAttachFile(LockDevice listData) {
        if (listData == null) {
            return;
        }
        BleUtils.logMessage("准备上传文件AttachFile");
        BleUtils.logMessage(listData.toString());

        byte[] file = listData.toShortBytes();

        UploadFilePacket packet = new UploadFilePacket();

        packet.url = "/device/" + listData.deviceUuid + "/LockAttach";
        packet.content = CryptoUtil.encrypt(file, listData.getRawData());
        packet.deviceId = 0;

        dataLogger.send(packet);
    }


    public void startKeyBExchange() {
        pendingKeyBPacket = new RandomKeyMessage();
        pendingKeyBPacket.result = super.nextSequence();

        super.sendRequest(pendingKeyBPacket);
    }

    /**
     * Needs startKeyBExchange first. The plaintext is reply firstPart, then the low 16 bits of
     * result in big-endian order (0x1234 gives 0x12 0x34), then seed bytes 10–11. It is encrypted
     * with the device's stored lockKeyA, not session.keyA. keyB goes only to the session and the
     * reply and is not saved to the device.
     */
    private void handleKeyBResponse(RandomKeyMessage response) {
        try {
            ByteBuffer sqlByteBuffer = ByteBuffer.allocate(2);
            sqlByteBuffer.order(ByteOrder.BIG_ENDIAN);
            sqlByteBuffer.putShort((short) response.result);
            byte[] sqlByteArray = sqlByteBuffer.array();

            ByteArrayOutputStream cipherData2 = new ByteArrayOutputStream(16);
            cipherData2.write(response.firstPart);
            cipherData2.write(sqlByteArray);
            cipherData2.write(pendingKeyBPacket.seed, 10, 2);
            byte[] keyData = cipherData2.toByteArray();
            cipherData2.close();

            byte[] keyB = CryptoUtil.encrypt(keyData, deviceStore.primaryDevice.lockKeyA);
            this.session.keyB = keyB;
            response.secondPart = keyB;
            BleUtils.logMessage("门锁 keyA");
            BleUtils.logMessage("门锁 keyB");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * The password is cut or right-padded with '0' to eight characters: "1234" becomes "12340000"
     * and "123456789" becomes "12345678". A null password throws at length(). The first four bytes
     * of session.salt are copied into packet.code.
     */
    public void setPaddedPassword(String password) {

        final int byteLen = 8;
        if (password.length() > byteLen) {
            password = password.substring(0, byteLen);
        } else if (password.length() < byteLen) {

            int resolveCnt = byteLen - password.length();
            for (int idx = 0; idx < resolveCnt; idx++) {
                password += "0";

            }
        }


        NamedCardMessage packet = new NamedCardMessage();
        packet.name = password;
        packet.counter = super.nextSequence();

        byte[] salt = session.salt;
        System.arraycopy(salt, 0, packet.code, 0, 4);

        super.sendRequest(packet);

    }


    public void startBleAuth() {
        pendingBlePacket = new KeyMessage();
        pendingBlePacket.firstBlock = BleUtils.randomBytes(12);
        pendingBlePacket.counter = this.nextSequence();
        sendRequest(pendingBlePacket);
    }

    /**
     * Needs startBleAuth first. The plaintext is the reply's secondBlock, its counter written by
     * writeUInt, and the last two bytes of the pending firstBlock. It is encrypted with the
     * device's raw data and stored as session.bleKey.
     */
    private void handleBlePasswordResponse(KeyMessage packet) {
        pendingBlePacket.secondBlock = packet.secondBlock;

        byte[] sub = new byte[2];
        System.arraycopy(pendingBlePacket.firstBlock, pendingBlePacket.firstBlock.length - 2, sub, 0, 2);

        DataWriter writer = new StreamDataWriter(16);
        writer.writeBytes(packet.secondBlock);
        writer.writeUInt(packet.counter);
        writer.writeBytes(sub);
        byte[] plainData = writer.toBytes();
        writer.close();

        byte[] keyData = deviceStore.primaryDevice.getRawData();
        byte[] cipher = CryptoUtil.encrypt(plainData, keyData);

        DeviceSession session = getSession();
        session.bleKey = cipher;

        BleUtils.logMessage("门锁UUID");
        BleUtils.logMessage("蓝牙密码开门的keyB");
    }

    public void sendBlePassword(String password) {

        EncryptedTimeMessage packet = new EncryptedTimeMessage();
        packet.password = password;
        // The device's raw data, the uuid from a query type 10 reply, travels with the password as
        // key2.
        packet.key2 = deviceStore.primaryDevice.getRawData();
        BleUtils.logMessage("发送蓝牙密码开门指令，门锁UUID");
        sendRequest(packet);
    }


    public void setLockString(String name) {

        // Does nothing without a primary device; otherwise the name is sent as the alias of record
        // type 5.
        if (deviceStore.primaryDevice == null) {
            return;
        }
        UserRecordMessage packet = new UserRecordMessage();
        packet.type = 5;
        packet.alias = name;
        sendRequest(packet);

    }

    public void resetLockString() {

        // Twelve zero bytes decode to twelve NUL characters, which are sent through setLockString.
        String password = new String(new byte[12]);
        this.setLockString(password);
    }


    public void requestLockInfo() {

        QueryObjectMessage packet = new QueryObjectMessage();
        // Query type 1, whose reply handleResponse treats as a battery report.
        packet.queryType = 1;

        sendRequest(packet);
    }


}
