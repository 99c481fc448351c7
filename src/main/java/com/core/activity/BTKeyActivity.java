/*
 * Key-registration screen where the new key ID can come from a BLE scan, from an activity result,
 * or from typing. Each time it resumes, it registers its callbacks and asks the lock for the
 * current key ID with a StatusPacket2. It then starts a scan. The lock's reply fills the old-key
 * field. Each scan result overwrites the new-key field with a 24-character ID built from the
 * device MAC. The OK button checks that ID, converts it to bytes and sends it in a TokenMessage
 * for the selected user. A matching reply shows a success dialog with activation steps.
 */
package com.core.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.at.lock.R;

import unnamed.BleUtils;
import unnamed.LockCallback;
import unnamed.LockDevice;
import unnamed.Logger;
import unnamed.Message2;
import unnamed.MessageListener;
import unnamed.StatusPacket2;
import unnamed.TokenMessage;

public class BTKeyActivity extends BaseActivity implements View.OnClickListener, MessageListener {

	// 通过扫描获得蓝牙MAC地址
	private LockCallback scanCallback = new LockCallback() {

		@Override
		public void onDeviceFound(LockDevice device) {
		}

		/** LE scan results arrive here. */
		@Override
		public void onDeviceUpdated(LockDevice connectingDevice) {
			BluetoothDevice device = connectingDevice.device;

			Logger.log("搜索到蓝牙钥匙MAC地址" + device.getAddress());
			byte[] macBytes = BleUtils.hexToBytes(device.getAddress().replace(":", ""));
			// The MAC bytes are copied twice, into positions 0–5 and 6–11; the hex text of these
			// 12 bytes must be 24 characters for submitNewKey to accept it.
			byte[] keyIdBytes = new byte[macBytes.length * 2];
			System.arraycopy(macBytes, 0, keyIdBytes, 0, macBytes.length);
			System.arraycopy(macBytes, 0, keyIdBytes, macBytes.length, macBytes.length);
			String keyIdString = BleUtils.bytesToHexString(keyIdBytes);
			Logger.log("合成后的蓝牙钥匙ID" + keyIdString);
			newKeyEdit.setText(keyIdString);
		}

		@Override
		public void onDeviceDisconnected(LockDevice device) {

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
		public void onDeviceConnected(LockDevice device) {

		}

		@Override
		public void onDeviceReady(LockDevice device) {

		}
	};

	/**
	 * oldKeyEdit shows the ID the lock reports; newKeyEdit holds the ID that will be submitted.
	 */
	private EditText newKeyEdit, oldKeyEdit;

	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.activity_bt_key);

		((ImageView) findViewById(R.id.back)).setOnClickListener(this);
		((ImageView) findViewById(R.id.iv_scan)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_ok)).setOnClickListener(this);

		oldKeyEdit = (EditText) findViewById(R.id.edit_old_key_id);
		newKeyEdit = (EditText) findViewById(R.id.edit_new_key_id);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.back) {
			finish();
		} else if (view.getId() == R.id.btn_ok) {
			submitNewKey();
		} else if (view.getId() == R.id.iv_scan) {
			// Starts a single scan; results land in newKeyEdit through scanCallback.
			super.showToast("搜索附近蓝牙钥匙");
			bleManager.startScan();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 1 with RESULT_OK is used. A non-empty "result" extra replaces the
		// new-key text, while empty results and other codes leave the field unchanged.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				String scanResult = bundle.getString("result");

				if (scanResult != null && scanResult.length() > 0) {
					newKeyEdit.setText(scanResult);
				}
			}
		}
	}

	/**
	 * Anything other than exactly 24 characters is rejected with the format-error tip and a new
	 * scan. Text of the right length that hexToBytes cannot convert, or any other send failure,
	 * gets the same handling through the catch.
	 */
	private void submitNewKey() {
		String newKeyId = newKeyEdit.getText().toString();
		if (newKeyId == null || newKeyId.length() != 24) {
			super.showTipDialog("钥匙ID格式错误");
			bleManager.startScan();
			return;
		}

		hideKeyboard3();

		try {
			sendRegisterCommand(BleUtils.hexToBytes(newKeyId));
		} catch (Exception e) {
			super.showTipDialog("钥匙ID格式错误");
			bleManager.startScan();
		}
	}

	/**
	 * Builds the same TokenMessage as the scan-driven screen. level carries the selected user ID,
	 * which is how onMessageReceived recognises the reply.
	 */
	private void sendRegisterCommand(byte[] newKeyIdBytes) {
		TokenMessage msg = new TokenMessage();
		msg.head = newKeyIdBytes;
		msg.level = app.selectedUser.userId;
		msg.timestamp = bleManager.nextSequence();
		bleManager.sendRequest(msg);
	}

	private void hideKeyboard3() {
		InputMethodManager inputManeger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusView = getCurrentFocus();
		if (focusView != null)
			inputManeger.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		bleManager.setResponseCallback((MessageListener) this);
		bleManager.setConnectCallback(scanCallback);

		// The old-key query is sent on every resume, before scanning starts, so the old-key field
		// is refreshed whenever the screen returns.
		queryOldKey();

		bleManager.startScan();
	}

	@Override
	protected void onPause() {
		super.onPause();
		bleManager.clearResponseCallback((MessageListener) this);
		bleManager.setConnectCallback(null);
	}

	/**
	 * Asks the lock for the selected user's current key; the answer arrives as a StatusPacket2 in
	 * onMessageReceived.
	 */
	private void queryOldKey() {
		StatusPacket2 pkg = new StatusPacket2();
		pkg.level = app.selectedUser.userId;
		pkg.sequence2 = bleManager.nextSequence();
		bleManager.sendRequest(pkg);
	}

	@Override
	public void onMessageSent(Message2 message) {
	}

	@Override
	public void onMessageReceived(Message2 message) {
		if (message instanceof TokenMessage) {
			TokenMessage keyRegisterMsg = (TokenMessage) message;
			// A reply with mark -86 for this user shows a success dialog whose OK button only
			// closes it; other users get the failure tip, and other mark values are ignored.
			if (keyRegisterMsg.mark == -86) {
				if (keyRegisterMsg.level == app.selectedUser.userId) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("登记成功");
					builder.setMessage("请断开手机与门锁的连接，然后蓝牙钥匙长按住靠近门锁，直到听到门锁滴的一声");
					builder.setPositiveButton("确定", null);
					builder.create().show();
				} else
					super.showTipDialog("登记失败");
			}
		} else if (message instanceof StatusPacket2) {
			StatusPacket2 connectResultMsg = (StatusPacket2) message;
			// The old-key field changes only for this user's reply with status -86; the token
			// bytes are shown as hex.
			if (connectResultMsg.level == app.selectedUser.userId && connectResultMsg.status == -86) {
				String oldKeyIdStr = BleUtils.bytesToHexString(connectResultMsg.token);
				Logger.log("原钥匙ID" + oldKeyIdStr);
				oldKeyEdit.setText(oldKeyIdStr);
			}
		}
	}
}
