/*
 * Replaces classic discovery with a BLE scan that stops itself after 12 seconds, and turns each
 * advertisement into a lock report. The LE callback wraps the device, RSSI and raw record in a
 * ScanResult. handleScanResult parses the record with parseScanRecord and sends the outcome to
 * notifyDevice for names starting with "AK", or to notifyResult for a recognized lock. The
 * scanning flag is the only scan state; startScan and stopScan go through setScanning, which also
 * manages the timeout on the shared handler.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

public abstract class BaseConnection extends BaseBleDriver {
    private boolean scanning;
    protected BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            ScanResult result = new ScanResult();
            result.device = device;
            result.rssi = rssi;
            result.scanRecord = scanRecord;
            handleScanResult(result);
        }
    };

    /**
     * A Handler built with the default constructor binds to the Looper of the thread that creates
     * this object; it only runs posted timeouts, so handleMessage is empty.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };


    @Override
    public boolean isScanning() {
        // Reports the flag kept by setScanning and the timeout, not the adapter's discovery state.
        return this.scanning;
    }

    @Override
    public void startScan() {
        if ((this.adapter != null)) {
            this.setScanning(true);

        }
    }

    @Override
    public void stopScan() {
        if (this.adapter != null) {
            this.setScanning(false);
        }
    }


    /**
     * Posted by setScanning; when 12 seconds pass without a stop, it clears the flag and stops the
     * LE scan.
     */
    private final Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            BaseConnection.this.scanning = false;
            BleUtils.logMessage("------stopLeScan停止扫描蓝牙--------");
            adapter.stopLeScan(scanCallback);
        }
    };

    public void setScanning(boolean scanning) {

        // Stop timers posted by earlier starts are removed, so a pending one cannot fire
        // during a later scan.
        this.handler.removeCallbacks(this.scanTimeoutTask);
        if (scanning) {
            // stop the LE scan automatically after 12 seconds
            this.handler.postDelayed(this.scanTimeoutTask, 1000 * 12);
            this.scanning = true;
            BleUtils.logMessage("------startLeScan开始扫描蓝牙--------");
            adapter.startLeScan(scanCallback);
        } else {
            this.scanning = false;
            BleUtils.logMessage("------stopLeScan停止扫描蓝牙--------");
            adapter.stopLeScan(scanCallback);
        }

    }


    class ScanResult {
        BluetoothDevice device;
        int rssi;
        byte[] scanRecord;

        private ScanResult() {
        }
    }

    /**
     * 解析returnedScanRecord
     */
    private synchronized AdvertInfo parseScanRecord(BluetoothDevice device, int rssi, byte[] scanRecord) {
        AdvertInfo advert = null;
        // A missing record, or one shorter than 31 bytes, is classified by name alone: "AT" gives
        // model 7, "NB" gives model 10, and any other name gives null. The caller has already
        // checked that the name is not null.
        if (scanRecord == null || scanRecord.length < 31) {
            if (device.getName().startsWith("AT")) {
                advert = new AdvertInfo();
                advert.lockModel = 7;
                advert.lockName = device.getName();
                advert.rssi = rssi;
            } else if (device.getName().startsWith("NB")) {
                advert = new AdvertInfo();
                advert.lockModel = 10;
                advert.lockName = device.getName();
                advert.rssi = rssi;
            }
            return advert;
        }
        // A record of 31 bytes or more is checked for the marker bytes -128 then 1 at indexes
        // 21–22, then for -128 then 2 at 7–8; if neither matches, the result is null.
        if (scanRecord[21] == -128 && scanRecord[22] == 1) {
            byte[] mac = new byte[12];
            // The 12 copied bytes start at index 19, include the marker pair and end at index 30,
            // which the 31-byte minimum guarantees exists.
            System.arraycopy(scanRecord, 19, mac, 0, mac.length);
            advert = new AdvertInfo(mac);
            advert.lockName = device.getName();
            advert.rssi = rssi;
        } else if (scanRecord[7] == -128 && scanRecord[8] == 2) {
            advert = new AdvertInfo();
            advert.parse(scanRecord);
            advert.rssi = rssi;
        }
        return advert;
    }

    /**
     * 处理扫描结果
     */
    private void handleScanResult(ScanResult result) {

        BluetoothDevice device = result.device;
        int rssi = result.rssi;
        byte[] scanRecord = result.scanRecord;
        // Devices without a name or address are skipped, which also keeps the startsWith calls in
        // parseScanRecord on non-null names.
        if (device == null || device.getName() == null || device.getAddress() == null)
            return;

        //解析returnedScanRecord
        AdvertInfo advert_ = parseScanRecord(device, rssi, scanRecord);

        // An "AK" name takes this branch even when the record parsed, so such devices are reported
        // only with their RSSI.
        if (device.getName().startsWith("AK")) {

            notifyDevice(device, rssi);
        } else if (advert_ != null) {
            LockDevice lockDevice = new LockDevice();
            lockDevice.macAddress = device.getAddress();
            lockDevice.device = device;
            lockDevice.deviceType = advert_.lockModel;
            lockDevice.name = advert_.lockName;
            lockDevice.btMac = advert_.macBytes;
            lockDevice.rssi = rssi;
            lockDevice.flagS = advert_.reserved;
            lockDevice.flagT = advert_.eventType;

            if (advert_.isModel3()) {
                lockDevice.pairState = 4;
            }
            // If both model checks hold, the later assignment leaves pairState at 5.
            if (advert_.isModel6()) {
                lockDevice.pairState = 5;
            }
            this.notifyResult(lockDevice);
        }
    }

}
