/*
 * Shows the app version, and for a linked primary lock its Bluetooth and outer firmware versions,
 * lock type and name taken from app.lockStatus. onResume registers for BLE replies, sends a
 * PayloadPacket and refreshes at once; the PayloadPacket reply triggers another refresh. Tapping
 * the name row opens a rename dialog, but only when primaryDevice.isUserRange(). There the typed
 * name is held to nine UTF-8 bytes with no hyphens, then gets the "ATF" prefix and is sent through
 * bleManager.setDeviceName. A NamedStringMessage reply then either saves the device or restores
 * the previous name.
 */
package com.core.activity.other;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseActivity;

import unnamed.BleUtils;
import unnamed.LockSettings;
import unnamed.Logger;
import unnamed.Message2;
import unnamed.MessageListener;
import unnamed.NamedStringMessage;
import unnamed.PayloadPacket;

/**
 * 版本号界面
 */
public class VersionActivity extends BaseActivity implements View.OnClickListener, MessageListener {

    private TextView versionText;
    private TextView versionOutText;
    private TextView lockTypeText;
    private TextView appVersionText;
    private TextView osVersionText;
    private TextView softwareVersionText;
    private View appVersionLayout;
    private View versionLayout;
    private View versionOutLayout;
    private View lockTypeLayout;
    private View infoLayout;
    private View lockNameLayout;
    private TextView lockNameText;

    // lockNameEdit文本改变监听
    TextWatcher lockNameWatcher;
    private View dialogView;
    private EditText lockNameEdit;
    /**
     * The limit counts UTF-8 bytes, not characters: three Chinese characters already use all nine.
     */
    private final int maxNameBytes = 9;
    /**
     * The editor shows the name without this prefix and confirming adds it back.
     */
    private final String namePrefix = "ATF";
    /**
     * Saved before a rename is sent, so a failed reply can restore it.
     */
    private String previousName;

