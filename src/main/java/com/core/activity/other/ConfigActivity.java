/*
 * Shows lock settings from app.lockConfig and lets the user change the Bluetooth mode. A save can
 * come from the save button or from toggling the Bluetooth switch. It writes only the Bluetooth
 * flag back and saves the config, then closes the BLE connection, resets settings and asks the BLE
 * manager to use the chosen mode.
 */
package com.core.activity.other;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import com.at.lock.R;
import com.core.activity.BaseActivity;

import unnamed.LockConfig;

public class ConfigActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private Switch spiteSwitch;
    private EditText onePkgMaxEdit;
    private EditText onePkgIntervalEdit;
    private EditText totalPkgIntervalEdit;
    private Switch bluetoothSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        bindViews();
    }

    private void bindViews() {
        spiteSwitch = (Switch) findViewById(R.id.switch_spite_enable);
        onePkgMaxEdit = (EditText) findViewById(R.id.edit_one_pkg_max);
        onePkgIntervalEdit = (EditText) findViewById(R.id.edit_one_pkg_interval);
        totalPkgIntervalEdit = (EditText) findViewById(R.id.edit_total_pkg_interval);
        bluetoothSwitch = (Switch) findViewById(R.id.switch_bluetooth_model);

        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);
        Button saveButton = (Button) findViewById(R.id.save);
        saveButton.setOnClickListener(this);

        // The listener is attached after loadConfig sets the switch. Filling in the saved value
        // therefore does not fire onCheckedChanged and start an unwanted save.
        loadConfig();
        bluetoothSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.save) {
            saveConfig();
        }
    }

    private void saveConfig() {
        LockConfig config = app.lockConfig;
        config.bluetoothModel = bluetoothSwitch.isChecked();
        app.saveConfig();
        super.showToast("保存成功");

        // The config is already saved at this point. The connection is then closed and settings
        // reset before the new mode is applied. If setBleMode returns false, a dialog is shown,
        // but the saved flag keeps its new value.
        bleManager.closeConnection();
        app.resetSettings();
        if (!bleManager.setBleMode(config.bluetoothModel)) {
            super.showTipDialog("蓝牙不可用");
            return;
        }
    }

    private void loadConfig() {
        LockConfig config = app.lockConfig;
        onePkgMaxEdit.setText(config.onePkgMax + "");
        onePkgIntervalEdit.setText(config.onePkgInterval + "");
        totalPkgIntervalEdit.setText(config.totalPkgInterval + "");
        spiteSwitch.setChecked(config.spiteEnabled);
        bluetoothSwitch.setChecked(config.bluetoothModel);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every toggle saves and reconnects at once, without waiting for the save button.
        this.saveConfig();
    }
}
