/*
 * Changes the gateway's remote password over Bluetooth. okAction checks that all three fields hold
 * 8–12 characters and that the two new entries match. It then puts the new password in a
 * LabelPacket, encrypts it with a key that encryptRemotePwd derives from the old password, and
 * sends it as opcode 10. On a 0x05 reply the new password is stored, the device key is rebuilt,
 * the device is saved and the server connection is restarted.
 */
package com.core.activity.remote.gateway;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.at.lock.R;
import com.core.activity.BaseBTActivity;

import unnamed.BleUtils;
import unnamed.CryptoUtil;
import unnamed.LabelPacket;
import unnamed.Message2;
import unnamed.ResponsePacket;

public class GatewayPwdActivity extends BaseBTActivity implements View.OnClickListener 
{
	private EditText oldPwdEdit;
	private EditText newPwdEdit;
	private EditText confirmPwdEdit;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_gateway_pwd);
		
		findViewById(R.id.back).setOnClickListener(this);
		
		oldPwdEdit = (EditText) findViewById(R.id.edit_old_pwd);
		newPwdEdit = (EditText) findViewById(R.id.edit_new_pwd);
		confirmPwdEdit = (EditText) findViewById(R.id.edit_new_pwd2);

	}
	
	
	@Override
	public void onResume() {
		super.onResume();

		// The old-password field is filled with the stored password, so usually only the new one
		// needs typing.
		oldPwdEdit.setText(app.primaryDevice.remotePwd);
		 
		bleManager.startKeyBExchange();
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}
	
	public void okAction(View v) {
		
		String old = oldPwdEdit.getText().toString();
		
		String pwd0 = newPwdEdit.getText().toString();
		String pwd1 = confirmPwdEdit.getText().toString();

		// Each field is checked on its own; the first one out of range shows the dialog and stops
		// the send.
		if(old.length() < 8 || old.length() > 12) {
			super.showTipDialog("请输入8-12位密码");
			return;
		}
		
		if(pwd0.length() < 8 || pwd0.length() > 12) {
			super.showTipDialog("请输入8-12位密码");
			return;
		}

		if(pwd1.length() < 8 || pwd1.length() > 12) {
			super.showTipDialog("请输入8-12位密码");
			return;
		}
		
		if(!pwd0.equals(pwd1)) {
			super.showTipDialog("两次输入的新密码不一致");
			return;
		}

		LabelPacket packet0 = new LabelPacket();
		packet0.label = pwd0;

		// Unlike the other gateway requests, which use keyC, the key here is derived from the old
		// password as typed.
		byte[] p1 = CryptoUtil.encrypt(packet0.toBytes(), app.primaryDevice.encryptRemotePwd(old));
		
		ResponsePacket packet = new ResponsePacket();
		packet.opcode = 10;
		packet.nonce = p1;
		
		bleManager.sendRequest(packet);
	}

	
	@Override
	public void onMessageReceived(Message2 msg)
	{
		super.onMessageReceived(msg);
		
		if (msg instanceof ResponsePacket)
		{
			ResponsePacket payload = (ResponsePacket) msg;
			
			// Every ResponsePacket is logged before its opcode is checked.
			BleUtils.logMessage("修改网关密码，返回信息-->" + payload.describeResult());
			
			if (payload.opcode == 10) {
				if (payload.resultCode == 0x05) {
					// 修改成功，保存新密码。
					app.primaryDevice.remotePwd = newPwdEdit.getText().toString();
					// buildKey runs after remotePwd is updated, so the rebuilt key uses the new
					// password before the device is saved.
					app.primaryDevice.buildKey();
					app.saveDevice(app.primaryDevice);
					
					// Logs out, then connects again; the server handshake logs in anew.
					netManager.reconnect();
					
					super.showTip("修改成功");
				}
				else {
					super.showTipDialog(String.format("错误码0x%02X", payload.resultCode));
				}	
			}
			else {
				// ResponsePackets for other opcodes are also shown as errors with their result
				// code.
				super.showTipDialog(String.format("错误码0x%02X", payload.resultCode));
			}
		}
	}

}
