/*
 * Sets the lock's door-opening password from two matching text fields and then sends the user on
 * to the next setup screen. submitPassword checks the entry, then takes one of three paths: a
 * UserRecordMessage in special lock mode, a server grant (type 208) tied to an owner phone number
 * when the switch is on, or clearing old grants and sending the password to the lock over
 * Bluetooth. onMessageReceived and onPacket handle the replies. On success the password is saved
 * to the device and, if the lock is server-bound, pushed to the server. onResume can also start a
 * tenant-admin query/add/bind sequence, and the back key stays blocked until app.passwordSet is
 * true.
 */
package com.core.activity.setting;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import com.at.lock.R;
import com.core.activity.BaseBTActivity;
import com.core.activity.user.AdminFingerActivity;
import com.core.activity.user.EditUserInfoActivity;

import java.util.Date;

import unnamed.BleUtils;
import unnamed.HeartbeatAck;
import unnamed.InfoMessage;
import unnamed.LockDevice;
import unnamed.Logger;
import unnamed.Message2;
import unnamed.MessageListener;
import unnamed.NamedCardMessage;
import unnamed.OleDateUtils;
import unnamed.PayloadCodec;
import unnamed.PinMessage;
import unnamed.RandomKeyMessage;
import unnamed.EntryPacket;
import unnamed.TextUtils2;
import unnamed.UserAccountFull;
import unnamed.UserRecordMessage;

public class PasswordActivity extends BaseBTActivity implements View.OnClickListener {

    protected ImageView backButton;

    private EditText pwdEdit;
    private EditText confirmPwdEdit;

    /**
     * Inclusive length bounds enforced in submitPassword and used to size the generated owner
     * password.
     */
    private final int minLength = 8;
    private final int maxLength = 12;

    /**
     * Holds the validated password between submitPassword and the PinMessage reply, which copies
     * it into primaryDevice.lockPwd.
     */
    private String password = "";

    private View installerLayout;
    private Switch userTypeSwitch;
    private View ownerPhoneLayout;
    private EditText phoneEdit;

    private TextWatcher emptyTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    // 超过最大长度时截断输入
    private TextWatcher lengthTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (confirmPwdEdit.getText().length() >= maxLength) {
                confirmPwdEdit.setText(confirmPwdEdit.getText().toString().substring(0, maxLength));
                hideKeyboard();
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        onHidden();
    }

