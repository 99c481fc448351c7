/*
 * Sends a hotspot name and then a password to the connected device in two Bluetooth steps.
 * okAction checks the name and sends it as an encrypted ChunkedTextPacketA under opcode 11. A
 * reply to opcode 11 with result 5 triggers savePwd, which sends the password the same way under
 * opcode 12. A reply to opcode 12 with result 5 shows success. Every other reply shows its result
 * code as a hex error.
 */
package com.core.activity.remote.gateway;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.at.lock.R;
import com.core.activity.BaseBTActivity;

import unnamed.Message2;
import unnamed.ChunkedTextPacketA;
import unnamed.ChunkedTextPacketB;
import unnamed.CryptoUtil;
import unnamed.ResponsePacket;

/**
 * 设置Wifi热点密码
 */

public class GatewayWifiPwdActivity extends BaseBTActivity implements View.OnClickListener {

    private EditText wifiNameEdit;
    private EditText pwdEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_wifi_pwd);
        View button = findViewById(R.id.back);
        button.setOnClickListener(this);

        wifiNameEdit = (EditText) findViewById(R.id.edit_wifi_name);
        pwdEdit = (EditText) findViewById(R.id.edit_new_pwd);
    }

    @Override
    public void onResume(){
        super.onResume();
    }
    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.back) {
            this.finish();
        }
    }

    public void okAction(View view){
        onHidden();
    }


    private void onHidden() {
        final String name = wifiNameEdit.getText().toString();
        if(name.length() == 0){
            super.showTip("请输入WIFI热点名称");
            return;
        }
        ChunkedTextPacketA packet = new ChunkedTextPacketA();
        packet.text = name;
        // Needs app.primaryDevice to be set; its keyC encrypts the packet bytes.
        byte[] encryptedData = CryptoUtil.encrypt(packet.toBytes(), app.primaryDevice.keyC);
        ResponsePacket resp = new ResponsePacket();
        resp.opcode = (byte) 11;
        // The encrypted bytes go in the nonce field of the request.
        resp.nonce = encryptedData;
        bleManager.sendRequest(resp);
    }

    private void savePwd(){
        final String text = pwdEdit.getText().toString();
        // An empty password ends the exchange at this point, after the device has already accepted
        // the name.
        if(text.length() == 0){
            super.showTip("请输入WIFI密码");
            return;
        }
        ChunkedTextPacketB packet = new ChunkedTextPacketB();
        packet.text  = text;
        // Uses the same primaryDevice keyC as the name step, so the device must still be selected.
        byte[] encryptedData = CryptoUtil.encrypt(packet.toBytes(), app.primaryDevice.keyC);
        ResponsePacket resp = new ResponsePacket();
        resp.opcode = (byte) 12;
        resp.nonce = encryptedData;
        bleManager.sendRequest(resp);
    }

    @Override
    public void onMessageReceived(Message2 message) {
        super.onMessageReceived(message);
        if(message instanceof ResponsePacket){
            ResponsePacket p = (ResponsePacket) message;
            if(p.opcode ==(byte)11){//网关收到了WIFI名称
                if(p.resultCode == 5){
                    savePwd();//保存密码
                }else{
                    // The code is printed as two hex digits; for example, resultCode 10 appears as
                    // 0x0A.
                    super.showTipDialog(String.format("错误码0x%02X", p.resultCode));
                }
            }else if(p.opcode == (byte)12){//密码保存完毕
                if(p.resultCode == 5){
                    super.showTip("修改成功");
                }else{
                    super.showTipDialog(String.format("错误码0x%02X", p.resultCode));
                }
            }else{
                // A ResponsePacket with any other opcode also opens the error dialog, even one
                // this screen did not request.
                super.showTipDialog(String.format("错误码0x%02X", p.resultCode));
            }
        }
    }
}
