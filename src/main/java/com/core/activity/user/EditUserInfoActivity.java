/*
 * Shows and edits one lock user's settings over Bluetooth: name, privilege, three fingerprint
 * slots, NFC card, push, a valid-date range with three daily time windows, a weekly plan and
 * one-key-open pairing. onResume re-reads the user from app.selectedUser, registers this activity
 * as bleManager's response callback and sends an EntryPacket query. The reply, in
 * onMessageReceived, replaces the local record and fills every view. User actions send request
 * packets through bleManager, and onMessageReceived picks the branch for each reply by its class
 * to update editingUser, app storage and the views. onPause clears the callback, and NFC
 * enrollment runs as a polling loop on handler2 that ends on a success reply, on timeout or when
 * the popup is hidden.
 */
package com.core.activity.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BTKey2Activity;
import com.core.activity.BaseBTActivity;
import com.core.widget.SegmentControl;
import com.core.widget.UIWeek;
import com.core.widget.WeekButton;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import unnamed.BleUtils;
import unnamed.ChannelPacket;
import unnamed.CredentialMessage;
import unnamed.DatePickedListener;
import unnamed.DatePickerPopup;
import unnamed.EntryPacket;
import unnamed.HeaderPacket;
import unnamed.HideListener;
import unnamed.InfoMessage;
import unnamed.LabelPacket2;
import unnamed.LockDevice;
import unnamed.LockTypeInfo;
import unnamed.Logger;
import unnamed.Message2;
import unnamed.MessageListener;
import unnamed.NamePacket2;
import unnamed.NoticePopup;
import unnamed.OnToggleListener;
import unnamed.PresetNineMessage;
import unnamed.QueryRecordMessage;
import unnamed.SlotBlock;
import unnamed.TimePickerPopup;
import unnamed.UserAccountFull;
import unnamed.WeekPlan;
import unnamed.WeekPopup;

/**
 * 添加用户
 */

public class EditUserInfoActivity extends BaseBTActivity implements View.OnClickListener, DatePickedListener, HideListener, OnToggleListener {

    /**
     * Screen for adding or editing one lock user. The record comes from app.selectedUser and is
     * replaced by the lock's own copy when the EntryPacket reply arrives.
     */
    private boolean isEditMode = false;
    /**
     * Working record that every handler reads and writes. onResume points it at app.selectedUser,
     * and the EntryPacket reply then swaps in the lock's entry object, so any later change lands
     * on that new object.
     */
    private UserAccountFull editingUser = null;

    private TextView titleText = null;
    private TextView nextText = null;

    private ImageView avatarImage = null;
    private TextView nameText = null;
    private TextView rightsText = null;
    //fingerprint
    private View fingerprintLayout;
    /**
     * Frames for the three fingerprint slots; bindViews may make slots 1 and 2 invisible depending
     * on the device and the lock's NFC support.
     */
    private View fingerLayout0;
    private View fingerLayout1;
    private View fingerLayout2;
    private ImageView fingerImage0 = null;
    private ImageView fingerDeleteImage0 = null;
    private TextView fingerInfoText0 = null;
    private ImageView fingerImage1 = null;
    private ImageView fingerDeleteImage1 = null;
    private TextView fingerInfoText1 = null;
    private ImageView fingerImage2 = null;
    private ImageView fingerDeleteImage2 = null;
    private TextView fingerInfoText2 = null;
    /**
     * NFC card row: the image starts enrollment on tap, and the delete icon appears after a long
     * press when a card is enrolled.
     */
    private ImageView nfcImage = null;
    private TextView nfcInfoText = null;
    private ImageView nfcDeleteImage = null;

    private View nfcLayout;
    private View nfcImgLayout = null;
    private View pushLayout = null;
    private TextView pushText = null;
    private SwitchButton pushSwitch = null;
    /**
     * Drives bind and auth requests through oneKeyCheckListener; the EntryPacket reply sets it
     * without firing that listener.
     */
    private SwitchButton oneKeySwitch = null;
    private View oneKeyOpenLayout;
    /**
     * Index 0, 1 or 2 follows the locked and paired flags of the last EntryPacket reply, and
     * segmentListener acts on the same three indexes.
     */
    private SegmentControl oneKeySegment;

    private TextView startDateText = null;
    private TextView endDateText = null;
    private View startDateIcon = null;
    private View endDateIcon = null;
    private TextView startTimeText0 = null;
    private TextView endTimeText0 = null;
    private View startTimeIcon0 = null;
    private View endTimeIcon0 = null;
    private TextView startTimeText1 = null;
    private TextView endTimeText1 = null;
    private View startTimeIcon1 = null;
    private View endTimeIcon1 = null;
    private TextView startTimeText2 = null;
    private TextView endTimeText2 = null;
    private View startTimeIcon2 = null;
    private View endTimeIcon2 = null;
    private View openTimeLayout = null;
    /**
     * onClick opens this popup with show(0) for the start date and show(1) for the end date, and
     * onDatePicked treats pickerIndex 0 as the start.
     */
    private DatePickerPopup datePicker;
    /**
     * onClick calls show(slot, 0 for start or 1 for end, hour, minute), and onToggle reads ownerId
     * and ownerType back to choose which SlotBlock fields to write.
     */
    private TimePickerPopup timePicker;

    private View allowOpenLayout;
    private SwitchButton allowOpenSwitch;

    /**
     * NFC enrollment prompt. Touches do not dismiss it, and its listener is this activity, whose
     * onHidden stops the poll.
     */
    private NoticePopup nfcCardView = null;

    private ScrollView scrollView;
    private View weekLayout;
    private TextView weekSelectedText;
    private WeekPopup weekSelector;

