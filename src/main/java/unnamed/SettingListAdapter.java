/*
 * Binds ItemInfo entries to setting rows, each row showing the item's code as an image resource
 * and its label as text. Inflated rows are reused through a SwitchViewHolder stored in the tag.
 * Only the holder's icon and title fields are filled; the switch is left unset.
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

public class SettingListAdapter extends BaseAdapter {
	private Context context;
	private List<ItemInfo> items;
	
	public SettingListAdapter(List<ItemInfo> items, Context context) {
		super();

		this.items = items;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		SwitchViewHolder viewHolder;

		// Inflation happens only when no recycled row is supplied; otherwise the holder from the
		// tag already points at the two views.
		if (contentView == null) {
			contentView = LayoutInflater.from(context).inflate(
					R.layout.setting_listview_item, null);
			
			viewHolder = new SwitchViewHolder();
			
			viewHolder.iconView = (ImageView) contentView.findViewById(R.id.img);
			viewHolder.titleView = (TextView) contentView.findViewById(R.id.tv);
			
			contentView.setTag(viewHolder);
		} else {
			viewHolder = (SwitchViewHolder) contentView.getTag();
		}
		
		ItemInfo info = items.get(position);
		
		// code is passed straight through as a drawable resource ID.
		viewHolder.iconView.setImageResource(info.code);
		viewHolder.titleView.setText(info.label);
		
		return contentView;
	}

}
