/*
 * Fragment version of the connection keeper. It uses connectionManager and the handler it
 * inherits: on resume it registers its callbacks and, while not connected, scans and re-checks
 * every 30 s. On pause it stops the checks and clears the callbacks. A disconnect event restarts
 * the check. Failed or empty service discovery shows a retry alert. dismissPendingDialog uses
 * dialogType, which subclasses set, to revoke one session of the primary device on the server.
 */
package com.core.activity;

import android.bluetooth.BluetoothGatt;

import unnamed.BleUtils;
import unnamed.LockCallback;
import unnamed.LockDevice;
import unnamed.Message2;
import unnamed.MessageListener;

public abstract class BaseBTFragment extends BaseNetFragment implements LockCallback, MessageListener {
	private Runnable reconnectTask = new Runnable() {
		@Override
		public void run() {
			ensureConnected();
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		connectionManager.setConnectCallback((LockCallback) this);
		connectionManager.setResponseCallback((MessageListener) this);

		ensureConnected();
	}

	/**
	 * Removing the task before posting keeps at most one check pending; once connected, nothing is
	 * posted and the loop stops.
	 */
	private void ensureConnected() {
		// 连接测试
		if (!connectionManager.isConnected()) {
			connectionManager.startScan();
			handler.removeCallbacks(reconnectTask);
			handler.postDelayed(reconnectTask, 30000);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The retry loop stops on pause, and the registrations made in onResume are cleared.
		handler.removeCallbacks(reconnectTask);
		connectionManager.setConnectCallback(null);
		connectionManager.clearResponseCallback((MessageListener) this);
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int state, int newState) {
		// Passes only when newState is 0, BluetoothProfile.STATE_DISCONNECTED.
		if (newState != 2 && newState == 0) {
			ensureConnected();
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int state) {
		if (state == BluetoothGatt.GATT_SUCCESS) {
			// Succeeded but found no services: the connection is closed before the alert.
			if (gatt != null && gatt.getServices().size() == 0) {
				connectionManager.closeConnection();
				BleUtils.logMessage("获取蓝牙服务失败，错误码=" + state);
				super.showAlert("请重试,或者尝试在手机设置中重新开启蓝牙");
			}
		} else {
			BleUtils.logMessage("获取蓝牙服务失败，错误码=" + state);
			super.showAlert("请重试,或者尝试在手机设置中重新开启蓝牙");
		}
	}

	@Override
	public void onScanFinished() {

	}

	@Override
	public void onDeviceDisconnected(LockDevice device) {

	}

	@Override
	public void onMessageReceived(Message2 message) {

	}

	@Override
	public void onMessageSent(Message2 message) {

	}

	@Override
	public void onBluetoothStateChanged(int state) {

	}

	@Override
	public void onDeviceConnected(LockDevice device) {

	}

	@Override
	public void onDeviceConnecting(LockDevice device) {

	}

	@Override
	public void onDeviceReady(LockDevice device) {

	}

	@Override
	public void onDeviceFound(LockDevice device) {

	}

	/**
	 * Set by subclasses before dismissPendingDialog runs; 1–7 select a session and 9 shows a
	 * wrong-password alert.
	 */
	protected int dialogType = 0;

	/**
	 * Revokes on the server (code 0xFF) the one session of the current lock chosen by dialogType,
	 * which is the authKind it was stored under, then nulls it so the same session is not revoked
	 * twice. Nothing happens when configManager.primaryDevice is null, including for type 9.
	 */
	protected void dismissPendingDialog() {
		if (configManager.primaryDevice == null)
			return;

		LockDevice device = configManager.primaryDevice;
		// Mapping: 1→sessionB, 2→sessionA, 3→sessionD, 4→sessionE, 5→sessionF, 6→sessionC,
		// 7→sessionG. Any other value does nothing.
		switch (dialogType) {
		case 1:
			if (device.sessionB != null) {
				// Every revoke sends the device's deviceTime along with the session and the code.
				networkManager.updateRoomAuth(device.sessionB, device.deviceTime, 0xFF);
				device.sessionB = null;
			}
			break;
		case 2:
			if (device.sessionA != null) {
				networkManager.updateRoomAuth(device.sessionA, device.deviceTime, 0xFF);
				device.sessionA = null;
			}
			break;
		case 3:
			if (device.sessionD != null) {
				networkManager.updateRoomAuth(device.sessionD, device.deviceTime, 0xFF);
				device.sessionD = null;
			}
			break;
		case 4:
			if (device.sessionE != null) {
				networkManager.updateRoomAuth(device.sessionE, device.deviceTime, 0xFF);
				device.sessionE = null;
			}
			break;
		case 5:
			if (device.sessionF != null) {
				networkManager.updateRoomAuth(device.sessionF, device.deviceTime, 0xFF);
				device.sessionF = null;
			}
			break;
		case 6:
			if (device.sessionC != null) {
				networkManager.updateRoomAuth(device.sessionC, device.deviceTime, 0xFF);
				device.sessionC = null;
			}
			break;
		case 7:
			if (device.sessionG != null) {
				networkManager.updateRoomAuth(device.sessionG, device.deviceTime, 0xFF);
				device.sessionG = null;
			}
			break;
		case 9:
			super.showAlert("密码错误");
			break;
		}
	}
}
