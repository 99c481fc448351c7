/*
 * Registers the primary lock with the server and then drives the Bluetooth key setup that follows.
 * onResume fills the form from app.primaryDevice. A tap on the register button makes onHidden
 * validate the four fields, pack them into a ProtocolMessage inside a DeviceDataRequest, and send
 * it through netManager. The server's answer comes back in onPacket, which stores the returned id
 * as deviceTime and starts key registration or key exchange on bleManager. The Bluetooth replies
 * in onMessageReceived continue that chain and end with an encrypted opcode 0x08 request, whose
 * ResponsePacket reports the final result.
 */
package com.core.activity.remote.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseBTActivity;

import unnamed.BleUtils;
import unnamed.CryptoUtil;
import unnamed.DeviceDataRequest;
import unnamed.KeyExchangePacket;
import unnamed.Message2;
import unnamed.PayloadCodec;
import unnamed.ProtocolMessage;
import unnamed.RandomKeyMessage;
import unnamed.ResponsePacket;
import unnamed.SessionKeyMessage;
import unnamed.TimedCodePacket;
import unnamed.UploadFilePacket;

public class DevRegActivity extends BaseBTActivity implements View.OnClickListener  {

    private EditText editDevCode;
    private EditText editLockUuid;
    private EditText editName;
    private EditText editShortName;
    private TextView tvDevUuid;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dev_reg);
		
	    View back = findViewById(R.id.back);
	    back.setOnClickListener(this);

        View btnReg = findViewById(R.id.btn_reg);
        btnReg.setOnClickListener(this);

        editDevCode = findViewById(R.id.edit_dev_code);
        editLockUuid = findViewById(R.id.edit_lock_uuid);
        editName = findViewById(R.id.edit_name);
        editShortName = findViewById(R.id.edit_short_name);
        tvDevUuid = findViewById(R.id.tv_dev_uuid);
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // The fields are refilled on every resume, so edits made before leaving the screen are
        // replaced by the device's stored values.
        editDevCode.setText(app.primaryDevice.deviceUuid);
        editLockUuid.setText(app.primaryDevice.deviceUuid);
        editName.setText(app.primaryDevice.deviceUuid);
        editShortName.setText(app.primaryDevice.getDisplayName());

        // For devices in state three or four, the second field holds pairCode instead of the UUID,
        // and its label is switched to match.
        if(app.primaryDevice.isStateFour() || app.primaryDevice.isStateThree()) {
            tvDevUuid.setText("设备IMEI");
            editLockUuid.setText(app.primaryDevice.pairCode);
            editShortName.setText(app.primaryDevice.getDisplayName());
        }
        else {
            tvDevUuid.setText("设备UUID");
        }
	}

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.back) {
            finish();
        }
        else if (v.getId() == R.id.btn_reg) {
            onHidden();
        }
    }

    private void onHidden() {
        String orderCode = editDevCode.getText().toString();
        String deviceUuid = editLockUuid.getText().toString();
        String deviceRemark = editName.getText().toString();
        String sortName = editShortName.getText().toString();

        // Each of the four fields must be non-empty. The first empty one shows a tip and returns
        // before anything is built or sent, so at most one tip appears per tap.
        if(orderCode.length() == 0) {
            super.showTip("请输入设备编码");
            return ;
        }
        if(deviceUuid.length() == 0) {
            super.showTip("请输入设备UUID");
            return ;
        }
        if(deviceRemark.length() == 0) {
            super.showTip("请输入设备名称");
            return ;
        }
        if(sortName.length() == 0) {
            super.showTip("请输入设备简称");
            return ;
        }

        // The form maps onto the message as follows: device code to header, the second field to
        // deviceNo, the name to address, and the short name to model.
        ProtocolMessage m = new ProtocolMessage();
        m.header = orderCode;
        m.deviceNo = deviceUuid;
        m.address = deviceRemark;
        m.model = sortName;

        DeviceDataRequest r = new DeviceDataRequest();
        // Only state three or four devices get kind 2 and reserved 1; other devices keep the
        // defaults of both objects.
        if(app.primaryDevice.isStateFour() || app.primaryDevice.isStateThree()) {
            m.kind = 2;
            r.reserved = 1;
        }
        r.items.add(m);

        // send only reports whether the request could be handed to the network. The registration
        // result arrives later as a DeviceDataRequest in onPacket.
        boolean succ = netManager.send(r);
        if(!succ) {
            super.showTipDialog("连接服务器失败，请检查你的网络");
        }
    }

    @Override
    public void onPacket(PayloadCodec p) {
        super.onPacket(p);

        if(p instanceof DeviceDataRequest) {
            DeviceDataRequest r = (DeviceDataRequest)p;
            // resultCode 0x0F means the server is still processing. Only a tip is shown and no key
            // step starts.
            if(r.resultCode == (byte)0x0F) {
                BleUtils.logMessage("服务器正在处理设备注册");
                super.showTip("服务器正在处理设备注册事件");
            }
            else if(r.resultCode == 0) {
                if(r.items.size() > 0) {
                    // Each returned item is handled on its own. errorCode 0 (new) and 1
                    // (duplicate) take the same path and differ only in the log text and alert
                    // title; any other code shows a failure alert.
                    for(ProtocolMessage m : r.items) {
                        if(m.errorCode == 0) {
                            BleUtils.logMessage("设备注册成功 deviceId = " + m.hostName);
                            // hostName must be numeric, because Long.parseLong throws
                            // NumberFormatException otherwise. The stored deviceTime is later sent
                            // as the timestamp in the reply to RandomKeyMessage.
                            app.primaryDevice.deviceTime = Long.parseLong(m.hostName);

                            // Devices in state four or five save remark as note, which is later
                            // sent as the TimedCodePacket code, and go straight to key
                            // registration. Other devices start with key exchange, whose
                            // KeyExchangePacket reply leads to key registration in
                            // onMessageReceived.
                            if(app.primaryDevice.isStateFourOrFive()) {
                                app.primaryDevice.note = m.remark;
                                app.saveDevice(app.primaryDevice);
                                bleManager.startKeyRegister();
                            }
                            else {
                                bleManager.startKeyExchange();
                            }

                            super.showAlert("注册成功", m.deviceNo);
                        }
                        else if(m.errorCode == 1) {
                            BleUtils.logMessage("设备注册重复 deviceId = " + m.hostName);
                            app.primaryDevice.deviceTime = Long.parseLong(m.hostName);

                            if(app.primaryDevice.isStateFourOrFive()) {
                                app.primaryDevice.note = m.remark;
                                app.saveDevice(app.primaryDevice);
                                bleManager.startKeyRegister();
                            }
                            else {
                                bleManager.startKeyExchange();
                            }

                            super.showAlert("重复注册", m.deviceNo);
                        }
                        else {
                            super.showAlert("注册失败", m.deviceNo);
                        }
                    }
                }
                else {
					super.showTipDialog("注册失败");
                }
            }
            else {
                // Any other resultCode is shown as two hex digits; for example, 3 appears as 0x03.
                super.showTipDialog(String.format("注册失败，错误码 = 0x%02X", r.resultCode));
            }
        }
        else if(p instanceof UploadFilePacket) {
            UploadFilePacket r = (UploadFilePacket)p;

            // Only uploads to the per-device path (for example "/device/ABC/LockItemBase" when
            // deviceUuid is ABC) or to the generic path are reported. The URLs are compared
            // case-insensitively, and every other upload is ignored.
            if(String.format("/device/%s/LockItemBase", app.primaryDevice.deviceUuid).equalsIgnoreCase(r.url) ||
                    "/device/LockItemBase".equalsIgnoreCase(r.url)) {

                if(r.resultCode == 0) {
                    BleUtils.logMessage("文件上传成功");
                    super.showTipDialog("上传门锁基础文件成功");
                }
                else {
                    BleUtils.logMessage("文件上失败");
                    super.showTipDialog("上传门锁基础文件失败");
                }
            }
        }
    }

    @Override
    public void onMessageReceived(Message2 m) {
        super.onMessageReceived(m);

        if(m instanceof KeyExchangePacket) {
            bleManager.startKeyRegister();
        }
        else if(m instanceof SessionKeyMessage) {
            // A session key marks the device as updated. State three or four devices then continue
            // with the key B exchange.
            app.primaryDevice.updated = true;

            if(app.primaryDevice.isStateFour() || app.primaryDevice.isStateThree()) {
                bleManager.startKeyBExchange();
            }
        }
        else if(m instanceof RandomKeyMessage) {
            // The lock's random-key message is answered with remark and deviceId, encrypted with
            // keyC and sent as opcode 0x08.
            TimedCodePacket t = new TimedCodePacket();
            t.code = app.primaryDevice.note;
            t.timestamp = app.primaryDevice.deviceTime;

            byte[] data = t.toBytes();
            // The packet bytes are encrypted with the device's keyC, and only the ciphertext
            // travels, in the nonce field.
            byte[] pwd = CryptoUtil.encrypt(data, app.primaryDevice.keyC);

            ResponsePacket r = new ResponsePacket();
            // Opcode 0x08 is what the ResponsePacket branch below matches when it reports the
            // registration outcome.
            r.opcode = 0x08;
            r.nonce = pwd;

            bleManager.sendRequest(r);
        }
        else if(m instanceof ResponsePacket) {
            ResponsePacket r = (ResponsePacket) m;

            if(r.opcode == 0x08) {
                // Only resultCode 0x05 counts as success for opcode 0x08. A ResponsePacket with
                // any other opcode is also shown as a failure with its resultCode.
                if(r.resultCode == 0x05) {
                    super.showTip("设备注册成功");
                }
                else {
                    super.showTipDialog(String.format("设备注册失败，错误码0x%02X", r.resultCode));
                }
            }
            else {
                super.showTipDialog(String.format("设备注册失败，错误码0x%02X", r.resultCode));
            }
        }
    }

}
