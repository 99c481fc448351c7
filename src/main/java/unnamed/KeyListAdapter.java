/*
 * Lists UserAccountFull entries by user name. Each row carries a delete icon that is visible only
 * while deleteMode is true. Every getView call binds a new DeleteClickListener for the row's
 * position; it shows a confirmation and then forwards to the adapter's shared DeleteListener.
 * Changes to deleteMode or listener take effect when rows are next bound, for example after
 * notifyDataSetChanged.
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

public class KeyListAdapter extends BaseAdapter {
	private Context context;
	private List<UserAccountFull> keys;
	public DeleteListener listener = null;
	public boolean deleteMode = false;
	
	public KeyListAdapter(List<UserAccountFull> keys, Context context) {
		super();

		this.keys = keys;
		this.context = context;
	}

	public void setKeys(List<UserAccountFull> keys) {
		this.keys = keys;
		
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return keys.size();
	}

	@Override
	public Object getItem(int position) {
		return keys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		UserViewHolder viewHolder;

		if (contentView == null) {
			contentView = LayoutInflater.from(context).inflate(
					R.layout.key_listview_item, null);

			viewHolder = new UserViewHolder();

			viewHolder.avatarView = (ImageView) contentView.findViewById(R.id.avatar);
			viewHolder.nameView = (TextView) contentView.findViewById(R.id.name);
			viewHolder.deleteView = (ImageView) contentView.findViewById(R.id.delete);

			contentView.setTag(viewHolder);
		} else {
			viewHolder = (UserViewHolder) contentView.getTag();
		}

		UserAccountFull key = keys.get(position);
		
		viewHolder.nameView.setText(key.userName);
		
		// INVISIBLE keeps the icon's space, so row layout does not shift when deleteMode toggles.
		if (deleteMode)
			viewHolder.deleteView.setVisibility(View.VISIBLE);
		else
			viewHolder.deleteView.setVisibility(View.INVISIBLE);
		
		// A new listener is created on each bind because a recycled view may now show a different
		// position; its prompt is replaced with a key-specific message.
		DeleteClickListener lsn = new DeleteClickListener(position, context, key.userName);
		lsn.message = "确定要删除应急钥匙？";
			
		// Rows bound before the listener was set keep a click handler with no listener until they
		// are rebound.
		if (listener != null) lsn.listener = listener;
		viewHolder.deleteView.setOnClickListener(lsn);

		return contentView;
	}
}
