/*
 * Shows a full-screen popup with a single-selection calendar and reports the chosen date through a
 * DatePickedListener. The shared GregorianCalendar field holds the current date. setDate and
 * setCalendar overwrite it and rebuild the calendar's range. A tap on a date stores it and
 * dismisses the popup. dismiss then hands the calendar to the listener together with the
 * pickerIndex recorded by show. The back button also dismisses, so in that case the listener
 * receives the calendar unchanged.
 */
package unnamed;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.at.lock.R;
import com.squareup.timessquare.CalendarPickerView;
import com.squareup.timessquare.CalendarPickerView.OnDateSelectedListener;
import com.squareup.timessquare.CalendarPickerView.SelectionMode;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DatePickerPopup implements View.OnClickListener, OnDateSelectedListener {
	private PopupWindow popup;
	private CalendarPickerView calendarView;
	private Activity activity;
	/**
	 * Optional; when null, a picked date is only kept in calendar.
	 */
	public DatePickedListener listener = null;
	public int pickerIndex = 0;
	
	public GregorianCalendar calendar;
	
	public DatePickerPopup(Activity activity) {
		super();
		
		this.activity = activity;
		// Pinned to GMT+8, while the range bounds built below come from Calendar.getInstance in
		// the default zone.
		calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT+8"));
		initView();
	}
	
	private void initView() {
		View contentView = LayoutInflater.from(activity).inflate(
				R.layout.activity_date_picker, null);
		ImageView back = (ImageView) contentView.findViewById(R.id.back);
		back.setOnClickListener(this);
		
		calendarView = (CalendarPickerView) contentView.findViewById(R.id.calendarView1);
		Calendar nextYear = Calendar.getInstance();
		// The initial selectable range runs from three years before now to three years after.
		nextYear.add(Calendar.YEAR, 3);
		Calendar lastYear = Calendar.getInstance();
		lastYear.add(Calendar.YEAR, -3);
		calendarView.init(lastYear.getTime(), nextYear.getTime())
		    .inMode(SelectionMode.SINGLE).withSelectedDate(calendar.getTime());
		calendarView.setOnDateSelectedListener(this);
		
		popup = new PopupWindow(contentView,
				android.app.ActionBar.LayoutParams.MATCH_PARENT,
				android.app.ActionBar.LayoutParams.MATCH_PARENT);
	}
	
	public void setCalendar(GregorianCalendar calendar) {
		setDate(calendar.getTime());
	}
	
	/**
	 * Centres the range on the given date, three years either side, so the new date always lies
	 * inside it before it is selected.
	 */
	public void setDate(Date date) {
		calendar.setTimeInMillis(date.getTime());
		Calendar nextYear = Calendar.getInstance();
		nextYear.setTime(date);
		nextYear.add(Calendar.YEAR, 3);
		Calendar lastYear = Calendar.getInstance();
		lastYear.setTime(date);
		lastYear.add(Calendar.YEAR, -3);
		
		calendarView.init(lastYear.getTime(), nextYear.getTime())
		    .inMode(SelectionMode.SINGLE).withSelectedDate(calendar.getTime());
		
		// Selects the stored date explicitly after the re-initialisation.
		selectCurrentDate();
	}

	private void selectCurrentDate() {
		calendarView.selectDate(calendar.getTime());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			dismiss();
		}
	}

	@Override
	public void onDateSelected(Date date) {
		// Stores the tapped date and closes; dismiss is what forwards it to the listener.
		calendar.setTime(date);
		dismiss();
	}

	@Override
	public void onDateUnselected(Date date) {
		
	}
	
	/**
	 * While already showing, the call is ignored, so pickerIndex cannot change in the middle of a
	 * pick; the popup is centred on the first child of the activity's content view.
	 */
	public void show(int pickerIndex) {
		if (!popup.isShowing()) {
			this.pickerIndex = pickerIndex;
			
			ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
			View toplevel = container.getChildAt(0);
			popup.showAtLocation(toplevel, Gravity.CENTER, 0, 0);
		}
	}
	
	/**
	 * The listener fires only if the popup was actually showing, so repeated calls report once;
	 * both the back button and a date tap arrive here.
	 */
	public void dismiss() {
		if (popup.isShowing()) {
			popup.dismiss();
			
			if (listener != null) {
				listener.onDatePicked(calendar, pickerIndex);
			}
		}
	}
	
	public boolean isShowing() {
		return popup.isShowing();
	}

}
