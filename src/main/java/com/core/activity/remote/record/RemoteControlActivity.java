/*
 * Menu screen for a remote lock with three entries: the record list, the battery screen and a
 * one-key door open. The open path runs from a password dialog to sendOpenLock, which builds a
 * SplitModeIndexPacket from the stored download code and card and sends it. The reply comes back
 * through onPacket, which shows a tip chosen by resultCode and answerFlag.
 */
package com.core.activity.remote.record;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.at.lock.R;
import com.core.activity.BaseNetActivity;
import com.core.activity.remote.battery.RemoteBatteryActivity;

import unnamed.BleUtils;
import unnamed.PayloadCodec;
import unnamed.SplitModeIndexPacket;
import unnamed.VirtualCard;

public class RemoteControlActivity extends BaseNetActivity implements View.OnClickListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_control);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.layout_record).setOnClickListener(this);
        findViewById(R.id.layout_battery).setOnClickListener(this);
        findViewById(R.id.layout_one_key).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.back:
                this.finish();
                break;

            case R.id.layout_record:
                Intent intent = new Intent(this, RemoteRecordActivity.class);
                startActivity(intent);
                break;

            case R.id.layout_battery:
                Intent intent1 = new Intent(this, RemoteBatteryActivity.class);
                startActivity(intent1);
                break;

            case R.id.layout_one_key:
                showOpenLockDialog();
                break;

            default:
                break;
        }
    }

    private void showOpenLockDialog()
    {
        View view = (LayoutInflater.from(this)).inflate(R.layout.remote_open_lock_alert_view, null);

        // Declared final so the positive button's listener can read the typed password.
        final EditText input = (EditText) view.findViewById(R.id.edit);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("一键开门");
        builder.setView(view);

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String pwd = input.getText().toString();
                // Needs app.primaryDevice to be set. The device number goes into the packet's time
                // field.
                long deviceNo = app.primaryDevice.getDeviceNo();
                // Mode index 1 is the only value this screen sends.
                sendOpenLock((short)1, deviceNo, pwd);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Sends nothing and shows nothing when the password is empty, or when no download code or card
     * is stored. In those cases the dialog just closes.
     */
    private void sendOpenLock(short modeIndex, long time, String password)
    {
        hideKeyboard();

        if (null == password || password.length() == 0)
        {
            return;
        }

        byte[] sessionKey = app.storage.loadDownloadCode();

        if (null == sessionKey)
        {
            return;
        }

        VirtualCard card = app.storage.loadCard();

        if (null == card)
        {
            return;
        }

        SplitModeIndexPacket packet = new SplitModeIndexPacket();
        packet.sessionKey = sessionKey;
        packet.card = card;
        // The card's raw bytes go in as the salt, next to the card object itself.
        packet.serverSalt = card.rawData;
        packet.simCardNo = password;
        // The setting serial is always zero for this request.
        packet.settingSerial = 0L;
        packet.deviceNo = time;
        packet.modeIndex = modeIndex;

        netManager.send(packet);
    }

    @Override
    public void onPacket(PayloadCodec packet)
    {
        super.onPacket(packet);

        if (packet instanceof SplitModeIndexPacket)
        {
            SplitModeIndexPacket response = (SplitModeIndexPacket)packet;
            BleUtils.logMessage(response.toString());

            // A zero result with answerFlag 0 means the command was sent, and with answerFlag 1
            // that the door opened. Any other flag shows nothing.
            if (response.resultCode == 0)
            {
                if (response.answerFlag == 0)
                {
                    showTipDialog("开门指令发送成功");
                }
                else if (response.answerFlag == 1)
                {
                    showTipDialog("开门成功");
                }
            }
            else
            {
                // Nonzero codes print as at least two hex digits, e.g. 26 shows as 0x1A.
                super.showTipDialog(String.format("一键开门，错误码 = 0x%02X", response.resultCode));
            }
        }
    }
}
