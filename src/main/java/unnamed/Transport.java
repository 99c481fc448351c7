package unnamed;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * BluetoothController calls setDataListener, setHandler and setContext before open, and it calls
 * releaseContext only on a BLE transport before close.
 */
public interface Transport {
    /**
     * 初始化驱动层
     *
     * @param context Context
     */
    public boolean open(Context context);

    public void setCharset(String charset);

    /**
     * The listener's callbacks may come from this transport's threads. The controller's listener
     * reposts each one to its own handler thread before touching callbacks.
     */
    public void setHandler(TransportEventListener listener);

    public void setDataListener(DataReceiver listener);

    /**
     * 连接蓝牙设备
     *
     * @param device 锁体设备对象
     * @return 连接成功与否
     */
    public boolean connect(LockDevice device);

    public boolean isScanning();

    public void setContext(Context context);

    public BluetoothDevice getDevice(String mac);

    /**
     * 开始扫描周边蓝牙设备
     */
    public void startScan();

    /**
     * 释放与Context相关的资源
     *
     * @param context context
     */
    public void releaseContext(Context context);

    /**
     * 发送byte[]数据给连接设备
     *
     * @param bytes byte[]
     * @return boolean
     */
    public boolean sendBytes(byte[] bytes);

    /**
     * 停止扫描周边蓝牙设备
     */
    public void stopScan();

    public void disconnectGatt();

    public boolean isConnected();

    /**
     * 关闭蓝牙连接
     */
    public void close();

}
