package com.core.activity;

import android.bluetooth.BluetoothGatt;

import unnamed.BleUtils;
import unnamed.LockCallback;
import unnamed.LockDevice;
import unnamed.Message2;
import unnamed.MessageListener;

/**
 * Fragment counterpart of BaseBTActivity, using connectionManager and handler instead.
 */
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

		connectionManager.setLockCallback((LockCallback) this);
		connectionManager.addMessageListener((MessageListener) this);

		ensureConnected();
	}

	/**
	 * The task this posts calls back here, so the scan repeats every 30 s until connected or
	 * paused.
	 */
	private void ensureConnected() {
		// 连接测试
		if (!connectionManager.isConnected()) {
			connectionManager.startScan();
			handler.postDelayed(reconnectTask, 30000);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only the retry loop stops on pause. The registrations made in onResume stay in place.
		handler.removeCallbacks(reconnectTask);
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int state, int newState) {
		// newState 0 is BluetoothProfile.STATE_DISCONNECTED. A disconnect restarts the scan loop.
		if (newState != 2 && newState == 0) {
			ensureConnected();
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int state) {
		if (state == BluetoothGatt.GATT_SUCCESS) {
			// A successful discovery that returned no services still counts as a failure: the
			// connection is reset and the user is alerted.
			if (gatt != null && gatt.getServices().size() == 0) {
				connectionManager.resetConnection();
				BleUtils.logMessage("获取蓝牙服务失败，错误码=" + state);
				super.showAlert("请重试,或者尝试在手机设置中重新开启蓝牙");
			}
		} else {
			BleUtils.logMessage("获取蓝牙服务失败，错误码=" + state);
			super.showAlert("请重试,或者尝试在手机设置中重新开启蓝牙");
		}
	}

	@Override
	public void onScanStart() {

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
	 * Selects the branch in dismissPendingDialog. 0, 8 and any unlisted value do nothing.
	 */
	protected int dialogType = 0;

	/**
	 * Syncs the one pending item chosen by dialogType together with contacts, then nulls it so the
	 * same item is not synced twice. Nothing happens when configManager.data is null, including
	 * for type 9.
	 */
	protected void dismissPendingDialog() {
		if (configManager.data == null)
			return;

		switch (dialogType) {
		case 1:
			if (configManager.data.activity != null) {
				networkManager.sync(configManager.data.activity, configManager.data.contacts, 0xFF);
				configManager.data.activity = null;
			}
			break;
		case 2:
			if (configManager.data.keys != null) {
				networkManager.sync(configManager.data.keys, configManager.data.contacts, 0xFF);
				configManager.data.keys = null;
			}
			break;
		case 3:
			if (configManager.data.users != null) {
				networkManager.sync(configManager.data.users, configManager.data.contacts, 0xFF);
				configManager.data.users = null;
			}
			break;
		case 4:
			if (configManager.data.emergencyKeys != null) {
				networkManager.sync(configManager.data.emergencyKeys, configManager.data.contacts, 0xFF);
				configManager.data.emergencyKeys = null;
			}
			break;
		case 5:
			if (configManager.data.records != null) {
				networkManager.sync(configManager.data.records, configManager.data.contacts, 0xFF);
				configManager.data.records = null;
			}
			break;
		case 6:
			if (configManager.data.remoteDevice != null) {
				networkManager.sync(configManager.data.remoteDevice, configManager.data.contacts, 0xFF);
				configManager.data.remoteDevice = null;
			}
			break;
		case 7:
			if (configManager.data.nextUserId != null) {
				networkManager.sync(configManager.data.nextUserId, configManager.data.contacts, 0xFF);
				configManager.data.nextUserId = null;
			}
			break;
		case 9:
			super.showAlert("密码错误");
			break;
		}
	}
}
