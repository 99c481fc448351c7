/*
 * Callback receiving a picked calendar and the index of the picker that produced it.
 */
package unnamed;

import java.util.GregorianCalendar;

public interface DatePickedListener {
	public void onDatePicked(GregorianCalendar calendar, int keyCode);
}
