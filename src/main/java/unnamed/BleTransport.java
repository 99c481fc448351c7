/*
 * Sends writes one at a time: sendData cuts a message into 20-byte segments and queues them, and
 * each write callback sends the next segment after a 10 ms pause. writing, guarded by lock
 * together with the queue, is true while a segment is in flight, so sendData starts a flush only
 * when the queue is idle. Write and notify characteristics are chosen by UUID substrings instead
 * of property flags.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class BleTransport extends BleGattClient {

    private final String TAG = "BLESignal";
    private static final UUID PREFERRED_CONN_PARAMS_UUID = UUID
            .fromString("00002a04-0000-1000-8000-00805F9B34FB");

    private Object lock = new Object();
    private Queue<byte[]> writeQueue = new LinkedList<>();
    private boolean writing = false;

    private String serviceUuid = "00001800-0000-1000-8000-00805f9b34fb";


    @Override
    protected boolean isWritable(BluetoothGattCharacteristic features) {
        // The UUID text is uppercased before the substring tests, so the match ignores case.
        String uuid = features.getUuid().toString().toUpperCase();
        return uuid.contains("FFF2") || uuid.contains("8B00ACE7") || uuid.contains("14839AC5");
    }

    @Override
    protected boolean isNotifiable(BluetoothGattCharacteristic characteristic) {
        String uuid = characteristic.getUuid().toString().toUpperCase();
        return uuid.contains("FFF1") || uuid.contains("BA04C4B2") || uuid.contains("14839AC6");
    }

    private boolean flushQueue() {
        byte[] packet = null;
        synchronized (lock) {
            packet = writeQueue.poll();
            // writing stays true while a segment is out, so sendData will not start a second flush
            // in the meantime.
            writing = packet != null;
        }
        if (packet != null) {
            if (!writeBytes(packet)) {
                // No write callback follows a refused write.
                synchronized (lock) {
                    writing = false;
                }
            }
            // True means a segment was taken even if the write was refused; after a refusal, the
            // remaining segments stay queued until the next sendData starts a flush.
            return true;
        }
        return false;
    }

    @Override
    public void onCharacteristicWritten(BluetoothGatt gatt, BluetoothGattCharacteristic features, int status) {
        // Runs for every write result, successful or not, so a failed write still moves the queue
        // on.
        sleepMillis(10);
        flushQueue();
    }

    @Override
    public boolean connect(LockDevice params) {
        try {
            synchronized (lock) {
                // Segments queued for an earlier device are dropped before connecting.
                writeQueue.clear();
                writing = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.connect(params);
    }

    @Override
    protected boolean sendData(byte[] data) {
        try {
            byte[] message = data;
            if (writeCharacteristic == null) {
                Logger.log("未找到写特征值 mGattCharacteristic == null");
                Logger.log("自动断开蓝牙连接");
                close();
                if (this.callback != null && this.connectParams != null && this.connectParams.device != null)
                    this.callback.onDeviceDisconnected(connectParams.device);
                return false;
            }
            // Returns true once the segments are queued; it does not wait for them to be written.
            packetBuffer.reset();
            ArrayList<byte[]> packets = splitPacket(message);
            if (packets != null && packets.size() != 0) {
                boolean idle;
                synchronized (lock) {
                    writeQueue.addAll(packets);
                    idle = !writing;
                }
                if (idle) {
                    flushQueue();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


}
