package unnamed;

/**
 * 消息监听
 */
public interface MessageListener {
    void onMessageSent(Message2 packet);
    /**
     * Called after handlers have written derived keys into the packet.
     */
    void onMessageReceived(Message2 packet);
    /**
     * Called once the retries of the pending request are used up, with that request.
     */
    default void onTimeout(Message2 packet) {}
}
