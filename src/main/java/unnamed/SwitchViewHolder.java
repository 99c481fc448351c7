/*
 * Caches a switch row's title, icon and SwitchButton views for reuse across binds.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

public class SwitchViewHolder {
    public TextView titleView;
    public ImageView iconView;
    public SwitchButton switchButton;
}
