package unnamed;

import android.bluetooth.BluetoothGatt;

/**
 * 门锁回调
 */
public interface LockCallback {
    /**
     * Raw GATT events come first; the device-level events below carry the matched LockDevice.
     */
    void onScanFinished();
    void onBluetoothStateChanged(int state);
    void onServicesDiscovered(BluetoothGatt gatt, int status);
    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
    // 门锁处理
    void onDeviceFound(LockDevice device);
    /**
     * LE scan results (with model, btMac and rssi) arrive here, not at onDeviceFound.
     */
    default void onDeviceUpdated(LockDevice device) {}
    default void onDeviceRssi(LockDevice device) {}
    void onDeviceConnecting(LockDevice device);
    void onDeviceConnected(LockDevice device);
    void onDeviceReady(LockDevice device);
    void onDeviceDisconnected(LockDevice device);

}
