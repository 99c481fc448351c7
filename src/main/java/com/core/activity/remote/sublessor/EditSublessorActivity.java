/*
 * Creates or edits one delegate record, reusing the GrantActivity form with its own labels and
 * with time selection turned on in both date pickers. loadSavedInfo fills the form from
 * app.serverInfo only when app.isEditing is set, and the list screen sets both before opening this
 * activity. submit checks the input, writes the values into that same app.serverInfo object and
 * sends it to the server as a packet.
 */
package com.core.activity.remote.sublessor;

import android.os.Bundle;

import com.core.activity.remote.grant.GrantActivity;

import java.util.Date;

import unnamed.BleUtils;
import unnamed.HeartbeatAck;
import unnamed.OleDateUtils;
import unnamed.RoomInfo2;
import unnamed.TextUtils2;

public class EditSublessorActivity extends GrantActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleView.setText("授权管理");
		phoneLabel.setText("被授权人的手机号码");
		nameLabel.setText("姓名");
		startLabel.setText("开始时间");
		endLabel.setText("结束时间");
		startPicker.setShowTime(true);
		endPicker.setShowTime(true);
	}
	
	@Override
	public void loadSavedInfo() {
		if (app.serverInfo != null && app.isEditing) {
			phoneEdit.setText(app.serverInfo.mobile);
			nameEdit.setText(app.serverInfo.ownerName);
			// Dates are formatted with getDatePattern so that submit can parse the text back with
			// the same pattern.
			startDateView.setText(OleDateUtils.formatDate(app.serverInfo.startTime, this.getDatePattern()));
			endDateView.setText(OleDateUtils.formatDate(app.serverInfo.endTime, this.getDatePattern()));
		}
	}
	
	@Override
	public void submit() {	
		String phone = phoneEdit.getText().toString();
		String name = nameEdit.getText().toString();
		if (!BleUtils.isPhoneNumber(phone)) {
			super.showTip("请输入手机号码");
			return;
		}
		if (name.length() == 0) {
			super.showTip("请输入姓名");
			return;
		}
		// Both fields are parsed with "yyyy/MM/dd HH:mm". Equal start and end times pass, because
		// only a start strictly later than the end is rejected.
		Date start = TextUtils2.parseDate(startDateView.getText().toString(), this.getDatePattern());
		Date end = TextUtils2.parseDate(endDateView.getText().toString(), this.getDatePattern());
		if (start.getTime() > end.getTime()) {
			super.showTip("开始时间不能晚于结束时间");
			return;
		}
		// The shared app.serverInfo object is changed in place, so when editing, the list entry it
		// came from changes too.
		RoomInfo2 sublessor = this.app.serverInfo;
		sublessor.startTime = start;
		sublessor.endTime = end;			
		sublessor.roomLock = this.app.primaryDevice.deviceUuid;
		sublessor.roomName = this.app.primaryDevice.getDisplayName();
		sublessor.ownerName = name;
		sublessor.mobile = phone;
		try {			
			HeartbeatAck packet = new HeartbeatAck();
			// 0x11 is the same version that SublessorActivity.handlePageResponse accepts for
			// record pages.
			packet.version = 0x11;
			packet.payload = sublessor.toText().getBytes("utf-8");
			packet.counter = app.primaryDevice.getDeviceNo();		
			this.netManager.send(packet);					
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String getDatePattern() {
		return "yyyy/MM/dd HH:mm";
	}

	/**
	 * This hook and persistGrant have empty bodies, so the GrantActivity behaviour for them does
	 * nothing on this screen.
	 */
	@Override
	public void loadGuestByPhone(String phone) {
		//do nothing
		
	}

	@Override
	public void persistGrant() {
		//do nothing	
	}
	
}