    /**
     * isEditing and selectedUser are read before bindViews because bindViews reads
     * editingUser.privilege, so app.selectedUser must be non-null when this screen is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_edit_user_info);
        this.isEditMode = super.app.isEditing;
        this.editingUser = super.app.selectedUser;
        this.bindViews();
        if (this.isEditMode) {
            this.titleText.setText("编辑用户");
        } else {
            this.titleText.setText("添加新用户");
        }
    }

    /**
     * Looks up the views, registers this activity as their click listener and builds the date,
     * time, NFC and week popups. It reads editingUser, app.primaryDevice and app.lockStatus, so
     * all three must already be set.
     */
    private void bindViews() {
        ImageView imageView = (ImageView) this.findViewById(R.id.back);
        imageView.setOnClickListener(this);
        this.titleText = (TextView) this.findViewById(R.id.title);
        this.nextText = (TextView) this.findViewById(R.id.next);
        this.nextText.setOnClickListener(this);

        this.avatarImage = (ImageView) this.findViewById(R.id.avatar);
        this.avatarImage.setOnClickListener(this);
        this.nameText = (TextView) this.findViewById(R.id.name);
        this.rightsText = (TextView) this.findViewById(R.id.rights);

        this.fingerprintLayout = this.findViewById(R.id.fp_layout);
        this.fingerLayout0 = this.findViewById(R.id.frame_layout_finger0);
        this.fingerLayout1 = this.findViewById(R.id.frame_layout_finger1);
        this.fingerLayout2 = this.findViewById(R.id.frame_layout_finger2);
        // Slots 1 and 2 are made INVISIBLE rather than GONE, so they keep their space in the row.
        // They are hidden only when isFlagOne is true, isUserRange is false and the lock reports
        // no NFC.
        if (super.app.primaryDevice.isFlagOne() && !super.app.primaryDevice.isUserRange() && !super.app.lockStatus.lockInfo.hasNfc) {
            this.fingerLayout1.setVisibility(View.INVISIBLE);
            this.fingerLayout2.setVisibility(View.INVISIBLE);
        } else {
            this.fingerLayout1.setVisibility(View.VISIBLE);
            this.fingerLayout2.setVisibility(View.VISIBLE);
        }
        //fingerprint
        this.fingerImage0 = this.findViewById(R.id.img_fp0);
        this.fingerImage0.setOnClickListener(this);
        this.fingerInfoText0 = this.findViewById(R.id.tv_info0);
        this.fingerDeleteImage0 = this.findViewById(R.id.img_fp0_delete);
        this.fingerDeleteImage0.setOnClickListener(this);
        this.fingerImage1 = this.findViewById(R.id.img_fp1);
        this.fingerImage1.setOnClickListener(this);
        this.fingerInfoText1 = this.findViewById(R.id.tv_info1);
        this.fingerDeleteImage1 = this.findViewById(R.id.img_fp1_delete);
        this.fingerDeleteImage1.setOnClickListener(this);
        this.fingerImage2 = this.findViewById(R.id.img_fp2);
        this.fingerImage2.setOnClickListener(this);
        this.fingerInfoText2 = this.findViewById(R.id.tv_info2);
        this.fingerDeleteImage2 = this.findViewById(R.id.img_fp2_delete);
        this.fingerDeleteImage2.setOnClickListener(this);

        this.nfcImage = this.findViewById(R.id.img_nfc);
        this.nfcImage.setOnClickListener(this);
        this.nfcInfoText = this.findViewById(R.id.tv_nfc_info0);
        this.nfcLayout = this.findViewById(R.id.nfc_layout);
        this.nfcImgLayout = this.findViewById(R.id.nfc_img_layout);
        // A long press reveals the NFC delete icon, and onClick then stops a tap on the image from
        // starting a new enrollment.
        this.nfcImage.setOnLongClickListener(nfcLongClickListener);
        this.nfcDeleteImage = this.findViewById(R.id.img_nfc_delete);
        this.nfcDeleteImage.setOnClickListener(this);

        this.pushLayout = this.findViewById(R.id.push_layout);
        this.pushText = (TextView) this.findViewById(R.id.push_tv);
        this.pushSwitch = (SwitchButton) this.findViewById(R.id.switch_push);
        this.pushSwitch.setOnCheckedChangeListener(this.pushCheckListener);

        oneKeyOpenLayout = this.findViewById(R.id.one_key_open_layout);
        this.oneKeySwitch = (SwitchButton) this.findViewById(R.id.switch_one_key_open);
        this.oneKeySwitch.setOnCheckedChangeListener(this.oneKeyCheckListener);
        oneKeySegment = this.findViewById(R.id.segment_control_one_key_open);
        oneKeySegment.setOnSegmentControlClickListener(segmentListener);
        // Starts at index 2 until the EntryPacket reply gives the real pairing state.
        oneKeySegment.setSelectedIndex(2);//表示未配对

        this.allowOpenLayout = this.findViewById(R.id.layout_allow_open);
        this.allowOpenSwitch = (SwitchButton) this.findViewById(R.id.switch_allow_open);
        this.allowOpenSwitch.setOnCheckedChangeListener(allowOpenListener);

        this.startDateText = (TextView) this.findViewById(R.id.start_date);
        this.endDateText = (TextView) this.findViewById(R.id.end_date);
        this.startDateIcon = this.findViewById(R.id.iv_start_date);
        this.endDateIcon = this.findViewById(R.id.iv_end_date);
        this.startDateText.setOnClickListener(this);
        this.endDateText.setOnClickListener(this);
        this.startDateIcon.setOnClickListener(this);
        this.endDateIcon.setOnClickListener(this);

        this.startTimeText0 = (TextView) this.findViewById(R.id.start_time0);
        this.endTimeText0 = (TextView) this.findViewById(R.id.end_time0);
        this.startTimeIcon0 = this.findViewById(R.id.iv_start_time0);
        this.endTimeIcon0 = this.findViewById(R.id.iv_end_time0);
        this.startTimeIcon0.setOnClickListener(this);
        this.endTimeIcon0.setOnClickListener(this);
        this.startTimeText0.setOnClickListener(this);
        this.endTimeText0.setOnClickListener(this);


        this.startTimeText1 = (TextView) this.findViewById(R.id.start_time1);
        this.endTimeText1 = (TextView) this.findViewById(R.id.end_time1);
        this.startTimeIcon1 = this.findViewById(R.id.iv_start_time1);
        this.endTimeIcon1 = this.findViewById(R.id.iv_end_time1);
        this.startTimeIcon1.setOnClickListener(this);
        this.endTimeIcon1.setOnClickListener(this);
        this.startTimeText1.setOnClickListener(this);
        this.endTimeText1.setOnClickListener(this);


        this.startTimeText2 = (TextView) this.findViewById(R.id.start_time2);
        this.endTimeText2 = (TextView) this.findViewById(R.id.end_time2);
        this.startTimeIcon2 = this.findViewById(R.id.iv_start_time2);
        this.endTimeIcon2 = this.findViewById(R.id.iv_end_time2);
        this.startTimeIcon2.setOnClickListener(this);
        this.endTimeIcon2.setOnClickListener(this);
        this.startTimeText2.setOnClickListener(this);
        this.endTimeText2.setOnClickListener(this);

        this.openTimeLayout = this.findViewById(R.id.opentime_layout);
        // Only privilege 3 or 6 gets the open-time section; onResume and saveUser apply the same
        // test.
        if (this.editingUser.privilege == 3 || this.editingUser.privilege == 6) {
            this.openTimeLayout.setVisibility(View.VISIBLE);
        } else {
            this.openTimeLayout.setVisibility(View.GONE);
        }


        this.datePicker = new DatePickerPopup(this);
        this.datePicker.listener = this;
        // The time picker is anchored to the open-time section, and its picks come back through
        // onToggle.
        this.timePicker = new TimePickerPopup(this, this.openTimeLayout);
        this.timePicker.listener = this;
        this.nfcCardView = new NoticePopup(this);
        // Taps cannot close the prompt; it closes through stopNfcRead or through hideAfterDelay
        // after a successful read.
        this.nfcCardView.dismissOnTouch = false;
        this.nfcCardView.setImage(R.drawable.nfc_card2);
        this.nfcCardView.setText("将NFC卡放于智能锁磁卡感应区");
        this.nfcCardView.listener = this;

        this.scrollView = this.findViewById(R.id.scrollview);
        this.weekLayout = this.findViewById(R.id.week_layout_new);
        this.weekSelectedText = (TextView) this.findViewById(R.id.tv_week_selected);
        this.weekLayout.setOnClickListener(this);
        // Selections come back through weekCallback, which sends them to the lock at once.
        this.weekSelector = new WeekPopup(this, this.weekLayout);
        this.weekSelector.setOnWeekSelectListener(weekCallback);
    }

