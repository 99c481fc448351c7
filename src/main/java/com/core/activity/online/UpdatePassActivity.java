/*
 * Lets the user change the account password. It shows the saved username, checks the two entered
 * passwords locally and asks the network manager to send the change. The outcome is shown only
 * when a ChangePasswordRequest packet reaches onPacket, which turns its result code into a
 * message.
 */
package com.core.activity.online;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseNetActivity;

import unnamed.ChangePasswordRequest;
import unnamed.PayloadCodec;

public class UpdatePassActivity extends BaseNetActivity implements View.OnClickListener {
    private TextView phoneView;
    private EditText oldPwdEdit;
    private EditText newPwdEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_pass);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        phoneView = (TextView)findViewById(R.id.edit_phone);
        oldPwdEdit = (EditText)findViewById(R.id.edit_old_pwd);
        newPwdEdit = (EditText)findViewById(R.id.edit_new_pwd);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume so the shown number follows the saved account.
        phoneView.setText(app.skConfig.username);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.back) {
            this.finish();
        } else if (v.getId() == R.id.btn_ok) {
            submitPasswordChange();
        }
    }

    /**
     * The old password must not be empty, and the new one must be 5 to 20 characters long. A
     * 4-character new password shows a prompt and sends nothing, and so does a 21-character one.
     */
    private void submitPasswordChange() {
        String oldPwd = oldPwdEdit.getText().toString();
        String newPwd = newPwdEdit.getText().toString();

        if (oldPwd.length() == 0) {
            super.showTipDialog("请输入旧密码");
            return;
        }

        if (newPwd.length() < 5 || newPwd.length() > 20) {
            super.showTipDialog("请输入新密码");
            return;
        }

        // A false return shows a dialog at once. On true nothing is shown here, and the screen
        // waits for the reply packet.
        if (!netManager.changePassword(oldPwd, newPwd)) {
            super.showTipDialog("无效虚拟卡");
            return;
        }
    }

    @Override
    public void onPacket(PayloadCodec packet) {
        super.onPacket(packet);

        if (packet instanceof ChangePasswordRequest) {
            ChangePasswordRequest req = (ChangePasswordRequest) packet;
            if (req.resultCode == 0) {
                super.showTip("修改密码成功");
            } else if (req.resultCode == 12){
                super.showTip("密码错误");
            } else {
                super.showTipDialog(String.format("修改密码失败，错误码 = 0x%02X", req.resultCode));
            }
        }
    }
}
