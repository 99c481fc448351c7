/*
 * A menu for one lock. The record and alarm entries write a file path, record type, record length
 * and title into app fields and then open GatewayLockRecordActivity, which reads those fields in
 * onResume. The path is built from the number of app.primaryDevice. The battery entry opens the
 * battery screen. The renter entry opens the renter table only when app.secondaryDevice has a key.
 */
package com.core.activity.remote.gateway.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.at.lock.R;
import com.core.activity.BaseNetActivity;
import com.core.activity.remote.gateway.GatewayLockBatteryActivity;
import com.core.activity.remote.grant.RenterTableViewActivity;

/**
 * Describe:门锁记录以及控制
 */

public class GatewayLockRecordControlActivity extends BaseNetActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_lock_record_control);
        View button = findViewById(R.id.back);
        button.setOnClickListener(this);

        findViewById(R.id.layout_record).setOnClickListener(this);
        findViewById(R.id.layout_warn).setOnClickListener(this);
        findViewById(R.id.layout_battery).setOnClickListener(this);
        findViewById(R.id.layout_renter).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                this.finish();
                break;
            case R.id.layout_battery:
                startActivity(new Intent(this, GatewayLockBatteryActivity.class));
                break;
            case R.id.layout_record://开门记录
                //根据当前的门锁id加载该门锁的所有记录
                long deviceId = app.primaryDevice.getDeviceNo();//获取门锁的id
                // For device number 42 this gives "/comp/42/2-1.dat"; alarm records use 2-2.dat
                // instead.
                app.recordFilePath = String.format("/comp/%d/2-1.dat", deviceId);
                // parseRecord turns type 0x01 entries into AlarmRecord when this is 1 and into
                // PairRecord when it is 2.
                app.recordType = 1;//记录类型
                app.recordLength = 98;//每条记录长度
                app.recordTitle = "开门记录";//标题
                startActivity(new Intent(this, GatewayLockRecordActivity.class));
                break;
            case R.id.layout_warn://报警记录
                long deviceId2 = app.primaryDevice.getDeviceNo();//获取门锁的id
                app.recordFilePath = String.format("/comp/%d/2-2.dat", deviceId2);
                app.recordType = 2;//记录类型
                app.recordLength = 98;//每条记录长度
                app.recordTitle = "报警记录";//标题
                startActivity(new Intent(this, GatewayLockRecordActivity.class));
                break;
            case R.id.layout_renter:
                //远程授权
                if(app.secondaryDevice.hasKey()) {
                    Intent intent = new Intent(this, RenterTableViewActivity.class);
                    startActivity(intent);
                }else{
                    super.showTipDialog("门锁未开启远程授权功能");
                }
                break;
        }
    }
}
