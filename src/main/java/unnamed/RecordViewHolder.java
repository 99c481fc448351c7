/*
 * Caches the row child views that RecordAdapter and WarnAdapter look up once per inflated row.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

public class RecordViewHolder {
    public TextView timeView;
    public TextView nameView;
    public TextView dateView;
    public ImageView lineIcon;
    public ImageView wayIcon;
    public ImageView extraIcon;
}
