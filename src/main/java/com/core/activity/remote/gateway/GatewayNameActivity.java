/*
 * Renames the gateway over Bluetooth. onResume fills the field with the stored name and starts the
 * key B exchange. okAction checks for 1–12 characters, encrypts a ShortTextPacket with
 * primaryDevice.keyC, wraps it as opcode 14 and sends it. pendingName holds the requested name
 * until an opcode-14 reply with result 0x05 arrives; the name is then copied into the device and
 * saved.
 */
package com.core.activity.remote.gateway;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.at.lock.R;
import com.core.activity.BaseBTActivity;

import unnamed.CryptoUtil;
import unnamed.Message2;
import unnamed.ResponsePacket;
import unnamed.ShortTextPacket;

public class GatewayNameActivity extends BaseBTActivity implements View.OnClickListener 
{
	private EditText nameEdit;
	
	/**
	 * Null until the first okAction. It keeps the name that was actually sent, so the save uses
	 * that name and not whatever the field holds when the reply arrives.
	 */
	private String pendingName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_gateway_name);
		
		findViewById(R.id.back).setOnClickListener(this);
		
		nameEdit = (EditText) findViewById(R.id.edit_gateway_name);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();

		nameEdit.setText(app.primaryDevice.name);		
		 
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
		
		String name = nameEdit.getText().toString();

		// length() counts UTF-16 chars, so twelve Chinese characters pass and thirteen fail.
		if(name.length() < 1 || name.length() > 12) {
			super.showTipDialog("请输入1-12字符");
			return;
		}
		
		ShortTextPacket packet0 = new ShortTextPacket();
		packet0.text = name;
		// Set before sending so the reply handler has the name to save.
		pendingName = name;
		
		byte[] p1 = CryptoUtil.encrypt(packet0.toBytes(), app.primaryDevice.keyC);
		
		ResponsePacket packet = new ResponsePacket();
		packet.opcode = 14;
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
			
			if (payload.opcode == 14) {
				// 0x05 is the success code, as on the other gateway screens.
				if (payload.resultCode == 0x05) {
					if (pendingName != null) {
						app.primaryDevice.name = pendingName;
						app.saveBoundDevice();
					}
					super.showTip("修改成功");
				}
				else {
					super.showTipDialog(String.format("错误码0x%02X", payload.resultCode));
				}	
			}
			else {
				// A ResponsePacket for any other opcode is also reported as an error with its
				// result code.
				super.showTipDialog(String.format("错误码0x%02X", payload.resultCode));
			}
		}
	}

}
