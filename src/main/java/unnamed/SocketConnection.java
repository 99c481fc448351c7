package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class SocketConnection implements Runnable, Connection {
	private Socket socket; /* Socket */
	private OutputStream ostream;/* 输出流 */
	private InputStream istream;/* 输入流 */
	 
    private volatile boolean connected = false; /* 连接标志 */
    private volatile int generation = 0; /* 连接代数，重连后旧连接的线程退出 */
    private String host; /* 连接地址 */
    private int port; /* 连接端口 */
    
    private ConnectionStateListener stateListener;/* 观察者 */
    private DataReceiver receiver;/* 接收回调 */
    
    /** 发送队列 **/
    private Object queueLok = new Object(); //队列锁
    private List<byte[]> sendQueue = new ArrayList<byte[]>(); //发送队列
    
    private final int readChunkSize = 0xffff;/* 最大读取大小 */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream (readChunkSize ); /* 模拟一个缓存看流 */
    private byte[] pendingBytes; /* 剩余的字节数组 */
    private Object bufferLock = new Object (); /* 缓存锁 */
    
    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * 建立socket连接
     * @param host
     * @param port
     * @return	是否成功
     */
	@Override
	public boolean connect (String host, int port) {
		this.host = host;
		this.port = port;
		openSocket();
	    return true;
	}

	 /**
     * 创建socket
     */
    private void openSocket () {
		 new Thread (new Runnable(){
	         public void run () {
	             try {
	            	 synchronized (bufferLock){
	                     buffer = new ByteArrayOutputStream (readChunkSize);
	                 }
	            	 if (socket != null && socket.isConnected()) {
	                     socket.close();
	                 }
	            	 //创建socket
	            	 socket = new Socket ();
	            	 InetSocketAddress dest = new InetSocketAddress(host, port);
	            	 socket.connect(dest,3000);
	           
	                 istream = socket.getInputStream();
	                 ostream = socket.getOutputStream();
	                 
	                 pendingBytes = null;
	                 generation++;
	                  connected = true;    
	                 
	                 startReader ();
	                 startFrameParser ();
	                 startWriter ();
	             } catch (Exception e) { 
	            	 e.printStackTrace();
	                 connected = false;
	             }
	             if (stateListener != null) {
	            	 if (connected) {
	            		 stateListener.onConnected();
	            	 } else {
	            		 stateListener.onConnectFailed();
	            	 }
	             }
	         }
		 }).start();
	}

    private void startReader () {
        new Thread (this).start();
    }
    
    /**
     * 关闭适配器
     */
    @Override
    public void disconnect () {
        try {
            connected = false;
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (istream != null) {
            	istream.close();
            	istream = null;
            }
            if (ostream != null) {
           	    ostream.close();
           	    ostream = null;
            }
            pendingBytes = null;
        
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /** 开启发送 **/
    private void startWriter() {
        new Thread(new Runnable() {
            public void run() {
                final int gen = generation;
                while (connected && gen == generation) {
                    byte[] data = null; /** 待发送的包 **/
                    synchronized (queueLok) {
                        if (sendQueue.size() > 0) data = sendQueue.remove(0); //获取发送队列
                    }
                    if (data != null) {
                        writeNow(data);
                    }
                    sleep(50); //延时发送
                }
            }
        }).start();
    }

    /**
     * 发送数据
     * @param data	字节数据
     * @return 是否成功
     */
    public boolean send(byte[] data) {
        synchronized (queueLok) { //加包到发送队列
            sendQueue.add(data);
            return true;
        }
    }

    /**
     * 发送数据
     * @param data	待发送数据
     * @return	是否成功
     */
    public boolean writeNow (byte[] data) {
        if (!connected) return false;
        try {
        	ostream.write(data);
        	ostream.flush();
            return true;
        }catch (Exception e) {
        	e.printStackTrace();
        	BleUtils.logMessage("sock发送数据发生错误，断开连接");
        	disconnect();
        	return false;
        }
    }
  
    
    /**
     * 开启socket读取数据，放到缓存模拟stream
     */
    @Override
    public void run () {
        final int gen = generation;
        final InputStream in = istream;
        while (connected && gen == generation) {
        	try {
        		byte[] temp = new byte[readChunkSize];
        		int len = in.read(temp);
     	        if (len > 0) {
     	        	//把读到的数据放到buffer缓存中，以其他线程作解析
     	        	synchronized (bufferLock) {
     	        		buffer.write(temp, 0, len);
     	        	}
     	        } else if (len < 0) { //服务器关闭连接
     	        	break;
     	        } else {
     	        		sleep(100);
     	        }
            } catch (Exception e) {
                e.printStackTrace();
                BleUtils.logMessage(e.toString());
                break;
            }
        }
        if (gen != generation) return; //已经重连，不影响新连接
        connected = false;
        if (stateListener != null) {
            stateListener.onDisconnected();
        }
    }
    /**
     * 开始解析数据
     */
    private void startFrameParser(){
    	new Thread(new Runnable() {
			public void run() {
				final int gen = generation;
				while(connected && gen == generation){
					try {
							parseFrames();
					} catch (IOException e) {
						BleUtils.logMessage(e.toString());
						e.printStackTrace();
					}
					sleep(10);
				}				
			}
		}).start();
    }
    
	private void parseFrames() throws IOException { 
	    byte[] frame = null;
	    byte[] allReadedBytes = null;
	    int allLen = 0; //读取的包总长度

	    synchronized (bufferLock) {
	        allReadedBytes = buffer.toByteArray(); //socket读取的包
	        allLen += allReadedBytes.length;
	        buffer.reset();//重置 
	    }
	    
	    if (pendingBytes != null)
	        allLen += pendingBytes.length;
	    if (allLen == 0)
	        return;
	    
	    byte[] all = new byte[allLen]; //拼接包数据
	    int current = 0;
	    if (pendingBytes != null && pendingBytes.length > 0) {
	        System.arraycopy(pendingBytes, 0, all, current, pendingBytes.length);
	        current += pendingBytes.length;
	    }
	    if (allReadedBytes != null && allReadedBytes.length > 0) {
	        System.arraycopy(allReadedBytes, 0, all, current, allReadedBytes.length);
	        current += allReadedBytes.length;
	    }
	    
	    int frameLen = 0;
	    int headerLen =  HeaderInfo.SIZE; //HeaderInfo 的长度
	    
	    if (all.length >= headerLen + ShortRecord.size) { //判断是否大于HeaderInfo+ShortRecord的长度，读取HeaderInfo
	        frameLen = frameLength(all) + headerLen; //获取整包长度
	        if (frameLen < headerLen) { //长度字段无效，数据流已无法继续解析
	            pendingBytes = null;
	            disconnect();
	            throw new IOException("invalid frame length: " + frameLen);
	        }
	        if (all.length < frameLen) { //实际小于数据体长度，存放到pendingBytes，等待读取下一次唯一组装得到完整包
	            pendingBytes = all;
	            return;
	        }
	    } else { //头部不完整，等待更多数据
	        pendingBytes = all;
	        return;
	    }
	    frame = new byte[frameLen];
	    System.arraycopy(all, 0, frame, 0, frame.length);
	    if (receiver != null) {
	        receiver.onDataReceived(frame);  //解析包
	    }
	    if (all.length > frameLen) { //剩下的包放入pendingBytes
	        pendingBytes = new byte[all.length - frameLen];
	        System.arraycopy(all, frameLen, pendingBytes, 0, pendingBytes.length);
	    } else {
	        pendingBytes = null;
	    }
	}

    /**
     * 读取包长度（前4字节，低位在前）
     *
     * @param temp
     */
    private int frameLength(byte[] temp) {
        if (temp.length < HeaderInfo.SIZE) return 0;
        long len = 0;
        for (int i = 0; i < 4; i++) {
        	int a = temp[i];
        	if (a < 0) a = 256+a;
        	len |= a << i * 8;
        }
        return (int) len;
    }

    private void sleep(long timeout) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
	@Override
	public void setStateListener(ConnectionStateListener l) {
		this.stateListener = l;
	}
	@Override
	public void setReceiver(DataReceiver l) {
		this.receiver = l;
	}
}
