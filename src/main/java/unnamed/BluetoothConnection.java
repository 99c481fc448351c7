/*
 * Keeps one classic Bluetooth RFCOMM link to a chosen lock device and watches system Bluetooth
 * broadcasts. A connect call goes through selectDevice and then connectSocket, which opens the
 * streams, tells the callback and starts a ReadLoop thread; that thread hands each received chunk
 * to onReceive and, at end of stream, schedules a disconnect on the handler. The broadcast
 * receiver registered in setContext reports scan hits and adapter state, tears the link down when
 * the selected device is lost, and answers pairing requests for that device only. The socket,
 * streams, connectParams and the connected flag are shared by the calling thread, the read thread,
 * the receiver and the handler.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothConnection extends  BaseConnection{


	private BluetoothSocket socket = null;

	private OutputStream outputStream = null;

	private InputStream inputStream = null;

	private boolean resetPending = false;

	@Override
	public boolean sendBytes(byte[] out) {
		try {
			if (outputStream != null) {
				outputStream.write(out);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void resetState() {
		try {
			resetPending = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean connect(LockDevice lockDevice) {
		boolean connected = false;
		try {
			connected = selectDevice(lockDevice);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return connected;
	}


	/**
	 * Three cases: no device selected yet, so store it and connect; a different address, so
	 * disconnect (which also clears connectParams), wait one second on the calling thread, store
	 * the new device and connect; the same address, so reconnect only if the socket is not
	 * connected. Example: A is linked and A is chosen again, so the result is true without
	 * touching the socket.
	 */
	private boolean selectDevice(LockDevice lockDevice) {
		boolean connected = false;
		boolean needConnect = false;
		if (this.connectParams != null && this.connectParams.device != null) {
			if (!this.connectParams.device.getAddress().equals(lockDevice.device.getAddress())) {
				// 选择了新的蓝牙设备，关闭上一个连接
				disconnect();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				this.connectParams = lockDevice;
				needConnect = true;
			} else {
				// 选择的蓝牙设备是同一个，仅在未连接时重新连接

				if (socket != null && socket.isConnected()) {
					connected = true;
				} else {
					needConnect = true;
				}
			}
		} else {
			this.connectParams = lockDevice;
			needConnect = true;
		}

		// A LockDevice without a device object gets no connect attempt, and the result stays
		// false.
		if (needConnect == true && this.connectParams != null && this.connectParams.device != null) {
			connected = connectSocket(this.connectParams.device);
		}
		return connected;
	}

	/**
	 * Makes up to three attempts, for example fail, fail, succeed. After each failure the socket
	 * is closed, so a new one is created before the next try.
	 */
	private boolean connectSocket(BluetoothDevice device) {
		boolean connected = false;
		try {
			// 取消蓝牙搜索
			adapter.cancelDiscovery();

			long duration = System.currentTimeMillis();

			socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);

			int retries = 0;
			int max = 3;
			while (retries < max && socket.isConnected() == false) {
				try {
					socket.connect();
				} catch (IOException e) {
					Logger.log("连接蓝牙设备失败" + e.toString());
					socket.close();
					socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				}
				retries++;
			}

			if (true == socket.isConnected()) {
				Logger.log("蓝牙连接耗时，单位毫秒" + (System.currentTimeMillis() - duration));
				// Both streams are taken only after a successful connect; isConnected needs both
				// to be non-null.
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
					connectParams.paired = true;
				resetState();
				Logger.log("连接蓝牙成功");
				connected = true;

				resetPending = false;
				// The flag must be true before the ReadLoop thread starts, because its loop checks
				// isConnected and would otherwise exit at once.
				this.connected = true;
				if(callback!=null){
					callback.onDeviceConnected(connectParams.device);
				}

				// 连接成功后启动读线程
				new Thread(new ReadLoop()).start();

				Logger.log("用户感觉蓝牙连接耗时，单位毫秒" + (System.currentTimeMillis() - duration));

				connected = true;
			} else {
				// The socket is closed and nulled so that a later selectDevice for the same device
				// sees it as unconnected and tries again.
				Logger.log("连接蓝牙失败");
				socket.close();
				socket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			Logger.log("连接蓝牙设备失败" + e.toString());
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ce) {
					ce.printStackTrace();
				}
				socket = null;
			}
		}
		return connected;
	}

	/**
	 * The task only tears the link down; a new link needs a later connect call.
	 */
	private Runnable reconnectTask = new Runnable() {
		@Override
		public void run() {
			disconnect();
		}
	};

	private void scheduleRetry() {
		// Clearing the flag first stops ReadLoop at its next check; the actual disconnect runs 500
		// ms later on the handler's thread.
		connected = false;
		handler.postDelayed(reconnectTask, 500);
	}

	@Override
	public boolean isConnected() {
		if(outputStream==null||inputStream==null){
			return false;
		}
		return connected;
	}

	@Override
	public void close() {
		disconnect();
	}

	@Override
	public void disconnectGatt() {
		disconnect();
	}

	/**
	 * Everything runs in one try, so if socket.close throws, the streams and connectParams are
	 * left as they were. Clearing connectParams makes the next connect behave like a first
	 * selection.
	 */
	public void disconnect() {
		try {
			connected = false;
			if (socket != null) {
				socket.close();
				socket = null;
			}
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			if (connectParams != null) {
				connectParams = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Every broadcast passes through this switch. An intent without EXTRA_STATE yields -1,
			// which leaves enabled unchanged.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			String stateDesc = "BluetoothAdapter status = " + state;
			switch (state) {
			case BluetoothAdapter.STATE_OFF:
				stateDesc = "off";
				enabled = false;
				break;
			case BluetoothAdapter.STATE_TURNING_ON:
				stateDesc = "turning on";
				break;
			case BluetoothAdapter.STATE_ON:
				stateDesc = "on";
				enabled = true;
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				stateDesc = "turning off";
				enabled = false;
				break;
			default:
				break;
			}
			Logger.log(stateDesc);

			// With the adapter off and a device selected, the link is dropped and action handling
			// is skipped. Otherwise the callback receives the raw state, including -1 for intents
			// that are not state changes.
			if (enabled == false && connectParams != null) {
				disconnect();
				return;
			} else {
				if(callback!=null){
					callback.onValueChanged(state);
				}
			}
			String action = intent.getAction();
			Logger.log("action===> " + action);

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device == null || device.getName() == null || device.getName().length() == 0) {
					Logger.log("发现新设备，但是设备为null异常");
					return;
				}
				// Only devices with a non-empty name starting with "AT" are reported, and
				// lastScanTime moves only for those.
				if (!device.getName().startsWith("AT")) {
					return;
				}

				lastScanTime = System.currentTimeMillis();

				short rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
				LockDevice lockDevice = new LockDevice();
				lockDevice.device = device;
				lockDevice.macAddress = device.getAddress();
				lockDevice.name = device.getName();
				lockDevice.rssi = rssi;
				notifyResult(lockDevice);
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				Logger.log("ACTION_ACL_DISCONNECTED");
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				notifyDeviceLost(device);
			} else if ("android.bluetooth.device.action.DISAPPEARED".equals(action)) {
				Logger.log("DISAPPEARED");
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				notifyDeviceLost(device);
			} else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
				Logger.log("收到系统配对消息PAIRING_REQUEST，干掉他，自动配对");
				try {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					LockDevice selected = BluetoothConnection.this.connectParams;
					// Pairing requests from any address other than the selected device return
					// early, so the system handles them. For the selected device, a fixed PIN is
					// set and the pairing is confirmed through PairingHelper reflection, then the
					// device is reported like a scan result. Any failure is caught and only
					// printed.
					if (device == null || selected == null || selected.device == null
							|| !device.getAddress().equals(selected.device.getAddress())) {
						Logger.log("PAIRING_REQUEST not from the selected device, left to the system");
						return;
					}

					PairingHelper.setPin(device.getClass(), device, "0000".getBytes());

					PairingHelper.confirmPairing(device.getClass(), device);
					short rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
					LockDevice lockDevice = new LockDevice();
					lockDevice.device = device;
					lockDevice.macAddress = device.getAddress();
					lockDevice.name = device.getName();
					lockDevice.rssi = rssi;
					notifyResult(lockDevice);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (action.equals("android.bluetooth.device.action.PAIRING_CANCEL")) {
				Logger.log("设备匹配被取消 PAIRING_CANCEL");
			} else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
				if(callback!=null){
					callback.onScanFinished();
				}
			}
		}
	};

	/**
	 * Acts only on the selected device's address. Because disconnect clears connectParams, a
	 * second loss event for the same device (ACL disconnected, then disappeared) is ignored, so
	 * the callback fires once.
	 */
	private void notifyDeviceLost(BluetoothDevice device) {
		if (device == null) {
			return;
		}
		LockDevice selected = connectParams;
		if (selected == null || selected.device == null
				|| !device.getAddress().equals(selected.device.getAddress())) {
			return;
		}
		disconnect();
		if(callback!=null){
			callback.onDeviceDisconnected(device);
		}
	}

	@Override
	public void setContext(Context cxt) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction("android.bluetooth.device.action.PAIRING_CANCEL");
		filter.addAction("android.bluetooth.device.action.DISAPPEARED");
		filter.addAction("android.bluetooth.intent.action.REMOTE_DEVICE_DISAPPEARED");
		cxt.registerReceiver(stateReceiver, filter);
	}

	@Override
	public void releaseContext(Context cxt) {
		cxt.unregisterReceiver(stateReceiver);
	}




	/**
	 * Each pass reads up to 10000 bytes and passes an exact-length copy to onReceive, for example
	 * 12 bytes read gives a 12-byte array. A result of zero or less schedules the disconnect. An
	 * exception ends the thread without changing the connected flag. Passes are spaced by 50 ms.
	 */
	class ReadLoop implements Runnable {

		private ReadLoop() {
		}

		@Override
		public void run() {
			while (isConnected()) {
				try {
					read();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				sleepMillis(50);
			}
		}

		private void read() throws java.io.IOException {
			byte[] packet = new byte[10000];
			int len = 0;
				len = inputStream.read(packet, 0, packet.length);
			

			if (len > 0) {
				byte[] temp = new byte[len];
				System.arraycopy(packet, 0, temp, 0, len);
				onReceive(temp);
			} else {
				scheduleRetry();
			}
		}
	};
}
