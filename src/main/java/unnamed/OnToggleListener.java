/*
 * Callback reporting a switch's new on/off state together with its code and value.
 */
package unnamed;

public interface OnToggleListener {
	void onToggle(boolean on, int code, int value);
}
