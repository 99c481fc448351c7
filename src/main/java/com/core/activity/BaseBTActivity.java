/*
 * Base for activities that need the lock connection. On resume it registers itself with bleManager
 * for both connection events and replies. While there is no connection, it starts a scan and
 * checks again every 30 s until it is connected or paused. A disconnect event restarts that check.
 * Service discovery that fails, or succeeds with no services, shows a retry tip. The other
 * callbacks are empty so subclasses can override only the ones they need.
 */
package com.core.activity;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;

import unnamed.BleUtils;
import unnamed.LockCallback;
import unnamed.LockDevice;
import unnamed.Message2;
import unnamed.MessageListener;

public abstract class BaseBTActivity extends BaseNetActivity implements LockCallback, MessageListener {
	public Handler handler2 = new Handler();

	private Runnable reconnectTask = new Runnable() {
		@Override
		public void run() {
			onHidden();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		bleManager.setConnectCallback((LockCallback) this);
		bleManager.setResponseCallback((MessageListener) this);

		onHidden();
	}

	/**
	 * Removing before posting keeps at most one pending check. Once isConnected() is true, the
	 * next run posts nothing and the loop ends.
	 */
	private void onHidden() {
		// 连接测试
		if (!bleManager.isConnected()) {
			bleManager.startScan();
			handler2.removeCallbacks(reconnectTask);
			handler2.postDelayed(reconnectTask, 30000);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler2.removeCallbacks(reconnectTask);
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int state, int newState) {
		// Passes only when newState is 0, BluetoothProfile.STATE_DISCONNECTED.
		if (newState != 2 && newState == 0) {
			onHidden();
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int state) {
		if (state == BluetoothGatt.GATT_SUCCESS) {
			// A successful discovery that found no services closes the connection before showing
			// the tip.
			if (gatt != null && gatt.getServices().size() == 0) {
				bleManager.closeConnection();
				BleUtils.logMessage("获取蓝牙服务失败，错误码=" + state);
				super.showTipDialog("请重试,或者尝试在手机设置中重新开启蓝牙");
			}
		} else {
			BleUtils.logMessage("获取蓝牙服务失败，错误码=" + state);
			super.showTipDialog("请重试,或者尝试在手机设置中重新开启蓝牙");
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
}
