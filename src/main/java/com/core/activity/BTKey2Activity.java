/*
 * Registers a nearby Bluetooth key with the lock for the selected user, without the user typing a
 * key ID. While the activity is resumed it scans, and restarts the scan every 12 s, until the
 * first scan result arrives. That result's MAC address is turned into a 12-byte key ID and sent as
 * a TokenMessage. A matching reply opens an activation dialog, then a disconnect dialog, and the
 * screen finishes after calling app.activity.switchTo(0). Disconnect callbacks and
 * StatusInfoMessage replies both make app reload its config through loadSkConfig.
 */
package com.core.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.at.lock.R;

import unnamed.BleUtils;
import unnamed.LockCallback;
import unnamed.LockDevice;
import unnamed.Logger;
import unnamed.Message2;
import unnamed.MessageListener;
import unnamed.StatusInfoMessage;
import unnamed.StatusPacket2;
import unnamed.TokenMessage;

public class BTKey2Activity extends BaseActivity implements View.OnClickListener, MessageListener {

	/**
	 * Main-thread handler that runs scanTask; onPause and onDeviceUpdated remove its pending runs.
	 */
	private Handler scanHandler = new Handler();

	/**
	 * Re-posts itself, so each run starts a scan and schedules the next run 12000 ms later until
	 * removeCallbacks stops the loop.
	 */
	private Runnable scanTask = new Runnable() {

		@Override
		public void run() {
			bleManager.startScan();
			scanHandler.postDelayed(scanTask, 12000L);
		}
	};

	// 通过扫描获得蓝牙MAC地址
	private LockCallback scanCallback = new LockCallback() {

		@Override
		public void onDeviceDisconnected(LockDevice device) {
			handleDisconnect();
		}

		@Override
		public void onScanFinished() {

		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int state) {

		}

		@Override
		public void onBluetoothStateChanged(int state) {

		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int state, int newState) {

		}

		@Override
		public void onDeviceConnecting(LockDevice device) {

		}

		@Override
		public void onDeviceFound(LockDevice device) {
		}

		/** LE scan results arrive here. */
		@Override
		public void onDeviceUpdated(LockDevice connectingDevice) {
			// Stops the rescan loop and the current scan before registering, so this result is
			// acted on and the loop does not restart scanning afterwards.
			scanHandler.removeCallbacks(scanTask);
			bleManager.stopScan();

			BluetoothDevice device = connectingDevice.device;

			Logger.log("搜索到蓝牙钥匙MAC地址" + device.getAddress());
			// Colons are stripped before hex conversion, so "11:22:33:44:55:66" is passed as
			// "112233445566"; writeKeyId accepts the outcome only if it is 6 bytes, because the ID
			// built below doubles its length and must be 12.
			byte[] macBytes = BleUtils.hexToBytes(device.getAddress().replace(":", ""));
			// The key ID is the MAC bytes twice: positions 0–5 and 6–11 each hold the same 6
			// bytes.
			byte[] keyIdBytes = new byte[macBytes.length * 2];
			System.arraycopy(macBytes, 0, keyIdBytes, 0, macBytes.length);
			System.arraycopy(macBytes, 0, keyIdBytes, macBytes.length, macBytes.length);
			writeKeyId(keyIdBytes);
		}

		@Override
		public void onDeviceConnected(LockDevice device) {

		}

		@Override
		public void onDeviceReady(LockDevice device) {

		}
	};

	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.activity_bt_key2);

		((ImageView) findViewById(R.id.back)).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.back) {
			finish();
		}
	}

	/**
	 * Input that is not exactly 12 bytes, or any exception while sending, shows the format-error
	 * tip and starts one scan; that scan is not a new scanTask loop, so it does not repeat.
	 */
	private void writeKeyId(byte[] keyIdBytes) {
		if (keyIdBytes == null || keyIdBytes.length != 12) {
			super.showTipDialog("钥匙ID格式错误");
			bleManager.startScan();
			return;
		}

		hideKeyboard2();
		try {
			sendWriteKeyCommand(keyIdBytes);
		} catch (Exception e) {
			super.showTipDialog("钥匙ID格式错误");
			bleManager.startScan();
		}
	}

	/**
	 * The reply is matched in onMessageReceived by comparing level with the same selected user ID
	 * set here; timestamp takes the sender's next sequence number.
	 */
	private void sendWriteKeyCommand(byte[] keyIdBytes) {
		TokenMessage msg = new TokenMessage();
		msg.head = keyIdBytes;
		msg.level = app.selectedUser.userId;
		msg.timestamp = bleManager.nextSequence();
		bleManager.sendRequest(msg);
	}

	private void hideKeyboard2() {
		InputMethodManager inputManeger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusView = getCurrentFocus();
		if (focusView != null)
			inputManeger.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Callbacks are registered before the scan starts, so the first result reaches
		// scanCallback. The first scan starts at once, and scanTask repeats it 12 s later.
		bleManager.setResponseCallback((MessageListener) this);
		bleManager.setConnectCallback(scanCallback);
		bleManager.startScan();
		scanHandler.postDelayed(scanTask, 12000L);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing scanTask ends the rescan loop, and the cleared callbacks stop scan results and
		// replies from reaching a paused screen.
		scanHandler.removeCallbacks(scanTask);
		bleManager.clearResponseCallback((MessageListener) this);
		bleManager.setConnectCallback(null);
	}

	@Override
	public void onMessageSent(Message2 message) {
	}

	@Override
	public void onMessageReceived(Message2 message) {
		if (message instanceof TokenMessage) {
			TokenMessage keyRegisterMsg = (TokenMessage) message;
			// Only replies with mark -86 are handled. A level equal to the selected user's ID
			// leads to activation; any other level shows the registration-failed tip.
			if (keyRegisterMsg.mark == -86) {
				if (keyRegisterMsg.level == app.selectedUser.userId)
					showActivateDialog();
				else
					super.showTipDialog("登记失败");
			}
		} else if (message instanceof StatusPacket2) {
			StatusPacket2 connectResultMsg = (StatusPacket2) message;
			// The key ID currently stored in the lock is only logged here, never shown.
			if (connectResultMsg.level == app.selectedUser.userId && connectResultMsg.status == -86) {
				Logger.log("原钥匙ID" + BleUtils.bytesToHexString(connectResultMsg.token));
			}
		} else if (message instanceof StatusInfoMessage) {
			// A StatusInfoMessage gets the same handling as a device disconnect.
			handleDisconnect();
		}
	}

	private void handleDisconnect() {
		app.loadSkConfig();
	}

	private void showActivateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("钥匙已经注册，需要激活才能使用，激活需要断开连接");
		builder.setMessage("请在完成设置并断开连接后将钥匙靠近门锁，长按，直到门锁滴一声完成激活");

		builder.setPositiveButton("立即激活", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The lock link is dropped first; the next dialog tells the user to activate the
				// key at the lock.
				bleManager.disconnect();
				showDisconnectDialog();
			}
		});

		builder.setNegativeButton("稍后激活", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Leaves without disconnecting, so the key stays registered but not yet activated.
				finish();
			}
		});
		builder.show();
	}

	private void showDisconnectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("已经断开手机连接");
		builder.setMessage("请将钥匙靠近门锁，长按钥匙上的按键，直到门锁滴一声完成激活");

		builder.setPositiveButton("完成", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				app.activity.switchTo(0);
				finish();
			}
		});

		builder.show();
	}
}
