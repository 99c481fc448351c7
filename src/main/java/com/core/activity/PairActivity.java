/*
 * Reads a pairing code made of twelve comma-separated hex values, either typed in or returned by
 * the scanner screen started with request code 1. It then pairs app.primaryDevice. pairDevice
 * parses and checks the code, sets the current device and then either finishes at once or starts
 * bonding. The finish on a later success comes from bondReceiver. The receiver is registered on
 * the first onResume and unregistered in onDestroy.
 */
package com.core.activity;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.at.lock.R;

import unnamed.LockDevice;
import unnamed.Logger;
import unnamed.PairingHelper;

/**
 * Pairing screen for app.primaryDevice. It finishes with RESULT_OK once that device is bonded,
 * either at once or later through bondReceiver.
 */
public class PairActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private CheckBox showPasswordBox;
    private EditText oldKeyInput;
    private EditText lockInput;
    /**
     * Guards against registering the receiver twice, since onResume runs again each time the
     * screen returns to the foreground.
     */
    private boolean receiverRegistered;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair);
        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);
        ImageView scan = (ImageView) findViewById(R.id.iv_scan);
        scan.setOnClickListener(this);
        Button ok = (Button) findViewById(R.id.btn_ok);
        ok.setOnClickListener(this);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_pair);
        layout.setOnClickListener(this);

        showPasswordBox = (CheckBox) findViewById(R.id.cb_show);
        showPasswordBox.setOnCheckedChangeListener(this);
        // The upper field only shows the device name, and the pairing code is read from lockInput
        // alone.
        oldKeyInput = (EditText) findViewById(R.id.edit_old_key_id);
        lockInput = (EditText) findViewById(R.id.lock_pair);

        // app.primaryDevice must be set before this screen starts, because it is read here without
        // a null check.
        oldKeyInput.setText(app.primaryDevice.name);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.btn_ok) {
            pairDevice();
        } else if (v.getId() == R.id.iv_scan || v.getId() == R.id.layout_pair) {
            Intent intent = new Intent();
            intent.setClass(PairActivity.this, MipcaActivityCapture.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The request code 1 here must match the check in onActivityResult.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switching between the visible and masked password variations only changes how lockInput
        // shows the code, not its content.
        if (isChecked) {
            lockInput.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            lockInput
                    .setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A scan result is accepted only with RESULT_OK and a non-empty "result" string, which
        // then replaces whatever was typed.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Bundle bundle = intent.getExtras();
            String string = bundle.getString("result");
            if (string != null && string.length() > 0) {
                lockInput.setText(string);
            }
        }
    }

    private void pairDevice() {
        String key = lockInput.getText().toString();
        // getText().toString() gives a string, so in practice the empty check is what rejects an
        // empty field.
        if (key == null || key.length() <= 0) {
            super.showTipDialog("匹配码格式错误");
            return;
        }
        // The code must split into exactly twelve parts; "1A,2B" gives two and is rejected.
        // Trailing empty parts are dropped by split, so "…,0C," still counts as twelve.
        String[] keys = key.split(",");
        if (keys.length != 12) {
            super.showTipDialog("匹配码格式错误");
            return;
        } else {
            byte values[] = new byte[12];
            try {
                for (int i = 0; i < keys.length; i++) {
                    // Each part is parsed as base 16 and masked to its low 8 bits: "FF" gives 255,
                    // stored as byte -1. "1FF" gives 511, which also masks to 255, so longer
                    // tokens are accepted and truncated. A non-hex part such as "G1" throws and
                    // shows the same error.
                    values[i] = (byte) (Integer.valueOf(keys[i], 16).intValue() & 0xFF);
                }
            } catch (NumberFormatException e) {
                super.showTipDialog("匹配码格式错误");
                return;
            }
            // primaryDevice is used without a null check, as in onCreate.
            LockDevice lockDevice = app.primaryDevice;
            // Opened from the list before any lock was found, there is no device to bond.
            if (lockDevice.device == null) {
                super.showTipDialog("未连接门锁");
                return;
            }
            // The keyboard is hidden before either branch, since both can end or leave the screen
            // waiting.
            hideKeyboard4();
            if (lockDevice.device.getBondState() == BluetoothDevice.BOND_BONDED) {
                //已是绑定状态
                app.setCurrentDevice(lockDevice);
                finishWithResult();
            } else {
                //未绑定，发起配对，结果由广播通知
                app.setCurrentDevice(lockDevice);
                Toast.makeText(PairActivity.this, "正在配对", Toast.LENGTH_SHORT).show();
                try {
                    // createBond gets the runtime class of the device object. A thrown exception
                    // is only printed, so a failed call leaves the screen open with just the toast
                    // shown.
                    PairingHelper.createBond(lockDevice.device.getClass(), lockDevice.device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void hideKeyboard4() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null) {
            // Without a focused view there is no window token, and the keyboard is left as it is.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected void onResume() {
        super.onResume();
        // Registration happens on the first resume only, and unregistration happens in onDestroy.
        if (!receiverRegistered) {
            registerPairReceiver(this);
            receiverRegistered = true;
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        unregisterPairReceiver(this);
    }


    public void registerPairReceiver(Context mContext) {
        IntentFilter filter = new IntentFilter();
        // onReceive acts only on bond-state changes. Pairing requests are only logged, and
        // ACTION_FOUND is logged but matches neither branch.
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        mContext.registerReceiver(bondReceiver, filter);
    }

    public void unregisterPairReceiver(Context mContext) {
        mContext.unregisterReceiver(bondReceiver);
    }

    private BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Logger.log(" PairActivity action = " + action);
            // The literal is the action string of BluetoothDevice.ACTION_PAIRING_REQUEST.
            if (action.equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
                Logger.log("PairActivity 自动匹配的广播 在调用pair方法后触发PAIRING_REQUEST");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                LockDevice lockDevice = app.primaryDevice;
                Logger.log("PairActivity 通知匹配类型变化,getBondState = " + device.getBondState());
                //当前设备配对成功则返回
                if (lockDevice != null && lockDevice.device != null && device.getBondState() == BluetoothDevice.BOND_BONDED
                        && lockDevice.device.getAddress().equals(device.getAddress())) {
                    app.setCurrentDevice(lockDevice);
                    finishWithResult();
                }
            }
        }
    };

    private void finishWithResult() {
        // The result carries no data intent; callers only learn that pairing succeeded.
        setResult(RESULT_OK);
        finish();
    }

}
