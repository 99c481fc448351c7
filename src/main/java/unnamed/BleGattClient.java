/*
 * Drives one GATT connection at a time over Android BLE. connect tears down any earlier connection
 * and requests a new one, and gattCallback moves the session forward. On connection it starts
 * service discovery with a 10-second timeout; on discovery it picks the write and notify
 * characteristics, sets connected and reports onDeviceConnected. Notifications go to onReceive for
 * frame rebuilding, while subclasses send through sendData using splitPacket and writeBytes. close
 * asks the stack to disconnect and schedules closeGatt 2 seconds later, which runs unless the
 * disconnect callback closes the connection first.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public abstract class BleGattClient extends BaseConnection {

    private BluetoothManager bluetoothManager;
    protected BluetoothGatt gatt;

    protected BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Serializes runs of closeGatt, so the gatt is closed and cleared by one caller at a time.
     */
    private Object lock = new Object();
    /**
     * Address of the last device a connection was requested for; this field is only ever written.
     */
    private String connectedAddress = null;


    /**
     * Fallback posted by close: it closes the gatt 2 seconds after disconnect unless closeGatt or
     * a new connect cancels it first.
     */
    private Runnable delayDisconnectRunnable = new Runnable() {
        @Override
        public void run() {
            BleUtils.logMessage("DelayDisconnectBluetoothRunnable");
            closeGatt();
        }
    };

    /**
     * 断开蓝牙连接
     */
    public void closeGatt() {

        try {

            synchronized (lock) {
                // Clearing connected and writeCharacteristic makes isConnected and writeBytes
                // refuse until a new discovery sets them again.
                this.connected = false;
                writeCharacteristic = null;
                if (this.gatt != null) {
                    this.gatt.close();
                    this.gatt = null;
                    Logger.log("mBluetoothGatt.close()");
                }
                // Removing the delayed close means an explicit close or a disconnect callback is
                // not followed by a second close.
                handler.removeCallbacks(delayDisconnectRunnable);
            }

        } catch (Exception ex) {
            Logger.log(ex.toString());
        }
    }


    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Logger.logFormat("onConnectionStateChange status=%d,newState=%d ", status, newState);
            if (callback != null) {
                // The handler sees every state change, including the in-between states, before
                // this client reacts.
                callback.onGattState(gatt, status, newState);
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.log("Connected to GATT server.已连接");
                handler.removeCallbacks(delayDisconnectRunnable);
                // The gatt field is taken from this callback because connectDevice does not keep
                // what connectGatt returns; until this point close and writeBytes find no gatt.
                BleGattClient.this.gatt = gatt;
                // 连接成功,去获取Bluetooth Gatt服务
                Logger.log("开始获取特征值  = " + gatt.discoverServices());
                // If onServicesDiscovered does not run within 10 seconds, serviceDiscoveryTimeout
                // reports a failure and closes.
                handler.postDelayed(serviceDiscoveryTimeout, 10000);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.log("Disconnected from GATT server.已断开");
                if (gatt != null) {
                    // closeAndNotify closes the stored gatt and tells the handler, then the
                    // instance passed to this callback is closed too.
                    closeAndNotify(gatt.getDevice());
                    gatt.close();
                }
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                Logger.log("Connecting from GATT server. 正在连接");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                Logger.log("Disconnecting from GATT server.正在断开");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.removeCallbacks(serviceDiscoveryTimeout);
            Logger.log("onServicesDiscovered status = " + status);
            if (callback != null) {
                // The discovery status is reported through onGattWrite, which the timeout also
                // uses, with GATT_FAILURE.
                callback.onGattWrite(gatt, status);
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // An empty service list leaves connected false, and because the timeout was
                // already removed, nothing closes the link automatically.
                if (gatt.getServices().size() == 0) {
                    BleUtils.logMessage("mBluetoothGatt.getServices().size() == 0 无法获取蓝牙服务");
                } else {
                    handler.removeCallbacks(delayDisconnectRunnable);
                    connected = true;
                    // connectParams was set by connect before the connection was requested.
                    connectParams.paired = true;
                    discoverCharacteristics(gatt.getServices());
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Logger.log("onCharacteristicRead");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicWritten(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Status 0 equals GATT_SUCCESS, so every notification reaches onReceive.
            handleCharacteristicValue(gatt, characteristic, 0);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Logger.log("onReliableWriteCompleted " + gatt.getDevice().getName() + "  status = " + status);
        }
    };


    private Runnable serviceDiscoveryTimeout = new Runnable() {
        @Override
        public void run() {
            BleUtils.logMessage("10s获取不到蓝牙服务，自动断开蓝牙");
            if (gatt != null && callback != null)
                callback.onGattWrite(gatt, BluetoothGatt.GATT_FAILURE);
            // close disconnects and posts the 2-second fallback close.
            close();
        }
    };

    /**
     * Hook run for every onCharacteristicWrite; it is empty here and subclasses override it, for
     * example to drain a write queue.
     */
    public void onCharacteristicWritten(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public boolean open(Context context) {
        // super.open takes the adapter from getDefaultAdapter; initBluetooth then replaces it with
        // the one from BluetoothManager, and only its result is returned.
        super.open(context);

        this.context = context;
        return initBluetooth();
    }

    @Override
    public boolean sendBytes(byte[] data) {
        // Emptying the rebuild buffer means a reply is parsed from its own header, not appended to
        // bytes left over from earlier traffic.
        packetBuffer.reset();
        return sendData(data);
    }

    @Override
    public boolean isConnected() {
        return this.connected;
    }

    @Override
    public void close() {
        // connected drops at once, while disconnect completes later; if no gatt exists yet,
        // nothing else happens.
        this.connected = false;
        BleUtils.logMessage("开始准备断开蓝牙");
        if (gatt != null) {
            gatt.disconnect();
            handler.postDelayed(delayDisconnectRunnable, 1000 * 2);
        }
    }

    @Override
    public boolean connect(LockDevice device) {
        try {

            // Scanning stops, and pending timers from the earlier connection are removed so they
            // cannot close the new one.
            this.setScanning(false);
            this.connected = false;
            handler.removeCallbacks(delayDisconnectRunnable);
            handler.removeCallbacks(serviceDiscoveryTimeout);
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                BleUtils.logMessage("释放手机蓝牙资源");
            }
            BluetoothDevice device_ = device.device;
            // Unless the LockDevice is marked dirty, the device is looked up again by macAddress;
            // getRemoteDevice throws on a malformed address, and the catch below then returns
            // false.
            if (!device.dirty)
                device_ = this.getDevice(device.macAddress);
            if (device_ == null) {
                return false;
            }
            // Stored before connecting so that the discovery and disconnect callbacks can read it.
            this.connectParams = device;
            return connectDevice(device_);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(e.toString());
            return false;
        }
    }

    @Override
    public void disconnectGatt() {
    }

    /**
     * 连接设备
     */
    private boolean connectDevice(BluetoothDevice device) {
        if (device == null) {
            Logger.log("Device = null,  Unable to connect.");
            return false;
        }
        connectedAddress = device.getAddress();
        Logger.log("connectGatt 准备连接蓝牙-->" + device.getName() + " Address-->" + device.getAddress());

        // autoConnect false asks for a direct connection; the returned gatt is not kept, and true
        // only means the request was made.
        device.connectGatt(this.context, false, gattCallback);

        return true;
    }

    /**
     * 检测设备是否支持蓝牙
     */
    public boolean initBluetooth() {
        // The context must already be set, as open does, or this throws.
        if (!this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Logger.log("ble_not_supported");
            return false;
        }

        // The manager is cached, but the adapter is read from it again on every call.
        if (this.bluetoothManager == null) {
            //首先获得BluetoothManager引用
            this.bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (this.bluetoothManager == null) {
                Logger.log("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        this.adapter = this.bluetoothManager.getAdapter();
        if (this.adapter == null) {
            Logger.log("Unable to obtain a BluetoothAdapter.");
            return false;
        }
        this.enabled = adapter.isEnabled();
        if (!this.enabled) {
            this.enabled = adapter.enable();

        }
        // Returns false when enabling failed and true otherwise; enable may only have begun
        // turning the radio on.
        if (!this.enabled) {
            return this.enabled;
        }
        return true;
    }


    /**
     * 处理收到的蓝牙数据
     */
    private void handleCharacteristicValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            onReceive(characteristic.getValue());
        }
    }

    /**
     * The properties value must include this flag; other property bits may also be set.
     */
    protected boolean isWritable(BluetoothGattCharacteristic character) {
        return (character.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
    }


    protected boolean isNotifiable(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }

    /**
     * 描述特征值
     * Describe the characteristic value
     */
    private void discoverCharacteristics(List<BluetoothGattService> gattService) {
        if (gattService == null || gatt == null) {
            return;
        }
        List<BluetoothGattService> gattServices = gattService;
        Logger.log("gattServices.size = " + gattServices.size());
        // Loops through available GATT Services.
        for (BluetoothGattService gattService_ : gattServices) {
            BleUtils.logMessage("-------------------------------------------");
            BleUtils.logFormat("BluetoothGattService UUID-->%s", gattService_.getUuid().toString());
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService_.getCharacteristics();

            // When several characteristics qualify, the last writable one found becomes
            // writeCharacteristic.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                if (gattCharacteristic == null)
                    continue;
                int property = gattCharacteristic.getProperties();
                Logger.logFormat("%s  property = 0x%02X %s", gattCharacteristic.getUuid().toString(), property, BleUtils.describeDescriptorFlags(property));
                if (isWritable(gattCharacteristic)) {
                    // Notification is also turned on locally for the write characteristic, without
                    // writing its descriptor.
                    gatt.setCharacteristicNotification(gattCharacteristic, true);
                    this.writeCharacteristic = gattCharacteristic;

                    Logger.logFormat("找到写特征值 %s  property = 0x%02X %s", gattCharacteristic.getUuid().toString(), property, BleUtils.describeDescriptorFlags(property));
                }
                if (isNotifiable(gattCharacteristic)) {

                    // client characteristic configuration descriptor
                    UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                    BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(uuid);

                    // Writing ENABLE_NOTIFICATION_VALUE to the descriptor tells the peripheral to
                    // send notifications; setCharacteristicNotification only enables delivery on
                    // the phone.
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                    gatt.setCharacteristicNotification(gattCharacteristic, true);

                    Logger.logFormat("NOTIFY特征值 %s  property = 0x%02X %s", gattCharacteristic.getUuid().toString(), property, BleUtils.describeDescriptorFlags(property));
                }

            }
        }
        // onDeviceConnected is sent only if a write characteristic was found.
        if (this.writeCharacteristic != null && gatt != null && this.callback != null) {
            callback.onDeviceConnected(gatt.getDevice());
        }
    }

    protected boolean writeBytes(byte[] data) {
        boolean writed = false;
        try {
            if (gatt != null && writeCharacteristic != null && data != null) {
                writeCharacteristic.setValue(data);
                // Returns whether the stack accepted the write; the result of the write arrives
                // later through onCharacteristicWrite.
                writed = gatt.writeCharacteristic(writeCharacteristic);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return writed;
    }


    protected abstract boolean sendData(byte[] data);

    /**
     * Cuts data into 20-byte segments in order; for example, 45 bytes give segments of 20, 20 and
     * 5. Null or empty input gives null, and data of 20 bytes or fewer is returned as the same
     * array.
     */
    protected ArrayList<byte[]> splitPacket(byte[] data) {
        if (data == null || data.length < 1)
            return null;
        ArrayList<byte[]> packets = new ArrayList<>();
        int SEG_SIZE = 20;
        if (data.length <= SEG_SIZE) {
            packets.add(data);
            return packets;
        }

        int pos = 0;
        while (pos < data.length) {
            int packetSize = SEG_SIZE;
            if ((pos + packetSize) >= data.length) {
                packetSize = data.length - pos;
            }

            byte[] b = new byte[packetSize];

            System.arraycopy(data, pos, b, 0, packetSize);
            pos += packetSize;
            packets.add(b);
        }

        return packets;
    }

    /**
     * Uses the device in connectParams when none is passed; if neither exists, the handler is not
     * told.
     */
    private void closeAndNotify(BluetoothDevice device) {
        this.closeGatt();
        if (device == null) {
            if (this.connectParams != null && this.connectParams.device != null)
                device = this.connectParams.device;
        }
        if (device == null) {
            BleUtils.logMessage("CloseBluetooth device == null");
            return;
        }
        if (callback != null)
            callback.onDeviceDisconnected(device);
    }

}
