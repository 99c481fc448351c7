/*
 * Two switches choose whether NFC, fingerprint, both or neither are used for double verification
 * on the lock. On resume, both switches are set from app.lockStatus.doubleVerifyCode without
 * firing their listener. A user toggle sends both switch states through bleManager.setLockFlags,
 * unless bluetoothVersion is 255, in which case the switches revert and a tip is shown. A
 * ClosePacket reply with status 0x55 stores the new value in app.lockStatus; any other status
 * reverts the switches to the stored value.
 */
package com.core.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.at.lock.R;
import com.core.activity.BaseBTActivity;
import com.kyleduo.switchbutton.SwitchButton;

import unnamed.ClosePacket;
import unnamed.LockSettings;
import unnamed.Message2;
import unnamed.MessageListener;

/**
 * 双重验证方式选择
 */
public class DoubleVCodeTypeActivity extends BaseBTActivity implements View.OnClickListener {
	private SwitchButton nfcSwitch;
	
	private SwitchButton fingerprintSwitch;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_double_vcode_type);
		onHidden();
	}
	
	private void onHidden()
	{
		((ImageView)findViewById(R.id.back)).setOnClickListener(this);
		
		nfcSwitch = (SwitchButton)findViewById(R.id.switch_nfc);
		fingerprintSwitch = (SwitchButton)findViewById(R.id.switch_fp);
		
		nfcSwitch.setOnCheckedChangeListener(checkListener);
		fingerprintSwitch.setOnCheckedChangeListener(checkListener);
	}
	
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Switches are reloaded from app.lockStatus on each resume, before listening starts.
		refreshSwitches();
		bleManager.setResponseCallback((MessageListener) this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		bleManager.clearResponseCallback(this);
	}

	/** 根据门锁设置刷新开关状态（0:均关闭 1:指纹 2:NFC 3:NFC+指纹） */
	private void refreshSwitches() {
		LockSettings settings = app.lockStatus;
		// Clearing both first means a stored value outside 0–3 leaves both off; the no-event
		// setter avoids triggering checkListener, which would send a command.
		nfcSwitch.setCheckedNoEvent(false);
		fingerprintSwitch.setCheckedNoEvent(false);

		switch (settings.doubleVerifyCode) {
		case 0:
			nfcSwitch.setCheckedNoEvent(false);
			fingerprintSwitch.setCheckedNoEvent(false);
			break;
		case 1:
			fingerprintSwitch.setCheckedNoEvent(true);
			break;
		case 2:
			nfcSwitch.setCheckedNoEvent(true);
			break;
		case 3:
			nfcSwitch.setCheckedNoEvent(true);
			fingerprintSwitch.setCheckedNoEvent(true);
			break;
		}
	}
	
	/** 保存 */
	private void saveLockType() {
		LockSettings settings = app.lockStatus;
		int type = 0;
		// The switch states are read when the reply arrives. For example, NFC on and fingerprint
		// off gives type 2.
		if (nfcSwitch.isChecked() || fingerprintSwitch.isChecked()) {
			if (nfcSwitch.isChecked() && fingerprintSwitch.isChecked()) {
				type = 3;
			} else if (nfcSwitch.isChecked()) {
				type = 2;
			} else if (fingerprintSwitch.isChecked()) {
				type = 1;
			}
		}
		settings.doubleVerifyCode = (byte) type;
	}

	private void applyLockType() {
		// Both flags are sent on every change, not only the one that was toggled.
		bleManager.setLockFlags(nfcSwitch.isChecked(), fingerprintSwitch.isChecked());
	}
	
	private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton cb, boolean checked) {
			// Reverting uses refreshSwitches, whose no-event setters keep this listener from
			// firing again.
			if (app.lockStatus.bluetoothVersion == 255) {
				refreshSwitches();
				showBriefTip("该门锁不支持此功能");
			} else {
				applyLockType();
			}
		}
	};

	@Override
	public void onMessageReceived(Message2 msg) {
		if (msg instanceof ClosePacket) {
			ClosePacket cp = (ClosePacket) msg;
			if (cp.status == (byte) 0x55) {
				saveLockType();
				super.showBriefTip("设置成功");
			} else {
				// app.lockStatus was not changed, so this restores the switches to their state
				// before the toggle.
				refreshSwitches();
				super.showBriefTip("设置失败");
			}
		}
	}
}
