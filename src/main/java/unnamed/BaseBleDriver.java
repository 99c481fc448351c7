/*
 * Base Bluetooth transport that holds the default adapter, runs classic discovery, passes scan
 * results to the registered TransportEventListener and rebuilds frames from incoming byte chunks
 * for the DataReceiver. open stores the context and turns the adapter on. Subclasses feed each
 * received chunk to onReceive, which collects it in packetBuffer until a Frame parsed from the
 * buffer reports that enough bytes are present. notifyResult and notifyDevice are the hooks
 * subclasses call with scan results, and they do nothing while no handler is set.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class BaseBleDriver implements Transport {

    public final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");


    /**
     * Set by setHandler; every event path checks it for null, so events raised before it is set
     * are dropped.
     */
    protected TransportEventListener callback = null;
    /**
     * Receives each complete frame from onReceive; while it is null, frames are still parsed and
     * then discarded.
     */
    protected DataReceiver listener;


    protected BluetoothAdapter adapter = null;
    protected boolean enabled = false;
    protected long lastScanTime = System.currentTimeMillis();
    protected long lastActionTime = System.currentTimeMillis();


    /**
     * LockDevice of the current connection, assigned by subclasses when a connection starts.
     */
    protected LockDevice connectParams = null;
    protected boolean ready = false;
    protected boolean connected = false;
    private List<MessageListener> observers = new ArrayList<>();
    protected Context context = null;


    public int state = 0;


    /**
     * Charset given to the DataReader that parses each buffered frame in onReceive.
     */
    private String charset = "gb2312";

    /**
     * Collects notification chunks into one frame; it is reset on a new header, after a delivered
     * frame, on growth past 8192 bytes and before each send by subclasses.
     */
    protected ArrayByteSink packetBuffer = new ArrayByteSink();
    private final int maxPacketSize = 10;


    public BaseBleDriver() {

    }

    /**
     * 从设备上下文获取蓝牙
     */
    @Override
    public boolean open(Context context) {
        // The adapter is fetched again even if it was set before; the result says whether enabling
        // succeeded or had begun.
        this.context = context;
        adapter = BluetoothAdapter.getDefaultAdapter();
        return enableAdapter();
    }

    public String getCharset() {
        return charset;
    }

    @Override
    public void setCharset(String charset) {
        this.charset = charset;
    }


    /**
     * 判断是否正在扫描
     */
    @Override
    public boolean isScanning() {

        // Reflects classic discovery only, and is false while no adapter is known.
        if (adapter != null)
            return adapter.isDiscovering();
        return false;
    }

    @Override
    public void startScan() {
        if (adapter != null)
            adapter.startDiscovery();
    }


    @Override
    public void stopScan() {
        if (adapter != null)
            adapter.cancelDiscovery();
    }

    @Override
    public BluetoothDevice getDevice(String address) {
        return adapter.getRemoteDevice(address);
    }

    /**
     * 激活蓝牙适配器
     */
    public boolean enableAdapter() {

        // The adapter is looked up here too, so this method works even if open has not run.
        if ((this.adapter == null)) {
            this.adapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (this.adapter == null) {
            Logger.log("没有蓝牙硬件Bluetooth");
            return false;
        }
        // BluetoothAdapter.enable only starts turning the radio on, so true can mean the adapter
        // is still coming up.
        this.enabled = this.adapter.isEnabled();
        if (!this.enabled) {
            this.enabled = this.adapter.enable();
        }
        return this.enabled;
    }


    /**
     * 处理扫描设备的结果
     * Handle the result of the Bluetooth scan
     */
    protected void notifyResult(LockDevice device) {
        // state takes the BluetoothDevice type constant of the last reported device before the
        // handler is told.
        this.state = device.device.getType();
        if (this.callback != null)
            this.callback.onDeviceUpdated(device);
    }


    protected void notifyDevice(BluetoothDevice device, int rssi) {
        if (this.callback != null)
            this.callback.onDeviceRssi(device, rssi);

    }

    @Override
    public void setHandler(TransportEventListener listener) {
        this.callback = listener;
    }

    @Override
    public void setDataListener(DataReceiver listener) {
        this.listener = listener;
    }

    /**
     * An interrupt or any other exception ends the wait early and is not reported.
     */
    protected void sleepMillis(long delayTime) {
        try {
            Thread.sleep(delayTime);
        } catch (Exception e) {

        }
    }

    @Override
    public void setContext(Context context) {
    }

    @Override
    public void releaseContext(Context context) {
    }


    protected void onReceive(byte[] recv) {

        // a new frame header starts a new packet
        if (recv.length > 1 && recv[0] == -17
                && recv[1] == 1) {
            packetBuffer.reset();
        }
        // Leftover bytes that do not begin with the header -17, 1 are dropped, so the buffer never
        // builds on a stale or partial start.
        byte[] bbs = packetBuffer.toBytes();
        if (bbs.length > 1) {
            if (!(bbs[0] == -17
                    && bbs[1] == 1)) {
                packetBuffer.reset();
            }
        }

        // With an empty buffer, a chunk that does not start with -17 is thrown away; only a chunk
        // that starts with -17, or an empty chunk, can begin a packet.
        if (packetBuffer.size() == 0) {
            if (recv.length > 0 && (recv[0] != -17)) {
                return;
            } else if (recv.length > 1
                    && (recv[0] != -17
                    && recv[1] != 1)) {
                return;
            }
        }
        packetBuffer.write(recv, recv.length);

        // Below 10 bytes, the fixed length that the check further down adds to the status, nothing
        // is parsed yet.
        if (packetBuffer.size() < 10) {
            return;
        }
        // A buffer past 8192 bytes is dropped, so a missing or corrupt length cannot make it grow
        // without bound.
        if (packetBuffer.size() > 8192) {
            packetBuffer.reset();
            return;
        }

        try {
            // The whole buffer is parsed from its start on every chunk, so a frame that arrives in
            // pieces is re-read until it is complete.
            byte[] data = packetBuffer.toBytes();


            Frame frame = new Frame();
            ArrayByteSource source = new ArrayByteSource(data);
            DataReader dataReader = new StreamDataReader(source);
            dataReader.setCharset(this.getCharset());
            frame.read(dataReader);
            dataReader.close();


            // 数据包的长度是否够了
            if ((frame.status + 10 - data.length) > 0) {
                return;
            }


            // All buffered bytes are delivered, including any past status + 10 that arrived in the
            // same chunk.
            if (this.listener != null) {
                this.listener.onDataReceived(data);
            }

            // The reset happens only after delivery; an incomplete frame stays buffered for the
            // next chunk.
            packetBuffer.reset();

        } catch (Exception ex) {
            // A parse failure keeps the buffer, so the next chunk is appended to it unless that
            // chunk starts a new header.
            ex.printStackTrace();
            Logger.log(ex.toString());
        }
    }
}
