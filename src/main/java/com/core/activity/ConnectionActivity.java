/*
 * Scans for nearby BLE locks, lists them, and lets the user connect, disconnect or rename them;
 * after a connection it runs a short query sequence and then finishes. Scan results from
 * bleManager land in app.devices, and every list update goes through handler as MSG_REFRESH, which
 * rebuilds lockList for LockListAdapter. A connection goes connectDevice, doConnect, then
 * onDeviceConnected, which starts the repeating UUID query. Replies arrive in onMessageReceived,
 * which sends follow-up requests 12 and 13 depending on the device state. The connecting flag and
 * several delayed runnables on handler act as guards and timeouts at each step.
 */
package com.core.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.at.lock.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AckMessage;
import unnamed.BleUtils;
import unnamed.ByteUtils;
import unnamed.CardPeriodRequest;
import unnamed.LockDevice;
import unnamed.Logger;
import unnamed.Message2;
import unnamed.NamedStringMessage;
import unnamed.PayloadCodec;
import unnamed.QueryObjectMessage;
import unnamed.StatusInfoMessage;
import unnamed.StringMessage;
import unnamed.TimePacket;

/**
 * Serves as the click listener for the header icons and title buttons, and as the long-click
 * listener for rows; row taps go to itemClickListener, not to this class's own onItemClick.
 */
