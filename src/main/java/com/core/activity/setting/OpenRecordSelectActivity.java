/*
 * Lets the user choose a start and end date/time and a set of users for the lock's open-record
 * query, then returns the choice through the activity result. The range lives in the shared
 * app.startTime and app.endTime calendars. The date and time popups change those calendars in
 * place, and each change is followed by refreshDisplay(). The user list comes from app.userList
 * when it is non-empty and is replaced when the lock replies to the user-list request made in
 * onResume. Pressing OK checks that start is before end, stores the adapter's records in
 * app.userList and clears app.recordsLoaded so the caller reloads records.
 */
package com.core.activity.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseBTActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import unnamed.DatePickedListener;
import unnamed.DatePickerPopup;
import unnamed.Logger;
import unnamed.Message2;
import unnamed.MessageListener;
import unnamed.OnToggleListener;
import unnamed.OpenRecordListAdapter;
import unnamed.TimePickerPopup;
import unnamed.UserAccountFull;
import unnamed.UserListPacket;

public class OpenRecordSelectActivity extends BaseBTActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DatePickedListener, OnToggleListener {

    private DatePickerPopup dateDialog; // 日期选择对话框
    private TimePickerPopup timeDialog; // 时间选择对话框

    private TextView startDateView;
    private TextView endDateView;

    private TextView startTimeView;
    private TextView endTimeView;

    private OpenRecordListAdapter recordAdapter = null;
    private ListView listView;

