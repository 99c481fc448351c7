/*
 * Screen for a lock's remote-authorization settings: an on/off switch, a password popup, a
 * buffer-days field and eleven selectable day slots. User changes go to the lock through
 * bleManager, as a UserRecordMessage (type 2 for the day slot, type 3 for buffer days) or a lock
 * string for the password. The password, day-slot and disable paths first call clearGrantPhones,
 * which resets user slots 18 to 39, re-adds server grants for the phones found there and in
 * historyNames, and empties the stored GrantPhones file. onMessageReceived treats a
 * UserRecordMessage with count 0x55 as success. A RandomKeyMessage starts an encrypted opcode 0x06
 * request for users 19 to 40, repeated while the lock answers 0x08. onPacket handles the
 * downloaded base file and refreshes the form.
 */
package com.core.activity.remote.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseBTActivity;

import java.util.ArrayList;

import unnamed.BleUtils;
import unnamed.ByteUtils;
import unnamed.BindDeviceUserRequest;
import unnamed.CardholderRecord;
import unnamed.CryptoUtil;
import unnamed.FileChunkSyncPacket;
import unnamed.LockDevice;
import unnamed.Message2;
import unnamed.PayloadCodec;
import unnamed.PayloadPacket;
import unnamed.QueryObjectMessage;
import unnamed.RandomKeyMessage;
import unnamed.ResponsePacket;
import unnamed.TextUtils2;
import unnamed.UserAccountFull;
import unnamed.UserRangeCommand;
import unnamed.UserRecordMessage;

