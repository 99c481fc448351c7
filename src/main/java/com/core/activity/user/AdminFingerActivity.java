/*
 * Sets up the first administrator and its fingerprints on the lock. On resume it asks the lock for
 * the current user's entry. The EntryPacket reply either starts capture at once or first creates
 * the user with an InfoMessage, and a successful creation reply also starts capture. Capture
 * reuses the FingerActivity loop, and the SlotPacket that completes enrollment activates the
 * pending room authorization and opens EditUserInfoActivity. The private methods here share names
 * with private ones in FingerActivity but do not override them, so the base class still calls its
 * own versions.
 */
package com.core.activity.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.at.lock.R;

import unnamed.EntryPacket;
import unnamed.InfoMessage;
import unnamed.LockAuth;
import unnamed.Logger;
import unnamed.Message2;
import unnamed.SlotPacket;

public class AdminFingerActivity extends FingerActivity {

    /**
     * Set only when enrollment completes; until then the back button asks before leaving.
     */
    private boolean authorized = false;

    @Override
    public void onResume() {
        // Holds the inherited enrollment until the entry query below has answered.
        app.fingerPending = false;
        super.onResume();

        bleManager.setResponseCallback(this);

        authorized = false;
        lastEnrollTime = System.currentTimeMillis();
        mode = 1;
        app.selectedUser = this.currentUser;
        app.fingerMode = mode;
        // Sends the entry query; its reply, handled in onMessageReceived, decides how capture
        // begins.
        this.updateFingerImage();
    }

    @Override
    public void onPause() {
        this.cancelPoll();
        bleManager.clearResponseCallback(this);

        // Put back to true so that a FingerActivity resumed later starts capturing by itself;
        // onResume here clears it again before the base class runs.
        app.fingerPending = true;
        app.fingerMode = 1;
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            // 返回键
            if (authorized) {
                this.finish();
            }
            else {
                // Choosing to enroll only dismisses the dialog; giving up activates the
                // authorization anyway and then closes the page.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("授权登录");
                builder.setMessage("请务必录入指纹，以便应急使用\n即便指纹未购买，也可应急开门\n如果选择放弃，后续可连接门锁再次设置指纹");
                builder.setPositiveButton("录入指纹", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("放弃录入", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        AdminFingerActivity.this.initViews();
                        AdminFingerActivity.this.finish();
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Works only when sessionB exists with status 0: it reports status 1 through netManager, marks
     * the session, and marks the first LockAuth in app.deviceQueries with the same roomAuthId.
     * Afterwards the status is 1, so a repeat call does nothing.
     */
    private void initViews() {
        // 将授权置为有效
        if (app.primaryDevice.sessionB != null && app.primaryDevice.sessionB.status == 0) {
            netManager.updateRoomAuth(app.primaryDevice.sessionB, app.primaryDevice.deviceTime, 1);
            app.primaryDevice.sessionB.status = 1;
            for (LockAuth auth : app.deviceQueries) {
                if (auth.roomAuthId == app.primaryDevice.sessionB.roomAuthId) {
                    auth.status = 1;
                    break;
                }
            }
        }
    }

    private void updateFingerImage() {

        EntryPacket pkt = new EntryPacket();
        pkt.kind = currentUser.userId;
        pkt.number = currentUser.userName;
        bleManager.sendRequest(pkt);

    }

    /**
     * Asks the lock to create the current user with its privilege as both privilege and rights;
     * the reply goes to onAddAdminResult.
     */
    private void isEnrollComplete() {
        // 新建第一个管理员
        InfoMessage msg = new InfoMessage();
        msg.userId = this.currentUser.userId;
        msg.privilege = this.currentUser.privilege;
        msg.rights = this.currentUser.privilege;
        msg.userName = this.currentUser.userName;
        Logger.logFormat("新建第一个管理员ID=%d 权限=%d 名称=%s", msg.userId, msg.rights, msg.userName);
        bleManager.sendRequest(msg);

    }

    private void goToUserInfo() {
        app.isEditing = true;
        app.selectedUser = this.currentUser;

        startActivity(new Intent(this, EditUserInfoActivity.class));
        this.finish();
    }

    @Override
    public void onMessageReceived(Message2 msg) {
        if (msg instanceof SlotPacket) {
            // True only for the success that completes enrollment, and by then the base class has
            // already stopped polling.
            if (this.handleFingerResult((SlotPacket) msg)) {
                // 开始新建管理员
                this.authorized = true;
                this.initViews();

                this.goToUserInfo();
            }
        } else if (msg instanceof InfoMessage) {
            this.onAddAdminResult((InfoMessage) msg);
        } else if (msg instanceof EntryPacket) {
            // 获取条目内容
            EntryPacket pkt = (EntryPacket) msg;
            // The user already exists under this id, so it is only saved locally. Capture restarts
            // at 1 with fresh timestamps, so onHidden skips its 8000 ms reset and the first poll
            // waits a full period.
            if (pkt.hasEntry && pkt.entry != null && pkt.entry.userId == currentUser.userId) {
                Logger.logFormat("已经存在此管理员 ID=%d", pkt.entry.userId);
                app.saveUser(currentUser);

                enrolledCount = 1;
                lastEnrollTime = System.currentTimeMillis();
                lastTouchTime = System.currentTimeMillis();

                this.onHidden();
                this.schedulePoll();

            } else {
                this.isEnrollComplete();
            }
        }
    }

    private void onAddAdminResult(InfoMessage msg) {
        if (currentUser == null) {
            return;
        }
        // Success starts capture exactly as for an existing entry; failure closes the page without
        // enrolling.
        if (msg.success) {
            Logger.logFormat("第一个管理员 ID=%d", msg.userId);
            app.saveUser(currentUser);

            enrolledCount = 1;
            lastEnrollTime = System.currentTimeMillis();
            lastTouchTime = System.currentTimeMillis();

            this.onHidden();
            this.schedulePoll();

        } else {
            super.showTipDialog("新增管理员失败");

            this.finish();
        }
    }

}
