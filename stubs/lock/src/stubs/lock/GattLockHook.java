package stubs.lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import unnamed.BleUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the Bluetooth lock's radio side: puts the FakeLock device into Robolectric's
 * Bluetooth shadows. It turns the BLE feature and the adapter on, advertises the lock (or a key
 * fob) with its 31-byte scan record to the app's LE scan callbacks once a second while no link is
 * up, and answers connectGatt with a GATT server holding a write
 * characteristic (FFF2) and a notify one (FFF1 with its 0x2902 descriptor). The 20-byte writes are
 * joined into request frames; each reply goes back as 20-byte notifications on the main looper.
 */
public class GattLockHook {

    public static final UUID SERVICE = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    public static final UUID WRITE = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");
    public static final UUID NOTIFY = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final FakeLock lock;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    /** A lock named like the app's locks ("AT" prefix), plugged into the shadows of this context. */
    public static GattLockHook install(Context context) {
        return new GattLockHook(context, new FakeLock("AT-STUB01", "A4:C1:38:5A:00:01"));
    }

    /** A Bluetooth key fob in range: it only advertises, with its MAC in the fob's record. */
    public static GattLockHook keyFob(Context context, String mac) {
        FakeLock fob = new FakeLock("BTKEY", mac);
        fob.kind = 1;
        return new GattLockHook(context, fob);
    }

    public GattLockHook(Context context, FakeLock lock) {
        this.lock = lock;
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(lock.mac);
        shadowOf(device).setName(lock.name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        main.post(this::beacon);
    }

    private void beacon() {
        if (gatt == null || !shadowOf(gatt).isConnected()) {
            advertise();
        }
        main.postDelayed(this::beacon, 1000);
    }

    /** One advertisement to every running LE scan. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
            cb.onLeScan(device, -52, record());
        }
    }

    /**
     * The scan record: flags (02 01 06), then the maker's data (1B FF) in 26 bytes. A lock or gateway: platform 1,
     * model, maker 0x80, kind 2, its MAC, 2 reserved, 2 more, its name in 12 bytes. A key fob: its name in 14 bytes,
     * then platform 1, model, maker 0x80, kind 1, its MAC, 2 reserved.
     */
    private byte[] record() {
        byte[] info = FakeLock.concat(new byte[] {1, lock.model, (byte) 0x80, lock.kind},
                BleUtils.hexToBytes(lock.mac.replace(":", "")), new byte[2]);
        byte[] name = Arrays.copyOf(lock.name.getBytes(StandardCharsets.UTF_8), lock.kind == 1 ? 14 : 12);
        byte[] head = {2, 1, 6, 0x1B, (byte) 0xFF};
        return lock.kind == 1 ? FakeLock.concat(head, name, info) : FakeLock.concat(head, info, new byte[2], name);
    }

    /** The lock ends the link. */
    public void dropLink() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(lock.mac);
        }
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        app = shadowOf(newGatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).setGattCallback(new Radio());
        main.post(() -> shadowOf(newGatt).notifyConnection(lock.mac));
    }

    private void onChunk(byte[] chunk) {
        if (chunk.length > 1 && chunk[0] == (byte) 0xEF && chunk[1] == 1) {
            incoming.reset();
        }
        incoming.write(chunk, 0, chunk.length);
        byte[] buf = incoming.toByteArray();
        if (buf.length < 10 || buf.length < (buf[9] & 0xFF) + 10) {
            return;
        }
        incoming.reset();
        byte[] reply = lock.onFrame(Arrays.copyOf(buf, (buf[9] & 0xFF) + 10));
        if (reply != null) {
            main.post(() -> {
                for (int pos = 0; pos < reply.length; pos += 20) {
                    notify.setValue(Arrays.copyOfRange(reply, pos, Math.min(reply.length, pos + 20)));
                    app.onCharacteristicChanged(gatt, notify);
                }
            });
        }
        if (lock.dropLink) {
            lock.dropLink = false;
            main.post(this::dropLink);
        }
    }

    /** Sits between the shadow GATT and the app's callback, and sees every write. */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        /** The shadow reports discovery inside discoverServices(); a lock answers later, as here. */
        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onChunk(c.getValue());
            app.onCharacteristicWrite(g, c, status);
        }
    }
}
