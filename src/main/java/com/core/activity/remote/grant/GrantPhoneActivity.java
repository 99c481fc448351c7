/*
 * Phone variant of the grant screen: it gives a mobile number a validity window with date and
 * time. Its submit sends only a CardValidityCommand through netManager.createGrant with type 2,
 * and no gateway or direct lock message. Guest lookup by phone and local persistence are switched
 * off.
 */
package com.core.activity.remote.grant;

import android.os.Bundle;

import java.util.Date;

import unnamed.BleUtils;
import unnamed.CardValidityCommand;
import unnamed.CryptoUtil;
import unnamed.OleDateUtils;
import unnamed.TextUtils2;

/**
 * 手机授权
 *
 */
public class GrantPhoneActivity extends GrantActivity {

    /**
     * Same form with relabelled fields. The pickers include the time because getDatePattern here
     * has hours and minutes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText("手机授权");
        phoneLabel.setText("被授权人的手机号码");
        nameLabel.setText("姓名");
        startLabel.setText("开始时间");
        endLabel.setText("结束时间");
        startPicker.setShowTime(true);
        endPicker.setShowTime(true);
    }

    @Override
    protected void loadSavedInfo() {
        // Loads the grant being edited, if any, over onResume's defaults, with its times formatted
        // to the minute.
        if (app.editingAuth != null) {
            this.phoneEdit.setText(app.editingAuth.userMobile);
            this.nameEdit.setText(app.editingAuth.userName);
            this.startDateView.setText(OleDateUtils.formatDate(app.editingAuth.startTime, getDatePattern()));
            this.endDateView.setText(OleDateUtils.formatDate(app.editingAuth.stopTime, getDatePattern()));
            // editingAuth is consumed once. A later resume keeps the defaults set in onResume.
            app.editingAuth = null;
        }
    }

    @Override
    protected void submit() {
        // 验证电话号码
        final String phone = this.phoneEdit.getText().toString();
        final String name = this.nameEdit.getText().toString();
        if (!BleUtils.isPhoneNumber(phone)) {
            super.showTip("请输入手机号码");
            return;
        }
        if (name.length() == 0) {
            super.showTip("请输入姓名");
            return;
        }

        // Parsed directly from the field text with the minute-resolution pattern.
        final Date startTime = TextUtils2.parseDate(startDateView.getText().toString(), getDatePattern());
        final Date endTime = TextUtils2.parseDate(endDateView.getText().toString(), getDatePattern());
        if (startTime.getTime() > endTime.getTime()) {
            super.showTip("开始时间不能晚于结束时间");
            return;
        }

        // Only the validity window goes into the command, which is then encrypted with the primary
        // lock's keyC.
        final CardValidityCommand grantRequest = new CardValidityCommand();
        grantRequest.startDate = startTime;
        grantRequest.endDate = endTime;
        {
            BleUtils.logDate("开始", grantRequest.startDate);
            BleUtils.logDate("结束", grantRequest.endDate);
        }

        final byte[] cipherData = CryptoUtil.encrypt(
                grantRequest.toBytes(), app.primaryDevice.keyC);

        this.grantRequest = netManager.createGrant(
                app.primaryDevice, cipherData, 2, name, phone, startTime, endTime);

        netManager.removeGuestLocal(phone);
        netManager.removeGuestOnDevice(app.primaryDevice, phone);
    }


    @Override
    protected String getDatePattern() {
        return "yyyy/MM/dd HH:mm";
    }

    /**
     * A phone grant leaves app.defaultUserItem and the lock's key slots unchanged, even when the
     * acknowledgement arrives.
     */
    @Override
    protected void persistGrant() {

    }

    /**
     * Left empty, so a picked contact or a typed phone never replaces app.defaultUserItem on this
     * screen.
     */
    @Override
    protected void loadGuestByPhone(String phone) {

    }

}