    /**
     * The watcher is built here so its body can refer to the lockNameWatcher field when it removes
     * and re-adds itself.
     */
    public VersionActivity() {
        lockNameWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    final String content = lockNameEdit.getText().toString();
                    byte[] temp = content.getBytes("utf-8");
                    if (temp.length > maxNameBytes) {
                        // Detached so the trimming setText calls do not run this watcher again; it
                        // is re-attached once trimming is done.
                        lockNameEdit.removeTextChangedListener(lockNameWatcher);

                        // With a trailing Chinese character, trailing characters are dropped whole
                        // until the name fits. Otherwise the bytes are cut to at most 8
                        // (maxNameBytes - 1) without splitting a character, e.g. "abcdefghij"
                        // (10 bytes) becomes "abcdefgh".
                        if (BleUtils.endsWithChinese(content)) {
                            String modifiedContent = content.substring(0, content.length() - 1);
                            while (modifiedContent.getBytes("utf-8").length > maxNameBytes) {
                                modifiedContent = modifiedContent.substring(0, modifiedContent.length() - 1);
                            }
                            lockNameEdit.setText(modifiedContent);
                        } else {
                            int cut = maxNameBytes - 1;
                            // Steps back over UTF-8 continuation bytes (10xxxxxx) so the cut
                            // starts a character. For "abcdef中x" (10 bytes) it moves from 8 to 6
                            // and keeps "abcdef".
                            while (cut > 0 && (temp[cut] & 0xC0) == 0x80) {
                                cut--;
                            }
                            byte[] modifiedBytes = new byte[cut];
                            System.arraycopy(temp, 0, modifiedBytes, 0, modifiedBytes.length);
                            String modifiedContent = new String(modifiedBytes, "utf-8");
                            lockNameEdit.setText(modifiedContent);
                        }

                        lockNameEdit.addTextChangedListener(lockNameWatcher);
                    }

                    // Hyphens are removed. This setText runs with the watcher attached, so the new
                    // text is checked again.
                    if (content.indexOf("-") != -1) {
                        String modifiedContent = content.replace("-", "");
                        lockNameEdit.setText(modifiedContent);
                    }

                    // 光标
                    lockNameEdit.setSelection(lockNameEdit.getText().length());
                } catch (Exception e) {
                    // Any exception, including the checked encoding one from getBytes, is only
                    // logged.
                    Logger.log(e.toString());
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        this.versionText = (TextView) findViewById(R.id.tv_version);
        this.versionOutText = (TextView) findViewById(R.id.tv_version_out);
        this.lockTypeText = (TextView) findViewById(R.id.tv_lock_type);
        this.appVersionText = (TextView) findViewById(R.id.tv_version_app);
        this.osVersionText = (TextView) findViewById(R.id.tv_version_os);
        this.softwareVersionText = (TextView) (TextView) findViewById(R.id.tv_software_version);
        this.appVersionLayout = findViewById(R.id.layout_version_app);
        this.versionLayout = findViewById(R.id.layout_version);
        this.versionOutLayout = findViewById(R.id.layout_version_out);
        this.lockTypeLayout = findViewById(R.id.layout_version_lock_type);
        this.infoLayout = findViewById(R.id.layout_info);
        this.lockNameLayout = findViewById(R.id.layout_version_lock_name);
        this.lockNameText = (TextView) findViewById(R.id.tv_lock_name);
        this.lockNameLayout.setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_clear)).setOnClickListener(this);
    }

    /**
     * The app version is always shown. The lock rows appear only for a non-null, linked primary
     * device; otherwise infoLayout shows instead. Lock values are set only when lockStatus is
     * non-null, else the earlier text stays.
     */
    private void refreshInfo() {
        this.softwareVersionText.setText("智能锁 " + super.app.getVersionName());
        this.appVersionText.setText(super.app.getVersionName());

        if (super.app.primaryDevice == null || !super.app.primaryDevice.linked) {
            this.versionLayout.setVisibility(View.GONE);
            this.versionOutLayout.setVisibility(View.GONE);
            this.lockTypeLayout.setVisibility(View.GONE);
            this.infoLayout.setVisibility(View.VISIBLE);
            this.lockNameLayout.setVisibility(View.GONE);
        } else {
            this.versionLayout.setVisibility(View.VISIBLE);
            this.versionOutLayout.setVisibility(View.VISIBLE);
            this.lockTypeLayout.setVisibility(View.VISIBLE);
            this.infoLayout.setVisibility(View.GONE);
            this.lockNameLayout.setVisibility(View.VISIBLE);

            this.osVersionText.setText(android.os.Build.VERSION.RELEASE);

            LockSettings settings = super.app.lockStatus;
            if (settings != null && super.app.primaryDevice.linked) {
                this.versionText.setText(settings.bluetoothVersionName);
                this.versionOutText.setText(settings.outerFirmwareName);
                this.lockTypeText.setText(settings.lockInfo.lockTypeName);
                this.lockNameText.setText(super.app.primaryDevice.name);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.bleManager.setResponseCallback(this); // 把本类注册到manager里
        // refreshInfo runs at once with the stored data. It runs again in onMessageReceived when the
        // PayloadPacket reply arrives.
        this.bleManager.sendRequest(new PayloadPacket());
        refreshInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.bleManager.clearResponseCallback(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.tv_clear) {
            // Calls app.refresh, then confirms with a tip.
            super.app.refresh();
            super.showBriefTip("清空完成");
        } else if (v.getId() == R.id.layout_version_lock_name) {
            // Renaming is offered only when the primary device reports isUserRange.
            if (super.app.primaryDevice.isUserRange()) {
                this.showEditLockNameDialog();
            }
        }
    }

    private void showEditLockNameDialog() {
        // Each opening inflates a new editor and attaches the watcher to it. lockNameEdit always
        // points at the latest dialog's field.
        this.dialogView = LayoutInflater.from(this).inflate(R.layout.edit_lockname, null);
        this.lockNameEdit = (EditText) dialogView.findViewById(R.id.edit);
        this.lockNameEdit.addTextChangedListener(this.lockNameWatcher);

        String lockName = super.app.primaryDevice.name;
        // Drops the three-character prefix, e.g. "ATFhome" shows "home". Names without the prefix
        // leave the field empty.
        if (lockName.startsWith(this.namePrefix)) {
            lockName = lockName.substring(3);
            this.lockNameEdit.setText(lockName);
            this.lockNameEdit.setSelection(this.lockNameEdit.getText().length());
        }


        // 对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(VersionActivity.this);
        builder.setTitle("编辑名称");
        builder.setView(dialogView);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Hyphens are removed and the prefix added when missing, so "home" becomes
                // "ATFhome".
                String curDevName = lockNameEdit.getText().toString();
                curDevName = curDevName.replace("-", "");
                if (!curDevName.startsWith(namePrefix)) {
                    curDevName = namePrefix + curDevName;
                }

                // 先存放在本地
                previousName = app.primaryDevice.name;
                app.primaryDevice.name = curDevName;
                lockNameText.setText(curDevName);
                // The name is only changed in memory here. app.saveBoundDevice() runs only when the lock's
                // reply reports success in onMessageReceived.
                bleManager.setDeviceName(curDevName);

                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    @Override
    public void onMessageReceived(Message2 message) {
        // A PayloadPacket reply means fresh lock data, so the screen is redrawn.
        if (message instanceof PayloadPacket) {
            this.refreshInfo();
        } else if (message instanceof NamedStringMessage) {
            NamedStringMessage packet = (NamedStringMessage) message;
            // A reply value of 0x55 counts as success and persists the renamed device. Any other
            // value restores the old name in memory and on screen, without saving.
            if (packet.value == 0x55) {
                super.showBriefTip("修改成功");
                super.app.saveBoundDevice();
            } else {
                super.showBriefTip("修改失败");
                if (previousName != null) {
                    super.app.primaryDevice.name = previousName;
                    this.lockNameText.setText(previousName);
                }
            }
        }
    }

    @Override
    public void onMessageSent(Message2 message) {

    }

}
