package unnamed;

public interface ConnectionStateListener {
    void onConnected();
    void onDisconnected();
    void onConnectFailed();
}
