package unnamed;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class BaseNetClient implements DataReceiver,   ConnectionStateListener {
	
    private final int headerLength = HeaderInfo.SIZE + ShortRecord.size;
    public byte[] localKey = new byte[16];
    public byte[] remoteKey = new byte[16];
    public boolean handshakeDone = false;
    private boolean connected = false;
    private long lastSendTime = System.currentTimeMillis();
    public boolean loggedIn = false;//已登录
    
    private String host = ""; //ip地址、域名
    private int port;//端口
    
    private ConnectionStateListener stateListener;// 连接状态监听
    public Calendar serverClock = Calendar.getInstance();//服务器时钟（程序私有时钟）
    protected PacketListener listener;
    protected DeviceManager account = null;
    public long connectStartTime = 0;/** 开始连接的时间 **/
    private long lastHandshakeTime = 0;//上次握手时间
    
	private final int responseWhat = 0x01;
	private final int connectedWhat = 0x02;
	private final int disconnectedWhat = 0x03;
	private final int failedWhat = 0x04;
	
	private Handler handler = new Handler (){

		public void handleMessage (Message msg) {
			switch (msg.what) {
			case responseWhat:
				PayloadCodec resPacket = (PayloadCodec) msg.obj;
				if(resPacket != null) {
					onPacket(resPacket);
				}
				break;
			case connectedWhat:
				if (stateListener != null) {
					stateListener.onConnected();
				}
				break;
			case disconnectedWhat:
				if (stateListener != null) {
					stateListener.onDisconnected();
				}
				break;
			case failedWhat:
				if (stateListener != null) {
					stateListener.onConnectFailed();
				}
				break;
			}
		}
	};
	
    private Hashtable<String, PayloadCodec> packetRegistry = null; /** 加载指令包 **/
    private Connection connection;/** 网络连接 **/
    
    protected BaseNetClient() {
        connection = new SocketConnection();
        connection.setStateListener(this);//连接监听
        connection.setReceiver(this);//服务器数据接收
    }
    
    
    /**
     * 连接服务器
     * @param host  服务器host
     * @param port  服务器端口
     */
    public boolean connect(String host, int port) {
        
    	if (connection.isConnected()) {
    		return true;
    	}
        connectStartTime = System.currentTimeMillis();
        this.host = host;
        this.port = port;
        lastHandshakeTime = 0;
        handshakeDone = false;
        loggedIn = false;
        
        BleUtils.logFormat("准备连接服务器%s:%d", host, port);
        return connection.connect(host, port);
    }
    
    /**
     * 连接配置的服务器(skConfig的host和端口)
     */
    public boolean connect() {
        return connect(account.skConfig.serverHost, account.skConfig.serverPort);
    }

    /**
     * 重连服务器
     */
     public boolean reconnect(){
    	 BleUtils.logMessage("CoreBaseNet-->startConnect()");
    	 connectStartTime = System.currentTimeMillis();
    	 disconnect();
    	 return connection.connect(host,port);
     }
    
     /**
      * 当前状态
      */
     public boolean isConnected() {
         return connection.isConnected();
     }

     /**
      * 断开链接
      */
    public void disconnect() {
        connected = false;
        handshakeDone = false;
        loggedIn = false;
        lastHandshakeTime = 0;
        stopHeartbeat();
        connection.disconnect();
    }
    
    /**
     * 设置状态监听
     */
    public void setStateListener(ConnectionStateListener listener) {
        this.stateListener = listener;
    }
    
    /**
     * 异步请求监听
     */
    public void setPacketListener(PacketListener accountInfoDispatcher){
        this.listener = accountInfoDispatcher;
    }
    
    /**
     * 提交密钥包
     */
    private void sendKeyExchange() {
    	// 两秒内或已握手时不重复发送
    	if (System.currentTimeMillis() - lastHandshakeTime < 2000 || handshakeDone) {
    		return;
    	}
    	BleUtils.logMessage("socket连接成功，获取密钥");
    	lastHandshakeTime = System.currentTimeMillis();
    	// 生成新的sessionKey
        localKey = BleUtils.randomBytes(localKey.length);
        BleUtils.logMessage("我的KEY");

        //发送key给服务器
        ObfuscatedKeyPacket pkg = new ObfuscatedKeyPacket();
        pkg.sessionKey = localKey;
        send(pkg);//提交密钥
    }
    
    /**
     * 登录
     */
    public void login() {
        BleUtils.logMessage("准备登录");
        byte[] deviceCode = account.storage.loadDownloadCode();//下载码
        VirtualCard vCard = account.storage.loadCard(); // 当前的虚拟卡信息
        if(deviceCode != null && vCard != null ) {
        	BleUtils.logBytes("开始登陆,下载码", deviceCode);
        	DeviceInfoPacket2 pkg = new DeviceInfoPacket2();
            pkg.deviceUuid = deviceCode;
            pkg.timestamp = vCard.realCardNo;
            pkg.salt = vCard.rawData;
            send(pkg);
        } else {
        	BleUtils.logMessage("本地没有虚拟卡数据，无法发送登录指令");
        }
    }

    /**
     * 连接成功提交密钥
     */
    @Override
    public void onConnected() {
        connected = true;
        if (stateListener != null) {
        	handler.sendEmptyMessage(connectedWhat);
        } 
        //发送key给服务器
        sendKeyExchange(); 
    }
    /**
     * 断开连接
     */
	@Override
	public void onDisconnected() {
		stopHeartbeat();
		loggedIn = false;
        if (stateListener != null) {
        	handler.sendEmptyMessage(disconnectedWhat);
        }
	}
    
	/**
	 * 连接失败
	 */
    @Override
    public void onConnectFailed() {
        if (stateListener != null) {
        	handler.sendEmptyMessage(failedWhat);
        }
    }


	/**
	 *  接收服务器数据
	 */
    @Override
    public void onDataReceived(byte[] raw) {
        try {
            //1.头
            HeaderInfo header = new HeaderInfo();
            ArrayByteSource byteSource = new ArrayByteSource(raw);
            DataReader reader = new StreamDataReader(byteSource);
            header.read(reader);

            //2.实体
            ShortRecord record = new ShortRecord();
            record.read(reader);
            reader.close();

            //3.选择密钥
            byte pkgType = record.kindA;
            byte[] key = localKey;
            if (pkgType != 1) {
                key = remoteKey;
            }
          //4.解密
          int offset =0;//偏移量
          int lengthAdjust = 0;//长度修正
          if (pkgType == (byte)0x70) {
        	  offset = 18;
        	  lengthAdjust = -4;
          }else {
        	  offset = headerLength;
          }
          long contentLength = (long) record.value + lengthAdjust;
          if (contentLength < 0 || contentLength > raw.length - offset) {
              BleUtils.logFormat("数据长度无效 pkgType = 0x%02X", pkgType);
              return;
          }
          byte[] content = new byte[(int) contentLength];
          System.arraycopy(raw, offset, content, 0, content.length);
          byte[] result = CryptoUtil.decrypt(content,key);
          System.arraycopy(result, 0, raw, offset, result.length);

            //5.实体
            ArrayByteSource byteSource2 = new ArrayByteSource(raw);
            DataReader reader2 = new StreamDataReader(byteSource2);
            PayloadCodec resPkg = null;
            if (pkgType == 1) {
                ObfuscatedKeyPacket pkgKey = new ObfuscatedKeyPacket();
                resPkg = pkgKey;
                pkgKey.readFrom(reader2);
                remoteKey = pkgKey.responseKey;
                BleUtils.logMessage("收到的KEY");
                // 握手成功后请求登录，启动时钟同步
                startHeartbeat();
                handshakeDone = true;
                scheduleClockTick();
                login();
            }else{
            	resPkg = createPacket(pkgType);
            	if (resPkg != null) {
            		resPkg.readFrom(reader2);//实体赋值
            	} else {
            		BleUtils.logFormat("未知指令0x%02X", pkgType);
            		return;
            	}
            }
            reader2.close();
        	//6.发送数据
            if (resPkg != null) {
            	BleUtils.logFormat("response-->%s  pkgType = 0x%02X", resPkg.getClass().getName(), pkgType);
            	Message main=handler.obtainMessage();
    			main.what = responseWhat;
    			main.obj=resPkg;
    			handler.sendMessage(main);
            }
        } catch (Exception e) {
            e.printStackTrace();
            BleUtils.logMessage(e.toString());
        }
    }

   
    /**
     * 处理收到的包，同步服务器时钟
     * @param resPkg
     */
    protected void onPacket(PayloadCodec resPkg) {
    	if (resPkg instanceof HandshakeRequestPacket) {
            HandshakeRequestPacket clockPkg = (HandshakeRequestPacket) resPkg;
                serverClock.setTime(clockPkg.createdTime);
        }
	}

	/**
     * 加载指令包
     * @param pkgType
     */
    private PayloadCodec createPacket(byte pkgType) {
        if (packetRegistry == null) {

            packetRegistry = new Hashtable<String, PayloadCodec>();

            ArrayList<PayloadCodec> packets = new ArrayList<PayloadCodec>();
            packets.add(new ObfuscatedKeyPacket());
            packets.add(new VirtualCardRequest());
            packets.add(new DeviceInfoPacket2());
            packets.add(new HandshakeRequestPacket());
            packets.add(new FileInfoPacket());
            packets.add(new UploadFilePacket());
            packets.add(new FileChunkSyncPacket());
            packets.add(new FileChunkDataPacket());
            packets.add(new DeviceListResponse());
            packets.add(new DataPushRequest());
            packets.add(new ChangePasswordRequest());
            packets.add(new SubscribeEventsPacket());
            packets.add(new ServiceRequestPacket());
            packets.add(new ServiceResponsePacket());
            packets.add(new FileChunkAckPacket());
            packets.add(new DeviceDataRequest());
            packets.add(new ShortStringPacket());
            packets.add(new NamedStringPacket());
            packets.add(new LoginRequest());
            packets.add(new ServiceRequest());
            packets.add(new LoginPacket());
            packets.add(new AccountInfoPacket());
            packets.add(new DerivedLoginInfoRequest());
            packets.add(new BindDeviceUserRequest());
            packets.add(new StatusResponse());
            packets.add(new HeartbeatAck());
            packets.add(new StringSendPacket());
            packets.add(new CardPeriodRequest());
            packets.add(new UploadDataRequest());
            packets.add(new DeviceInfoRequest());
            packets.add(new SqlModifyPacket());
            packets.add(new SecureSessionPacket());
            packets.add(new ItemListPacket());
            packets.add(new Utf8FileChunkAckPacket());
            packets.add(new Utf8FileChunkDataPacket());
            packets.add(new SimplePacket());
            packets.add(new CardSettingPacket());
            for (int i = packets.size() - 1; i >= 0; i--) {
                PayloadCodec pack = packets.get(i);
                packetRegistry.put("" + pack.getCode(), pack);
            }
            
            // 同一包类型对应多个操作码
            packetRegistry.put("96", new SplitRuleListPacket());
			packetRegistry.put("-94", new SplitRuleListPacket());
    		packetRegistry.put("97", new SplitModeIndexPacket());
    		packetRegistry.put("-92", new SplitModeIndexPacket());
    		packetRegistry.put("98", new SplitPointDataPacket());
    		packetRegistry.put("-87", new SplitPointDataPacket());
        }

        String a = "" + pkgType;
        PayloadCodec pack = packetRegistry.get(a);
        if (pack == null) {
            Logger.log("warning: unknow socket response with opcode: " + pkgType);
            return null;
        }

        try {
            return (PayloadCodec) pack.getClass().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 向服务器发送数据
     * @param pkg
     */
    public boolean send(PayloadCodec pkg) {
        if (pkg == null) return false;
        if (!isConnected()) {//判断socket是否连接
        	BleUtils.logMessage("未连接sock，不能发送数据，准备重连");
        	reconnect();
            return false;
        }
        if (!loggedIn) {//判断是否登录
           	byte type = pkg.getCode();
        	if(type == (byte)0x01  || //密钥
               type == (byte)0xa0  ||
               type == (byte)0x08  ||
               type == (byte)0x89  ||
               type == (byte)0x0e  ||
               type == (byte)0x09  ||
               type == (byte)0x51) {
        		
        		BleUtils.logFormat("未登录sock，只能能发送指令，操作码0x%02X", type );
        	} else { 
        		BleUtils.logFormat("未登录sock，不能发送指令，操作码0x%02X", type );
        		return false;
        	}
        }
        byte[] data = encode(pkg);
        if (data == null) return false;
        lastSendTime = System.currentTimeMillis();
        BleUtils.logFormat("request-->%s  pkgType = 0x%02X", pkg.getClass().getName(), pkg.getCode());
        return connection.send(data);
    }
    
    /**
     * 用密钥加密数据
     * @param pkg
     */
    private byte[] encode(PayloadCodec pkg) {
    	try {
    		byte[] data = pkg.getData();
    		if (data == null) return null;
    		byte pkgType = pkg.getCode();
    		if (pkgType == 0x01) {// 不能对ObfuscatedKeyPacket加密
    			BleUtils.logFormat("无需加密 pkgType = 0x%02X", pkgType);
    		}else {
    			int offset = headerLength; //HeaderInfo+shortRecord
    			if (pkgType == (byte)0x70) offset = 18;
    			byte[] content = new byte[data.length - offset];
    			System.arraycopy(data, offset, content, 0, content.length);
    			byte[] result = CryptoUtil.encrypt(content,remoteKey);
    			System.arraycopy(result, 0, data, offset, result.length);
    		}
    		return data;
    	} catch (Exception e) {
    		e.printStackTrace();
    		BleUtils.logMessage(e.toString());
    	}
    	return null;
    }

    private boolean heartbeatStarted = false;
    private Timer heartbeatTimer  = new Timer();;
    /**
     * 开启定时心跳(15秒)
     */
    private void startHeartbeat() {
        if (heartbeatStarted) return;
        heartbeatStarted = true;
        try {
        	heartbeatTimer = new Timer();
        	heartbeatTimer.schedule (new TimerTask() {
        		@Override
				public void run () {
        			if(!connected){
        				heartbeatTimer.cancel();
        				return;
        			}
        			long cha = System.currentTimeMillis() - lastSendTime;
        			if (cha >= 15000) {
        				send(new HandshakeRequestPacket());
        			} 
        		}
        	}, 2000, 10000);
        }catch (Exception e) {
        	e.printStackTrace();
        	BleUtils.logMessage(e.toString());
        }
    }

    /**
     * 关闭定时收发包(关闭定时任务)
     */
    private void stopHeartbeat() {
    	try {
    		heartbeatStarted = false;
    		if(heartbeatTimer != null){
    			heartbeatTimer.cancel();
    			heartbeatTimer=null;
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * 同步程序时钟(30秒)
     */
    private void scheduleClockTick() {
    	handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				serverClock.add(Calendar.SECOND, 30);
				BleUtils.logMessage("时钟-->"+serverClock.getTime().toString());
				if (handshakeDone) {
					scheduleClockTick();
				}
			}
		}, 30000);
    }

    /**
     * 服务器时钟(秒)
     */
    public long getServerTime() {
        return serverClock.getTimeInMillis() / 1000;
    }

    /**
     * 序列号
     */
	public long nextSequence() {
        if (sequence >= -256) {
            sequence = 0;
        } else {
            sequence++;
        }
        return sequence;
    }
    public long sequence = 0;
}
