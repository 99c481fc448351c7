/*
 * Builds a temporary door password for one of the bound locks. The spinner lists only the locks in
 * app.devices that are locked, visible and supported. On confirm, the first six characters of the
 * typed door password go through DigitCodec, together with the chosen lock's tmpPwdMac and, for
 * locks that are not single-use, a 4-digit request code. The result is shown, copied to the
 * clipboard and the lock becomes the app's active device. Each onResume rebuilds the list,
 * registers for BLE replies and sends a TokenPacket. Its reply stores the token on
 * app.primaryDevice, saves it and rebuilds the list again. The popup hides locks by clearing their
 * flags so the filter drops them.
 */
package com.core.activity.other;

import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.CheckPopup;
import unnamed.DigitCodec;
import unnamed.BleUtils;
import unnamed.LockDevice;
import unnamed.Logger;
import unnamed.Message2;
import unnamed.MessageListener;
import unnamed.TokenPacket;

public class TmpPwdActivity extends BaseActivity implements View.OnClickListener, MessageListener, CheckPopup.OnConfirmListener {

    private Spinner doorSpinner = null; // 门锁控件
    /**
     * Filtered locks in spinner order. A spinner position, selectedIndex and the popup's ids all
     * index this list, so it must be rebuilt together with doorNames and the popup items, as
     * refreshDoorList does.
     */
    private List<LockDevice> doors = new ArrayList<>(); // 门
    private List<String> doorNames = null; // 门的名字

    private View rightMenu;
    private EditText requestCodeEdit;// 临时动态码
    private EditText passwordEdit;// 门密码
    private TextView passwordOut; // 输出结果
    private TextView validityText; // 可用时长
    private View requestCodeLayout;// 动态码窗口
    private TextView howToCreateText;// 如何创建动态码

    /**
     * -1 means no lock is chosen; makeTempPassword rejects any index outside doors.
     */
    private int selectedIndex = -1; // 当前选定的锁

    private final int requestCodeLength = 4; // 临时动态码长度
    private final int passwordLength = 6;// 临时密码长度

    private ArrayAdapter<String> doorAdapter = null;
    /**
     * Guards the rebuild in refreshDoorList, which runs from onResume, onConfirm and
     * onMessageReceived.
     */
    private Object lock = new Object();
    private CheckPopup popupMenu = null;

    private AdapterView.OnItemSelectedListener doorSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            selectedIndex = position;

            // The selected view may be null, hence the check before recolouring it.
            TextView tv = (TextView) view;
            if (tv != null) {
                tv.setTextColor(TmpPwdActivity.this.getResources().getColor(R.color.text_color_normal));
            }

            LockDevice d = doors.get(position);
            BleUtils.logMessage("ATLockItem-->\n" + d.toString());

            // 默认密码 = 门的密码
            if (d.lockPwd != null && d.lockPwd.length() >= 6) {
                passwordEdit.setText(d.lockPwd.substring(0, 6));
            } else {
                passwordEdit.setText("");
            }