public class RemoteSettingsActivity extends BaseBTActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private Switch enableSwitch;
	private TextView pwdText;
	private EditText editDays;
	/**
	 * Index into imageChecks, copied from rentMode in refreshSettings; values outside 0 to 10
	 * leave every slot shown as off.
	 */
	private byte selectedDay;
	
	private EditText editPwd1;
	private EditText editPwd2;
	private PopupWindow pwdPopup;
	
	private String savedPassword = "";
	
	/**
	 * Set when the user confirms turning remote authorization off. When the lock later reports
	 * that all tenants were deleted (opcode 0x06, result 0x05), resetLockString is sent once and
	 * the flag is cleared. onResume and switching on also clear it.
	 */
	private boolean pendingDisable = false;
	private boolean pwdChanging = false;
	
	/**
	 * Each edit to the buffer-days field ends in sendBufferDays, so typing "12" sends one message
	 * after "1" and another after "12".
	 */
	private TextWatcher daysWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// This only warns; the edit still goes through, and sendBufferDays repeats the hasKey
			// check so nothing is sent without a key.
			if(!app.primaryDevice.hasKey()) {
			    hideKeyboard();
				showBriefTip("远程授权关闭，不可操作");
				return ;
			}
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			sendBufferDays();
		}
	};
	
	/**
	 * These start empty and are replaced by eleven-element arrays in onHidden, which must run
	 * before refreshWeekIcons touches them.
	 */
	private View[] layoutChecks = new View[] { };
	private ImageView[] imageChecks = new ImageView[] { };
	
	/**
	 * 门锁密钥
	 */
	private byte[] cipherKey = app.primaryDevice.keyC;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_settings);

		// onHidden binds every view and listener, so it must follow setContentView.
		onHidden();
	}

	private void onHidden() {
		int[] imgIds = new int[] {
                R.id.img_check0,
                R.id.img_check1,
                R.id.img_check2,
                R.id.img_check3,
                R.id.img_check4,
                R.id.img_check5,
                R.id.img_check6,
                R.id.img_check7,
                R.id.img_check8,
                R.id.img_check9,
                R.id.img_check10,
        };

		int[] layoutIds = new int[] {
				R.id.layout_check0,
				R.id.layout_check1,
				R.id.layout_check2,
				R.id.layout_check3,
				R.id.layout_check4,
				R.id.layout_check5,
				R.id.layout_check6,
				R.id.layout_check7,
				R.id.layout_check8,
				R.id.layout_check9,
				R.id.layout_check10,
		};
		
		imageChecks = new ImageView[imgIds.length];
		layoutChecks = new View[layoutIds.length];
		
		// imgIds and layoutIds are parallel, so index i in both belongs to the same day slot. The
		// loop walks imgIds.length, so both arrays must keep the same length.
		for(int i = 0; i < imgIds.length; i++) {
			final ImageView v1 = findViewById(imgIds[i]);
			imageChecks[i] = v1;
			
			final View v2 = findViewById(layoutIds[i]);
			v2.setOnClickListener(this);
			layoutChecks[i] = v2;
		}

		enableSwitch = findViewById(R.id.switch_enable);
        pwdText = findViewById(R.id.edit_pwd);
		editDays = findViewById(R.id.edit_days);

		enableSwitch.setOnCheckedChangeListener(this);
		editDays.addTextChangedListener(daysWatcher);
		pwdText.setOnClickListener(this);
		editDays.setOnClickListener(this);
		// The keyboard's Done action also sends the buffer days. Returning false lets the default
		// editor handling continue.
		editDays.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    sendBufferDays();
                }
                return false;
            }
        });
		findViewById(R.id.back).setOnClickListener(this);
		
	    initPopup();
	}
	
	private void initPopup() {
        LayoutInflater inflater = LayoutInflater.from(this);
        
        View view = inflater.inflate(R.layout.remote_pwd_settings_pop_view, null);
        
        editPwd1 = view.findViewById(R.id.edit_pwd1);
        editPwd2 = view.findViewById(R.id.edit_pwd2);
        
        View cancel = view.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(this);
        
        View ok = view.findViewById(R.id.btn_ok);
        ok.setOnClickListener(this);
        
        // The popup covers the whole screen and is focusable so its two password fields can take
        // keyboard input.
        pwdPopup = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
        pwdPopup.setTouchable(true);
        pwdPopup.setFocusable(true);
        pwdPopup.setOutsideTouchable(true);
	}
	
	private void refreshSettings() {
		selectedDay = app.primaryDevice.rentMode;
		
		// The watcher is detached while the text is set from code; otherwise every refresh would
		// send a type-3 message to the lock.
		editDays.removeTextChangedListener(daysWatcher);
		editDays.setText("" + (int)app.lockStatus.bufferDays);
		editDays.addTextChangedListener(daysWatcher);
		
		// show switch state in form
		enableSwitch.setOnCheckedChangeListener(null);
		// The switch listener is detached around setChecked, so restoring the state opens neither
		// the password popup nor the disable dialog.
		enableSwitch.setChecked(app.primaryDevice.hasKey());
		enableSwitch.setOnCheckedChangeListener(this);
		
		refreshWeekIcons();
	}
	
	private void refreshWeekIcons() {
		for(int i = 0; i < imageChecks.length; i++) {
			imageChecks[i].setImageResource(R.drawable.week_off);
		}
		
		// For example, a rentMode of 11 or -1 leaves every icon off.
		if(selectedDay < 0 || selectedDay >= imageChecks.length) {
			// no weekdays
		}
		else {
			imageChecks[selectedDay].setImageResource(R.drawable.week_on);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		pendingDisable = false;

        // The connection warnings do not stop the rest of onResume.
        if (!netManager.isConnected())
            super.showTipDialog("连接服务器失败，请检查网络设置");
        else if (!netManager.loggedIn)
            super.showTipDialog("登录服务器失败，请检查网络设置");
		
		// Without a UUID, the lock is queried over Bluetooth with queryType 10. Otherwise the
		// device is synced from the server, and the resulting FileChunkSyncPacket reaches
		// onPacket.
		if(app.primaryDevice.deviceUuid == null || app.primaryDevice.deviceUuid.isEmpty()) {
			QueryObjectMessage m1 = new QueryObjectMessage();
			m1.queryType = 10;
			bleManager.sendRequest(m1);
		}
		else {
            netManager.syncDevice(app.primaryDevice.deviceUuid);
		}
		
		refreshSettings();

		bleManager.stopScan();
		app.saveDevice(app.primaryDevice);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		bleManager.stopScan();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		if(isChecked) {
			pendingDisable = false;
			
			// An all-zero lockKeyA means the base file is not loaded yet. The switch is reset to
			// the device's current key state, the sync is requested again, and no popup opens.
			if(BleUtils.isAllZero(app.primaryDevice.lockKeyA)) {
				refreshSettings();
				
		        netManager.syncDevice(app.primaryDevice.deviceUuid);
				super.showTipDialog("未下载到门锁基础文件，请重试");
				return ;
			}
			
			// Switching on only opens the password popup; the change reaches the lock once
			// savePassword succeeds.
			if(!pwdPopup.isShowing()) {
				View content = getWindow().getDecorView().findViewById(android.R.id.content);
				pwdPopup.showAtLocation(content, Gravity.CENTER, 0, 0);
			}
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("提示");
			builder.setMessage("关闭远程授权将导致所有远程授权用户(包括租客、访客等)被删除，并且无法远程重新开启");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// On confirm, a device that has a key gets its grants cleared, its remote
					// password emptied and saved, and a key B exchange started. The tip is shown
					// in both cases.
					pendingDisable = true;
					pwdChanging = false;
					cipherKey = app.primaryDevice.keyC;
					
					if(app.primaryDevice.hasKey()) {
						clearGrantPhones();
						app.primaryDevice.remotePwd = "";
						app.saveRemotePassword(app.primaryDevice);
						
						bleManager.startKeyBExchange();
					}
					
					showTipDialog("远程授权已关闭，不可操作，如需设置，请开启远程授权并设置密码");
				}
			});

			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The switch already shows off at this point, so refreshSettings puts it back
					// to the device's key state.
					refreshSettings();
				}
			});

			builder.show();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.edit_pwd:
			if(!enableSwitch.isChecked()) {
				super.showTipDialog("远程授权关闭，不可操作");
				return ;
			}
			
			if(!pwdPopup.isShowing()) {
				View content = getWindow().getDecorView().findViewById(android.R.id.content);
				pwdPopup.showAtLocation(content, Gravity.CENTER, 0, 0);
			}
			break;
		case R.id.edit_days:
			// Without a key the tap only warns and hides the keyboard; the field itself stays
			// usable.
			if(!app.primaryDevice.hasKey()) {
			    hideKeyboard();
				super.showTipDialog("远程授权关闭，不可操作");
			    return ;
			}
			break;
		case R.id.layout_check0:
			// Each layout sets selectedDay to its own position, 0 to 10, matching imageChecks.
			selectedDay = 0;
			selectDay();
			break;
		case R.id.layout_check1:
			selectedDay = 1;
			selectDay();
			break;
		case R.id.layout_check2:
			selectedDay = 2;
			selectDay();
			break;
		case R.id.layout_check3:
			selectedDay = 3;
			selectDay();
			break;
		case R.id.layout_check4:
			selectedDay = 4;
			selectDay();
			break;
		case R.id.layout_check5:
			selectedDay = 5;
			selectDay();
			break;
		case R.id.layout_check6:
			selectedDay = 6;
			selectDay();
			break;
		case R.id.layout_check7:
			selectedDay = 7;
			selectDay();
			break;
		case R.id.layout_check8:
			selectedDay = 8;
			selectDay();
			break;
		case R.id.layout_check9:
			selectedDay = 9;
			selectDay();
			break;
		case R.id.layout_check10:
			selectedDay = 10;
			selectDay();
			break;
			
		case R.id.btn_cancel:
			pwdPopup.dismiss();
			refreshSettings();
			break;
		case R.id.btn_ok:
			// savePassword may return early and leave the popup open on invalid input;
			// refreshSettings runs either way.
			savePassword();
			refreshSettings();
			break;
		}
	}

	private void savePassword() {
		String s1 = editPwd1.getText().toString();
		String s2 = editPwd2.getText().toString();
		
		// The checks run in order: the two entries must match, the length must be 8 to 12
		// inclusive, and isWeakDigits must reject it. For example, "1234567" fails the length
		// check.
		if(!s1.equals(s2)) {
			super.showTip("两次输入的密码不一致");
			return ;
		}
		
		if(s2.length() < 8 || s2.length() > 12) {
			super.showTip("请输入8-12位密码");
			return ;
		}
		
		if(TextUtils2.isWeakDigits(s2)) {
			super.showTip("密码太简单了");
			return ;
		}
		
		pwdChanging = true;
		
		// close change popup
        hideKeyboard();
		pwdPopup.dismiss();
		
		// store new password and rebuild cipher key
		savedPassword = s2;
		app.primaryDevice.remotePwd = s2;
		// cipherKey is rebuilt after remotePwd and retryCount are updated; requestRemoteData
		// encrypts with this key.
		app.primaryDevice.retryCount = app.primaryDevice.lockMode;
		this.cipherKey = app.primaryDevice.buildKey();
		
		clearGrantPhones();

		// send set remote password message
		bleManager.setLockString(s2);
		
		// reset password text to empty
		editPwd1.setText("");
		editPwd2.setText("");
	}
	
	private void selectDay() {
        // The derived value is compared before and after rentMode changes. If it is unchanged, 0x07
        // is sent first so that the lock still sees a change.
        byte day1 = app.primaryDevice.getRentType();
		app.primaryDevice.rentMode = selectedDay;
        byte day2 = app.primaryDevice.getRentType();

        clearGrantPhones();

		// if the resulting value is unchanged, send 0x07 first and the selected day after a delay
		if(day1 == day2) {
			setWeekDay((byte)0x07);
			
			// The delayed task reads selectedDay when it runs 1500 ms later, so a newer tap within
			// that time sends the newer slot instead.
			handler2.postDelayed(new Runnable() {
				@Override
				public void run() {
					setWeekDay(selectedDay);
				}
			}, 1500);
		}
		else {
			setWeekDay(selectedDay);
		}
	}
	
	private void setWeekDay(byte day) {
		// rentMode keeps the slot, but the message carries the derived getRentType value, which is
		// also copied into settings and lockStatus. When selectDay passes 0x07, rentMode holds 7
		// until the delayed call.
		app.primaryDevice.rentMode = day;
        byte day1 = app.primaryDevice.getRentType();
        app.primaryDevice.settings.rentMode = day1;
        app.lockStatus.rentMode = day1;

		UserRecordMessage m = new UserRecordMessage();
		m.type = 2;
        m.flag = day1;
		bleManager.sendRequest(m);
		
		clearGrantPhones();
	}
	
	private void requestRemoteData() {
		UserRangeCommand r = new UserRangeCommand();

        // The lock is asked for users 19 through 40, encrypted with cipherKey and sent as opcode
        // 0x06; handleDeleteResult processes the answer.
        r.startUserId = 19;
		r.endUserId = 40;
		
        byte[] data = CryptoUtil.encrypt(r.toBytes(), cipherKey);
        
        ResponsePacket m = new ResponsePacket();
        m.opcode = 0x06;
        m.nonce = data;
        
        bleManager.sendRequest(m);
	}
	
	private void sendBufferDays() {
		if(!app.primaryDevice.hasKey()) {
			super.showTip("远程授权关闭，不可操作");
			return ;
		}

		String text = editDays.getText().toString();
		// Text outside 0 to 255 is rejected, so "300" never reaches the lock. Values from 128 to
		// 255 keep their bit pattern when cast to byte.
		if(!BleUtils.isByteValue(text)) {
			super.showTip("缓冲天数范围0-255");
			return ;
		}
		
		UserRecordMessage m = new UserRecordMessage();

		m.type = 3;
		m.flag = (byte)Integer.parseInt(text);
		
		bleManager.sendRequest(m);
	}

	@Override
	public void onMessageReceived(Message2 m) {
		super.onMessageReceived(m);
		
		if(m instanceof UserRecordMessage) {
			UserRecordMessage r = (UserRecordMessage)m;

            // count 0x55 marks success. A type-2 reply resets and clears the app settings. A
            // type-5 reply saves the password, requests user info, continues the key B exchange if
            // the switch is on, and grants the configured mobile. Every success saves the lock
            // settings.
            if(r.count == 0x55) {
				if(r.type == 2) {
                    app.resetSettings();
					app.clearSettings();
				}
				else if(r.type == 5) {
					app.saveRemotePassword(app.primaryDevice);
					
					netManager.requestUserInfo();
					
					if(enableSwitch.isChecked()) {
						bleManager.startKeyBExchange();
					}
					
					String phone = app.skConfig.mobile;
					netManager.addGrant(app.primaryDevice, phone);
				}

                bleManager.saveLockSettings(app.primaryDevice);
                super.showTip("设置成功");
			}
			else {
                super.showTipDialog("设置失败");
			}
		}
		else if(m instanceof PayloadPacket) {
			refreshSettings();
		}
		else if(m instanceof RandomKeyMessage) {
            requestRemoteData();
		}
		else if(m instanceof ResponsePacket) {
			ResponsePacket r = (ResponsePacket) m;
			handleDeleteResult(r);
		}
	}
	
    @Override
	public void onPacket(PayloadCodec msg) {
		super.onPacket(msg);

		if(msg instanceof BindDeviceUserRequest) {
			BindDeviceUserRequest r = (BindDeviceUserRequest)msg;
			BleUtils.logMessage(new StringBuffer()
            .append("设备Id=" + r.deviceId + "\n")
            .append("绑定序号=" + r.userId + "\n")
            .append("返回码=" + r.resultCode + "\n")
            .append("用户数量=" + r.count + "\n").toString());
		}
		else if(msg instanceof FileChunkSyncPacket) {
			FileChunkSyncPacket ur = (FileChunkSyncPacket)msg;

			if(app.primaryDevice == null)
				return ;
			
			if(ur.resultCode == 0) {
				// Only successful downloads of exactly 176 bytes whose url ends in LockItemBase
				// are applied. The form is refreshed after every FileChunkSyncPacket, including
				// failures.
				if(ur.data.length == 176 && ur.url.endsWith("LockItemBase")) {
					app.handleLockItemBase(ur);
				}
			}
			else {
				BleUtils.logMessage(String.format(
						"下载文件失败，错误码 = 0x%02X", ur.resultCode));
			}
			
			refreshSettings();
		}
	}
	
	private void handleDeleteResult(ResponsePacket r) {
		BleUtils.logMessage("r.remoteType = " + r.opcode + " r.RCode = " + r.resultCode);

		// Only opcode 0x06 is handled. 0x05 means deletion finished. 0x08 means the lock is still
		// deleting, so the request is repeated after 1000 ms until another code arrives.
		if(r.opcode == 0x06) {
			if(r.resultCode == 0x05) {
				BleUtils.logMessage("删除全部租客成功");
				
				if(pendingDisable) {
					pendingDisable = false;
					bleManager.resetLockString();
				}
				
				super.showTip("删除全部租客成功");
			}
			else if(r.resultCode == 0x08) {
				BleUtils.logMessage("正在删除租客 0x08");
				super.showTip("正在删除租客");
				
				handler2.postDelayed(new Runnable() {
					@Override
					public void run() {
						requestRemoteData();
					}
				}, 1000);
			}
			else {
				super.showAlert("删除租客失败", String.format("错误码0x%02X", r.resultCode));
			}
		}
	}
	
	private void clearGrantPhones() {
		LockDevice device = app.primaryDevice;
		ArrayList<String> list = new ArrayList<>();
		
		netManager.clearGrants(device.deviceUuid);

		// Slots 18 through 39 (22 slots) are reset. Phones that pass isPhoneNumber are collected
		// before each slot is replaced.
		for(int i = 18; i < 40; i++) {
			app.primaryDevice.lockStates[i] = new UserAccountFull();
			
			String phone = app.primaryDevice.keySlots[i].phone;
			if(BleUtils.isPhoneNumber(phone)) {
				list.add(phone);
			}
		
			device.keySlots[i] = new CardholderRecord();
		}
		
		// Phones from historyNames are appended only if they are not already collected, so each
		// phone is granted once.
		for(String phone: device.historyNames) {
			if(!list.contains(phone)) {
				list.add(phone);
			}
		}
		
		app.saveUsers(device);
		app.saveUserItems(device);
		
		// Server grants were cleared at the start of the method, and each collected phone is added
		// back here.
		for(String phone: list) {
			netManager.addGrant(device, phone);
		}
		
		// clear grant file
        try {
            // The history list is emptied before the file write. If the write fails, the exception
            // is only printed and the in-memory list stays cleared.
            app.primaryDevice.historyNames.clear();

            String filePath = device.deviceUuid + "/GrantPhones";
            app.storage.save(filePath, "".getBytes("utf-8"));
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
	}
}
