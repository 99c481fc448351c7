package unnamed;

/**
 * Receives one raw frame with its trailing CRC bytes.
 */
public interface DataReceiver {
    /**
     * 数据到达时调用
     * @param buffer 数据缓冲区
     */
    public void onDataReceived(byte[] buffer);
}
