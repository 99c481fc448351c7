package com.core.activity.online;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseNetActivity;
import com.core.widget.UIButton;

import unnamed.BleUtils;
import unnamed.LoginRequest;
import unnamed.PayloadCodec;
import unnamed.TextUtils2;

public class ChangePhoneActivity extends BaseNetActivity implements View.OnClickListener {

    protected EditText  newPhoneInput;  //  用户新手机号码
    protected TextView  titleView;      //  标题
    protected Button    okButton;       //  确认按钮

    private EditText    gsmCodeInput;   //  短信验证码
    private UIButton    gsmButton;      //  获取短信验证码

    /**
     *  密码随机生成
     */
    private String      randomToken = TextUtils2.randomAlphanumeric(20);

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);

        titleView = (TextView) findViewById(R.id.title);
        findViewById(R.id.back).setOnClickListener(this);

        gsmButton = (UIButton) findViewById(R.id.btn_gsm);
        gsmButton.setOnClickListener(this);

        okButton = (Button) findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this);

        newPhoneInput = (EditText) findViewById(R.id.edit_new_phone);
        gsmCodeInput = (EditText) findViewById(R.id.edit_gsm_code);
    }

    @Override
    public void onResume () {
        super.onResume();
        if (newPhoneInput.length() == 0) {
            newPhoneInput.setText(app.skConfig.username);
        }
    }

    @Override
    public void onClick (View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.btn_gsm:
                requestSmsCode();
                break;
            case R.id.btn_ok:
                submitNewPhone();
                break;
        }
    }

    /**
     *  发送短信验证码请求
     */
    private void requestSmsCode () {
        String phone = newPhoneInput.getText().toString();
        if (!BleUtils.isPhoneNumber(phone)) {
            super.showTipDialog("请输入新手机号码");
            return;
        }

        gsmButton.startCountdown();

        LoginRequest req = new LoginRequest();
        req.passwordType = 3;
        req.adminCode = app.skConfig.username;
        req.userCode = phone;
        req.password = app.skConfig.deviceName;
        netManager.send(req);
    }

    /**
     *  提交新手机号码
     */
    private void submitNewPhone () {
        String code = gsmCodeInput.getText().toString();
        if (code.length() == 0) {
            super.showTipDialog("请输入验证码");
            return;
        }

        String newPhone = newPhoneInput.getText().toString();
        if (!BleUtils.isPhoneNumber(newPhone)) {
            super.showTipDialog("请输入手机号码");
            return;
        }

        LoginRequest req = new LoginRequest();

        req.passwordType = 4;
        req.adminCode = app.skConfig.username;
        req.userCode = newPhone;
        req.serialNo = code;
        req.password = randomToken;

        netManager.send(req);
    }

    @Override
    public void onPacket (PayloadCodec pkt) {
        super.onPacket(pkt);

        if (pkt instanceof LoginRequest) {
            LoginRequest req = (LoginRequest) pkt;
            if (req.passwordType == 3) {
                //  发送新手机短信
                if (req.resultCode == 0x10) {
                    super.showTip("正在发送短信");
                } else if (req.resultCode == 0) {
                    BleUtils.logMessage("短信发送成功");
                } else {
                    gsmButton.stopCountdown();
                    super.showTipDialog(String.format("获取短信验证码失败，错误码 = 0x%02X", req.resultCode));
                }

            } else if (req.passwordType == 4) {
                //  提交新手机号码
                if (req.resultCode == 0) {
                    app.skConfig.deviceName = randomToken;
                    app.skConfig.username = newPhoneInput.getText().toString();
                    app.saveSkConfig();

                    gsmButton.stopCountdown();
                    super.showTip("重新登录成功");

                    logoutToRegister();
                } else {
                    super.showTipDialog(String.format("重新登录失败，错误码 = 0x%02X", req.resultCode));
                }
            }
        }
    }

    /**
     *  重新返回注册界面
     */
    protected void logoutToRegister () {
        netManager.disconnect();
        netManager.connect();
        netManager.clearAccount();
        Intent intent = new Intent(this, RegActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

}
