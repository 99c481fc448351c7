package com.core.activity.online;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseNetActivity;

import unnamed.PayloadCodec;
import unnamed.ServerConfig;
import unnamed.ServiceRequest;

public class AccountActivity extends BaseNetActivity implements View.OnClickListener {

    private EditText    nameInput;
    private TextView    phoneView;
    private Switch      sexSwitch;
    private EditText    emailInput;
    private EditText    addressInput;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accout);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);

        nameInput     = (EditText)  findViewById(R.id.edit_name);
        phoneView     = (TextView)  findViewById(R.id.tv_phone);
        sexSwitch     = (Switch)    findViewById(R.id.switch_sex);
        emailInput    = (EditText)  findViewById(R.id.edit_email);
        addressInput  = (EditText)  findViewById(R.id.edit_addr);
    }

    @Override
    public void onClick (View v) {
        switch (v.getId()) {
            case R.id.btn_back:
            case R.id.back:
                finish();
                break;
            case R.id.btn_ok:
                saveProfile();
                break;
        }
    }

    @Override
    public void onResume () {
        super.onResume();
        ServerConfig s = app.skConfig;

        nameInput.setText(s.remark);
        phoneView.setText(s.username);
        sexSwitch.setChecked(s.protocol == 1);
        emailInput.setText(s.companyName);
        addressInput.setText(s.projectName);
    }

    private void saveProfile () {
        String name  = nameInput.getText().toString();
        int    sex   = sexSwitch.isChecked() ? 1 : 0;
        String email = emailInput.getText().toString();
        String addr  = addressInput.getText().toString();

        if (name.length() == 0) {
            super.showTipDialog("请输入姓名");
            return;
        }

        ServerConfig s = app.skConfig;
        s.remark = name;
        s.protocol = (byte) sex;
        s.companyName = email;
        s.projectName = addr;
        app.saveSkConfig();

        ServiceRequest req = new ServiceRequest();
        req.payload.title = name;
        req.payload.level = (byte) sex;
        req.payload.category = email;
        req.payload.detail = addr;

        netManager.send(req);
    }

    @Override
    public void onPacket (PayloadCodec pkt) {
        super.onPacket(pkt);

        if (pkt instanceof ServiceRequest) {
            ServiceRequest req = (ServiceRequest) pkt;
            if (req.resultCode == 0) {
                super.showTipDialog("更新成功");
            } else {
                super.showTipDialog(String.format("更新个人信息失败，错误码 = 0x%02X", req.resultCode));
            }
        }
    }

}
