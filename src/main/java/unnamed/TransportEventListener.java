package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * 本事件接口，由蓝牙驱动层调用
 */
public interface TransportEventListener {

    /**
     * 发送数据变化事件
     *
     * @param layer 通知值
     */
    public void onValueChanged(int layer);

    /**
     * 设备信息更新时调用
     *
     * @param device 设备对象
     */
    public void onDeviceUpdated(LockDevice device);

    /**
     * 当扫描到某个蓝牙设备时调用
     *
     * @param device 扫描到后得到的BluetoothDevice对象
     */
    public void onDeviceFound(BluetoothDevice device);

    /**
     * Reports the signal strength for one device, as the raw rssi value the transport measured.
     */
    public void onDeviceRssi(BluetoothDevice device, int rssi);

    /**
     * 写操作的完成回调事件
     *
     * @param gatt   Gatt对象
     * @param status 回调的当前状态码
     */
    public void onGattWrite(BluetoothGatt gatt, int status);

    /**
     * 连接状态变化回调事件
     *
     * @param gatt     Gatt对象
     * @param status   回调的当前状态码
     * @param newState 新的状态=0（断开）=2（连接好了）
     */
    public void onGattState(BluetoothGatt gatt, int status, int newState);

    /**
     * @param device
     */
    public void onDeviceConnected(BluetoothDevice device);

    /**
     * @param device
     */
    public void onDeviceDisconnected(BluetoothDevice device);

    /**
     * 扫描结束回调
     */
    public void onScanFinished();

}
