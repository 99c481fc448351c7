/*
 * Hotel variant of the grant screen. Each stay has check-in and check-out dates plus separate
 * HH:mm time fields, and a day count kept in step with the dates. The date and time texts are
 * joined and parsed together in getStartDate and getEndDate, so the inherited submit sends full
 * timestamps. Picking a date refreshes the day count, and typing a day count moves the end date
 * after a one-second pause. Default times can be saved, and they are loaded for new grants.
 */
package com.core.activity.remote.grant;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.at.lock.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import unnamed.CardholderRecord;
import unnamed.DatePicker;
import unnamed.DatePickedListener;
import unnamed.DatePickerPopup;
import unnamed.OleDateUtils;
import unnamed.TextUtils2;
import unnamed.TimeSlot;

/**
 * 酒店授权
 * 
 */
public class GrantHotelActivity extends GrantActivity implements
    DatePickedListener {

  private View daysLayout;
  private EditText daysEdit;
  private View hotelTimeLayout;
  private TextView startTimeView;
  private TextView endTimeView;
  private DatePicker startTimePicker;
  private DatePicker endTimePicker;
  private DatePickerPopup hotelDatePicker;
  private Button setDefaultButton;

  /**
   * Replaced by app.loadDefaultTime() on each resume outside editing, and written back by the
   * set-default button.
   */
  private TimeSlot defaultTimes = new TimeSlot();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 酒店版本，开始结束时间
    startLabel.setText("入住日期");
    endLabel.setText("退房日期");

    // The date pickers stay date-only because the times come from the separate time pickers.
    startPicker.setShowTime(false);
    endPicker.setShowTime(false);
    endDateLayout.setBackgroundResource(R.drawable.shape_listview_item_bg_top);
    daysLayout = findViewById(R.id.layout_days);
    daysEdit = (EditText) findViewById(R.id.edit_days);

    hotelTimeLayout = findViewById(R.id.layout_hotel_time);
    startTimeView = (TextView) findViewById(R.id.tv_start_time);
    endTimeView = (TextView) findViewById(R.id.tv_end_time);
    setDefaultButton = (Button) findViewById(R.id.btn_set_default);
    setDefaultButton.setOnClickListener(this);
    daysLayout.setVisibility(View.VISIBLE);
    hotelTimeLayout.setVisibility(View.VISIBLE);
    startTimeView.setOnClickListener(this);
    endTimeView.setOnClickListener(this);

    startTimePicker = new DatePicker(this);
    startTimePicker.setShowDate(false);
    startTimePicker.setShowTime(true);
    startTimePicker.setOnPickedListener(new DatePicker.OnPickedListener() {
      @Override
      public void onPicked(Calendar c) {
        startTimeView.setText(OleDateUtils.formatDate(c.getTime(), "HH:mm"));
      }
    });
    endTimePicker = new DatePicker(this);
    endTimePicker.setShowDate(false);
    endTimePicker.setShowTime(true);
    endTimePicker.setOnPickedListener(new DatePicker.OnPickedListener() {
      @Override
      public void onPicked(Calendar c) {
        endTimeView.setText(OleDateUtils.formatDate(c.getTime(), "HH:mm"));
      }
    });

    daysEdit.addTextChangedListener(daysWatcher);
    // This popup replaces the base date pickers for the date fields; its index, 0 or 1, tells
    // onDatePicked which field to fill.
    hotelDatePicker = new DatePickerPopup(this);
    hotelDatePicker.listener = this;

  }

  @Override
  public void onResume() {
    super.onResume();

    // The current guest's times are applied first. For a new grant they are then replaced by the
    // saved defaults.
    if (app.defaultUserItem != null) {
      CardholderRecord it = app.defaultUserItem;
      startTimeView.setText(OleDateUtils.formatDate(it.validFrom, "HH:mm"));
      endTimeView.setText(OleDateUtils.formatDate(it.validTo, "HH:mm"));
    }

    // 读取默认时间
    if (!app.isEditing) {
      defaultTimes = app.loadDefaultTime();
      startTimeView.setText(defaultTimes.startTime);
      endTimeView.setText(defaultTimes.endTime);
    }

    // Recomputed after the base onResume has reset or loaded the date fields.
    updateDayCount();
  }

  @Override
  public void onClick(View v) {
    // The base switch runs first, so date clicks, submit and back are handled there; this switch
    // adds only the time fields and set-default.
    super.onClick(v);

    switch (v.getId()) {
      case R.id.tv_start_time:
        // The time picker opens at the combined start date and time.
        startTimePicker.setDate(getStartDate());
        startTimePicker.show();
        break;

      case R.id.tv_end_time:
        endTimePicker.setDate(getEndDate());
        endTimePicker.show();
        break;

      case R.id.btn_set_default:
        defaultTimes.startTime = startTimeView.getText().toString();
        defaultTimes.endTime = endTimeView.getText().toString();
        app.saveDefaultTime(defaultTimes);
        super.showTip("设置默认成功");
        break;
    }
  }


  @Override
  protected Date getStartDate() {
    // Date and time texts are joined with no separator and parsed with the pattern plus HH:mm; a
    // date field followed by 14:00 is therefore read as yyyy/MM/ddHH:mm.
    String s2 = startDateView.getText().toString() + startTimeView.getText().toString();
    return TextUtils2.parseDate(s2, getDatePattern() + "HH:mm");
  }

  @Override
  protected Date getEndDate() {
    String s2 = endDateView.getText().toString() + endTimeView.getText().toString();
    return TextUtils2.parseDate(s2, getDatePattern() + "HH:mm");
  }

  @Override
  protected void showStartPicker() {
    hotelDatePicker.setDate(getStartDate());
    hotelDatePicker.show(0);
  }

  @Override
  protected void showEndPicker() {
    hotelDatePicker.setDate(getEndDate());
    hotelDatePicker.show(1);
  }

  @Override
  protected void updateDayCount() {
    Date d1 = TextUtils2.parseDate(startDateView.getText().toString(), getDatePattern());
    Date d2 = TextUtils2.parseDate(endDateView.getText().toString(), getDatePattern());
    // Only the date parts are compared, matching updateEndDate, which keeps the times. Rounding
    // absorbs daylight-saving shifts, and zero or negative gives "0".
    double d = Math.round((d2.getTime() - d1.getTime()) / 86400000.0);
    if (d > 0) {
      daysEdit.setText(String.format("%.0f", d));
    } else {
      daysEdit.setText("0");
    }
  }

  // 更新结束时间（根据天数）
  private Handler handler = new Handler();
  /**
   * Debounce: each edit of the day count cancels the pending run and schedules a new one a second
   * later, so only the last value typed is applied.
   */
  private Runnable dayCountUpdater = new Runnable() {
    @Override
    public void run() {
      GrantHotelActivity.this.updateEndDate();
    }
  };

  private TextWatcher daysWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      handler.removeCallbacks(dayCountUpdater);
      handler.postDelayed(dayCountUpdater, 1000);
    }
  };

  /**
   * Sets the end date to the start plus the typed number of days; 3 days from a start on the 10th
   * gives the 13th. The end time field keeps its text. Zero or negative input leaves the end date
   * unchanged, and so does non-numeric input, because the parse exception is caught.
   */
  private void updateEndDate() {
    try {
      int days = Integer.parseInt(daysEdit.getText().toString());
      if (days > 0) {
        Date s = getStartDate();
        Date d = OleDateUtils.addDays(s, days);
        endDateView.setText(OleDateUtils.formatDate(d, getDatePattern()));
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public void onDatePicked(GregorianCalendar c, int index) {
    if (index == 0) {
      startDateView.setText(OleDateUtils.formatDate(c.getTime(), getDatePattern()));
      updateDayCount();
    } else {
      endDateView.setText(OleDateUtils.formatDate(c.getTime(), getDatePattern()));
      updateDayCount();
    }
  }

  @Override
  protected String getDatePattern() {
    return "yyyy/MM/dd";
  }

}