    private void onHidden() {
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        findViewById(R.id.tv_right_menu).setOnClickListener(this);

        ((Button) findViewById(R.id.ok)).setOnClickListener(this);

        pwdEdit = (EditText) findViewById(R.id.pwd1);
        confirmPwdEdit = (EditText) findViewById(R.id.pwd2);

        // 用户身份
        installerLayout = findViewById(R.id.layout_installer);
        userTypeSwitch = (Switch) findViewById(R.id.switch_user_type);
        ownerPhoneLayout = findViewById(R.id.layout_owner_phone);
        phoneEdit = (EditText) findViewById(R.id.edit_phone);
        userTypeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                // When checked (owner), both fields get the same generated value so they pass the
                // equality check in submitPassword. When unchecked, both are cleared for manual
                // entry.
                if (arg1) {// 业主
                    ownerPhoneLayout.setVisibility(View.VISIBLE);
                    // 生成随机密码
                    String str = TextUtils2.randomDigits(minLength, 10);
                    pwdEdit.setText(str);
                    confirmPwdEdit.setText(str);
                } else {
                    // 安装人员
                    ownerPhoneLayout.setVisibility(View.GONE);
                    pwdEdit.setText("");
                    confirmPwdEdit.setText("");
                }
            }
        });

        // onPause clears this registration again.
        bleManager.setResponseCallback((MessageListener) this);
    }

    @Override
    public void onPause() {
        bleManager.clearResponseCallback(this);
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                // The success dialog is dismissed before finishing so it does not outlive the
                // activity.
                AlertDialog mAlertDialog = this.alertDialog;
                if (mAlertDialog != null && mAlertDialog.isShowing()) {
                    mAlertDialog.dismiss();
                    this.alertDialog = null;
                }
                finish();
                break;
            case R.id.ok:
            case R.id.tv_right_menu:
                submitPassword();
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in order: both fields non-blank, equal, then 8–12 characters, then the simplicity
     * rule. The first failure shows a tip and returns without sending anything.
     */
    private void submitPassword() {
        String pwd1 = pwdEdit.getText().toString();
        String pwd2 = confirmPwdEdit.getText().toString();

        if ((null == pwd1 || null == pwd2 || pwd1.trim().length() == 0 || pwd2.trim().length() == 0)) {
            showTipDialog("请输入密码");
            return;
        }

        if (pwd1.equals(pwd2) == false) {

            showTipDialog("两次输入密码不一致");
            return;
        }

        String errMsg = "";
        int pwdLength = pwd1.length();
        if (pwdLength < minLength || pwdLength > maxLength) {
            errMsg = String.format("密码必须%d-%d位", minLength, maxLength);
            super.showTipDialog(errMsg);
            return;
        }

        // numStart starts at the first digit, so the first loop pass compares that digit with
        // itself and always adds 1 to both counters.
        String start = pwd1.substring(0, 1); // 起始位
        int numStart = Integer.parseInt(start);

        int countSequence = 0;
        int countDup = 0;
        int length = pwdLength;
        int offset = 1; // 一次截取一位数
        for (int i = 0; i < length; i += offset) {
            String str = pwd1.substring(i, i + offset);
            int pIndex = Integer.parseInt(str);

            // A step counts toward countSequence when neighbouring digits differ by 0 or 1, and
            // toward countDup only when they are equal.
            int seq = pIndex - numStart;
            if (Math.abs(seq) == 1 || Math.abs(seq) == 0) {
                countSequence += 1;
            }

            if (numStart == pIndex) {
                countDup += 1;
            }

            numStart = pIndex;
        }

        // The password is too simple only when every position counted, i.e. count equals length.
        // For example, 12345678 gives 1 plus 7 steps of 1, so countSequence is 8, which is more
        // than 7 and is rejected. 13572468 has steps of 2 and passes.
        if (countSequence > length - 1 || countDup > length - 1) {
            errMsg = "密码太简单了";
        }

        if (errMsg.equals("") == false) {
            super.showTipDialog(errMsg);
            return;
        }

        // Must be set before the lock replies, because the PinMessage handler stores this field as
        // the device password.
        password = pwd1;
        BleUtils.logMessage("设置开门密码");

        // Special mode sends the password as a type 6 UserRecordMessage; the reply is handled in
        // the UserRecordMessage branch.
        if (app.primaryDevice.isSpecialMode()) {
            UserRecordMessage ack = new UserRecordMessage();
            ack.type = 6;
            ack.mode = app.primaryDevice.lockMode;
            ack.alias = pwd1;
            bleManager.sendRequest(ack);
        } else if (userTypeSwitch.isChecked()) {
            String phoneNum = phoneEdit.getText().toString();
            // An invalid phone number stops here with a tip, and nothing is sent.
            if (BleUtils.isPhoneNumber(phoneNum)) {
                // 类型208，明文密码
                String r = pwdEdit.getText().toString();
                byte[] pwdBytes = TextUtils2.getUtf8Bytes(r);
                byte[] enPwd = new byte[16];
                // The UTF-8 bytes are copied into a zero-filled 16-byte buffer. An 8–12 digit
                // password is 8–12 bytes, so it fits and the rest stays zero.
                System.arraycopy(pwdBytes, 0, enPwd, 0, pwdBytes.length);
                // The grant is valid from the current date shifted by -1 day to the current date
                // shifted by +3 years. The phone number is passed for both the name and the number
                // arguments.
                netManager.createGrant(
                        app.primaryDevice,
                        enPwd,
                        208,
                        phoneNum,
                        phoneNum,
                        OleDateUtils.addDays(new Date(), -1),
                        OleDateUtils.addYears(new Date(), 3));
            } else {
                super.showTipDialog("无效手机号码");
                return;
            }
        } else {

            // Old grants are cleared before the new password goes to the lock; clearGrantedPhones
            // does nothing when the password is unchanged.
            clearGrantedPhones(password);
            bleManager.setLockPassword(password);
        }
    }

    // 清除已经授权的手机号码
    private void clearGrantedPhones(String newPwd) {
        LockDevice device = app.primaryDevice;
        String oldPwd = device.lockPwd;
        // Runs only for a server-bound lock whose stored password differs from the new one. A null
        // stored password also counts as different.
        if (device.isServerBound() && newPwd.equals(oldPwd) == false) {
            // 新密码与旧密码不同，则必须使用数据服务器清除该锁已经授权的手机号码
            String lSerialId = device.deviceUuid;
            netManager.clearGrants(lSerialId);

            // 清除服务器上的已授权手机号码，同时也要清除本地已经授权的号码列表
            for (String phone : device.historyNames) {
                netManager.pushPassword(device, phone);
            }
            try {
                device.historyNames.clear();
                // Overwrites the per-lock "<deviceUuid>/GrantPhones" entry with empty content. A
                // failure is printed and ignored, so the in-memory list stays cleared.
                String path = lSerialId + "/" + "GrantPhones";
                app.storage.save(path, "".getBytes("utf-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 拒绝返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 判断按下的是否为回退键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning false without calling super leaves the back key unhandled while
            // app.passwordSet is false. The flag only becomes true after a successful PinMessage.
            if (!app.passwordSet) {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMessageReceived(Message2 response) {
        if (response instanceof PinMessage) {
            PinMessage serverResponse = (PinMessage) response;

            final int RESULT_SUCCESSED = 1;
            if (serverResponse.status == RESULT_SUCCESSED) {
                // Status 1 is the only success. The device is saved with the new password first,
                // then a server-bound lock rebuilds its key and gets the password pushed and
                // synced.
                app.primaryDevice.lockPwd = password;
                app.saveDevice(app.primaryDevice);

                if (app.primaryDevice.isServerBound()) {
                    // 发送更新密码给网络服务器
                    app.primaryDevice.buildKey();
                    app.saveRemotePassword(app.primaryDevice);
                    String realPwd = app.skConfig.username;
                    netManager.pushPassword(app.primaryDevice, realPwd);
                    netManager.syncData();
                }

                pwdEdit.setText("");
                confirmPwdEdit.setText("");
                app.passwordSet = true;


                // A pending sessionA is reported to the server once and then set to null so it is
                // not sent again.
                if (app.primaryDevice.sessionA != null) {
                    netManager.updateRoomAuth(app.primaryDevice.sessionA, app.primaryDevice.deviceTime, 0xFF);
                    app.primaryDevice.sessionA = null;
                }
                goToNextScreen();
            } else {
                showTipDialog("设置密码失败");
            }
        } else if (response instanceof EntryPacket) {
            EntryPacket serverResponse = (EntryPacket) response;

            UserAccountFull admin = app.tenantAdmin;
            // If the lock already has an entry with the tenant admin's userId, the device is bound
            // to it and authentication starts. Otherwise addTenantAdmin() sends an InfoMessage,
            // whose reply is handled in the next branch.
            if (serverResponse.hasEntry && serverResponse.entry.userId == admin.userId) {
                BleUtils.logMessage("已经存在租客管理员ID=" + (int) serverResponse.entry.userId);

                // 绑定admin
                app.primaryDevice.setUserId(app.tenantAdmin.userId);
                bleManager.sendAuthRequest(app.primaryDevice);
            } else {
                BleUtils.logMessage("不存在租客管理员，准备新增租客管理员");
                addTenantAdmin();
            }
        } else if (response instanceof InfoMessage) {
            InfoMessage serverResponse = (InfoMessage) response;

            // Success ends the pending admin query started in onResume and binds the device the
            // same way as an existing admin.
            if (serverResponse.success) {
                app.adminQueryPending = false;
                BleUtils.logMessage("新增租客管理员成功");
                // 绑定admin
                app.primaryDevice.setUserId(app.tenantAdmin.userId);
                bleManager.sendAuthRequest(app.primaryDevice);
            } else {
                super.showTipDialog("新增租客管理员失败");
            }
        } else if (response instanceof UserRecordMessage) {
            UserRecordMessage serverResponse = (UserRecordMessage) response;
            // Only type 6 replies, matching the special-mode request, are handled. Both fields are
            // cleared either way, and only a count of 0x55 is treated as success.
            if (serverResponse.type == 6) {
                pwdEdit.setText("");
                confirmPwdEdit.setText("");

                if (serverResponse.count == 0x55) {
                    super.showTip("设置密码成功");
                    goToNextScreen();
                } else {
                    super.showTipDialog("设置密码失败");
                    finish();
                }
            }
        } else if (response instanceof RandomKeyMessage) {
            // Answers the lock's random-key message with whatever is currently typed in the first
            // field.
            bleManager.setPaddedPassword(pwdEdit.getText().toString());
        }
        else if(response instanceof NamedCardMessage)
        {
            NamedCardMessage serverResponse = (NamedCardMessage) response;

            // The tips map the flag to: 0 lock not registered, 1 lock not in install state, 2
            // temporary password preset succeeded, 3 locked after a communication error for 3
            // minutes. Only 2 changes state and leaves the screen.
            switch (serverResponse.flag)
            {
                case 0:
                    super.showTipDialog("门锁未注册");
                    break;
                case 1:
                    super.showTipDialog("门锁不在安装状态");
                    break;
                case 2:
                    bleManager.markTempPasswordSet();
                    super.showTipDialog("临时密码预设成功");
                    app.activity.switchTo(0);
                    finish();
                    break;
                case 3:
                    super.showTipDialog("通讯异常锁定，请等待3分钟");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * super.onPacket runs first, so base handling always happens before the grant-specific
     * handling here.
     */
    @Override
    public void onPacket(PayloadCodec packet) {
        super.onPacket(packet);

        if (packet instanceof HeartbeatAck) {
            HeartbeatAck serverResponse = (HeartbeatAck) packet;

            byte statusCode = 0;
            // A resultCode of 0 means success. The version then selects the follow-up: 0x07 resets
            // the grant state and pushes the password for the typed phone, and 0x0B only logs. Any
            // other resultCode is shown in hex.
            if (serverResponse.resultCode == statusCode) {
                // 返回0成功，其它失败
                if (serverResponse.version == 0x07) {

                    bleManager.resetGrantState();

                    String phone = phoneEdit.getText().toString();
                    netManager.pushPassword(app.primaryDevice, phone);
                } else if (serverResponse.version == 0x0B) {

                    BleUtils.logMessage("更新数据状态成功");
                }
            } else {
                super.showTipDialog(String.format("授权失败，错误码 = 0x%02X", serverResponse.resultCode));
            }
        }
    }

    /**
     * Shows a success dialog. Without an enrolled finger, it opens the fingerprint enrolment or
     * user-info screen and finishes at once. Otherwise finishRunnable closes the screen after 1000
     * ms.
     */
    private void goToNextScreen() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("设置密码成功");

            alertDialog = builder.show();
        } catch (Exception ex) {
            Logger.log(ex.toString());
        }

        if (!app.hasFinger) {
            // Sets the role to administrator before either enrolment screen opens.
            app.userRole = 1; // 管理员
            if (app.lockStatus.lockInfo.hasFingerprint) {
                // 支持指纹
                Intent i = new Intent(this, AdminFingerActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(i);
            } else {
                // 不支持指纹
                app.isEditing = false;
                app.firstUser = true;
                Intent intent = new Intent(this, EditUserInfoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }

            finish();
        } else {
            handler2.postDelayed(finishRunnable, 1000);
        }
    }

    /**
     * Shared by goToNextScreen, the back button and finishRunnable; it is null whenever no success
     * dialog is tracked.
     */
    private AlertDialog alertDialog = null;
    private Runnable finishRunnable = new Runnable() {
        public void run() {
            // Finishes only if the dialog is still showing. If it was already dismissed, the
            // activity stays open.
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
                alertDialog = null;
                finish();
            }
        }
    };

    private void queryTenantAdmin() {
        // 判断是否已经存在账号
        UserAccountFull admin = app.tenantAdmin;
        EntryPacket cmdObj = new EntryPacket();
        // Looks up the tenant admin by userId with an empty number; the reply arrives as
        // EntryPacket.
        cmdObj.kind = admin.userId;
        cmdObj.number = "";
        bleManager.sendRequest(cmdObj);
    }

    private void addTenantAdmin() {
        UserAccountFull building = app.tenantAdmin;
        InfoMessage userEntry = new InfoMessage();
        userEntry.userId = building.userId;
        userEntry.userName = building.userName;
        // The admin's phone field is filled with the configured account username.
        userEntry.tel = app.skConfig.username;
        bleManager.sendRequest(userEntry);

    }

    @Override
    public void onResume() {
        super.onResume();

        // The admin sequence only starts when the lock is ready and a query is pending.
        // app.adminQueryPending is cleared after a successful InfoMessage, so later resumes do not
        // repeat it.
        if (app.primaryDevice.isLockReady()) {
            if (app.adminQueryPending) {
                app.bindMode = 1;
                app.bindChecked = false;
                queryTenantAdmin();
            }
        }

        // Server-bound locks ask the server for their authorisation status on every resume.
        if (app.primaryDevice.isServerBound()) {
            netManager.queryLockAuthStatus(app.primaryDevice.deviceUuid);
        }
    }
}
