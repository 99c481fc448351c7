package unnamed;

import android.bluetooth.BluetoothGatt;

/**
 * 门锁回调
 */
public interface LockCallback {
    /**
     * Raw GATT events come first; the device-level events below carry the matched LockDevice.
     */
    void onStart();
    void onError(int errorCode);
    void onServicesDiscovered(BluetoothGatt gatt, int status);
    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
    // 门锁处理
    void onDeviceFound(LockDevice device);
    void onDeviceConnected(LockDevice device);
    void onDeviceReady(LockDevice device);
    void onDeviceDisconnected(LockDevice device);
    void onDeviceError(LockDevice device);

}
