/*
 * Test screen offering two destructive actions, each behind a confirmation dialog, plus an entry
 * to the BLE tool. Deleting local files calls app.clearDevices and shows a brief tip. Deleting the
 * account disconnects and clears the network account, replaces and saves the server config, then
 * opens registration. Cancel in either dialog only dismisses it.
 */
package com.core.activity.test;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.at.lock.R;
import com.core.activity.BaseBTActivity;
import com.core.activity.online.RegActivity;

import unnamed.ServerConfig;

public class TestActivity extends BaseBTActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.layout_delete_local_files).setOnClickListener(this);
        findViewById(R.id.layout_delete_account).setOnClickListener(this);
        findViewById(R.id.layout_ble_tool).setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.layout_delete_local_files:
                confirmDeleteLocalFiles();
                break;
            case R.id.layout_delete_account:
                confirmDeleteAccount();
                break;
            case R.id.layout_ble_tool:
                // Opens the BLE scanning tool, which drops the lock connection when it is created.
                startActivity(new Intent(TestActivity.this, BLEToolActivity.class));
                break;
        }
    }

    private void confirmDeleteLocalFiles() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("危险警告");
        builder.setMessage("你确定要删除本地所有文件");
        // Nothing is deleted unless the positive button is pressed.
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Device data is cleared through app before the success tip is shown.
                app.clearDevices();
                showBriefTip("删除成功");
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void confirmDeleteAccount() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("危险警告");
        builder.setMessage("你确定要删除本地个人信息");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The link, the virtual card and the saved account are cleared before the
                // registration screen opens.
                netManager.disconnect();
                netManager.clearAccount();
                // The fresh ServerConfig is assigned before saveSkConfig, so the reset config is
                // the one stored.
                app.skConfig = new ServerConfig();
                app.saveSkConfig();

                Intent intent = new Intent(TestActivity.this, RegActivity.class);
                // With NO_HISTORY the registration screen is not kept on the back stack once left;
                // this test screen stays below it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
