package unnamed;

import android.content.Context;

import java.util.Calendar;

/**
 * Date-only DatePicker that reports to an OnDateSelectedListener.
 */
public class DateSelector extends DatePicker {

	public interface OnDateSelectedListener {
		void onDateSelected(Calendar c);
	}

	public DateSelector(Context context) {
		super(context);
		setShowTime(false);
	}

	public void setOnDateSelectedListener(final OnDateSelectedListener listener) {
		setOnPickedListener(new OnPickedListener() {
			@Override
			public void onPicked(Calendar c) {
				listener.onDateSelected(c);
			}
		});
	}
}