            // 一次性密码 VS 5分钟密码
            if (d.isSingleUse()) {
                validityText.setText("当天密码一次有效");
                requestCodeLayout.setVisibility(View.GONE);
                howToCreateText.setVisibility(View.GONE);
            } else {
                validityText.setText("5分钟内有效");
                requestCodeLayout.setVisibility(View.VISIBLE);
                howToCreateText.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tmp_pwd);
        initViews();
    }

    private void initViews() {
        doorSpinner = (Spinner) findViewById(R.id.door);
        // Starts empty; refreshDoorList fills it on each resume.
        doorAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
        doorAdapter.setDropDownViewResource(R.layout.dropdown_style);
        doorSpinner.setAdapter(doorAdapter);
        doorSpinner.setOnItemSelectedListener(doorSelectedListener);
        ((ImageView) findViewById(R.id.back)).setOnClickListener(this);

        this.requestCodeEdit = (EditText) findViewById(R.id.req_code);
        this.passwordEdit = (EditText) findViewById(R.id.pass_in);
        requestCodeEdit.addTextChangedListener(requestCodeWatcher);
        passwordEdit.addTextChangedListener(passwordWatcher);
        ((Button) findViewById(R.id.btn_make)).setOnClickListener(this);
        this.passwordOut = (TextView) findViewById(R.id.pass_out);
        this.validityText = (TextView) findViewById(R.id.pass_min5);
        this.requestCodeLayout = findViewById(R.id.layout_request_code);
        this.howToCreateText = (TextView) findViewById(R.id.tv_how_to_create_request_code);
        this.rightMenu = findViewById(R.id.tv_right_menu);
        rightMenu.setOnClickListener(this);
    }

    /* 获取绑定的锁列表，然后显示在Spinner上 */
    private void refreshDoorList() {
        synchronized (lock) {
            doorAdapter.clear();
            doors = new ArrayList<LockDevice>();
            doorNames = new ArrayList<String>();
            int seletedPosition = -1;

            List<String> popupMenuItems = null;// 弹出菜单的内容

            // app.devices holds every known lock; only those passing the filter below reach doors.
            List<LockDevice> lockList = app.devices;
            popupMenuItems = new ArrayList<String>(lockList.size());

            for (int i = 0; i < lockList.size(); i++) {
                LockDevice lock = lockList.get(i);

                // Locks hidden through onConfirm have locked and visible set to false, so they are
                // skipped here.
                if (!lock.locked || !lock.visible || !lock.isSupported()) {
                    continue;
                }

                this.doors.add(lock);
                doorNames.add(lock.getDisplayName());

                // When several locks are synced, the last one wins because seletedPosition is
                // overwritten on each match.
                if (lock.synced) {
                    // Spinner中的位置，而不是全部锁列表中的位置
                    seletedPosition = this.doors.size() - 1;
                }

                popupMenuItems.add(lock.getDisplayName());
            }

            doorAdapter.addAll(doorNames);
            doorSpinner.setAdapter(doorAdapter);
            doorAdapter.notifyDataSetChanged();

            // With no synced lock the first entry is chosen. With an empty list nothing is
            // selected and doors stays empty, which makeTempPassword and onClick check.
            if (seletedPosition != -1) {
                doorSpinner.setSelection(seletedPosition, true);
            } else if (doorNames.size() > 0) {
                doorSpinner.setSelection(0, true);
            }

            // A new popup is built on each rebuild so its item positions match the current doors
            // order that onConfirm relies on.
            popupMenu = new CheckPopup(this, rightMenu);
            popupMenu.setItems(popupMenuItems);
            popupMenu.setOnConfirmListener(this);
            popupMenu.setTitle("删除临时密码");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.btn_make) {
            makeTempPassword();
        } else if (v.getId() == R.id.tv_right_menu) {
            if (this.doors.size() == 0) {
                super.showToast("无任何门锁");
            } else {
                popupMenu.show();
            }
        }
    }

    /**
     * The checks run in order: at least one lock, a door password of six or more characters, then
     * a valid selection. Only after all three does the code run. Input "1234567" is cut to
     * "123456" before encoding.
     */
    private void makeTempPassword() {
        super.hideKeyboard();

        // 没有门锁，不可以使用
        if (this.doors.size() == 0) {
            super.showBriefTip("手机未连接过门锁,不可使用临时密码功能");
            return;
        }

        // 密码不能设置太短
        if (passwordEdit.getText().length() < passwordLength) {
            super.showBriefTip("请输入正确的开门密码");
            return;
        }

        String modifiedPwd = passwordEdit.getText().toString();
        if (modifiedPwd.length() > passwordLength) {
            modifiedPwd = modifiedPwd.substring(0, passwordLength);
        }
        BleUtils.logMessage("pwd length = " + modifiedPwd.length());

        // 选定的锁不正确
        if (this.selectedIndex < 0 || this.selectedIndex >= this.doors.size()) {
            super.showBriefTip("请选择门锁");
            return;
        }

        LockDevice tmpLock = this.doors.get(this.selectedIndex);
        // Set in onMessage from a TokenPacket, which writes it to app.primaryDevice.
        byte[] tmpPwdMac = tmpLock.tmpPwdMac;
        String output = "";
        // Single-use locks encode the password with the token alone. Other locks also need exactly
        // four request-code digits and use computeAuthCode.
        if (tmpLock.isSingleUse()) {
            output = DigitCodec.encryptWithDigits(tmpPwdMac, modifiedPwd);
        } else {
            if (requestCodeEdit.getText().length() != requestCodeLength) {
                super.showBriefTip("请输入" + requestCodeLength + "位动态码");
                return;
            }

            output = DigitCodec.computeAuthCode(tmpPwdMac, requestCodeEdit.getText().toString(), modifiedPwd);
        }

        passwordOut.setText(output);
        // Reveals the validity text that onResume hides until a password has been made.
        validityText.setVisibility(View.VISIBLE);

        // 粘贴到剪贴
        ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cmb.setText(output);

        // 设置已操作过的门
        super.app.setActiveDevice(tmpLock);

        Logger.log("操作过的最后一把门锁 = " + tmpLock.getDisplayName());
    }

    @Override
    public void onResume() {
        // Clears the previous result so it does not stay on screen after returning.
        super.onResume();
        passwordOut.setText("");
        validityText.setVisibility(View.INVISIBLE);

        refreshDoorList();

        // Registering before sending the TokenPacket lets its reply reach onMessageReceived.
        bleManager.setResponseCallback(this); // 把本类注册到manager里
        bleManager.sendRequest(new TokenPacket());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters so replies arriving while paused are not delivered here.
        bleManager.clearResponseCallback(this);
    }

    @Override
    public void onConfirm(List<Integer> ids) {
        if (ids.size() == 0) {
            return;
        }

        List<LockDevice> waitDeleted = new ArrayList<LockDevice>(ids.size());
        for (Integer id : ids) {
            LockDevice lock = this.doors.get(id);
            lock.visible = false;
            lock.locked = false;
            waitDeleted.add(lock);
        }

        refreshDoorList();
        super.showToast("删除成功");
    }

    @Override
    public void onMessageReceived(Message2 message) {
        // Other message types are ignored. The token goes to app.primaryDevice, not the spinner's
        // lock. Marking it visible and locked makes it pass the list filter before the rebuild.
        if (message instanceof TokenPacket) {
            TokenPacket packet = (TokenPacket) message;
            super.app.primaryDevice.tmpPwdMac = packet.token;
            super.app.primaryDevice.visible = true;
            super.app.primaryDevice.locked = true;
            super.app.saveBoundDevice();
            refreshDoorList();
        }
    }

    /* 限制动态码长度不超过4，输满后跳到密码框 */
    private TextWatcher requestCodeWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Text over four digits is cut back and the keyboard closed. The setText call runs
            // this watcher again with four characters, which moves focus to the password field.
            if (requestCodeEdit.getText().length() > requestCodeLength) {
                requestCodeEdit.setText(requestCodeEdit.getText().toString().substring(0, requestCodeLength));
                hideKeyboard();
            } else if (requestCodeEdit.getText().length() == requestCodeLength) {
                passwordEdit.requestFocus();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        }

        @Override
        public void afterTextChanged(Editable arg0) {
        }
    };

    /* 密码输入达到12位时收起键盘 */
    private TextWatcher passwordWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Closes the keyboard at twelve characters (twice passwordLength), though
            // makeTempPassword uses only the first six.
            if (passwordEdit.getText().length() >= passwordLength * 2) {
                hideKeyboard();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        }

        @Override
        public void afterTextChanged(Editable arg0) {
        }
    };

    @Override
    public void onMessageSent(Message2 message) {

    }

}
