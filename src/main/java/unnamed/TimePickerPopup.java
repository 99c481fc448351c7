/*
 * Shows a bottom-anchored popup with hour and minute wheels and reports the chosen time when it
 * closes. show seeds the wheels from its arguments, keeping the previous values for out-of-range
 * ones, and records ownerId and ownerType for the caller. OK and cancel set confirmed before
 * dismissing. onDismiss passes confirmed, hour and minute to the OnToggleListener. Because show
 * resets confirmed, a dismissal by any other route reports false.
 */
package unnamed;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.at.lock.R;

public class TimePickerPopup implements View.OnClickListener, OnValueChangeListener,
	OnDismissListener {
	private PopupWindow popup;
	private Activity activity;
	private View anchorView;
	public OnToggleListener listener = null;
	
	/**
	 * Updated by onValueChange while the wheels scroll, so they hold the latest values even after
	 * cancel.
	 */
	public int hour;
	public int minute;
	public int ownerId;
	public int ownerType;
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	
	/**
	 * Value tables map each index to itself, and labels are zero-padded; e.g. 7 becomes "07".
	 */
	private int[] hourValues = new int[24];
	private String[] hourLabels = new String[24];
	private int[] minuteValues = new int[60];
	private String[] minuteLabels = new String[60];
	
	private boolean confirmed = false;
	private View contentView = null;
	
	public TimePickerPopup(Activity activity, View anchorView) {
		super();
		
		this.activity = activity;
		this.anchorView = anchorView;
		
		initView();
	}
	
	private void initView() {
		contentView = LayoutInflater.from(activity).inflate(
				R.layout.time_picker_view, null);
		
		TextView cancelButton = (TextView) contentView.findViewById(R.id.cancel);
		TextView ok = (TextView) contentView.findViewById(R.id.ok);
		cancelButton.setOnClickListener(this);
		ok.setOnClickListener(this);
		
		for (int i = 0; i < hourValues.length; i++) {
			hourValues[i] = i;
			hourLabels[i] = String.format("%02d", i);
		}
		for (int i = 0; i < minuteValues.length; i++) {
			minuteValues[i] = i;
			minuteLabels[i] = String.format("%02d", i);
		}
		hourPicker = (NumberPicker) contentView.findViewById(R.id.number_picker1);
		hourPicker.setDisplayedValues(hourLabels);
		hourPicker.setOnValueChangedListener(this);
		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(hourValues.length - 1);
		// Blocking descendant focus and making the inner EditText unfocusable keeps each wheel
		// scroll-only.
		hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		View child = hourPicker.getChildAt(0);
		if (child instanceof EditText) {
			((EditText) child).setFocusable(false);
		}
		minutePicker = (NumberPicker) contentView.findViewById(R.id.number_picker2);
		minutePicker.setDisplayedValues(minuteLabels);
		minutePicker.setOnValueChangedListener(this);
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(minuteValues.length - 1);
		minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		child = minutePicker.getChildAt(0);
		if (child instanceof EditText) {
			((EditText) child).setFocusable(false);
		}
		
		popup = new PopupWindow(contentView,
				android.app.ActionBar.LayoutParams.MATCH_PARENT, 350);
		popup.setTouchable(true);
		// Focusable with a background set, so touches outside can close the popup; that still
		// reaches onDismiss.
		popup.setFocusable(true);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setOnDismissListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.cancel) {
			confirmed = false;
			dismissPopup(confirmed);
		} else if (view.getId() == R.id.ok) {
			confirmed = true;
			dismissPopup(confirmed);
		}
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		int value = newVal;
		
		// Both wheels share this listener, so the picker id decides which field to update.
		if (picker.getId() == R.id.number_picker1) {
			hour = value;
		} else if (picker.getId() == R.id.number_picker2) {
			minute = value;
		}
	}
	
	public void show(int id, int type, int xHour, int xMinute) {
		// Reset before the showing check, so every show starts unconfirmed.
		confirmed = false;
		
		if (!popup.isShowing()) {
			// Accepts 0..23 and 0..59 only; e.g. xHour -1 keeps the previously chosen hour.
			if ((xHour > -1) && (xHour < hourValues.length)) {
				this.hour = xHour;
			}
			if ((xMinute > -1) && (xMinute < minuteValues.length)) {
				this.minute = xMinute;
			}
			hourPicker.setValue(hour);
			minutePicker.setValue(minute);
			ownerId = id;
			ownerType = type;
			
			popup.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
		}
	}
	
	public void dismissPopup(boolean confirmed) {
		if (popup.isShowing()) {
			// Dismissing triggers onDismiss, which is where the listener is notified.
			popup.dismiss();
		}
	}
	
	@Override
	public void onDismiss() {
		if (listener != null) {
			listener.onToggle(confirmed, hour, minute);
		}
	}
}
