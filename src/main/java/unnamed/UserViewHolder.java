/*
 * Caches a user row's avatar, name and delete views.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

public class UserViewHolder {
    public ImageView avatarView;
    public TextView nameView;
    public ImageView deleteView;
}
