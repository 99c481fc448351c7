package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Dialog with a date picker and a 24-hour time picker, either of which can be hidden. OK reports
 * the set date with the picked fields changed; a hidden picker keeps the set date's fields.
 */
public class DatePicker extends AlertDialog {

	public interface OnPickedListener {
		void onPicked(Calendar c);
	}

	private android.widget.DatePicker datePicker;
	private TimePicker timePicker;
	private Calendar calendar = Calendar.getInstance();
	private OnPickedListener pickedListener;

	public DatePicker(Context context) {
		super(context);

		datePicker = new android.widget.DatePicker(context);
		timePicker = new TimePicker(context);
		timePicker.setIs24HourView(true);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(datePicker);
		layout.addView(timePicker);
		setView(layout);

		setButton(BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
						timePicker.getHour(), timePicker.getMinute());
				if (pickedListener != null) {
					pickedListener.onPicked((Calendar) calendar.clone());
				}
			}
		});
		setButton(BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);

		setDate(new Date());
	}

	public void setShowDate(boolean show) {
		datePicker.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setShowTime(boolean show) {
		timePicker.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setDate(Date date) {
		calendar.setTime(date);
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(calendar.get(Calendar.MINUTE));
	}

	public void setOnPickedListener(OnPickedListener listener) {
		this.pickedListener = listener;
	}
}
