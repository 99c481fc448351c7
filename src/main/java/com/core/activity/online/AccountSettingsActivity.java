package com.core.activity.online;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.at.lock.R;
import com.core.activity.BaseNetActivity;

public class AccountSettingsActivity extends BaseNetActivity implements View.OnClickListener {

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.layout_user_info).setOnClickListener(this);
        findViewById(R.id.layout_update_pwd).setOnClickListener(this);
        findViewById(R.id.layout_reset_pwd).setOnClickListener(this);
        findViewById(R.id.layout_change_device).setOnClickListener(this);
    }

    @Override
    public void onClick (View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;

            case R.id.layout_user_info:
                startActivity(new Intent(this, AccountActivity.class));
                break;

            case R.id.layout_update_pwd:
                startActivity(new Intent(this, UpdatePassActivity.class));
                break;

            case R.id.layout_reset_pwd:
                startActivity(new Intent(this, ResetPassActivity.class));
                break;

            case R.id.layout_change_device:
                showLogoutDialog();
                break;
        }
    }

    private void showLogoutDialog () {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("是否确定重新登陆");
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                netManager.clearAccount();
                showDeleteDataDialog();
            }
        });
        builder.create().show();
    }

    private void showDeleteDataDialog () {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("是否保留一键开门、远程授权等");
        builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                app.clearDevices();
                openRegister();
            }
        });

        builder.setNegativeButton("保留", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openRegister();
            }
        });
        builder.create().show();
    }

    private void openRegister () {
        Intent intent = new Intent(this, RegActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }
}
