/*
 * Standalone BLE scanning screen. It drops the app's lock connection, then on each resume scans
 * for up to 30 seconds and lists each advertising device once by address, strongest signal first.
 * scanCallback writes into devices and DeviceAdapter reads from that list, while ViewHolder shows
 * the name, address, RSSI, raw advertising bytes as hex, bond state and device type. Pausing stops
 * the scan, and the menu button starts it again with a fresh 30-second window.
 */
package com.core.activity.test;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.at.lock.R;

import java.util.ArrayList;
import java.util.Collections;

import unnamed.BleUtils;
import unnamed.LockCommandSender;
import unnamed.Logger;

public class BLEToolActivity extends Activity implements View.OnClickListener {
    /**
     * Shared between scanCallback and DeviceAdapter: one entry per device address, re-sorted after
     * every scan report.
     */
    private ArrayList<ScanResult> devices = new ArrayList<ScanResult>();
    private DeviceAdapter listAdapter = null;

    BluetoothManager bluetoothManager;
    BluetoothAdapter bluetoothAdapter = null;
    protected boolean scanning;

    /**
     * Raw Comparable: compareTo casts its argument, so comparing with anything other than a
     * ScanResult throws ClassCastException.
     */
    class ScanResult implements Comparable {
        BluetoothDevice device;
        int rssi;
        byte[] scanRecord;

        private ScanResult() {}

        @Override
        public int compareTo(Object arg0) {
            // Orders by signal strength, strongest first. For example, this at -80 and other at
            // -65 gives 15, so this sorts after other.
            return ((ScanResult) arg0).rssi - this.rssi;
        }

        @Override
        public String toString() {
            StringBuffer buff = new StringBuffer();
            buff.append("name=" + device.getName() + "\n");
            buff.append("addr=" + device.getAddress() + "\n");
            buff.append("rssi=" + rssi + "\n");
            buff.append("scanRecord=" + BleUtils.bytesToHex(scanRecord) + "\n");
            return buff.toString();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bletool);
        LockCommandSender.getInstance().disconnect();
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.menu).setOnClickListener(this);

        listAdapter = new DeviceAdapter();
        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(listAdapter);

        // The result is ignored. If setup fails, bluetoothAdapter can stay null, and startScan and
        // stopScan then skip scanning.
        initBluetooth();
    }

    public boolean initBluetooth() {
        // Returns false at the first missing piece (no LE support, no BluetoothManager, no
        // adapter) and true otherwise. enable() only starts turning Bluetooth on and does not wait
        // for it.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Logger.log("ble_not_supported");
            return false;
        }

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Logger.log("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            Logger.log("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        startScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopScan();
    }

    public void startScan() {
        // The toast appears even when there is no adapter and no scan starts.
        Toast.makeText(this, "scanning BLE devices", Toast.LENGTH_SHORT).show();

        if (bluetoothAdapter != null) setScanning(true);
    }

    public void stopScan() {
        if (bluetoothAdapter != null) setScanning(false);
    }

    public void setScanning(boolean enable) {
        if (enable) {
            // Every enable posts its own stop 30 seconds later. Earlier pending stops are
            // cancelled first.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    BleUtils.logMessage("------BLE TOOL stopLeScan停止扫描蓝牙--------");
                    // The timed stop uses the same scanCallback, so it ends the scan started just
                    // below.
                    bluetoothAdapter.stopLeScan(scanCallback);
                }
            }, 30 * 1000); // 30 seconds
            scanning = true;
            BleUtils.logMessage("------BLE TOOL startLeScan开始扫描蓝牙--------");
            bluetoothAdapter.startLeScan(scanCallback);
        } else {
            scanning = false;
            BleUtils.logMessage("------BLE TOOL stopLeScan停止扫描蓝牙--------");
            bluetoothAdapter.stopLeScan(scanCallback);
        }
    }

    protected BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            // Each report becomes a new ScanResult, so the list always shows the latest RSSI and
            // advertising bytes for an address.
            ScanResult result = new ScanResult();
            result.device = bluetoothDevice;
            result.rssi = rssi;
            result.scanRecord = scanRecord;

            System.out.println(result);

            // replace an already listed device with the same address, else append
            boolean found = false;
            int i = 0;
            for (; i < devices.size(); i++) {
                if (devices.get(i).device.getAddress().equals(bluetoothDevice.getAddress())) {
                    found = true;
                    break;
                }
            }
            // Example: a device listed at -70 that reports again at -60 has its entry replaced,
            // and the sort below moves it above a device at -65.
            if (found) {
                devices.set(i, result);
            } else {
                devices.add(result);
            }
            Collections.sort(devices);
            // The notify comes after the sort so the rows show the new order.
            listAdapter.notifyDataSetChanged();

        }
    };

    class DeviceAdapter extends BaseAdapter {
        private DeviceAdapter() {}

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they do not stay with a device when the list is re-sorted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated only when there is none to reuse; its ViewHolder is kept
            // in the view's tag for later reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(BLEToolActivity.this)
                        .inflate(R.layout.layout_ble_tool_listview_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.bind(devices.get(position));
            return convertView;
        }
    }

    class ViewHolder {
        TextView nameView;
        TextView addrView;
        TextView rssiView;
        TextView scanRecordView;
        TextView bondStateView;
        TextView typeView;

        public ViewHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.tv_name);
            addrView = (TextView) view.findViewById(R.id.tv_addr);
            rssiView = (TextView) view.findViewById(R.id.tv_rssi);
            scanRecordView = (TextView) view.findViewById(R.id.tv_scan_record);
            bondStateView = (TextView) view.findViewById(R.id.tv_bond_state);
            typeView = (TextView) view.findViewById(R.id.tv_ble_type);
        }

        public void bind(ScanResult result) {
            // Types not matched below keep the hex form, so a value of 5 shows as "BLE Type =
            // 0x05".
            String _type = String.format("BLE Type = 0x%02X", result.device.getType());
            switch (result.device.getType()) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                _type = "DEVICE_TYPE_CLASSIC , Classic - BR/EDR devices";
                break;
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                _type = "DEVICE_TYPE_DUAL , Dual Mode - BR/EDR/LE";
                break;
            case BluetoothDevice.DEVICE_TYPE_LE:
                _type = "DEVICE_TYPE_LE , Low Energy - LE-only";
                break;
            case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                _type = "DEVICE_TYPE_UNKNOWN";
                break;
            }
            // A device with no name is shown as UNKNOWN DEVICE.
            nameView.setText(result.device.getName() == null ? "UNKNOWN DEVICE" : result.device.getName());
            addrView.setText(result.device.getAddress());
            rssiView.setText("RSSI:" + result.rssi + "dB");
            scanRecordView.setText("scanRecord:" + BleUtils.bytesToHex(result.scanRecord));
            bondStateView.setText("BondState:" + result.device.getBondState());
            typeView.setText(_type);
        }
    }

    /**
     * Handles no messages; it is used only for postDelayed and removeCallbacksAndMessages in
     * setScanning. With no Looper argument it binds to the thread that creates the activity.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back) {
            finish();
        } else if (view.getId() == R.id.menu) {
            // Restarting through setScanning cancels the pending stop, so the 30-second window
            // starts over.
            startScan();
        }

    }

}