    /**
     * Runs from the Cancel buttons of the segment dialogs and puts the control back to the last
     * state reported by the lock. locked wins over paired: locked gives 0, otherwise paired gives
     * 1 and anything else gives 2. It does nothing before the first EntryPacket reply.
     */
    private void restoreOneKeySelection() {
        if (null != lastInfoResponse) {
            if (lastInfoResponse.locked) {
                oneKeySegment.setSelectedIndex(0);//表示锁定
            } else {
                if (lastInfoResponse.paired)
                    oneKeySegment.setSelectedIndex(1);//表示配对
                else
                    oneKeySegment.setSelectedIndex(2);//表示未配对
            }
        }
    }

    /**
     * setCheckedNoEvent keeps pushCheckListener from firing, so showing the stored value sends no
     * NamePacket2. The switch is on only when extra is exactly 1.
     */
    private void refreshUserViews() {
        this.pushSwitch.setCheckedNoEvent(this.editingUser.extra == 1);

        this.nameText.setText(this.editingUser.userName);
        this.rightsText.setText(this.editingUser.getPrivilegeName());
        this.avatarImage.setImageResource(super.app.getAvatarRes(this.editingUser.privilege));
    }

    /**
     * Fills in defaults after the lock's entry arrives. If the start year is before the current
     * year (taken in GMT+8), the start becomes today and the end becomes today plus 10 days. It
     * also installs three default windows when needed.
     */
    private void initDateAndSchedule() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is 0-based while the schedule stores months from 1 to 12.
        currentMonth += 1;
        // Only the year is compared, so a start date earlier in the current year is kept
        // unchanged.
        if (this.editingUser.schedule.startYear < currentYear) {
            this.editingUser.schedule.startYear = currentYear;
            this.editingUser.schedule.startMonth = currentMonth;
            this.editingUser.schedule.startDay = currentDay;

            // add carries into month and year; for example, day 28 of a 31-day month plus 10
            // becomes day 7 of the next month.
            calendar.add(Calendar.DAY_OF_MONTH, 10);
            currentYear = calendar.get(Calendar.YEAR);
            currentMonth = calendar.get(Calendar.MONTH);
            currentDay = calendar.get(Calendar.DAY_OF_MONTH);
            currentMonth += 1;
            this.editingUser.schedule.endYear = currentYear;
            this.editingUser.schedule.endMonth = currentMonth;
            this.editingUser.schedule.endDay = currentDay;
        }
        // In add mode the windows are always reset, even if the lock returned some; in edit mode
        // only an empty list is filled. The defaults are window 0 at 00:00–23:59 and windows 1 and
        // 2 at 00:00–00:00.
        if (this.editingUser.schedule.segments.size() == 0 || !this.isEditMode) {
            SlotBlock slot01 = new SlotBlock();
            slot01.slotA = 0;
            slot01.slotB = 0;
            slot01.slotC = 23;
            slot01.slotD = 59;

            SlotBlock slot02 = new SlotBlock();
            slot02.slotA = 0;
            slot02.slotB = 0;
            slot02.slotC = 0;
            slot02.slotD = 0;

            SlotBlock slot03 = new SlotBlock();
            slot03.slotA = 0;
            slot03.slotB = 0;
            slot03.slotC = 0;
            slot03.slotD = 0;

            // clear then three adds leaves exactly three entries, which refreshDateAndTimeTexts
            // (size > 2), onToggle (size < 3) and the onClick get(0..2) calls depend on.
            this.editingUser.schedule.segments.clear();
            this.editingUser.schedule.segments.add(slot01);
            this.editingUser.schedule.segments.add(slot02);
            this.editingUser.schedule.segments.add(slot03);
        }
    }

    /**
     * Dates are zero-padded to yyyy-MM-dd and times to HH:mm, so slotA 8 with slotB 5 shows
     * "08:05". The time texts are updated only when at least three windows exist; otherwise they
     * keep their old text.
     */
    private void refreshDateAndTimeTexts() {
        String startDate = String.format("%04d-%02d-%02d", this.editingUser.schedule.startYear, this.editingUser.schedule.startMonth, this.editingUser.schedule.startDay);
        String endDate = String.format("%04d-%02d-%02d", this.editingUser.schedule.endYear, this.editingUser.schedule.endMonth, this.editingUser.schedule.endDay);

        this.startDateText.setText(startDate);
        this.endDateText.setText(endDate);

        if (this.editingUser.schedule.segments.size() > 2) {
            SlotBlock slot0 = this.editingUser.schedule.segments.get(0);
            String startTime0 = String.format("%02d:%02d", slot0.slotA, slot0.slotB);
            String endTime0 = String.format("%02d:%02d", slot0.slotC, slot0.slotD);

            SlotBlock slot1 = this.editingUser.schedule.segments.get(1);
            String startTime1 = String.format("%02d:%02d", slot1.slotA, slot1.slotB);
            String endTime1 = String.format("%02d:%02d", slot1.slotC, slot1.slotD);

            SlotBlock slot2 = this.editingUser.schedule.segments.get(2);
            String startTime2 = String.format("%02d:%02d", slot2.slotA, slot2.slotB);
            String endTime2 = String.format("%02d:%02d", slot2.slotC, slot2.slotD);

            this.startTimeText0.setText(startTime0);
            this.endTimeText0.setText(endTime0);

            this.startTimeText1.setText(startTime1);
            this.endTimeText1.setText(endTime1);

            this.startTimeText2.setText(startTime2);
            this.endTimeText2.setText(endTime2);
        }
    }

    /**
     * All three slots are first reset to the not-enrolled look, so a slot whose flag is now false
     * does not keep a stale enrolled image.
     */
    private void refreshFingerprintViews() {
        fingerImage0.setImageResource(R.drawable.fingerp_no);
        fingerImage1.setImageResource(R.drawable.fingerp_no);
        fingerImage2.setImageResource(R.drawable.fingerp_no);
        fingerInfoText0.setText("点击录入");
        fingerInfoText0.setTextColor(getResources().getColor(R.color.fp_no_color));
        fingerInfoText1.setText("点击录入");
        fingerInfoText1.setTextColor(getResources().getColor(R.color.fp_no_color));
        fingerInfoText2.setText("点击录入");
        fingerInfoText2.setTextColor(getResources().getColor(R.color.fp_no_color));

        if (editingUser.fingerprint0) {
            fingerImage0.setImageResource(R.drawable.fingerp);
            fingerInfoText0.setText("已录入");
            fingerInfoText0.setTextColor(getResources().getColor(R.color.fp_in_color));
        }

        if (editingUser.fingerprint1) {
            fingerImage1.setImageResource(R.drawable.fingerp);
            fingerInfoText1.setText("已录入");
            fingerInfoText1.setTextColor(getResources().getColor(R.color.fp_in_color));
        }


        if (editingUser.fingerprint2) {
            fingerImage2.setImageResource(R.drawable.fingerp);
            fingerInfoText2.setText("已录入");
            fingerInfoText2.setTextColor(getResources().getColor(R.color.fp_in_color));
        }
    }

    /**
     * Any positive extraFlag shows the card as enrolled, and zero or below shows the enroll
     * prompt. onMessageReceived sets it to 1 when a card is read and to 0 when a card is deleted.
     */
    private void refreshNfcViews() {
        if (editingUser.extraFlag > 0) {
            nfcImage.setImageResource(R.drawable.nfc_in);
            nfcInfoText.setText("已录入");
            nfcInfoText.setTextColor(getResources().getColor(R.color.nfc_in_color));
        } else {
            nfcImage.setImageResource(R.drawable.nfc_no);
            nfcInfoText.setText("点击录入");
            nfcInfoText.setTextColor(getResources().getColor(R.color.nfc_no_color));
        }
    }

    /**
     * keyCode 4 is KeyEvent.KEYCODE_BACK. Back always stops NFC polling. If the date picker is
     * open, it is closed and super is skipped, so the activity stays open.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == 4) {
            this.stopNfcRead();
            if (this.datePicker.isShowing()) {
                this.datePicker.dismiss();
                return false;
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Hiding the NFC prompt ends the poll, so the popup and the handler2 task stop together.
     */
    @Override
    public void onHidden() {
        this.stopNfcRead();
    }

    /**
     * Total enrollment window of 16 000 ms, measured from nfcStartTime, which startNfcRead resets.
     */
    private final long nfcTimeoutMillis = 1000 * 16;

    /**
     * Runs every 2000 ms on handler2. It first checks the overall timeout, then sends a new status
     * request if none went out in the last 2 s, then reschedules itself. Started at t=0, it runs
     * near 2 s, 4 s and so on, and at about 18 s the elapsed time passes 16 000 ms, so it stops
     * and shows the timeout tip.
     */
    private Runnable nfcPollTask = new Runnable() {
        @Override
        public void run() {
            long delta = System.currentTimeMillis() - nfcStartTime;
            if (delta > nfcTimeoutMillis) {
                stopNfcRead();
                showBriefTip("录入NFC卡超时");
                return;
            }
            delta = System.currentTimeMillis() - lastRequestTime;
            // Skips the send when a failed reply already triggered requestNfcStatus within the
            // last 2 s, so requests do not pile up.
            if (delta > 2000) {
                requestNfcStatus();
            }
            handler2.postDelayed(nfcPollTask, 2000);
        }
    };

    /**
     * Sends setDisplayCode with the user id and records the send time that the poll task checks. A
     * null user ends the loop instead.
     */
    private void requestNfcStatus() {
        if (this.editingUser == null) {
            Logger.log("key newUser is nil");
            stopNfcRead();
            return;
        }
        super.bleManager.setDisplayCode(this.editingUser.userId);
        lastRequestTime = System.currentTimeMillis();
    }

    /**
     * Starts at 0, so the first poll run always finds more than 2000 ms elapsed and sends a
     * request.
     */
    private long lastRequestTime = 0;
    private long nfcStartTime = 0;

    /**
     * Every call restarts the 16 s clock. The poll task is posted only when the popup was not
     * already showing, so a second call while it shows does not schedule a second loop. The first
     * request goes out about 2 s after the popup opens.
     */
    private void startNfcRead() {
        nfcStartTime = System.currentTimeMillis();
        nfcCardView.setText("将NFC卡放于智能锁磁卡感应区");
        if (!nfcCardView.isShowing()) {
            nfcCardView.show();
            handler2.postDelayed(nfcPollTask, 2000);
        }
    }

    /**
     * Called from back, onPause, saveUser, the back button and onHidden. Handler.removeCallbacks
     * does nothing when the task is not queued.
     */
    private void stopNfcRead() {
        nfcCardView.hide();
        handler2.removeCallbacks(nfcPollTask);
    }

    /**
     * The month from Calendar is 0-based, so 1 is added before storing. The range is checked only
     * later, in saveUser through schedule.validate().
     */
    @Override
    public void onDatePicked(GregorianCalendar calendar, int userData) {
        int year = calendar.get(GregorianCalendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (this.datePicker.pickerIndex == 0) {
            this.editingUser.schedule.startYear = year;
            this.editingUser.schedule.startMonth = month + 1;
            this.editingUser.schedule.startDay = day;
        } else {
            this.editingUser.schedule.endYear = year;
            this.editingUser.schedule.endMonth = month + 1;
            this.editingUser.schedule.endDay = day;
        }
        this.refreshDateAndTimeTexts();
    }

    /**
     * Writes the picked time into the window chosen by timePicker.ownerId (0–2): ownerType 0 sets
     * the start (slotA, slotB) and any other value sets the end (slotC, slotD). When enabled is
     * false nothing is written, but the texts are still refreshed and the view is still shifted
     * back. Example: ownerId 1, ownerType 1, 18 and 30 set window 1 to end at 18, 30, and
     * end_time1 shows "18:30".
     */
    @Override
    public void onToggle(boolean enabled, int hour, int minute) {
        if (this.editingUser.schedule.segments.size() < 3) return;
        if (enabled) {
            if (this.timePicker.ownerId == 0) {
                if (this.timePicker.ownerType == 0) {
                    SlotBlock slot0 = this.editingUser.schedule.segments.get(0);
                    slot0.slotA = hour;
                    slot0.slotB = minute;
                    this.editingUser.schedule.segments.set(0, slot0);
                } else {
                    SlotBlock slot0 = this.editingUser.schedule.segments.get(0);
                    slot0.slotC = hour;
                    slot0.slotD = minute;
                    this.editingUser.schedule.segments.set(0, slot0);
                }
            } else if (this.timePicker.ownerId == 1) {
                if (this.timePicker.ownerType == 0) {
                    SlotBlock slot1 = this.editingUser.schedule.segments.get(1);
                    slot1.slotA = hour;
                    slot1.slotB = minute;
                    this.editingUser.schedule.segments.set(1, slot1);
                } else {
                    SlotBlock slot1 = this.editingUser.schedule.segments.get(1);
                    slot1.slotC = hour;
                    slot1.slotD = minute;
                    this.editingUser.schedule.segments.set(1, slot1);
                }
            } else if (this.timePicker.ownerId == 2) {
                if (this.timePicker.ownerType == 0) {
                    SlotBlock slot2 = this.editingUser.schedule.segments.get(2);
                    slot2.slotA = hour;
                    slot2.slotB = minute;
                    this.editingUser.schedule.segments.set(2, slot2);
                } else {
                    SlotBlock slot2 = this.editingUser.schedule.segments.get(2);
                    slot2.slotC = hour;
                    slot2.slotD = minute;
                    this.editingUser.schedule.segments.set(2, slot2);
                }
            }
        }
        this.refreshDateAndTimeTexts();
        // Moves the scroll view back down 180 dp to undo the upward shift that shiftScrollView
        // made when the picker opened, so each open and close pair must stay balanced.
        this.scrollView.offsetTopAndBottom(this.dpToPx(180));
    }

    /**
     * Moves the scroll view up 180 dp when a time picker opens; onToggle reverses it.
     */
    private void shiftScrollView() {
        this.scrollView.offsetTopAndBottom(-this.dpToPx(180));
    }

    /**
     * Week plan sent in every ChannelPacket. The EntryPacket reply and the week popup replace it,
     * and allowOpenListener writes its reserved flag.
     */
    private WeekPlan weekSetting = new WeekPlan();

    /**
     * Clearing the response callback stops lock replies from reaching this activity while it is
     * paused; onResume registers it again.
     */
    @Override
    public void onPause() {
        this.stopNfcRead();
        this.bleManager.clearResponseCallback(this);
        this.weekSelector.hide();
        super.onPause();
    }

    /**
     * Runs after onCreate and after returning from the avatar, fingerprint or pairing screens.
     * Each time it redraws the rows from the current record and lock features, then asks the lock
     * for the user again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!super.app.isReady()) {
            this.finish();
            return;
        }
        // Re-read on every resume so changes made through app.selectedUser by other screens, such
        // as the avatar editor, show up here.
        this.editingUser = super.app.selectedUser;
        Logger.log("用户编辑---> " + this.editingUser.toString());
        this.refreshUserViews();

        // The allow-open row needs both privilege 3 or 6 and a lock that reports Bluetooth open.
        if (this.editingUser.privilege == 3 || this.editingUser.privilege == 6) {
            this.openTimeLayout.setVisibility(View.VISIBLE);
            if (super.app.lockStatus.lockInfo.hasBluetoothOpen) {
                this.allowOpenLayout.setVisibility(View.VISIBLE);
            } else {
                this.allowOpenLayout.setVisibility(View.GONE);
            }
        } else {
            this.openTimeLayout.setVisibility(View.GONE);
            this.allowOpenLayout.setVisibility(View.GONE);
        }

        // The callback is registered before the query is sent, so the EntryPacket reply reaches
        // onMessageReceived.
        super.bleManager.setResponseCallback((MessageListener) this);
        this.sendUserQuery();


        getResources().getColor(R.color.text_color_normal);

        // Each optional row is shown only when the lock's type info reports the matching feature.
        LockTypeInfo lockTypeInfo = super.app.lockStatus.lockInfo;
        if (lockTypeInfo.hasPush) {
            this.pushLayout.setVisibility(View.VISIBLE);
        } else {
            this.pushLayout.setVisibility(View.GONE);
        }

        if (lockTypeInfo.hasFingerprint) {
            this.fingerprintLayout.setVisibility(View.VISIBLE);
        } else {
            this.fingerprintLayout.setVisibility(View.GONE);
        }

        if (lockTypeInfo.hasNfc) {
            this.nfcLayout.setVisibility(View.VISIBLE);
        } else {
            this.nfcLayout.setVisibility(View.GONE);
        }

        if (super.app.lockStatus.lockInfo.hasBluetoothOpen) {
            this.weekLayout.setVisibility(View.VISIBLE);
            this.oneKeyOpenLayout.setVisibility(View.VISIBLE);
        } else {
            this.weekLayout.setVisibility(View.GONE);
            this.oneKeyOpenLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 查询用户信息
     */
    private void sendUserQuery() {
        // kind carries the user id and number carries the user name. The reply is handled in the
        // EntryPacket branch of onMessageReceived, which also runs again after bind and unbind
        // results.
        EntryPacket queryPacket = new EntryPacket();
        queryPacket.kind = this.editingUser.userId;
        queryPacket.number = this.editingUser.userName;
        super.bleManager.sendRequest(queryPacket);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.back:
                this.stopNfcRead();
                this.finish();
                break;
            case R.id.next:
                this.saveUser();
                break;
            case R.id.avatar:
                // The avatar opens EditUserActivity only in edit mode. The record is handed over
                // through app.selectedUser, which onResume reads back on return.
                if (this.isEditMode) {
                    super.app.isEditing = true;
                    super.app.selectedUser = this.editingUser;
                    Intent intent = new Intent(this, EditUserActivity.class);
                    this.startActivity(intent);
                }
                break;
            case R.id.img_fp0: {
                // fingerMode is 1-based: slots 0, 1 and 2 map to 1, 2 and 3.
                super.app.fingerMode = 1;
                Intent intent = new Intent(this, FingerActivity.class);
                this.startActivity(intent);
            }
            break;
            case R.id.img_fp1: {
                super.app.fingerMode = 2;
                Intent intent = new Intent(this, FingerActivity.class);
                this.startActivity(intent);
            }
            break;
            case R.id.img_fp2: {
                super.app.fingerMode = 3;
                Intent intent = new Intent(this, FingerActivity.class);
                this.startActivity(intent);
            }
            break;
            case R.id.img_fp0_delete:
            case R.id.img_fp1_delete:
            case R.id.img_fp2_delete:
                break;
            case R.id.img_nfc:
                // A tap starts enrollment only while the delete icon is invisible, so a tap after
                // a long press does not start a new read.
                if (this.nfcDeleteImage.getVisibility() == View.INVISIBLE) {
                    this.startNfcRead();
                }
                break;
            case R.id.img_nfc_delete:
                this.confirmDeleteNfc();
                break;
            // Each time text and its icon open the same picker with the window's current hour and
            // minute. get(n) needs the windows list to hold that slot, which initDateAndSchedule
            // ensures once the EntryPacket reply has arrived.
            case R.id.iv_start_time0:
                SlotBlock slot0 = this.editingUser.schedule.segments.get(0);
                this.timePicker.show(0, 0, slot0.slotA, slot0.slotB);
                this.shiftScrollView();
                break;
            case R.id.start_time0:
                slot0 = this.editingUser.schedule.segments.get(0);
                this.timePicker.show(0, 0, slot0.slotA, slot0.slotB);
                this.shiftScrollView();
                break;
            case R.id.iv_end_time0:
                slot0 = this.editingUser.schedule.segments.get(0);
                this.timePicker.show(0, 1, slot0.slotC, slot0.slotD);
                this.shiftScrollView();
                break;
            case R.id.end_time0:
                slot0 = this.editingUser.schedule.segments.get(0);
                this.timePicker.show(0, 1, slot0.slotC, slot0.slotD);
                this.shiftScrollView();
                break;
            case R.id.iv_start_time1:
                SlotBlock slot1 = this.editingUser.schedule.segments.get(1);
                this.timePicker.show(1, 0, slot1.slotA, slot1.slotB);
                this.shiftScrollView();
                break;
            case R.id.start_time1:
                slot1 = this.editingUser.schedule.segments.get(1);
                this.timePicker.show(1, 0, slot1.slotA, slot1.slotB);
                this.shiftScrollView();
                break;
            case R.id.iv_end_time1:
                slot1 = this.editingUser.schedule.segments.get(1);
                this.timePicker.show(1, 1, slot1.slotC, slot1.slotD);
                this.shiftScrollView();
                break;
            case R.id.end_time1:
                slot1 = this.editingUser.schedule.segments.get(1);
                this.timePicker.show(1, 1, slot1.slotC, slot1.slotD);
                this.shiftScrollView();
                break;
            case R.id.iv_start_time2:
                SlotBlock slot2 = this.editingUser.schedule.segments.get(2);
                this.timePicker.show(2, 0, slot2.slotA, slot2.slotB);
                this.shiftScrollView();
                break;
            case R.id.start_time2:
                slot2 = this.editingUser.schedule.segments.get(2);
                this.timePicker.show(2, 0, slot2.slotA, slot2.slotB);
                this.shiftScrollView();
                break;
            case R.id.iv_end_time2:
                slot2 = this.editingUser.schedule.segments.get(2);
                this.timePicker.show(2, 1, slot2.slotC, slot2.slotD);
                this.shiftScrollView();
                break;
            case R.id.end_time2:
                slot2 = this.editingUser.schedule.segments.get(2);
                this.timePicker.show(2, 1, slot2.slotC, slot2.slotD);
                this.shiftScrollView();
                break;
            case R.id.iv_start_date:
            case R.id.start_date: {
                // GregorianCalendar months are 0-based, so the stored 1-based month is reduced by
                // one. GMT+8 matches the zone used in initDateAndSchedule.
                GregorianCalendar calendar = new GregorianCalendar(this.editingUser.schedule.startYear, this.editingUser.schedule.startMonth - 1, this.editingUser.schedule.startDay);
                calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                this.datePicker.setCalendar(calendar);
                this.datePicker.show(0);
            }
            break;
            case R.id.iv_end_date:
            case R.id.end_date: {
                GregorianCalendar calendar = new GregorianCalendar(this.editingUser.schedule.endYear, this.editingUser.schedule.endMonth - 1, this.editingUser.schedule.endDay);
                calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                this.datePicker.setCalendar(calendar);
                this.datePicker.show(1);
            }
            break;
            // show2 opens the week popup; the result arrives through weekCallback.
            case R.id.week_layout_new:
                this.weekSelector.show2();
                break;
        }
    }

    /**
     * Both buttons hide the delete icon again, but only the confirm button sends the delete. The
     * result arrives in the PresetNineMessage branch, which clears extraFlag on success.
     */
    private void confirmDeleteNfc() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("你确定要删除NFC卡吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditUserInfoActivity.this.nfcDeleteImage.setVisibility(View.INVISIBLE);
                EditUserInfoActivity.this.sendDeleteNfc();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                EditUserInfoActivity.this.nfcDeleteImage.setVisibility(View.INVISIBLE);
            }
        });
        builder.show();
    }

    /**
     * Identifies the user by both id and name; the reply's success flag decides the tip that is
     * shown.
     */
    private void sendDeleteNfc() {
        PresetNineMessage deletePacket = new PresetNineMessage();
        deletePacket.userId = this.editingUser.userId;
        deletePacket.userName = this.editingUser.userName;
        super.bleManager.sendRequest(deletePacket);
    }

    /**
     * For privilege 3 or 6, validate returns an error string or null, and an error stops the save.
     * In edit mode those privileges send the schedule and wait for the HeaderPacket reply to close
     * the screen, while other privileges close at once with nothing sent. In add mode the schedule
     * is sent and the screen closes without waiting for a reply.
     */
    private void saveUser() {
        this.stopNfcRead();
        if (this.editingUser.privilege == 3 || this.editingUser.privilege == 6) {
            String errorMessage = this.editingUser.schedule.validate();
            if (errorMessage != null) {
                super.showTipDialog(errorMessage);
                return;
            }
        }

        if (true == this.isEditMode) {
            if (this.editingUser.privilege == 3 || this.editingUser.privilege == 6) {
                this.sendUserSave();
            } else {
                this.finish();
            }
        } else {
            this.sendUserSave();
            super.showBriefTip("新增用户完成");
            this.finish();
        }
    }

    /**
     * The whole schedule object, with dates and three windows, goes in the packet header, keyed by
     * user id and name.
     */
    private void sendUserSave() {
        HeaderPacket savePacket = new HeaderPacket();
        savePacket.kind = this.editingUser.userId;
        savePacket.text = this.editingUser.userName;
        savePacket.header = this.editingUser.schedule;
        super.bleManager.sendRequest(savePacket);
    }

    /**
     * Sends the user's id, password and current week plan. The ChannelPacket branch reports result
     * 0 as success.
     */
    private void sendWeekSetting() {
        ChannelPacket savePacket = new ChannelPacket();
        savePacket.channel = this.editingUser.userId;
        savePacket.key3 = this.editingUser.password;
        savePacket.flags = weekSetting;
        super.bleManager.sendRequest(savePacket);
    }


    /**
     * privilege and rights both take the user's privilege. It is sent when the lock has no entry
     * for this user, app.pendingBind is set and the lock has no fingerprint reader. The
     * InfoMessage reply then supplies the id.
     */
    private void sendBindRequest() {
        InfoMessage adminPacket = new InfoMessage();
        adminPacket.userId = this.editingUser.userId;
        adminPacket.privilege = this.editingUser.privilege;
        adminPacket.rights = this.editingUser.privilege;
        adminPacket.userName = this.editingUser.userName;
        super.bleManager.sendRequest(adminPacket);
    }

    /**
     * Picks the branch for each lock reply by its class. Each branch updates editingUser, storage
     * or the views and may send the next request in a chain.
     */
    @Override
    public void onMessageReceived(Message2 msg) {
        if (msg instanceof PresetNineMessage) {
            PresetNineMessage packet = (PresetNineMessage) msg;
            // On success the card flag is cleared and the NFC row redrawn; on failure only a tip
            // is shown.
            if (packet.success) {
                this.editingUser.extraFlag = 0;
                this.refreshNfcViews();
                super.showBriefTip("删除NFC卡成功");
            } else {
                super.showBriefTip("删除NFC卡失败");
            }
        } else if (msg instanceof LabelPacket2) {
            // A successful read marks the card enrolled, stops the poll, shows "成功" before the
            // popup hides itself, and stores the user through app.saveUser. A failed reply asks
            // again at once, but only while the popup is showing and the 16 s window has not
            // passed.
            LabelPacket2 responsePacket = (LabelPacket2) msg;
            if (responsePacket.success) {
                this.editingUser.extraFlag = 1;
                this.handler2.removeCallbacks(this.nfcPollTask);
                this.nfcCardView.setText("成功");
                this.nfcCardView.hideAfterDelay();
                super.app.saveUser(this.editingUser);
                this.refreshNfcViews();
            } else {
                if (this.nfcCardView.isShowing() && (System.currentTimeMillis() - this.nfcStartTime) <= this.nfcTimeoutMillis) {
                    this.requestNfcStatus();
                }
            }
        } else if (msg instanceof HeaderPacket) {
            HeaderPacket responsePacket = (HeaderPacket) msg;
            // Only edit mode acts on this reply: enabled 0 closes the screen and any other value
            // shows a failure tip. In add mode the screen is already closing.
            if (this.isEditMode) {
                if (responsePacket.enabled == 0) {
                    this.finish();
                } else {
                    super.showBriefTip("设置失败");
                }
            }
        } else if (msg instanceof EntryPacket) {
            EntryPacket responsePacket = (EntryPacket) msg;
            // The reply is accepted only if it has an entry and that entry's id matches the
            // current user. initDateAndSchedule runs before refreshDateAndTimeTexts so the default
            // windows and dates are what the user sees.
            if (responsePacket.hasEntry && responsePacket.entry != null && responsePacket.entry.userId == this.editingUser.userId) {
                this.editingUser = responsePacket.entry;
                this.refreshUserViews();

                this.initDateAndSchedule();
                this.refreshDateAndTimeTexts();
                this.refreshFingerprintViews();
                this.refreshNfcViews();
                // weekSetting becomes the reply's own flags object, so later edits and
                // allowOpenListener change that object.
                weekSetting = responsePacket.flags;
                weekSelector.setSelection(weekSetting);
                weekSelectedText.setText(weekSetting.describe());
                // setCheckedNoEvent keeps oneKeyCheckListener from sending bind requests while the
                // lock's state is being shown.
                oneKeySwitch.setCheckedNoEvent(responsePacket.locked);
                if (responsePacket.locked) {
                    oneKeySegment.setSelectedIndex(0);//表示锁定
                } else {
                    if (responsePacket.paired)
                        oneKeySegment.setSelectedIndex(1);//表示配对
                    else
                        oneKeySegment.setSelectedIndex(2);//表示未配对
                }
                allowOpenSwitch.setCheckedNoEvent(responsePacket.flags.reserved);
                // Kept so restoreOneKeySelection can restore this state after a dialog is
                // cancelled.
                lastInfoResponse = responsePacket;

                // The reply only logs, in the QueryRecordMessage branch, whether the returned name
                // is a phone number.
                QueryRecordMessage recordPacket = new QueryRecordMessage();
                recordPacket.kind = 1;
                // The record query uses app.selectedUser's id, not the local editingUser just
                // replaced above.
                recordPacket.value = super.app.selectedUser.userId;
                super.bleManager.sendRequest(recordPacket);
            } else if (super.app.pendingBind && !super.app.lockStatus.lockInfo.hasFingerprint) {
                this.sendBindRequest();
            }
        } else if (msg instanceof ChannelPacket) {
            ChannelPacket packet = (ChannelPacket) msg;
            if (packet.result == 0) {
                super.showBriefTip("设置成功");
            } else {
                super.showBriefTip("设置失败");
            }
        } else if (msg instanceof NamePacket2) {
            NamePacket2 packet = (NamePacket2) msg;
            // The request put the user id in result, but the reply's result is a status where 0
            // means failure. On failure the switch is flipped back silently; otherwise the switch
            // state is stored in extra as 1 or 0 and saved.
            if (packet.result == 0) {
                this.pushSwitch.setCheckedNoEvent(!this.pushSwitch.isChecked());
                super.showBriefTip("设置失败");
            } else {
                this.editingUser.extra = this.pushSwitch.isChecked() ? 1 : 0;
                super.app.saveUser(this.editingUser);
                super.showBriefTip("设置成功");
            }
        } else if (msg instanceof InfoMessage) {
            InfoMessage receivedMessage = (InfoMessage) msg;
            // On success the record takes the id the lock assigned and is saved. In the
            // pending-bind case without a fingerprint reader, the flag is cleared and NFC
            // enrollment starts, so this flow ends at the card prompt.
            if (receivedMessage.success) {
                Logger.logFormat("成功添加第一个管理员 ID=%d", receivedMessage.userId);
                this.editingUser.userId = receivedMessage.userId;
                super.app.saveUser(this.editingUser);
                if (super.app.pendingBind && !super.app.lockStatus.lockInfo.hasFingerprint) {
                    super.app.pendingBind = false;
                    this.startNfcRead();
                }
            } else {
                super.showTipDialog("新增管理员失败");
            }
        } else if (msg instanceof CredentialMessage) {
            CredentialMessage credentialMessage = (CredentialMessage) msg;
            // Exceptions from handleFingerBind are logged here and not passed on to the caller of
            // the callback.
            try {
                this.handleFingerBind(credentialMessage);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log(e.toString());
            }
        } else if (msg instanceof QueryRecordMessage) {
            QueryRecordMessage recordPacket = (QueryRecordMessage) msg;
            if (BleUtils.isPhoneNumber(recordPacket.name)) {
                BleUtils.logMessage("租客登记手机号码" + recordPacket.name);
            } else {
                BleUtils.logMessage("租客未登记手机号码" + recordPacket.name);
            }
        }
    }

    /**
     * null until the first accepted EntryPacket reply; restoreOneKeySelection does nothing while
     * it is null.
     */
    private EntryPacket lastInfoResponse = null;
    private boolean allowOpenChanged = false;
    /**
     * Writes the switch into weekSetting.reserved and sends the whole plan, so the current week
     * days go out again with it.
     */
    private OnCheckedChangeListener allowOpenListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            weekSetting.reserved = isChecked;
            allowOpenChanged = true;

            ChannelPacket channelPacket = new ChannelPacket();
            channelPacket.channel = editingUser.userId;
            channelPacket.key3 = editingUser.password;
            channelPacket.flags = weekSetting;
            bleManager.sendRequest(channelPacket);
        }
    };

    /**
     * mark -86 shows the bind-success tip and queries the user again. Otherwise, if rebindPending
     * is set, the unbind of the previous user has answered, so after 500 ms the primary device
     * takes editingUser's id and an auth request is sent. With no rebind pending, the
     * unbind-success tip is shown and the user is queried again.
     */
    private void handleFingerBind(CredentialMessage credentialMessage) {
        if (credentialMessage.mark == -86) {
            // 绑定
            super.showBriefTip("绑定成功");
            Logger.log("成功绑定用户Id = " + credentialMessage.level);
            this.sendUserQuery();
            return;
        }
        if (this.rebindPending) {
            this.rebindPending = false;
            Logger.log("准备绑定用户Id = " + this.editingUser.userId);
            this.handler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EditUserInfoActivity.super.app.primaryDevice.setUserId(editingUser.userId);
                    bleManager.sendAuthRequest(app.primaryDevice);
                }
            }, 500);
        } else {
            super.showBriefTip("解绑成功");
            this.sendUserQuery();
        }
    }

    /**
     * lockType 0xff turns the switch back without an event and shows the not-supported tip.
     * Otherwise a NamePacket2 carries the user id, with the user name as label when turned on and
     * a null label when turned off; the reply branch reverts the switch on failure.
     */
    private OnCheckedChangeListener pushCheckListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (app.lockStatus.lockInfo.lockType == 0xff) {
                pushSwitch.setCheckedNoEvent(!pushSwitch.isChecked());
                showBriefTip("该门锁不支持此功能");
                return;
            }
            NamePacket2 savePacket = new NamePacket2();
            savePacket.result = editingUser.userId;
            if (isChecked) {
                savePacket.label = editingUser.userName;
            } else {
                savePacket.label = null;
            }
            bleManager.sendRequest(savePacket);
        }
    };

    /**
     * Set between sending sendBindRequest for a previous user id and its CredentialMessage reply;
     * handleFingerBind then sends the auth request for editingUser and clears it.
     */
    private boolean rebindPending = false;
    /**
     * Turned off, it sends sendBindRequest for editingUser. Turned on with an active device from
     * app.findActiveDevice, it first sends sendBindRequest for that device's user id and sets
     * rebindPending, so the reply leads to an auth request. With no active device, sendAuthRequest
     * goes out for editingUser directly.
     */
    private OnCheckedChangeListener oneKeyCheckListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Cleared first so a flag left from an earlier action cannot turn this action's reply
            // into an auth request.
            rebindPending = false;
            if (!isChecked) {
                app.primaryDevice.setUserId(editingUser.userId);
                bleManager.sendBindRequest(app.primaryDevice);
            } else {
                LockDevice device = app.findActiveDevice();
                if (null != device) {
                    Logger.logFormat("以前绑定过，先解绑 %s UserId = %d", device.getDisplayName(), device.getUserId());
                    rebindPending = true;

                    app.primaryDevice.setUserId(device.getUserId());
                    bleManager.sendBindRequest(app.primaryDevice);
                } else {
                    app.primaryDevice.setUserId(editingUser.userId);
                    bleManager.sendAuthRequest(app.primaryDevice);
                }
            }
        }
    };
    /**
     * Index 0 asks for confirmation, using the rebind path if an active device exists and a direct
     * auth request if not. Index 1 opens BTKey2Activity. Index 2 confirms and then sends
     * sendBindRequest for editingUser. In each dialog the confirm action is on the negative button
     * and Cancel, which calls restoreOneKeySelection, is on the positive button.
     */
    private SegmentControl.OnSegmentControlClickListener segmentListener = new SegmentControl.OnSegmentControlClickListener() {
        @Override
        public void onSegmentControlClick(int index) {
            rebindPending = false;
            if (index == 0) {
                final LockDevice device = app.findActiveDevice();
                if (null != device) {
                    // 弹出对话框
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditUserInfoActivity.this);
                    builder.setTitle("提示");
                    builder.setMessage("该手机已经和门锁绑定一键开门，如果再次绑定，原先用户绑定的一键开门会自动失效");
                    builder.setNegativeButton("重新绑定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            rebindPending = true;
                            app.primaryDevice.setUserId(device.getUserId());
                            bleManager.sendBindRequest(app.primaryDevice);
                        }
                    });
                    builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            restoreOneKeySelection();
                        }
                    });
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditUserInfoActivity.this);
                    builder.setTitle("提示");
                    builder.setMessage("请使用用户本人手机登录并绑定");
                    builder.setNegativeButton("确定绑定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            app.primaryDevice.setUserId(editingUser.userId);
                            bleManager.sendAuthRequest(app.primaryDevice);
                        }
                    });
                    builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            restoreOneKeySelection();
                        }
                    });
                    builder.show();
                }
            } else if (index == 1) {
                Intent intent = new Intent(EditUserInfoActivity.this, BTKey2Activity.class);
                startActivity(intent);
            } else if (index == 2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(EditUserInfoActivity.this);
                builder.setTitle("提示");
                builder.setMessage("删除绑定的门锁会导致无法一键开门，特别是紧急情况下无法用手机应急开门，但不影响手机密码开门。我知晓风险，要解除本手机与门锁的绑定");
                builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        app.primaryDevice.setUserId(editingUser.userId);
                        bleManager.sendBindRequest(app.primaryDevice);
                    }
                });
                builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restoreOneKeySelection();
                    }
                });
                builder.show();
            }
        }
    };

    /**
     * Only logs the index and checked state of each week button.
     */
    private UIWeek.OnWeekButtonCheckedListener weekListener = new UIWeek.OnWeekButtonCheckedListener() {
        @Override
        public void onButtonChecked(WeekButton view, boolean isChecked, int index) {
            Logger.logFormat("Week ToggleButton index = %d isChecked = %s", index, isChecked);
        }
    };

    /**
     * Each confirmed selection replaces weekSetting, updates the summary text and is sent to the
     * lock at once, without waiting for the save button.
     */
    private WeekPopup.OnWeekSelectListener weekCallback = new WeekPopup.OnWeekSelectListener() {
        @Override
        public void onSelected(WeekPlan weekPlan) {
            weekSetting = weekPlan;
            weekSelectedText.setText(weekSetting.describe());
            sendWeekSetting();
        }
    };

    /**
     * Reveals the delete icon only when a card is enrolled. Returning false leaves the long press
     * unconsumed, so Android may still deliver the click on release, and onClick then sees the
     * visible icon and does not start enrollment.
     */
    private View.OnLongClickListener nfcLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (editingUser.extraFlag > 0) {
                nfcDeleteImage.setVisibility(View.VISIBLE);
            }
            return false;
        }
    };

}
