/*
 * Gathers the gateway's Bluetooth commands on one screen. Each button builds a small packet,
 * encrypts its bytes with primaryDevice.keyC, wraps it in a ResponsePacket under its own opcode
 * and sends it. onResume shows the stored gateway data and starts the key B exchange.
 * onMessageReceived answers a RandomKeyMessage with a UUID query for device 1 and shows every
 * ResponsePacket's result, with details for some opcodes, in a dialog. The key field links two
 * commands: the uuid from the latest opcode-15 reply is what bind and unbind send as keyBytes.
 */
package com.core.activity.remote.gateway;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseBTActivity;

import unnamed.BleUtils;
import unnamed.ChunkedTextPacketA;
import unnamed.ChunkedTextPacketB;
import unnamed.CryptoUtil;
import unnamed.KeyPacket;
import unnamed.Message2;
import unnamed.ModePacket;
import unnamed.NamePacket;
import unnamed.RandomKeyMessage;
import unnamed.ResponsePacket;
import unnamed.SerialPacket;
import unnamed.SessionKeyPacket;
import unnamed.ShortTextPacket;
import unnamed.StatusPacket;

public class GatewaySettingsActivity extends BaseBTActivity implements View.OnClickListener 
{

	// 管理密码
	public EditText pwdEdit;

	// 网关名称
	public EditText nameEdit;

	// 获取设备UUID
	public EditText uuidDeviceIdEdit;

	// 获取设备名称
	public EditText nameDeviceIdEdit;

	// 设置WIFI账号
	public EditText ssidEdit;

	// 设置WIFI密码
	public EditText wifiPwdEdit;

	// 绑定和解绑的设备ID
	public EditText bindingDeviceIdEdit;
	
	// 密钥A
	public TextView keyaView;

	// 网关ID
	public TextView uuidView;

	// 网关IMEI号
	public TextView imeiView;

	// 网关DEVNO号
	public TextView devNoView;

