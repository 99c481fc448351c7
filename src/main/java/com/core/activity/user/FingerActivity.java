/*
 * Drives fingerprint enrollment for app.selectedUser over the lock connection. Each capture is
 * requested with a SlotPacket that carries the mode as slot and the current capture number as
 * channel, and each SlotPacket reply is handled in handleFingerResult. A success advances
 * enrolledCount until it exceeds app.lockStatus.fingerprintSensorType, and a duplicate restarts
 * from 1. A repeating 2000 ms task re-sends the request when no activity has been seen for over
 * 2000 ms. Capture starts on resume only when app.fingerPending is set.
 */
package com.core.activity.user;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseBTActivity;

import unnamed.Logger;
import unnamed.Message2;
import unnamed.SlotPacket;
import unnamed.UserAccountFull;

public class FingerActivity extends BaseBTActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView hintText;
    private ImageView fpImage;

    protected UserAccountFull currentUser;
    // 已经录入的指纹数目
    protected int enrolledCount = 1;
    protected int mode = 1;

    /**
     * Time of the last success or restart; more than 8000 ms without one restarts the count in
     * onHidden.
     */
    protected long lastEnrollTime = 0;

    /**
     * Every 2000 ms, re-sends the capture request if onHidden has not run within the last 2000 ms,
     * then posts itself again until cancelPoll removes it.
     */
    private Runnable pollTask = new Runnable() {

        @Override
        public void run() {
            if (System.currentTimeMillis() - lastTouchTime > 2000) {
                FingerActivity.this.onHidden();
            }
            handler2.postDelayed(pollTask, 2000);
        }

    };
    protected long lastTouchTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_finger);

        this.currentUser = app.selectedUser;
        this.mode = app.fingerMode;
        this.initViews();
    }

    private void initViews() {
        backButton = this.findViewById(R.id.back);
        backButton.setOnClickListener(this);

        fpImage = this.findViewById(R.id.img_fp);
        hintText = this.findViewById(R.id.tv0);

        this.updateFingerImage();
    }

    /**
     * With sensor type 2, count 1 shows v1_fp0, 2 shows v1_fp2, and 3 or more shows v1_fp4.
     * Otherwise 1 and 2 show fp_center, 3 shows fp_left, and 4 or more shows fp_right.
     */
    private void updateFingerImage() {
        int fpRes = R.drawable.fp_right;
        if (app.lockStatus.fingerprintSensorType == 2) {
            // 根据已经录入的指纹数更新图片
            if (enrolledCount == 2) {
                fpRes = R.drawable.v1_fp2;
            } else if (enrolledCount > 2) {
                fpRes = R.drawable.v1_fp4;
            } else {
                fpRes = R.drawable.v1_fp0;
            }

        } else {
            // 根据已经录入的指纹数更新图片
            if (enrolledCount == 2) {
                fpRes = R.drawable.fp_center;
            } else if (enrolledCount == 3) {
                fpRes = R.drawable.fp_left;
            } else if (enrolledCount == 4) {
                fpRes = R.drawable.fp_right;
            } else if (enrolledCount < 4) {
                fpRes = R.drawable.fp_center;
            }
        }

        fpImage.setImageResource(fpRes);
        hintText.setText("请连续录入指纹，每次不要重复\n直到完成录入");
    }

    /**
     * With sensor type 2 the count starts at 1, so two successful captures bring it to 3 and
     * complete enrollment.
     */
    private boolean isEnrollComplete() {

        return enrolledCount > app.lockStatus.fingerprintSensorType;
    }

    /**
     * Sends the next capture request and records lastTouchTime; once enrollment is complete it
     * only stops the poll.
     */
    protected void onHidden() {
        lastTouchTime = System.currentTimeMillis();

        if (this.isEnrollComplete()) {
            this.cancelPoll();
            return;
        }

        if (System.currentTimeMillis() - lastEnrollTime > 8000) {
            enrolledCount = 1;
            this.updateFingerImage();

            lastEnrollTime = System.currentTimeMillis();
        }

        SlotPacket pkt = new SlotPacket();
        pkt.slot = mode;
        pkt.channel = enrolledCount;
        pkt.kind = currentUser.userId;
        pkt.text = currentUser.userName;
        bleManager.sendRequest(pkt);
    }

    protected void schedulePoll() {
        handler2.postDelayed(pollTask, 2000);
    }

    protected void cancelPoll() {
        handler2.removeCallbacks(pollTask);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without the flag the page shows but neither listens nor captures; a subclass can clear
        // the flag before calling this.
        if (app.fingerPending) {

            bleManager.setResponseCallback(this);

            lastEnrollTime = System.currentTimeMillis();
            this.onHidden();
            this.schedulePoll();
        }
    }

    @Override
    public void onPause() {
        this.cancelPoll();
        bleManager.clearResponseCallback(this);

        app.fingerMode = 1;

        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            // 返回键
            this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMessageReceived(Message2 msg) {
        if (msg instanceof SlotPacket) {
            if (this.handleFingerResult((SlotPacket) msg)) {
                this.finish();
            }
        }
    }

    /**
     * Returns true only for the success that completes enrollment; value 0 just re-sends the
     * request, and any other value is ignored.
     */
    protected boolean handleFingerResult(SlotPacket pkt) {
        Logger.logFormat("指纹录入返回%d", pkt.value);

        switch (pkt.value) {
            case 0:
                this.onHidden();
                break;

            case 1:
                // 本次录入成功
                enrolledCount++;
                lastEnrollTime = System.currentTimeMillis();

                this.updateFingerImage();

                if (this.isEnrollComplete()) {
                    lastTouchTime = System.currentTimeMillis();
                    this.cancelPoll();
                    this.updateFingerImage();

                    // Sets app.fingerPending, which onResume checks before it starts capturing.
                    app.fingerPending = true;

                    super.showLoading("指纹录入成功", 2000);
                    return true;

                } else {
                    super.showLoading("本次录入成功", 1500);
                    this.onHidden();
                }
                break;

            case 2:
                // 同一指纹重复输入，请换一个手指继续录入
                super.showLoading("同一指纹重复输入", 1500);
                // A duplicate finger restarts the sequence from capture 1.
                enrolledCount = 1;

                this.updateFingerImage();

                this.onHidden();
                break;

        }

        return false;
    }

}
