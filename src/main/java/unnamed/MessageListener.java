package unnamed;

/**
 * 消息监听
 */
public interface MessageListener {
    void onSent(Message2 packet);
    /**
     * Called after handlers have written derived keys into the packet.
     */
    void onReceived(Message2 packet);
}