	/**
	 * 16 bytes, replaced by the uuid of each opcode-15 reply and sent unchanged by
	 * sendBindingRequest.
	 */
	private byte[] key = new byte[16];

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_gateway_settings);
		
		findViewById(R.id.back).setOnClickListener(this);
		
		findViewById(R.id.btn_check_pwd).setOnClickListener(this);
		findViewById(R.id.btn_update_name).setOnClickListener(this);
		findViewById(R.id.btn_get_device_uuid).setOnClickListener(this);
		findViewById(R.id.btn_get_device_name).setOnClickListener(this);
		findViewById(R.id.btn_get_device_list).setOnClickListener(this);
		findViewById(R.id.btn_update_ssid).setOnClickListener(this);
		findViewById(R.id.btn_update_wifi_pwd).setOnClickListener(this);
		findViewById(R.id.btn_get_snr).setOnClickListener(this);
		findViewById(R.id.btn_unbinding).setOnClickListener(this);
		findViewById(R.id.btn_binding).setOnClickListener(this);

		pwdEdit = (EditText) findViewById(R.id.edit_pwd);
		nameEdit = (EditText) findViewById(R.id.edit_name);
		
		uuidDeviceIdEdit = (EditText) findViewById(R.id.edit_device_id_for_uuid);
		nameDeviceIdEdit = (EditText) findViewById(R.id.edit_device_id_for_name);
		
		ssidEdit = (EditText) findViewById(R.id.edit_ssid);
		wifiPwdEdit = (EditText) findViewById(R.id.edit_wifi_pwd);
		
		bindingDeviceIdEdit = (EditText) findViewById(R.id.edit_device_id_for_binding);
		keyaView = (TextView) findViewById(R.id.tv_keya);

		uuidView = (TextView) findViewById(R.id.tv_gateway_uuid);
		imeiView = (TextView) findViewById(R.id.tv_imei);
		devNoView = (TextView) findViewById(R.id.tv_dev_no);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();

		pwdEdit.setText(app.primaryDevice.remotePwd);
		nameEdit.setText(app.primaryDevice.name);
		keyaView.setText(BleUtils.bytesToHexString(app.primaryDevice.lockKeyA));
		uuidView.setText(app.primaryDevice.deviceUuid);
		imeiView.setText(app.primaryDevice.pairCode);
		devNoView.setText(app.primaryDevice.getDeviceNo() + "");
		 
		// The key exchange is started again on every resume.
		bleManager.startKeyBExchange();
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.btn_check_pwd:
			onHidden();
			break;
		case R.id.back:
			finish();
			break;
		case R.id.btn_update_name:
			updateName();
			break;
		case R.id.btn_get_device_uuid:
			getDeviceUuid();
			break;
		case R.id.btn_get_device_name:
			getDeviceName();
			break;
		case R.id.btn_get_device_list:
			getDeviceList();
			break;
		case R.id.btn_update_ssid:
			updateSsid();
			break;
		case R.id.btn_update_wifi_pwd:
			updateWifiPwd();
			break;
		case R.id.btn_get_snr:
			getSnr();
			break;
		case R.id.btn_unbinding:
			unbind();
			break;
		case R.id.btn_binding:
			bind();
			break;
		default:
			break;
		}
	}

	private void onHidden() 
	{
		String pwd = pwdEdit.getText().toString();

		// Same 8–12 character rule as the password screen.
		if(pwd.length() < 8 || pwd.length() > 12) {
			super.showTipDialog("请输入8-12位密码");
			return;
		}
		
		NamePacket packet0 = new NamePacket();
		packet0.name = pwd;

		// The password travels in the name field of a NamePacket.
		byte[] p1 = CryptoUtil.encrypt(packet0.toBytes(), app.primaryDevice.keyC);
		
		ResponsePacket packet = new ResponsePacket();
		packet.opcode = 9;
		packet.nonce = p1;
		
		bleManager.sendRequest(packet);
	}
	
	/**
	 * Sends the same opcode-14 request as GatewayNameActivity, but the reply handler here only
	 * shows the result and doesn't change the stored name.
	 */
	private void updateName() {
		
		String name = nameEdit.getText().toString();

		if(name.length() < 1 || name.length() > 12) {
			super.showTipDialog("请输入1-12字符");
			return;
		}
		
		ShortTextPacket packet0 = new ShortTextPacket();
		packet0.text = name;
		
		byte[] p1 = CryptoUtil.encrypt(packet0.toBytes(), app.primaryDevice.keyC);
		
		ResponsePacket packet = new ResponsePacket();
		packet.opcode = 14;
		packet.nonce = p1;
		
		bleManager.sendRequest(packet);	
	}

	private void getDeviceUuid() 
	{
		String deviceId = uuidDeviceIdEdit.getText().toString();
		
		// isByteValue gates the parse. The value goes through short and is cast to byte, so 200
		// becomes -56, which has the same bits as 0xC8.
		if(!BleUtils.isByteValue(deviceId)) {
			super.showTipDialog("请输入1-255之间的数字");
			return;
		}
		
		byte id = (byte)Short.parseShort(deviceId);
		
		sendDeviceUuidRequest(id);
	}

	/**
	 * Kept separate because the RandomKeyMessage handler also calls it with device 1.
	 */
	private void sendDeviceUuidRequest(byte id) 
	{
		SessionKeyPacket packet0 = new SessionKeyPacket();
		packet0.deviceId = id;
		
		byte[] p1 = CryptoUtil.encrypt(packet0.toBytes(), app.primaryDevice.keyC);
		
		ResponsePacket packet = new ResponsePacket();
		packet.opcode = 15;
		packet.nonce = p1;
		
		bleManager.sendRequest(packet);
	}

	private void getDeviceName() 
	{
		String deviceId = nameDeviceIdEdit.getText().toString();
		
		if(!BleUtils.isByteValue(deviceId)) {
			super.showTipDialog("请输入1-255之间的数字");
			return;
		}
		
		byte id = (byte)Short.parseShort(deviceId);
		
		ModePacket packet0 = new ModePacket();
		packet0.deviceId = id;

		byte[] p1 = CryptoUtil.encrypt(packet0.toBytes(), app.primaryDevice.keyC);
		
		ResponsePacket packet = new ResponsePacket();
		packet.opcode = 17;
		packet.nonce = p1;
		
		bleManager.sendRequest(packet);
	}

	private void getDeviceList() 
	{
		// This request takes no input; an empty SerialPacket is encrypted and sent.
		SerialPacket packet0 = new SerialPacket();

		byte[] p1 = CryptoUtil.encrypt(packet0.toBytes(), app.primaryDevice.keyC);
		
		ResponsePacket packet = new ResponsePacket();
		packet.opcode = 16;
		packet.nonce = p1;
		
		bleManager.sendRequest(packet);
	}

	private void updateSsid() {
		
		String ssid = ssidEdit.getText().toString();

		// An empty SSID shows a short tip, not a dialog, and sends nothing. The WiFi password
		// below follows the same rule.
		if(ssid.length() == 0) {
			super.showTip("请输入WIFI SSID");
		}
		else {
			ChunkedTextPacketA packet0 = new ChunkedTextPacketA();
			packet0.text = ssid;
			
			byte[] p1 = CryptoUtil.encrypt(packet0.toBytes(), app.primaryDevice.keyC);
			
			ResponsePacket packet = new ResponsePacket();
			packet.opcode = 11;
			packet.nonce = p1;
			
			bleManager.sendRequest(packet);
		}
	}

	private void updateWifiPwd() {
		
		String pwd = wifiPwdEdit.getText().toString();

		if(pwd.length() == 0) {
			super.showTip("请输入WIFI密码");
		}
		else {
			ChunkedTextPacketB packet0 = new ChunkedTextPacketB();
			packet0.text = pwd;
			
			byte[] p1 = CryptoUtil.encrypt(packet0.toBytes(), app.primaryDevice.keyC);
			
			ResponsePacket packet = new ResponsePacket();
			packet.opcode = 12;
			packet.nonce = p1;
			
			bleManager.sendRequest(packet);
		}
	}

	private void getSnr() 
	{
		StatusPacket packet0 = new StatusPacket();

		byte[] p1 = CryptoUtil.encrypt(packet0.toBytes(), app.primaryDevice.keyC);
		
		ResponsePacket packet = new ResponsePacket();
		packet.opcode = 19;
		packet.nonce = p1;
		
		bleManager.sendRequest(packet);
	}

	private void bind() {
		sendBindingRequest(true);
	}

	private void unbind() {
		sendBindingRequest(false);
	}

	/**
	 * Bind and unbind share this path: onoff goes into encrypted, the typed id into commandCode,
	 * and the last received uuid into keyBytes.
	 */
	private void sendBindingRequest(boolean onoff) 
	{
		String deviceId = bindingDeviceIdEdit.getText().toString();
		
		if(!BleUtils.isByteValue(deviceId)) {
			super.showTipDialog("请输入1-255之间的数字");
			return;
		}
		
		byte id = (byte)Short.parseShort(deviceId);
		
		KeyPacket packet0 = new KeyPacket();
		packet0.encrypted = onoff;
		packet0.commandCode = id;
		packet0.keyBytes = key;

		byte[] p1 = CryptoUtil.encrypt(packet0.toBytes(), app.primaryDevice.keyC);
		
		ResponsePacket packet = new ResponsePacket();
		packet.opcode = 18;
		packet.nonce = p1;
		
		bleManager.sendRequest(packet);
	}

	@Override
	public void onMessageReceived(Message2 msg)
	{
		super.onMessageReceived(msg);
		
		if (msg instanceof RandomKeyMessage)
		{
			// Every RandomKeyMessage triggers a UUID query for device 1, so key is filled without
			// a button press.
			sendDeviceUuidRequest((byte)1);
		}
		else if (msg instanceof ResponsePacket)
		{
			ResponsePacket payload = (ResponsePacket) msg;
			
			// Stays empty for opcodes that have no case below, such as 9, 11, 12, 14 and 18.
			String details = "";
			
			switch (payload.opcode) {
			case 9:
				// 验证管理密码
				if (payload.resultCode == 0x05) 
				{
					// 验证成功后登录服务器
					netManager.login();
				}
				break;
			case 15:
				// 获取设备UUID
				key = payload.uuidResult.uuid;
				details = BleUtils.bytesToHexString(key);
				break;
			case 16:
				// 获取设备列表
				details = BleUtils.bytesToHexString(payload.deviceList.ids);
				break;
			case 17:
				// 获取设备名称
				details = payload.deviceName.name;
				break;
			case 19:
				// 获取状态信息
				details = new StringBuffer()
				.append("SNR = " + payload.statusInfo.snr + "\n")
				.append("注册激活状态 = " + payload.statusInfo.activated + "\n")
				.append("连接服务器 = " + payload.statusInfo.serverConnected + "\n")
				.append("校验状态 = " + payload.statusInfo.verified)
				.toString();
				break;
			}
			
			// Every ResponsePacket ends in this dialog, including opcode 9 after login has been
			// started.
			super.showTipDialog(payload.describeResult() + "\n" + details);
		}
		
	}

}
