/*
 * Same cached row views as RecordViewHolder, typed for WarnAdapter.
 */
package unnamed;

public class WarnViewHolder extends RecordViewHolder {
}
