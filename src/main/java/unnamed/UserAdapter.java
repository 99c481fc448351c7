/*
 * Lists user accounts, each with a privilege-prefixed name, an avatar chosen by privilege and an
 * optional delete icon. Rows that start a new privilege group use a second layout, reported
 * through getItemViewType. Each bind attaches a fresh delete listener that carries the row's
 * position and user name.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.at.lock.R;

import java.util.List;

public class UserAdapter extends BaseAdapter {

    /**
     * Read in getView, so a change reaches visible rows only after they are bound again.
     */
    public DeleteListener clickListener = null;

    /**
     * When true, delete icons appear on manager accounts; also read at bind time.
     */
    public boolean editable = false;

    private List<UserAccountFull> users;

    private Context context;

    private DataCenter dataCenter = DataCenter.clearConfig();

    public UserAdapter(List<UserAccountFull> users, Context context) {
        this.users = users;
        this.context = context;
    }

    public void setUsers(List<UserAccountFull> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int i) {
        return users.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Two types let the ListView hand back only recycled views inflated from the matching
        // layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks a row whose privilege differs from the row above: privileges [A, A, B, B]
        // give types 0, 0, 1, 0, and the first row is always type 0.
        if (position > 0) {
            UserAccountFull u0 = users.get(position - 1);
            UserAccountFull u1 = users.get(position);
            if (u0.privilege != u1.privilege) {
                return 1;
            }
        }

        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final UserViewHolder holder;
        if (view == null) {
            // The layout is chosen only when inflating; a recycled view already matches, because
            // recycling is per view type.
            if (getItemViewType(i) == 0) {
                view = LayoutInflater.from(context).inflate(R.layout.user_listview_item, null);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.user_listview_item2, null);
            }

            holder = new UserViewHolder();

            holder.avatarView = (ImageView) view.findViewById(R.id.avatar);
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.deleteView = (ImageView) view.findViewById(R.id.delete);

            view.setTag(holder);
        } else {
            holder = (UserViewHolder) view.getTag();
        }

        UserAccountFull user = users.get(i);

        holder.nameView.setText(user.getPrivilegeName() + ": " + user.userName);
        holder.avatarView.setImageResource(dataCenter.getIconRes(user.privilege));

        if (editable && user.isManager()) {
            holder.deleteView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the icon
            // shows.
            holder.deleteView.setVisibility(View.INVISIBLE);
        }

        // A new listener on each bind keeps a recycled row from acting on the user it showed
        // before.
        DeleteClickListener listener = new DeleteClickListener(i, context, user.userName);
        listener.message = "确定要删除用户？";

        if (clickListener != null) {
            listener.listener = clickListener;
        }

        holder.deleteView.setOnClickListener(listener);

        return view;
    }
}