public class ConnectionActivity extends BaseBTActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private ListView listView;
    private LockListAdapter adapter;
    /**
     * The filtered subset of app.devices that the adapter reads by index; only refreshLockList
     * rebuilds it, so clicks and binds index the same list.
     */
    private List<LockDevice> lockList = new ArrayList<>();

    /**
     * These values are used as the adapter type and the list tag; ItemButtonClickListener ignores
     * state-button taps when the type equals typeNone.
     */
    public final int typeNone = 0;
    public final int typeLock = 1;

    private final int typeDefault = typeLock;
    private Animation tipAnimation = null;

    private ImageView refreshImage;
    private Button disconnectButton;

    private boolean pendingFlag = false;

    public ConnectionActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_connection);
        onHidden();
    }

    private void onHidden() {
        // The header becomes row 0 of the ListView, so every list position is one more than its
        // lockList index.
        View listHead = LayoutInflater.from(this).inflate(R.layout.lock_listview_head, null);
        refreshImage = (ImageView) listHead.findViewById(R.id.img_refresh);
        refreshImage.setOnClickListener(this);
        ImageView deviceExplain = (ImageView) listHead.findViewById(R.id.img_explain);
        deviceExplain.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.listview_before_connected);
        listView.addHeaderView(listHead);

        listView.setOnItemClickListener(itemClickListener);
        listView.setTag(typeDefault);
        listView.setOnItemLongClickListener(this);

        adapter = new LockListAdapter(this, typeDefault);
        listView.setAdapter(adapter);

        // Spun on refreshImage by startScan and cleared by stopScan, so it shows whether a scan is
        // running.
        tipAnimation = AnimationUtils.loadAnimation(this, R.anim.tip);
        LinearInterpolator lir = new LinearInterpolator();
        tipAnimation.setInterpolator(lir);

        disconnectButton = (Button) findViewById(R.id.btn_disconnect);
        disconnectButton.setOnClickListener(this);
        ((TextView) this.findViewById(R.id.clear)).setOnClickListener(this);
        ((ImageView) this.findViewById(R.id.back)).setOnClickListener(this);

        // The progress views are assigned here, so showProgress and hideProgress must not run
        // before onHidden.
        titleLayout = this.findViewById(R.id.title_layout);
        openBtLayout = this.findViewById(R.id.layout_open_bt);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressLayout = findViewById(R.id.layout_progress_bar);
        progressInfo = (TextView) findViewById(R.id.progress_bar_info);
    }

    private void sendRefreshMessage() {
        // Posting instead of calling refreshLockList directly means callers on any thread get the
        // rebuild on the looper the handler was created on.
        handler.sendEmptyMessage(MSG_REFRESH);
    }

    private void refreshLockList() {
        // The list is rebuilt from scratch each time, so a device drops out as soon as it goes
        // inactive or its signal weakens.
        lockList.clear();
        Collections.sort(app.devices);

        for (LockDevice bleDevice : app.devices) {
            if (bleDevice.device == null) {
                // Resolves the platform device from the stored MAC for entries that have none yet.
                bleDevice.setDevice(bleManager.getDevice(bleDevice.macAddress));
            }
            // Only active devices with rssi above -90 are listed; for example -89 is shown and -90
            // is not.
            if (bleDevice.active && bleDevice.rssi > -90) {
                lockList.add(bleDevice);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.log("点击表格position = " + position);
        Logger.log("onItemClick-->" + view.toString());
        // Position 0 is the header row, which has no device.
        if (position == 0) {
            return;
        }
        LockDevice appLock = (LockDevice) parent.getAdapter().getItem(position);
        if (appLock == null) {
            return;
        }
        connectDevice(appLock);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.log("长按 position = " + position);
        // Subtracts one for the header row; for example, a long-press at position 3 reads lockList
        // index 2.
        int pos = position - 1;
        if (pos > -1 && pos < lockList.size()) {
            final LockDevice device = lockList.get(pos);
            // Only devices that are both paired and linked open the rename dialog; for any other
            // row the long-press does nothing.
            if (device != null && device.paired && device.linked) {
                editDialogView = LayoutInflater.from(this).inflate(R.layout.edit_lockname, null);
                editText = (EditText) editDialogView.findViewById(R.id.edit);
                editText.addTextChangedListener(nameWatcher);

                String name = device.name.trim();
                if (name.startsWith(namePrefix)) {
                    // Removes the three characters of namePrefix, so "ATF101" is shown for editing
                    // as "101"; a name without the prefix leaves the box empty.
                    name = name.substring(3);
                    editText.setText(name);
                    editText.setSelection(editText.getText().length());
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("编辑名称");
                builder.setView(editDialogView);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Dashes are removed and the prefix is put back, so an entry of "1-01"
                        // becomes "ATF101".
                        String newName = editText.getText().toString().replace("-", "");
                        if (!newName.startsWith(namePrefix)) {
                            newName = namePrefix + newName;
                        }

                        // Keeps the device and its old name so that onMessageReceived can restore
                        // it if the lock rejects the change.
                        renamedDevice = device;
                        previousName = device.name;
                        device.name = newName;
                        // The new name is saved and shown before the lock confirms it; the
                        // NamedStringMessage reply either keeps it or reverts it.
                        app.saveDevice(device, false);
                        sendRefreshMessage();
                        bleManager.setDeviceName(newName);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK triggers a list refresh.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            sendRefreshMessage();
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.img_refresh) {
            // Starts a scan now and also queues scanTask, which keeps rescanning every 500 ms
            // while the list stays empty.
            handler.postDelayed(scanTask, 500);
            startScan();
        } else if (v.getId() == R.id.btn_disconnect) {
            disconnect();
        } else if (v.getId() == R.id.img_explain || v.getId() == R.id.explain_ok) {
            // the explanation views need no action here
        } else if (v.getId() == R.id.clear) {
            // Clears the app's device data and redraws the list.
            app.refresh();
            sendRefreshMessage();
            super.showBriefTip("清空完成");
        } else if (v.getId() == R.id.back) {
            hideProgress();
            finish();
        }
    }

    private void startScan() {
        refreshImage.startAnimation(tipAnimation);
        bleManager.startScan();
        sendRefreshMessage();
        // Removing the pending timeout first makes each call restart a full 12-second window, so
        // repeated calls do not stack up.
        handler.removeCallbacks(refreshTimeoutTask);
        handler.postDelayed(refreshTimeoutTask, 12000);
    }

    private void stopScan() {
        refreshImage.clearAnimation();
        bleManager.stopScan();
    }

    private void connectDevice(LockDevice device) {
        // Tries to resolve a missing platform device from the MAC; if that still fails, the lock
        // is reported as unreachable.
        if (device.device == null) {
            device.setDevice(bleManager.getDevice(device.macAddress));
        }

        if (device.device == null) {
            super.showTipDialog("门锁不在线或初始化中");
            return;
        }

        if (device == null) {
            super.showTipDialog("无效智能锁");
            return;
        }

        // Refuses a new connection while the primary device is still paired.
        if (app.primaryDevice.paired) {
            BleUtils.logMessage("门锁已经处于连接状态");
            super.showTipDialog("正在连接中");
            return;
        }

        // The connecting flag blocks a second attempt until a connect result, a disconnect or one
        // of the timeouts clears it.
        if (connecting) {
            super.showTipDialog("正在连接中");
            return;
        }

        if (device.deviceType == 0) {
            // A device type of 0 is replaced with 10 before connecting.
            device.deviceType = 10;
        }

        handler.removeCallbacks(connectTimeoutTask);
        disconnectButton.setVisibility(Button.INVISIBLE);
        // Clears paired so that doConnect's early return does not skip this attempt.
        device.paired = false;
        if (device.device == null) {
            device.setDevice(bleManager.getDevice(device.macAddress));
            if (device.device == null) {
                super.showTipDialog("无效智能锁");
                connecting = false;
                return;
            }
        }

        connecting = true;
        doConnect(device);
        // Clears connecting after 10 seconds whatever the outcome, so an attempt that never
        // reports back cannot block retries indefinitely.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connecting = false;
            }
        }, 10000);
    }

    private void doConnect(LockDevice device) {
        // A device that is already paired is not connected again.
        if (device.paired) {
            return;
        }

        if (device.device != null) {
            // Re-resolves the platform device from the MAC when the existing object has no
            // address.
            if (device.device.getAddress() == null) {
                device.device = bleManager.getDevice(device.macAddress);
            }
        } else {
            device.device = bleManager.getDevice(device.macAddress);
        }

        progressInfo.setText("连接蓝牙");
        showProgress();
        // Only used to log how long it takes to reach onDeviceConnected.
        connectStartTime = System.currentTimeMillis();
        if (bleManager.connect(device, app.lockConfig.connectMode)) {
            // onDeviceConnected cancels this timeout; if the timeout runs first,
            // connectTimeoutTask resets the state and reports failure.
            handler.postDelayed(connectTimeoutTask, 10 * 1000);
        } else {
            super.showBriefTip("连接蓝牙失败");
            connecting = false;
            hideProgress();
        }
    }

    private void disconnect() {
        disconnectButton.setVisibility(Button.INVISIBLE);
        // The disconnected state is saved and the list refreshed before the link is dropped.
        // app.loadSkConfig() runs last, after bleManager has finished with currentDevice.
        app.primaryDevice.paired = false;
        app.primaryDevice.connected = false;
        app.saveDevice(app.primaryDevice, false);
        sendRefreshMessage();

        // Drops the link only after the saved state and the refresh are queued; app.loadSkConfig
        // follows once bleManager is done.
        bleManager.disconnect();
        app.loadSkConfig();
    }

    @Override
    public void onMessageReceived(Message2 message) {
        if (message instanceof AckMessage) {
            // Ack and status messages only queue MSG_UPDATE, which hides the disconnect button and
            // refreshes the list.
            updateButtonState();
        } else if (message instanceof StatusInfoMessage) {
            updateButtonState();
        } else if (message instanceof NamedStringMessage) {
            // The reply to a rename counts as success only when its value equals the character
            // 'U'; any other value restores previousName on the device that was renamed.
            if (((NamedStringMessage) message).value == (int) 'U') {
                super.showBriefTip("修改成功");
                app.saveDevice(app.primaryDevice, false);
            } else {
                super.showBriefTip("修改失败");
                if (renamedDevice != null) {
                    renamedDevice.name = previousName;
                    app.saveDevice(renamedDevice, false);
                    sendRefreshMessage();
                }
            }
        } else if (message instanceof StringMessage) {
            StringMessage myMessage = (StringMessage) message;
            // The lock's reported name replaces the primary device's name and is saved; a
            // TimePacket request follows.
            app.primaryDevice.name = myMessage.text;
            app.saveDefaultDevice(false);
            sendRefreshMessage();
            bleManager.sendRequest(new TimePacket());
        } else if (message instanceof QueryObjectMessage) {
            QueryObjectMessage c = (QueryObjectMessage) message;
            // Any query reply cancels every pending UUID retry, including those queued by earlier
            // requestLockUuid calls.
            handler.removeCallbacks(uuidTimeoutTask);
            // Query type '\n' (value 10) is the type that requestLockUuid sends, so this branch
            // handles the UUID reply.
            if ('\n' == c.queryType) {
                // Stays set until onPacket sees a CardPeriodRequest with version 7.
                uuidPending = true;
                // An empty UUID or all-zero raw data only triggers a warning dialog; the sequence
                // still continues.
                if (app.primaryDevice.deviceUuid == null || app.primaryDevice.deviceUuid.isEmpty() || BleUtils.isAllZero(app.primaryDevice.getRawData())) {
                    super.showTipDialog("获取门锁UUID失败");
                }
                // Picks the next step from the device state: request 12 then 13, request 13 only,
                // or finish at once.
                if (app.primaryDevice.isStateFour() || app.primaryDevice.isKindD()) {
                    bleManager.sendLockInfoRequest(12);
                } else if (app.primaryDevice.isStateFive()) {
                    bleManager.sendLockInfoRequest(13);
                } else {
                    hideProgress();
                    finish();
                }
            } else if (12 == c.queryType) {
                bleManager.sendLockInfoRequest(13);
            } else if (13 == c.queryType) {
                // The reply to request 13 ends the sequence; its enabled flag is stored and the
                // activity closes.
                app.primaryDevice.updated = c.enabled;
                hideProgress();
                finish();
            }
        }
    }

    private void updateButtonState() {
        handler.sendEmptyMessage(MSG_UPDATE);
    }

    private EditText editText;
    private View editDialogView;

    // Keeps the lock name within the byte limit and strips dashes while typing
    TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            try {
                String text = editText.getText().toString();
                byte[] bytes = text.getBytes("utf-8");
                // Measures the name in UTF-8 bytes rather than characters, so one CJK character
                // counts as three.
                if (bytes.length > maxNameBytes) {
                    // Detached so that the setText below does not run this watcher again during
                    // the trim.
                    editText.removeTextChangedListener(nameWatcher);
                    String trimmed;
                    if (BleUtils.endsWithChinese(text)) {
                        // When the text ends in a Chinese character, only that one character is
                        // dropped; for example "ABCDEFG中" (10 bytes) becomes "ABCDEFG".
                        trimmed = text.substring(0, text.length() - 1);
                    } else {
                        trimmed = text;
                        // Otherwise characters are cut from the end until 8 bytes remain; for
                        // example "ABCDEFGHIJ" becomes "ABCDEFGH".
                        while (trimmed.getBytes("utf-8").length > 8) {
                            trimmed = trimmed.substring(0, trimmed.length() - 1);
                        }
                    }
                    editText.setText(trimmed);
                    editText.addTextChangedListener(nameWatcher);
                }
                if (text.indexOf("-") != -1) {
                    String withoutDash = text.replace("-", "");
                    // The watcher is still attached here, so this setText runs it once more; that
                    // second pass finds no dash and makes no further change.
                    editText.setText(withoutDash);
                }
                // Puts the caret at the end, because setText would otherwise leave it at the
                // start.
                editText.setSelection(editText.getText().length());
            } catch (Exception e) {
                Logger.log(e.toString());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Run for MSG_UPDATE; it hides the disconnect button and queues a list refresh, and touches no
     * progress views.
     */
    private void showProgressAndHide() {
        disconnectButton.setVisibility(Button.INVISIBLE);
        sendRefreshMessage();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Uses the parent's adapter, which accounts for the header, so the header row gives
            // null and the other rows map back to lockList entries.
            LockDevice appLock = (LockDevice) parent.getAdapter().getItem(position);
            if (appLock == null) {
                return;
            }
            // Always re-resolves the platform device from the MAC before connecting, even if one
            // is already set.
            appLock.setDevice(bleManager.getDevice(appLock.macAddress));
            connectDevice(appLock);
        }
    };

    /**
     * The state-button handler for a single row; it carries that row's lockList index and the
     * adapter type.
     */
    class ItemButtonClickListener implements View.OnClickListener {
        private int position = 0;
        private int actionEnabled;

        public ItemButtonClickListener(int position, int actionEnabled) {
            super();
            this.position = position;
            this.actionEnabled = actionEnabled;
        }

        public void onClick(View v) {
            if (this.actionEnabled == typeNone) {
                return;
            }

            Logger.log("mPosition = " + position + "   mDataSource.size = " + lockList.size());
            // The index was fixed when the row was bound, and lockList may have shrunk since then,
            // so it is checked again here.
            if (position < 0 || position >= lockList.size()) {
                return;
            }

            LockDevice appLock = lockList.get(position);
            // The button toggles: a paired device is disconnected, anything else is connected.
            if (appLock.paired) {
                disconnect();
            } else {
                connectDevice(appLock);
            }
        }
    }

    @Override
    public void onDeviceUpdated(LockDevice ob) {
        super.onDeviceUpdated(ob);
        sendRefreshMessage();
    }

    @Override
    public void onDeviceDisconnected(LockDevice device) {
        super.onDeviceDisconnected(device);
        updateButtonState();
    }

    @Override
    public void onScanFinished() {
        super.onScanFinished();
        // Restarts scanning as soon as a scan ends with no lock listed.
        if (lockList.size() == 0) {
            startScan();
        }
    }

    @Override
    public void onDeviceRssi(LockDevice device) {
        super.onDeviceRssi(device);
        sendRefreshMessage();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        sendRefreshMessage();
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // The link is up, but the device is not ready until onDeviceConnected.
            progressInfo.setText("门锁及手机身份识别与安全验证");
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A disconnect at any stage releases the connecting guard and closes the progress bar.
            connecting = false;
            progressInfo.setText("蓝牙已断开");
            hideProgress();
        }
    }

    private long connectStartTime = System.currentTimeMillis();
    /**
     * Ensures that onResume starts a scan only on the first resume without a connection.
     */
    private boolean refreshedOnce = false;

    @Override
    public void onDeviceConnected(LockDevice device) {
        super.onDeviceConnected(device);
        sendRefreshMessage();
        Logger.log("连接到获取特征值时间" + (System.currentTimeMillis() - connectStartTime) / 1000f + "秒");
        progressInfo.setText("启用双向动态加密安全连接");
        connecting = false;
        // Cancels both the connect timeout and any leftover UUID retries before a new UUID request
        // begins.
        handler.removeCallbacks(connectTimeoutTask);
        handler.removeCallbacks(uuidTimeoutTask);
        BleUtils.logMessage("开始发送2E指令，获取门锁UUID");
        // Marks the start of the 5-second window that uuidTimeoutTask checks.
        uuidRequestTime = System.currentTimeMillis();
        requestLockUuid();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The scan poll is queued on every resume and removed in onPause.
        handler.postDelayed(scanTask, 500);
        if (app.primaryDevice.connected) {
            disconnectButton.setVisibility(Button.VISIBLE);
            // When the primary device is still connected, the disconnect button is shown and
            // bleManager.restore is called instead of scanning.
            bleManager.restore();
        } else {
            disconnectButton.setVisibility(Button.GONE);
            if (!refreshedOnce) {
                refreshedOnce = true;
                startScan();
            }
        }
        sendRefreshMessage();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(scanTask);
    }

    /**
     * Message codes read by handler: 2 rebuilds the list and 6 runs showProgressAndHide.
     */
    private final int MSG_REFRESH = 2;
    private final int MSG_UPDATE = 6;

    private boolean connecting = false;
    /**
     * The rename field allows up to 9 UTF-8 bytes before nameWatcher trims it.
     */
    private final int maxNameBytes = 9;
    private final String namePrefix = "ATF";
    private LockDevice renamedDevice;
    private String previousName;

    private View titleLayout;
    private View openBtLayout;
    private ProgressBar progressBar;
    private TextView progressInfo;
    private View progressLayout;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH) {
                refreshLockList();
            } else if (msg.what == MSG_UPDATE) {
                showProgressAndHide();
            }
        }
    };

    private long scanStartTime = System.currentTimeMillis();
    /**
     * Reschedules itself every 500 ms only while lockList is empty, so polling stops once a lock
     * appears; it starts a scan only when none is running.
     */
    private Runnable scanTask = new Runnable() {
        public void run() {
            bleManager.lastScanTime = System.currentTimeMillis();
            if (lockList.size() == 0) {
                handler.postDelayed(scanTask, 500);
                if (!bleManager.isScanning()) {
                    startScan();
                }
            }
        }
    };

    private Runnable refreshTimeoutTask = new Runnable() {
        public void run() {
            // Ends a scan 12 seconds after the last startScan call.
            stopScan();
        }
    };

    private Runnable connectTimeoutTask = new Runnable() {
        public void run() {
            connecting = false;
            // If the connect timed out without a connection, paired is cleared so the device can
            // be tried again.
            if (!app.primaryDevice.connected) {
                app.primaryDevice.paired = false;
            }
            hideProgress();
            showToast("连接失败");
        }
    };

    /**
     * Current bar value, from 0 to 100; showProgress and hideProgress reset it to 0.
     */
    private int progress = 0;
    private Runnable progressTask = new Runnable() {
        public void run() {
            updateProgress();
        }
    };

    class LockListAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        public int type = 0;

        public LockListAdapter(Context context, int type) {
            this.type = type;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        /**
         * A new listener is attached on every bind because a recycled row view can show a
         * different index.
         */
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.lock_listview_item, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.rssiIcon = (ImageView) convertView.findViewById(R.id.img_rssi);
                holder.rssiText = (TextView) convertView.findViewById(R.id.tv_rssi);
                holder.stateButton = (Button) convertView.findViewById(R.id.state);
                holder.connIcon = (ImageView) convertView.findViewById(R.id.img_conn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ItemButtonClickListener listener = new ItemButtonClickListener(pos, type);
            holder.stateButton.setOnClickListener(listener);

            // pos here is a lockList index, because the ListView has already removed the header
            // offset.
            LockDevice appLock = lockList.get(pos);
            holder.nameView.setText(appLock.getDisplayName());
            holder.rssiIcon.setImageResource(getSignalIcon(appLock));
            holder.rssiText.setText("rssi " + appLock.rssi);
            if (appLock.connected) {
                holder.stateButton.setText("点击断开");
                holder.stateButton.setBackgroundResource(R.drawable.btn2);
                holder.connIcon.setVisibility(View.VISIBLE);
            } else {
                holder.stateButton.setText("点击连接");
                holder.stateButton.setBackgroundResource(R.drawable.btn_blue);
                holder.connIcon.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        private int getSignalIcon(LockDevice lock) {
            // Buckets: -50 or stronger, -70 to -51, -90 to -71, and weaker; for example, -65 picks
            // wifi3.
            int res = R.drawable.wifi1;
            int rssi = lock.rssi;
            if (rssi >= -50) {
                res = R.drawable.wifi4;
            } else if (rssi >= -70 && rssi < -50) {
                res = R.drawable.wifi3;
            } else if (rssi >= -90 && rssi < -70) {
                res = R.drawable.wifi2;
            }

            // A device whose dirty flag is false always shows wifi0, whatever its rssi.
            res = lock.dirty ? res : R.drawable.wifi0;
            return res;
        }

        public int getCount() {
            return lockList.size();
        }

        public Object getItem(int pos) {
            return lockList.get(pos);
        }

        class ViewHolder {
            public TextView nameView;
            public ImageView rssiIcon;
            public TextView rssiText;
            public Button stateButton;
            public ImageView connIcon;

            private ViewHolder() {
            }
        }

        public long getItemId(int item) {
            // The row index doubles as the item id.
            return item;
        }
    }

    private long uuidRequestTime = System.currentTimeMillis();
    private Runnable uuidTimeoutTask = new Runnable() {
        public void run() {
            // Each run retries the UUID request until 5 seconds have passed since
            // onDeviceConnected; with a 500 ms step that is about ten retries, after which the
            // lock is disconnected and the activity closes.
            long delay = System.currentTimeMillis() - uuidRequestTime;
            if (delay > 5000) {
                Logger.log("是老款锁，不支持ReqLockInfo ");
                hideProgress();
                disconnect();
                finish();
            } else {
                requestLockUuid();
            }
        }
    };

    private boolean uuidPending = false;
    private Runnable connectFailTask = new Runnable() {
        @Override
        public void run() {
            // Acts only while uuidPending is set, meaning the UUID reply arrived but onPacket has
            // not yet seen the version 7 CardPeriodRequest; it then drops the link and shows a
            // network error.
            if (uuidPending) {
                bleManager.disconnect();
                showTipDialog("连接服务器失败，请检查你的网络设置");
            }
        }
    };

    private void showProgress() {
        progress = 0;

        progressLayout.setVisibility(View.VISIBLE);

        progressBar.setProgress(progress);
        progressBar.setVisibility(View.VISIBLE);
        // Starts the tick loop in updateProgress.
        handler.postDelayed(progressTask, 100);
    }

    private void hideProgress() {
        try {
            handler.removeCallbacks(progressTask);
            progressBar.setVisibility(View.GONE);

            progressLayout.setVisibility(View.GONE);
            progressBar.setProgress(0);
            progress = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.log(ex.toString());
        }
    }

    private void updateProgress() {
        // Stops ticking once hideProgress has hidden the bar.
        if (this.progressBar.getVisibility() != View.VISIBLE) {
            return;
        }

        if (progress >= 100) {
            hideProgress();
        } else {
            // The old value is shown and then incremented, so reaching 100 takes 100 ticks of 100
            // ms each, about 10 seconds.
            progressBar.setProgress(progress++);
            handler.postDelayed(progressTask, 100);
        }
    }

    private void requestLockUuid() {
        // Without a live link, nothing is sent and no retry is queued.
        if (!bleManager.isConnected()) {
            return;
        }

        QueryObjectMessage msg = new QueryObjectMessage();
        msg.queryType = '\n';
        bleManager.sendRequest(msg);
        // Each request queues its own retry check; the next query reply cancels them all.
        handler.postDelayed(uuidTimeoutTask, 500);
    }

    @Override
    public void onPacket(PayloadCodec packet) {
        super.onPacket(packet);
        if (packet instanceof CardPeriodRequest) {
            CardPeriodRequest request = (CardPeriodRequest) packet;
            // A version 7 CardPeriodRequest that arrives after the UUID reply ends the pending
            // wait and cancels connectFailTask.
            if (uuidPending && request.version == 7) {
                uuidPending = false;
                handler.removeCallbacks(connectFailTask);
            }
        }
    }
}
