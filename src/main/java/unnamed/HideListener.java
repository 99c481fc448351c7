/*
 * Callback invoked after a notice popup has been dismissed.
 */
package unnamed;

public interface HideListener {
	public void onHidden();
}
