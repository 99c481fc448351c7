/*
 * Drives one lock link over a BLE or classic transport chosen by init or setBleMode. Requests are
 * encoded by PacketCodec and written out, while received bytes are CRC-checked and decoded in
 * onDataReceived, then passed to handleResponse on the handler's thread. One tracked request at a
 * time is resent by retryTask every 2 s until a response with its command id clears it or the
 * retries run out. After key exchange, idleCheckTask polls every 5 s and closes the link after 3
 * idle minutes, and AdapterListener relays transport events to connectCallback. init must precede
 * other calls, and this class never sets deviceStore or dataLogger.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.Calendar;

public class BluetoothController implements DataReceiver {

    /**
     * Set by init and reused when setBleMode opens a new transport.
     */
    private Context context;

    /**
     * Null until init runs; almost every public method dereferences it, so init must come first.
     */
    protected Transport transport;
    /**
     * Key holder shared with the codec through setKeys; init and setBleMode replace it, which
     * discards keys such as deviceKey until connect sets that one again.
     */
    protected DeviceSession session;
    /**
     * Charset index applied by handleResponse when an ExtendedRecordMessage carries value 0x55;
     * the default 0 selects gbk in setCharsetByIndex.
     */
    protected int pendingDelay;

    /**
     * Together with the 2 s checks in retryTask, a tracked request is sent once and resent at most
     * 3 times, so onTimeout fires about 8 s after the first send.
     */
    private int maxRetries;
    private int retryCount;
    private final int protocolVersion;

    /**
     * 分发解码后的响应消息
     */
    private Handler handler;
    /**
     * Monitor guarding pendingBytes, pendingRequest and retryCount, which sendRequest,
     * handleResponse, connect, closeConnection and retryTask all touch.
     */
    private Object lock;

    /**
     * 连接回调对象
     * 在UI线程中，根据Transport类的回调接口，调用此connectCallback的对应接口
     */
    private LockCallback connectCallback;

    /**
     * 实现Transport类的变更通知接口，用于处理蓝牙驱动层的各种事件。当驱动层有状态变更时，自动调用各类接口
     * 实现上述接口，在此类中，采用Handler对象发送消息的方式，将消息送入UIHandler，便于进入UI 线程
     */
    private AdapterListener adapterListener;

    public long startTime;
    /**
     * Set when a DataPacket installs the default key; decides whether closeConnection sends a
     * farewell request and whether restore restarts idle checking.
     */
    public boolean keyExchanged;
    /**
     * Reset to 0 by connect and advanced only through nextSequence.
     */
    public int sequenceNumber;
    /**
     * Replaced in init and setBleMode; the instance made in the constructor has no keys set.
     */
    private PacketCodec codec;
    private String charsetName;

    /**
     * 请求超时回调
     */
    protected MessageListener responseCallback;


    /**
     * Encoded frame of the request awaiting a response; while it is null, retryTask has nothing to
     * resend.
     */
    private byte[] pendingBytes;
    private Message2 pendingRequest;

    /**
     * 设备管理器
     */
    protected DeviceManager deviceStore;

    /**
     * Not set by this class; handleResponse and sendLockStatus use it without a null check,
     * checkIdleTimeout only after one.
     */
    public LockSessionManager dataLogger;

    /**
     * 上次扫描时刻
     */
    public long lastScanTime;

    /**
     * 记录上次发送指令时刻，确保指令发送间隔，防止响应字节粘连
     */
    protected long lastSendTime;

    /**
     * 记录上次实质性发送指令的时刻，用于长期不进行数据交互时，自动断开连接
     */
    protected long lastCommandTime;

    /**
     * Protected, so instances come from subclasses; the inline field initializers for
     * idleCheckTask and heartbeatTask run before this body.
     */
    protected BluetoothController() {
        // 最大重发次数
        this.maxRetries = 3;
        // 创建时刻，毫秒
        this.startTime = System.currentTimeMillis();
        // 通信编码字符串
        this.charsetName = "gb2312";
        // 缺省密钥交换标记= 假
        this.keyExchanged = false;
        // 缺省发送序列号为0
        this.sequenceNumber = 0;
        // 编解码器
        this.codec = new PacketCodec();
        // 超时回调为空
        this.responseCallback = null;
        // 实现 驱动层的 变更通知接口
        this.adapterListener = new AdapterListener();

        this.protocolVersion = 1;
        this.pendingDelay = 0;

        // 蓝牙门锁设备管理
        this.deviceStore = null;

        // 记录上次发送时间，用于后续通讯循环，防止数据黏连
        this.lastSendTime = System.currentTimeMillis();
        // 记录上次发送时间，用于长时不操作后，自动断开。不计算0x03指令
        this.lastCommandTime = System.currentTimeMillis();
        // The no-arg Handler binds to the Looper of the thread running this constructor, which
        // must have one; handleResponse, retryTask, idleCheckTask and heartbeatTask all run on
        // that thread. onDataReceived is the sender of what 0x01.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0x01:
                        handleResponse((Message2) msg.obj);
                        break;
                }
            }
        };
        this.lock = new Object();
        this.pendingBytes = null;
        this.pendingRequest = null;
        this.retryCount = 0;
        this.retryTask = new Runnable() {
            @Override
            public void run() {
                // Holding the lock keeps sendRequest or handleResponse from replacing or clearing
                // the pending request partway through a resend or timeout.
                synchronized (lock) {
                    // ↓↓↓ 驱动层是否连接ok
                    if (transport.isConnected()) {
                        // handleResponse refreshes lastSendTime for any received message, so a
                        // check falling within 2000 ms of incoming traffic neither resends nor
                        // reschedules itself.
                        long now = System.currentTimeMillis();
                        // 距离上次发送字节的时间
                        long t2 = now - lastSendTime;
                        // 当还有待发送数据
                        if (pendingBytes != null) {
                            // 当离上次发送时间超过 2000毫秒，肯定没有及时收到对方响应，需重发数据
                            if (t2 > 2000L) {
                                // Trace: sent at 0 s, resends at about 2, 4 and 6 s raise
                                // retryCount to 3, and the check at about 8 s reports the timeout.
                                // Resends leave lastSendTime alone, so each later check passes the
                                // 2000 ms test.
                                if (retryCount < maxRetries) {
                                    // 计数器累加，超过最大重发次数之后，停止
                                    ++retryCount;
                                    // 向日志挂接一行 信息
                                    Logger.log("重发" + pendingRequest.getClass().getName());
                                    // 驱动层把待发数据再发一次
                                    transport.sendBytes(pendingBytes);
                                    // 即使发送成功，也未必有响应，还得再等2秒
                                    handler.postDelayed(retryTask, 2000);
                                } else {
                                    // 驱动层没有回应，通知交互请求者，通信失败
                                    if (responseCallback != null && pendingRequest != null) {
                                        // onTimeout is called while the lock is held, on the
                                        // handler thread.
                                        responseCallback.onTimeout(pendingRequest);
                                    }
                                    // 发送出去的包已经没用，清除
                                    pendingBytes = null;
                                    // 发送请求，没用，清除
                                    pendingRequest = null;
                                    // 重试计数清零
                                    retryCount = 0;
                                }
                            }
                        }
                    } else {
                        // 设备未连接，清除待重发数据
                        pendingBytes = null;
                        // A dropped link discards the pending request without calling onTimeout.
                        pendingRequest = null;
                        retryCount = 0;
                    }
                }
            }
        };
    }

    /**
     * 创建驱动对象
     *
     * @param context 由外部（APP主类）带入的Context
     */
    public boolean init(Context context, boolean isBleMode) {
        this.context = context;
        if (isBleMode) {
            this.transport = new BleTransport();
        } else {
            this.transport = new BluetoothConnection();
        }
        // The codec shares this new, keyless session object, so keys written to it later are seen
        // by encode and decode; the codec also takes the current charsetName, so an earlier
        // charset choice carries over.
        this.session = new DeviceSession();
        this.codec = new PacketCodec();
        this.codec.setKeys(this.session);
        this.codec.setCharset(charsetName);
        // Wiring happens before open so callbacks raised during open already reach onDataReceived
        // and adapterListener.
        this.transport.setDataListener(this);
        this.transport.setHandler(this.adapterListener);
        this.transport.setContext(this.context);
        // 初始化蓝牙驱动层 transport
        return this.transport.open(this.context);
    }

    /**
     * 切换驱动层模式，已是目标模式则直接返回
     *
     * @param isBleMode
     * @return
     */
    public boolean setBleMode(boolean isBleMode) {
        // Returns true without reopening when the transport is already of the requested kind;
        // otherwise the old transport is shut down and the same setup as init runs, replacing the
        // session and codec and so dropping all keys. Leaving the classic transport also calls
        // releaseContext before close; leaving BLE only closes it.
        if (isBleMode) {
            if (this.transport instanceof  BleTransport) {
                return true;
            }
            this.transport.releaseContext(this.context);
            this.transport.close();
        } else {
            if (this.transport instanceof BluetoothConnection) {
                return true;
            }
            this.transport.close();
        }
        if (isBleMode) {
            this.transport = new BleTransport();
        } else {
            this.transport = new BluetoothConnection();
        }
        this.session = new DeviceSession();
        this.codec = new PacketCodec();
        this.codec.setKeys(this.session);
        this.codec.setCharset(charsetName);
        this.transport.setDataListener(this);
        this.transport.setHandler(this.adapterListener);
        this.transport.setContext(this.context);
        // 初始化蓝牙驱动层 transport
        return this.transport.open(this.context);
    }

    /**
     * 返回密钥会话对象
     *
     * @return
     */
    public DeviceSession getSession() {
        return this.session;
    }

    /**
     * 返回通信字符集编码
     *
     * @return
     */
    public String getCharset() {
        return this.charsetName;
    }

    /**
     * 设置通信字符集编码，同时应用于驱动层与编解码器
     *
     * @param charsetName
     */
    public void setCharset(String charsetName) {
        // Requires init, since transport is dereferenced; the transport and the codec receive the
        // same name.
        this.charsetName = charsetName;
        this.transport.setCharset(this.charsetName);
        this.codec.setCharset(this.charsetName);
    }

    /**
     * 按照位置 0/1/2/3 设置 蓝牙消息字符串编码
     *
     * @param type 编码索引
     */
    public void setCharsetByIndex(int type) {
        // Worked: index 3 selects "unicode", 1 and 2 both select "utf-8", and any other index
        // leaves the charset unchanged. Called with the lock's versionIndex and with pendingDelay.
        switch (type) {
            case 0:                     // GBK
                this.setCharset("gbk");
                break;
            case 1:                     // UTF-8
                this.setCharset("utf-8");
                break;
            case 2:                     // UTF-8
                this.setCharset("utf-8");
                break;
            case 3:                     // UNICODE
                this.setCharset("unicode");
                break;
        }
    }

    /**
     * 发送请求消息（只发送，不等待回复）
     * 除0x2e、0x16、0x03外，均记录下来，超时未收到响应时重发
     *
     * @param request 需要发送的消息
     */
    public boolean sendRequest(Message2 request) {
        Logger.log("sendRequest--->" + request.getClass().getName());
        // ↓↓↓驱动层未连接则直接返回
        if (!this.transport.isConnected()) {
            // A down transport returns false without sending, recording or scheduling anything.
            return false;
        }

        // ↓↓↓ 控制 前后消息发送时间间隔，防止数据包粘连
        long now = System.currentTimeMillis();
        long timerTotal = now - this.lastSendTime;
        // Blocks the calling thread, which may be the handler thread. For example, a gap of 50 ms
        // since the last send gives a 150 ms sleep.
        if (timerTotal > 0L && timerTotal < 200L) {
            this.sleep(200L - timerTotal);
        }
        // 更新 指令发送 时刻
        this.lastSendTime = System.currentTimeMillis();
        // lastCommandTime drives the 3-minute cutoff in checkIdleTimeout, so traffic made only of
        // command 0x03 does not keep the link open.
        if (request.getCommandId() != 0x03) {
            // 除0x03外，其它指令都会更新超时时间
            this.lastCommandTime = System.currentTimeMillis();
        }

        // ↓↓↓为请求指定密钥
        request.setKey(this.session);
        // The session is attached before encoding, and the codec encrypts with keys from the same
        // session.
        byte[] bytes = this.codec.encode(request);
        // ↓↓↓ 记录待确认的请求，用于超时重发
        synchronized (this.lock) {
            // Only one request is tracked: a new tracked send replaces the previous one and resets
            // retryCount, so the earlier request is neither resent nor reported. Commands 0x2e,
            // 0x16 and 0x03 leave any current pending request in place.
            if (request.getCommandId() != 0x2e
                    && request.getCommandId() != 0x16
                    && request.getCommandId() != 0x03) {
                this.pendingBytes = bytes;
                this.pendingRequest = request;
                this.retryCount = 0;
            }
        }
        // 2秒后检查是否已收到响应，未收到则重发
        this.handler.postDelayed(this.retryTask, 2000L);
        // The request stays pending even when sendBytes reports failure, so retryTask will still
        // resend it.
        return this.transport.sendBytes(bytes);
    }

    /**
     * 休眠指定毫秒数，忽略异常
     *
     * @param time
     */
    private void sleep(long time) {
        try {
            // An interrupt ends the wait early and is swallowed.
            Thread.sleep(time);
        } catch (Exception ex) {
        }
    }

    /**
     * 设置请求超时的回调接口
     *
     * @param callback
     */
    public void setResponseCallback(MessageListener callback) {
        this.responseCallback = callback;
    }

    /**
     * 仅当传入的接口为当前回调时才清除
     *
     * @param callback
     */
    public void clearResponseCallback(MessageListener callback) {
        // The identity check lets a listener unregister without clearing a callback that another
        // listener set later.
        if (callback == this.responseCallback) {
            this.responseCallback = null;
        }
    }

    /**
     * 断开驱动层连接
     */
    public void disconnect() {
        this.transport.disconnectGatt();
    }

    public boolean isConnected() {
        return this.transport.isConnected();
    }

    /**
     * 判断驱动传输层当前状态，是处于 扫描模式
     *
     * @return
     */
    public boolean isScanning() {
        return this.transport.isScanning();
    }

    /**
     * 未在扫描时，开始扫描周边蓝牙设备
     */
    public void startScan() {
        // Skips startScan while a scan is in progress.
        if (!this.transport.isScanning()) {
            this.transport.startScan();
        }
    }

    /**
     * 停止扫描周边蓝牙设备
     */
    public void stopScan() {
        this.transport.stopScan();
    }

    /**
     * 连接BLE设备，同时，抛弃之前所遗留的报文
     *
     * @param device 设备信息
     * @param retry  未使用
     */
    public boolean connect(LockDevice device, boolean retry) {
        // 连接正式开始，序列号置0
        this.sequenceNumber = 0;
        // 设置设备密钥
        this.session.deviceKey = device.getRawData();
        // Drops any request left from an earlier link so retryTask cannot resend it to the new
        // device; retryCount is left as it is.
        synchronized (this.lock) {
            this.pendingBytes = null;
            this.pendingRequest = null;
        }
        BleUtils.logMessage("准备连接--->\n" + device.toString());
        boolean ret = this.transport.connect(device);
        // primaryDevice is set whatever connect returns; deviceStore must already be assigned.
        this.deviceStore.primaryDevice = device;
        return ret;
    }

    /**
     * 断开蓝牙连接，清除相关参数，然后重新扫描
     */
    public void closeConnection() {
        // All three periodic tasks are cancelled first so none fires against the link being torn
        // down.
        this.handler.removeCallbacks(this.idleCheckTask);
        this.handler.removeCallbacks(this.retryTask);
        this.handler.removeCallbacks(this.heartbeatTask);
        synchronized (this.lock) {
            this.pendingBytes = null;
            this.pendingRequest = null;
        }
        // 之前完成过密钥交换，才通知蓝牙锁断开
        if (this.keyExchanged) {
            this.keyExchanged = false;
            StatusInfoMessage request = new StatusInfoMessage();
            request.channel = 0x03;
            this.sendRequest(request);
            Logger.log("发一个断开请求0x16给蓝牙锁，让他退出设置模式");
        }
        // Requires a primaryDevice, normally set by connect.
        this.deviceStore.primaryDevice.paired = false;
        this.deviceStore.primaryDevice.connected = false;
        this.deviceStore.primaryDevice.linked = false;
        // 关闭驱动层
        this.transport.close();
        // ↓↓↓重新扫描蓝牙
        this.startScan();
    }

    /**
     * 设置连接回调函数接口
     *
     * @param connectCallback
     */
    public void setConnectCallback(LockCallback connectCallback) {
        this.connectCallback = connectCallback;
    }

    /**
     * 实现数据接收接口:把收到的蓝牙芯消息进行解码，并送入消息队列
     *
     * @param data byte数组
     */
    @Override
    public void onDataReceived(byte[] data) {
        // 集成CRC校验，若校验失败，则丢弃此消息
        if (!verifyCrc(data)) {
            Logger.log("接收数据，CRC16 校验失败");
            return;
        }
        // Decoding runs on the calling transport thread; only the decoded message crosses to the
        // handler thread, where handleResponse reads and updates controller state. A null result,
        // for an unknown opcode or a bad body length, is dropped.
        Message2 responseMessage = this.codec.decode(data);
        if (responseMessage != null) {
            // 交由handler所在线程处理
            Message message = this.handler.obtainMessage();
            message.what = 0x01;
            message.obj = responseMessage;
            this.handler.sendMessage(message);
        }
    }

    /**
     * CRC16校验，末两字节为高字节在前的校验值
     *
     * @param data 收到的数据
     * @return boolean
     */
    private boolean verifyCrc(byte[] data) {
        // Null or fewer than 2 bytes cannot hold a CRC and fail the check.
        if (data == null || data.length < 2) {
            return false;
        }
        byte[] payload = new byte[data.length - 2];
        System.arraycopy(data, 0, payload, 0, payload.length);
        int crc16 = Crc16.compute(payload);
        byte[] receivedCrcBytes = new byte[2];
        System.arraycopy(data, data.length - 2, receivedCrcBytes, 0, 2);
        // Worked: trailing bytes 0x12, 0x34 give 0x1234, which is compared with the CRC16 of all
        // preceding bytes; a 10-byte frame checks its first 8 bytes.
        int receivedCrc16 = (((0xFF & receivedCrcBytes[0]) << 8) & 0xFF00) | (0xFF & receivedCrcBytes[1]);
        return receivedCrc16 == crc16;
    }

    /**
     * 处理解码后的响应消息；响应与待确认请求的命令号一致时，取消重发
     *
     * @param request 解码后的响应消息
     */
    protected void handleResponse(Message2 request) {
        // Any received message refreshes lastSendTime, which postpones both retry resends and the
        // next idle-check poll.
        this.lastSendTime = System.currentTimeMillis();
        if (request instanceof DeviceStatusMessage) {
            DeviceStatusMessage deviceStatusMessage = (DeviceStatusMessage) request;
            // Only resCode 0 stores the server time and asks dataLogger for further key and
            // authorization data for the primary device.
            if (deviceStatusMessage.resCode == 0) {
                this.session.serverTime = deviceStatusMessage.serverTime;
                this.dataLogger.requestKeyC(this.deviceStore.primaryDevice);
                this.dataLogger.queryLockAuthStatus(this.deviceStore.primaryDevice.deviceUuid);
            }
        } else if (request instanceof DataPacket) {
            DataPacket dataPacket = (DataPacket) request;
            byte[] sessionKey = this.session.getSessionKey();
            // The digest arrives encrypted with the session key; decrypted, it becomes the default
            // key that PacketCodec.selectKey uses for every opcode without a key of its own.
            dataPacket.digest = CryptoUtil.decrypt(dataPacket.digest, sessionKey);
            // 解密后的密钥作为默认密钥
            this.session.defaultKey = dataPacket.digest;
            // 标记密钥交换完成，开始空闲检测
            this.keyExchanged = true;
            // Starts the 5 s idle-check cycle; restore restarts it later only while keyExchanged
            // is still set.
            this.handler.postDelayed(this.idleCheckTask, 5000L);
        } else if (request instanceof PayloadPacket) {
            PayloadPacket payloadPacket = (PayloadPacket) request;
            // The charset is applied before the payload is stored and uploaded.
            setCharsetByIndex(payloadPacket.payload.versionIndex);
            this.deviceStore.primaryDevice.settings = payloadPacket.payload;
            this.deviceStore.lockStatus = payloadPacket.payload;
            this.deviceStore.setLockStatus(payloadPacket.payload);
            this.sendLockStatus();

        } else if (request instanceof ExtendedRecordMessage) {
            ExtendedRecordMessage x55 = (ExtendedRecordMessage)request;
            // Value 0x55 applies the charset index held in pendingDelay.
            if (x55.value == 0x55) {
                setCharsetByIndex(this.pendingDelay);
            }
        }

        synchronized (this.lock) {
            // Matching is by command id only, so any response sharing the pending request's id
            // ends its retries.
            if (this.pendingRequest != null
                    && this.pendingRequest.getCommandId() == request.getCommandId()) {
                // 响应与待确认请求一致，取消重发
                this.handler.removeCallbacks(this.retryTask);
                this.pendingBytes = null;
                this.pendingRequest = null;
                this.retryCount = 0;
            }
        }
    }

    /**
     * 加密锁状态，上传并保存到本地
     */
    private void sendLockStatus() {
        // Worked: for deviceUuid "abc" the upload path is "/device/abc/LockStatus" and the local
        // storage tag is "abc/LockStatus"; both receive the same bytes, encrypted with the
        // device's raw data, the value connect also installs as deviceKey.
        LockDevice device = this.deviceStore.primaryDevice;
        // 把Lock Status 数据序列化，并且加密
        byte[] serverContent = this.deviceStore.lockStatus.toBytes();
        byte[] sk = device.getRawData();
        byte[] clientContent = CryptoUtil.encrypt(serverContent, sk);
        UploadFilePacket packet = new UploadFilePacket();
        packet.url = "/device/" + device.deviceUuid + "/LockStatus";
        packet.content = clientContent;
        packet.deviceId = 0L;
        this.dataLogger.send(packet);
        String tag = device.deviceUuid + "/LockStatus";
        this.deviceStore.storage.save(tag, clientContent);
    }

    /**
     * 超过3分钟无指令交互则断开连接；否则每5秒发送一次对时或状态查询
     */
    protected void checkIdleTimeout() {
        // Worked: with the last command at 0 s, a check at 181 s closes the link; otherwise a poll
        // goes out only when 5000 ms have passed since the last send or receive.
        long now = System.currentTimeMillis();
        if (now - this.lastCommandTime > 180000) {  // 前台最大3分钟无Command活动，断开连接
            BleUtils.logMessage("前台运行3分钟无任何指令交互，自动断开蓝牙连接");
            this.closeConnection();
            return;
        }
        now = System.currentTimeMillis();
        if (now - this.lastSendTime >= 5000L) {
            // Setting lastSendTime before sendRequest makes its measured gap zero, so the 200 ms
            // spacing sleep is skipped.
            this.lastSendTime = now;
            // A logged-in dataLogger gives a TimePacket carrying its server clock time; otherwise
            // a LockStateMessage is sent.
            if (this.dataLogger != null && this.dataLogger.loggedIn) {
                TimePacket request = new TimePacket();
                request.createdAt = this.dataLogger.serverClock.getTime();
                this.sendRequest(request);
            } else {
                LockStateMessage request = new LockStateMessage();
                this.sendRequest(request);
            }
        }
    }

    /**
     * Reposts itself 5 s after each check; closeConnection, restore and onDeviceFound remove it
     * from the handler.
     */
    private Runnable idleCheckTask = new Runnable() {
        @Override
        public void run() {
            checkIdleTimeout();
            handler.postDelayed(idleCheckTask, 5000L);
        }
    };

    private Runnable retryTask;

    /**
     * 当蓝牙连接之后，每5秒钟发送一个消息给蓝牙锁，让蓝牙不断开。
     */
    protected void sendHeartbeat() {
        // Any failed condition ends the chain without rescheduling, so heartbeats resume only when
        // restore or another caller runs sendHeartbeat again.
        if (!this.isConnected()) {

        } else if (this.deviceStore.primaryDevice == null) {

        } else if (!this.deviceStore.primaryDevice.isStateFourOrFive()) {

        } else {
            // 发送消息给蓝牙锁
            QueryObjectMessage request = new QueryObjectMessage();
            request.queryType = 0x0e;
            this.sendRequest(request);
            BleUtils.logMessage("网关保持心跳");
            // 每5秒钟发送一个
            this.handler.postDelayed(this.heartbeatTask, 5000L);
        }
    }

    private Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            sendHeartbeat();
        }
    };

    /**
     * 回到已连接的门锁：重新启动空闲检测与心跳
     */
    public void restore() {
        // Removing before reposting keeps a single instance of each task queued.
        this.handler.removeCallbacks(this.idleCheckTask);
        this.handler.removeCallbacks(this.heartbeatTask);
        if (this.keyExchanged) {
            this.handler.postDelayed(this.idleCheckTask, 5000L);
        }
        sendHeartbeat();
    }

    /**
     * 生成待发命令流水号，达到0xffff后归零
     *
     * @return 主消息流水号
     */
    public int nextSequence() {
        int ret;
        // Worked: from 0xfffe it returns 0xffff, the next call returns 0 and the one after that 1;
        // connect also resets the counter to 0.
        if (this.sequenceNumber >= 0xffff) {
            // 溢出处理
            ret = 0;
            this.sequenceNumber = 0;
            return 0;
        }
        ret = this.sequenceNumber + 1;
        this.sequenceNumber = ret;
        return this.sequenceNumber;
    }

    /**
     * 驱动层事件接收器，把事件转发到UI线程的connectCallback
     */
    class AdapterListener implements TransportEventListener {

        /**
         * These constants match the literal cases in uiHandler's switch; each callback below posts
         * under one of them.
         */
        private final int MSG_VALUE = 0x01;
        private final int MSG_DEVICE_UPDATED = 0x02;
        private final int MSG_DEVICE_FOUND = 0x03;
        private final int MSG_CONNECTED = 0x04;
        private final int MSG_SCAN_DONE = 0x05;
        private final int MSG_DISCONNECTED = 0x06;
        private final int MSG_GATT_STATE = 0x07;
        private final int MSG_DEVICE_RSSI = 0x08;
        private final int MSG_GATT_WRITE = 0x09;

        /**
         * Bound, like the outer handler, to the constructing thread's Looper; every
         * connectCallback call in this class happens in its handleMessage.
         */
        private Handler uiHandler;

        private AdapterListener() {
            this.uiHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0x01 :     // 接收变化通知数据
                            if (connectCallback != null) {
                                connectCallback.onBluetoothStateChanged((Integer)msg.obj);
                            }
                            break;

                        case 0x02 :     // 设备信息更新
                            if (connectCallback != null) {
                                connectCallback.onDeviceUpdated((LockDevice)msg.obj);
                            }
                            break;

                        case 0x03 :     // 发现设备
                            if (connectCallback != null) {
                                connectCallback.onDeviceFound((LockDevice)msg.obj);
                            }
                            break;

                        case 0x04 :
                            if (connectCallback != null) {
                                connectCallback.onDeviceConnected((LockDevice)msg.obj);
                            }
                            break;

                        case 0x05 :     // 设备扫描完毕回调
                            if (connectCallback != null) {
                                connectCallback.onScanFinished();
                            }
                            break;

                        case 0x06 :
                            if (connectCallback != null) {
                                connectCallback.onDeviceDisconnected((LockDevice)msg.obj);
                            }
                            break;

                        case 0x07 :     // 状态回调
                            GattEvent g1 = (GattEvent)msg.obj;
                            // 连接成功
                            if (g1.newState == BluetoothGatt.STATE_CONNECTED) {
                                deviceStore.primaryDevice.paired = true;
                                deviceStore.saveDevice(deviceStore.primaryDevice, false);
                            } else if (g1.newState == BluetoothGatt.STATE_DISCONNECTED) {
                                deviceStore.primaryDevice.paired = false;
                                deviceStore.primaryDevice.connected = false;
                                deviceStore.primaryDevice.linked = false;
                                // 连接断开
                                deviceStore.saveDevice(deviceStore.primaryDevice, false);
                            } else {
                                int state = g1.newState;
                            }
                            if (connectCallback != null) {
                                connectCallback.onConnectionStateChange(g1.gatt, g1.status, g1.newState);
                            }
                            break;

                        case 0x08 :
                            if (connectCallback != null) {
                                connectCallback.onDeviceRssi((LockDevice)msg.obj);
                            }
                            break;

                        case 0x09 :
                            GattEvent g3 = (GattEvent)msg.obj;
                            if (connectCallback != null) {
                                connectCallback.onServicesDiscovered(g3.gatt, g3.status);
                            }
                            break;
                    }

                }
            };
        }

        /**
         * 发送变化通知给UI线程。
         *
         * @param layer 通知值
         */
        @Override
        public void onValueChanged(int layer) {
            Message message = this.uiHandler.obtainMessage();
            // The int is autoboxed to Integer, which the MSG_VALUE case casts back.
            message.obj = layer;
            message.what = MSG_VALUE;
            this.uiHandler.sendMessage(message);
        }

        /**
         * 更新设备信息，保存后通知UI线程
         *
         * @param device 设备信息
         */
        @Override
        public void onDeviceUpdated(LockDevice device) {
            // ↓↓↓先从仓库中找到关联设备对象，没有就只能new一个
            LockDevice unit = deviceStore.findDeviceByName(device.device.getAddress());
            // The stored entry is matched by Bluetooth address, with a new entry made when none
            // exists; it is updated and saved on the calling thread before the UI thread is told.
            if (unit == null) {
                unit = new LockDevice();
            }
            unit.setDevice(device.device);
            unit.btMac = device.btMac;
            unit.deviceType = device.deviceType;
            unit.rssi = device.rssi;
            // Worked: a reported rssi of 60 is stored as -60; zero and negative values are kept.
            if (unit.rssi > 0) {
                unit.rssi = 0 - unit.rssi;
            }
            unit.dirty = true;
            unit.createTime = Calendar.getInstance().getTime();
            unit.active = true;
            unit.pairState = device.pairState;

            // 保存设备信息
            deviceStore.saveDevice(unit, false);
            Message message = this.uiHandler.obtainMessage();
            message.obj = unit;
            message.what = MSG_DEVICE_UPDATED;
            this.uiHandler.sendMessage(message);
        }

        /**
         * 回调函数：发现设备
         *
         * @param device BluetoothDevice
         */
        @Override
        public void onDeviceFound(BluetoothDevice device) {
            // Finding a device stops idle checking on the outer handler.
            handler.removeCallbacks(idleCheckTask);
            // 在设备列表中寻找此设备的条目，如果没有找到则创建新的设备条目
            LockDevice lockDevice = deviceStore.findDeviceByName(device.getAddress());
            if (lockDevice == null) {
                lockDevice = new LockDevice();
                lockDevice.macAddress = device.getAddress();
            }
            lockDevice.device = device;
            lockDevice.name = device.getName();
            // A scan result resets all three link flags on the entry.
            lockDevice.paired = false;
            lockDevice.connected = false;
            lockDevice.linked = false;

            // 保存设备信息
            deviceStore.saveDevice(lockDevice, false);
            Message message = this.uiHandler.obtainMessage();
            message.obj = lockDevice;
            message.what = MSG_DEVICE_FOUND;
            this.uiHandler.sendMessage(message);
        }

        /**
         * 信号强度回调
         *
         * @param device
         * @param rssi
         */
        @Override
        public void onDeviceRssi(BluetoothDevice device, int rssi) {
            // A throwaway entry carrying only the device and rssi; it is not saved to deviceStore.
            LockDevice unit = new LockDevice();
            unit.device = device;
            unit.rssi = rssi;

            Message message = this.uiHandler.obtainMessage();
            message.obj = unit;
            message.what = MSG_DEVICE_RSSI;
            this.uiHandler.sendMessage(message);
        }

        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            // 在设备列表中寻找此设备的条目，如果没有找到则创建新的设备条目
            LockDevice lockDevice = deviceStore.findDeviceByName(device.getAddress());
            if (lockDevice == null) {
                lockDevice = new LockDevice();
                lockDevice.macAddress = device.getAddress();
            }
            lockDevice.device = device;
            lockDevice.name = device.getName();
            // linked is left unchanged here.
            lockDevice.paired = true;
            lockDevice.connected = true;
            lockDevice.dirty = true;

            // 保存设备信息
            deviceStore.saveDevice(lockDevice, false);
            Message message = this.uiHandler.obtainMessage();
            message.obj = lockDevice;
            message.what = MSG_CONNECTED;
            this.uiHandler.sendMessage(message);
        }

        @Override
        public void onGattState(BluetoothGatt gatt, int status, int newState) {
            // Wrapped so gatt, status and newState travel together in one Message.obj.
            GattEvent s = new GattEvent();
            s.gatt = gatt;
            s.status = status;
            s.newState = newState;

            Message message = this.uiHandler.obtainMessage();
            message.obj = s;
            message.what = MSG_GATT_STATE;
            this.uiHandler.sendMessage(message);
        }

        @Override
        public void onScanFinished() {
            this.uiHandler.sendEmptyMessage(MSG_SCAN_DONE);
        }

        @Override
        public void onGattWrite(BluetoothGatt gatt, int status) {
            // newState keeps its default 0 here; the MSG_GATT_WRITE case reads only gatt and
            // status.
            GattEvent s = new GattEvent();
            s.gatt = gatt;
            s.status = status;

            Message message = this.uiHandler.obtainMessage();
            message.obj = s;
            message.what = MSG_GATT_WRITE;
            this.uiHandler.sendMessage(message);
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice device) {
            // 在设备列表中寻找此设备的条目，如果没有找到则创建新的设备条目
            LockDevice lockDevice = deviceStore.findDeviceByName(device.getAddress());
            if (lockDevice == null) {
                lockDevice = new LockDevice();
                lockDevice.macAddress = device.getAddress();
            }
            lockDevice.device = device;
            lockDevice.name = device.getName();
            // Unlike the GATT disconnect case, linked is left unchanged.
            lockDevice.paired = false;
            lockDevice.connected = false;

            // 保存设备信息
            deviceStore.saveDevice(lockDevice, false);
            Message message = this.uiHandler.obtainMessage();
            message.obj = lockDevice;
            message.what = MSG_DISCONNECTED;
            this.uiHandler.sendMessage(message);
        }

        /**
         * Holder for GATT callback arguments passed through Message.obj.
         */
        class GattEvent {
            public BluetoothGatt gatt;
            public int status;
            public int newState;

            private GattEvent() {
            }
        }

    }

    public BluetoothDevice getDevice(String macAddress) {
        BluetoothDevice result = null;
        try {
            // A null or empty address returns null without asking the transport; any exception
            // from the transport is printed and also yields null.
            if (macAddress == null || macAddress.isEmpty()) {
                return null;
            }
            result = this.transport.getDevice(macAddress);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

}
