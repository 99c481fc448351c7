package com.core.activity.online;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseNetActivity;
import com.core.widget.UIButton;

import unnamed.BleUtils;
import unnamed.LoginRequest;
import unnamed.PayloadCodec;
import unnamed.TextUtils2;

public class ResetPassActivity extends BaseNetActivity implements View.OnClickListener {

    private TextView    phoneView;
    private EditText    codeInput;
    private EditText    newPwdInput;
    private UIButton    gsmButton;
    private String      newPassword = TextUtils2.randomAlphanumeric(20);

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pass);

        findViewById(R.id.back).setOnClickListener(this);

        gsmButton = (UIButton) findViewById(R.id.btn_gsm);
        gsmButton.setOnClickListener(this);

        findViewById(R.id.btn_ok).setOnClickListener(this);

        phoneView = (TextView) findViewById(R.id.edit_phone);
        codeInput = (EditText) findViewById(R.id.edit_gsm);
        newPwdInput = (EditText) findViewById(R.id.edit_new_pwd);
    }

    @Override
    public void onResume () {
        super.onResume();

        phoneView.setText(app.skConfig.username);
        if (newPwdInput.length() == 0) {
            newPwdInput.setText(newPassword);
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
                submitNewPassword();
                break;
        }
    }

    /**
     *  发送短信验证码请求
     */
    private void requestSmsCode () {
        gsmButton.startCountdown(); //  开始倒计时

        LoginRequest req = new LoginRequest();
        req.passwordType = 7;
        req.userCode = app.skConfig.username;
        netManager.send(req);
    }

    /**
     *  提交新密码
     */
    private void submitNewPassword () {

        String code = codeInput.getText().toString();
        newPassword = newPwdInput.getText().toString();

        if (code.length() == 0) {
            super.showTipDialog("请输入验证码");
            return;
        }

        if (newPassword.length() < 5 || newPassword.length() > 20) {
            super.showTipDialog("请输入新密码");
            return;
        }

        LoginRequest req = new LoginRequest();
        req.passwordType = 8;
        req.userCode = app.skConfig.username;
        req.serialNo = code;
        req.password = newPassword;

        netManager.send(req);
    }

    @Override
    public void onPacket (PayloadCodec pkt) {
        super.onPacket(pkt);

        if (pkt instanceof LoginRequest) {
            LoginRequest req = (LoginRequest) pkt;
            if (req.passwordType == 7) {
                if (req.resultCode == 0x10) {
                    super.showTip("正在发送短信");
                } else if (req.resultCode == 0) {
                    BleUtils.logMessage("短信发送成功");
                } else {
                    gsmButton.stopCountdown(); //  倒计时停止
                    super.showTipDialog(String.format("获取短信验证码失败，错误码 = 0x%02X", req.resultCode));
                }

            } else if (req.passwordType == 8) {
                if (req.resultCode == 0) {
                    app.skConfig.deviceName = newPassword;
                    app.saveSkConfig();
                    super.showTip("重置密码成功");
                } else {
                    super.showTipDialog(String.format("重置密码失败，错误码 = 0x%02X", req.resultCode));
                }
            }
        }
    }

}
