package unnamed;

/**
 * 连接接口
 */
public interface Connection {
    void setStateListener(ConnectionStateListener l);//设置监听

    void setReceiver(DataReceiver r);

    boolean connect(String host, int port);

    boolean isConnected();

    void disconnect();

    boolean send(byte[] bytes);
}