    private CheckBox allUsersCheckBox;
    /**
     * Backing list for recordAdapter; after onHidden it can be the same list object as
     * app.userList.
     */
    private List<UserAccountFull> users = new ArrayList<UserAccountFull>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_record_select);
        onHidden();
    }

    /**
     * Order matters here: recordAdapter must exist before refreshDisplay(), because
     * refreshDisplay's setChecked can fire onCheckedChanged, which calls recordAdapter.setRecords.
     */
    private void onHidden() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);

        startDateView = (TextView) findViewById(R.id.start_date);
        startDateView.setOnClickListener(this);
        findViewById(R.id.start_date_img).setOnClickListener(this);

        startTimeView = (TextView) findViewById(R.id.start_time);
        startTimeView.setOnClickListener(this);
        findViewById(R.id.start_time_img).setOnClickListener(this);


        endDateView = (TextView) findViewById(R.id.end_date);
        endDateView.setOnClickListener(this);
        findViewById(R.id.end_date_img).setOnClickListener(this);

        endTimeView = (TextView) findViewById(R.id.end_time);
        endTimeView.setOnClickListener(this);
        findViewById(R.id.end_time_img).setOnClickListener(this);

        allUsersCheckBox = (CheckBox) findViewById(R.id.all_users);
        allUsersCheckBox.setOnCheckedChangeListener(this);

        listView = (ListView) findViewById(R.id.listview);
        // An empty app.userList is filled once from getUsersWithFlag(false) and cached on app, so
        // later openings reuse the cached list.
        if (app.userList.size() == 0) {
            users = app.getUsersWithFlag(false);
            app.userList = users;
        } else {
            users = app.userList;
        }
        recordAdapter = new OpenRecordListAdapter(users, this);
        listView.setAdapter(recordAdapter);

        dateDialog = new DatePickerPopup(this);
        dateDialog.listener = this;

        timeDialog = new TimePickerPopup(this, listView);
        timeDialog.listener = this;

        refreshDisplay();

        // Registers this activity for lock responses such as UserListPacket; onPause clears it
        // again.
        bleManager.setResponseCallback((MessageListener) this);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean check) {
        switch (button.getId()) {
            case R.id.all_users:

                // Stored on app so refreshDisplay can restore the checkbox state the next time the
                // screen opens.
                app.filterEnabled = check;
                users = app.getUsersWithFlag(check);
                recordAdapter.setRecords(users);
                break;
        }
    }

    @Override
    public void onDatePicked(GregorianCalendar gc, int from) {
        int y = gc.get(GregorianCalendar.YEAR);
        int m = gc.get(GregorianCalendar.MONTH);
        int d = gc.get(GregorianCalendar.DAY_OF_MONTH);

        // pickerIndex 0 writes the start calendar and any other value writes the end; onClick
        // opens the picker with show(0) for start and show(1) for end. Only year, month and day
        // change, so the hour and minute stay as they were.
        if (dateDialog.pickerIndex == 0) {
            app.startTime.set(GregorianCalendar.YEAR, y);
            app.startTime.set(GregorianCalendar.MONTH, m);
            app.startTime.set(GregorianCalendar.DAY_OF_MONTH, d);
        } else {
            app.endTime.set(GregorianCalendar.YEAR, y);
            app.endTime.set(GregorianCalendar.MONTH, m);
            app.endTime.set(GregorianCalendar.DAY_OF_MONTH, d);
        }
        refreshDisplay();
    }

    @Override
    public void onToggle(boolean flag, int hour, int minute) {
        // ownerId 0 goes to start and anything else to end, matching the first argument of
        // timeDialog.show in onClick. Only the hour and minute are replaced.
        if (timeDialog.ownerId == 0) {
            app.startTime.set(GregorianCalendar.HOUR_OF_DAY, hour);
            app.startTime.set(GregorianCalendar.MINUTE, minute);
        } else {
            app.endTime.set(GregorianCalendar.HOUR_OF_DAY, hour);
            app.endTime.set(GregorianCalendar.MINUTE, minute);
        }
        refreshDisplay();
    }

    private void refreshDisplay() {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // The display zone is fixed at GMT+8, whatever the calendars' own zone is. For example, an
        // instant at 16:00 UTC shows as 00:00 on the next day.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        GregorianCalendar startTime = app.startTime;
        GregorianCalendar endTime = app.endTime;

        startDateView.setText(formatter.format(startTime.getTime()));
        endDateView.setText(formatter.format(endTime.getTime()));

        // Reuses the same formatter and zone for the hour:minute fields.
        formatter.applyPattern("HH:mm");
        startTimeView.setText(formatter.format(startTime.getTime()));
        endTimeView.setText(formatter.format(endTime.getTime()));

        // CompoundButton only notifies listeners when the state actually changes. If
        // app.filterEnabled is true on first display, this call therefore runs onCheckedChanged
        // and reloads users with flag true.
        allUsersCheckBox.setChecked(app.filterEnabled);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume. The reply comes back in onMessageReceived as UserListPacket.
        app.requestUserList();
    }

    @Override
    public void onPause() {
        bleManager.clearResponseCallback(this);
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.start_date:
            case R.id.start_date_img:
                dateDialog.setCalendar(app.startTime);
                dateDialog.show(0);
                break;
            case R.id.start_time:
            case R.id.start_time_img: {
                GregorianCalendar gc = app.startTime;
                int h = gc.get(GregorianCalendar.HOUR_OF_DAY);
                int m = gc.get(GregorianCalendar.MINUTE);

                timeDialog.show(0, 0, h, m);
            }
            break;
            case R.id.end_date:
            case R.id.end_date_img:
                dateDialog.setCalendar(app.endTime);
                dateDialog.show(1);
                break;
            case R.id.end_time:
            case R.id.end_time_img: {
                GregorianCalendar gc = app.endTime;
                int h = gc.get(GregorianCalendar.HOUR_OF_DAY);
                int m = gc.get(GregorianCalendar.MINUTE);

                timeDialog.show(1, 0, h, m);
            }
            break;
            case R.id.back:
            case R.id.ok:
                // Both buttons share one path; only OK (true) validates and reports success.
                finishWithResult(view.getId() == R.id.ok);
                break;
            default:
                break;
        }
    }

    private void finishWithResult(boolean isOK) {
        if (isOK) {
            GregorianCalendar startTime = app.startTime;
            GregorianCalendar endTime = app.endTime;
            long ta = startTime.getTimeInMillis();
            long tb = endTime.getTimeInMillis();

            // Equal instants are rejected too. The dialog says the end time must be later than the
            // start time, and the screen stays open.
            if (ta >= tb) {
                super.showTipDialog("终止时间必须大于起始时间");
                return;
            }
            // 保存选定的用户
            app.userList = recordAdapter.records;

            // Marks records stale so the caller fetches them again for the new range.
            app.recordsLoaded = false;
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }

        finish();
    }

    @Override
    public void onMessageReceived(Message2 response) {

        if (response instanceof UserListPacket) {
            UserListPacket serverResponse = (UserListPacket) response;

            // The list is only replaced when onUserListResponse returns true. It is then set to
            // app.getAllUsers() regardless of the checkbox state.
            if (app.onUserListResponse(serverResponse)) {
                Logger.log("OpenRecord 已经获取全部用户");
                users = app.getAllUsers();
                recordAdapter.setRecords(users);
            }
        }
    }
}
