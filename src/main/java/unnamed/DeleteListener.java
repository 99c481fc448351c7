/*
 * Callback receiving the list position whose deletion was confirmed.
 */
package unnamed;

public interface DeleteListener {
	public void onDelete(int position);
}
