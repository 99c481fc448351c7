package com.core.activity.online;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.at.lock.R;
import com.core.activity.BaseNetActivity;
import com.core.widget.UIButton;
import com.core.widget.UIEditText;

import unnamed.BleUtils;
import unnamed.DeviceInfoPacket2;
import unnamed.DeviceInfoRequest;
import unnamed.LoginRequest;
import unnamed.PayloadCodec;
import unnamed.ServiceRequest;
import unnamed.ShortStringPacket;
import unnamed.TextUtils2;

public class RegActivity extends BaseNetActivity implements View.OnClickListener {

    private UIEditText  nameInput;
    private UIEditText  phoneInput;
    private UIEditText  gsmInput;
    private UIButton    gsmButton;
    private Button      boyButton;
    private Button      girlButton;
    private byte        gender = 0; //  0, 男  1， 女
    private String      token = "";
    private boolean     smsSent;
    private String      smsCode = "";

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);

        nameInput = (UIEditText) findViewById(R.id.edit_name);
        phoneInput = (UIEditText) findViewById(R.id.edit_phone);
        gsmInput = (UIEditText) findViewById(R.id.edit_gsm);

        boyButton = (Button) findViewById(R.id.btn_boy);
        girlButton = (Button) findViewById(R.id.btn_girl);
        boyButton.setOnClickListener(this);
        girlButton.setOnClickListener(this);

        findViewById(R.id.btn_next).setOnClickListener(this);
        findViewById(R.id.tv_right_menu).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);

        gsmButton = (UIButton) findViewById(R.id.btn_gsm);
        gsmButton.setOnClickListener(this);
    }

    @Override
    public void onResume () {
        super.onResume();

        if (app.skConfig.deviceName.isEmpty()) {
            token = TextUtils2.randomAlphanumeric(20);
        } else {
            token = app.skConfig.deviceName;
        }

        phoneInput.setText(app.skConfig.username);
    }

    @Override
    public void onClick (View v) {
        switch (v.getId()) {
            //  返回
            case R.id.back:
                finish();
                break;
            //  性别选择
            case R.id.btn_boy:
                boyButton.setBackgroundResource(R.drawable.boy_select);
                girlButton.setBackgroundResource(R.drawable.gril);
                gender = 0;
                break;
            //  性别选择
            case R.id.btn_girl:
                boyButton.setBackgroundResource(R.drawable.boy);
                girlButton.setBackgroundResource(R.drawable.gril_select);
                gender = 1;
                break;
            //  获取验证码
            case R.id.btn_gsm:
                requestSmsCode();
                break;
            //  注册
            case R.id.btn_next:
            case R.id.tv_right_menu:
                submitRegister();
                break;
        }
    }

    /**
     *  发送短信验证码请求
     */
    private void requestSmsCode () {
        String name = nameInput.getText().toString();
        String phone = phoneInput.getText().toString();

        if (name.length() == 0) {
            super.showBriefTip("请输入姓名");
            return;
        }

        if (!BleUtils.isPhoneNumber(phone)) {
            super.showBriefTip("请输入正确的手机号码");
            return;
        }

        LoginRequest loginRequest = new LoginRequest();
        loginRequest.passwordType = 1;
        loginRequest.userCode = phone;
        loginRequest.adminCode = loginRequest.userCode;

        super.hideKeyboard();

        if (netManager.send(loginRequest)) {
            super.showBriefTip("正在获取验证码");
            gsmButton.startCountdown();
        } else {
            super.showTipDialog("服务器连接失败，请检查手机的网络设置");
        }
    }

    /**
     *  提交注册
     */
    private void submitRegister () {
        super.hideKeyboard();

        String sms = gsmInput.getText().toString();
        if (sms.length() < 6 || sms.length() > 8) {
            super.showTipDialog("请输入短信验证码");
            return;
        }

        String name = nameInput.getText().toString();
        String phone = phoneInput.getText().toString();

        if (name.length() == 0) {
            super.showBriefTip("请输入姓名");
            return;
        }

        //  注册
        if (smsSent) {
            if (smsCode.equals(sms))
            {
                super.showTip("正在激活手机");
                netManager.activateCard(phoneInput.getText().toString());
            }
            else
            {
                super.showTipDialog("短信验证码错误");
            }
        } else {
            LoginRequest loginRequest = new LoginRequest();
            loginRequest.passwordType = 2;
            loginRequest.userCode = phone;
            loginRequest.adminCode = loginRequest.userCode;
            loginRequest.password = token;
            loginRequest.serialNo = sms;

            if (netManager.send(loginRequest)) {
                super.showTip("正在确认注册信息");
            } else {
                super.showTipDialog("服务器连接失败，请检查手机的网络设置");
            }
        }
    }

    @Override
    public void onPacket (PayloadCodec pkt) {
        super.onPacket(pkt);
        if (pkt instanceof LoginRequest) {
            LoginRequest loginRequest = (LoginRequest) pkt;
            switch (loginRequest.passwordType) {
                case 1: {
                    if (loginRequest.resultCode == 0x10) {
                        saveSession();
                        smsSent = false;
                        smsCode = "";
                        super.showBriefTip("正在发送短信");
                    } else if (loginRequest.resultCode == 0) {

                    } else if (loginRequest.resultCode == 1) {
                        saveSession();
                        super.showBriefTip("正在发送短信");
                        requestSmsVerify();
                    } else {
                        gsmButton.stopCountdown();
                        super.showTipDialog(String.format("短信发送失败，错误码 = 0x%02X", loginRequest.resultCode));
                    }
                    break;
                }

                case 2: {
                    if (loginRequest.resultCode == 0) {
                        super.showBriefTip("确认注册成功，正在激活移信卡");
                        netManager.activateCard(phoneInput.getText().toString()); //提交SIM卡号码；
                    } else {
                        super.showTipDialog(String.format("确认注册失败，错误码 = 0x%02X", loginRequest.resultCode));
                    }
                    break;
                }
            }
        } else if (pkt instanceof DeviceInfoRequest) {
            DeviceInfoRequest deviceInfoRequest = (DeviceInfoRequest) pkt;
            if (deviceInfoRequest.resultCode == 0) {
                if (app.downloadVirtualCard(deviceInfoRequest)) {
                    super.showBriefTip("激活移信卡成功");
                    netManager.disconnect();
                    if (!netManager.connect()) {
                        super.showTipDialog("连接服务器失败，请检查你的网络");
                        finish();
                    }
                } else {
                    super.showTipDialog("保存移信卡数据失败");
                }
            } else if (deviceInfoRequest.resultCode == 0x0008){
                showPhoneInUseDialog(deviceInfoRequest.resultCode);

            } else {
                super.showTipDialog(String.format("下载虚拟卡失败，错误码 = 0x%02X", deviceInfoRequest.resultCode));
            }

        } else if (pkt instanceof DeviceInfoPacket2) {
            DeviceInfoPacket2 seq = (DeviceInfoPacket2) pkt;
            if (seq.resultCode == 0) {
                saveAccountInfo();
                super.showTip("登录成功");
                finish();
            } else {
                super.showTipDialog(String.format("登陆失败，错误码 = 0x%02X", seq.resultCode));
                finish();
            }


        } else if (pkt instanceof ShortStringPacket) {
            ShortStringPacket req = (ShortStringPacket) pkt;
            if (req.resultCode == 0) {
                smsCode = req.code;
                BleUtils.logMessage("自定义验证码服务器返回mCode");
            } else {
                super.showTipDialog(String.format("发送短信失败，错误码 = 0x%02X", req.resultCode));
            }
        }
    }

    //  修改个人资料请求
    private void saveAccountInfo () {
        ServiceRequest req = new ServiceRequest();
        req.payload.title = nameInput.getText().toString();
        req.payload.level = gender;
        netManager.send(req);
    }

    //  保存用户帐号
    private void saveSession () {
        app.skConfig.remark = nameInput.getText().toString();
        app.skConfig.protocol = gender;
        app.skConfig.username = phoneInput.getText().toString();
        app.skConfig.deviceName = token;
        app.saveSkConfig();
    }

    private void showPhoneInUseDialog (short resultCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(String.format("手机号码已被使用，错误码0x%02X", resultCode));
        builder.setMessage("是否需要找回账户");

        builder.setPositiveButton("找回账户", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                retrieveAccount();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     *  进入找回账户界面
     */
    private void retrieveAccount () {
        if (BleUtils.isPhoneNumber(app.skConfig.username)) {
            startActivity(new Intent(this, RetrieveAccountActivity.class));
        } else {
            super.showTipDialog("手机号码无效");
        }
    }

    @Override
    public void updateNetworkStatus () {
        if (!netManager.isConnected()) {
            super.updateNetworkStatus();
        } else if (!netManager.loggedIn) {
            subTitle.setVisibility(View.GONE);
        } else {
            super.updateNetworkStatus();
        }
    }

    /**
     *  发送自定义短信验证码
     */
    private void requestSmsVerify () {
        smsSent = true;
        smsCode = "";

        ShortStringPacket request = new ShortStringPacket();
        request.name = phoneInput.getText().toString();

        netManager.send(request);
    }

}
