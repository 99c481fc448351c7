/*
 * Lists UserAccountFull entries, each row showing an icon, a "privilege: name" title and a switch
 * bound to the item's flag. Three special userId values override the icon and title: -3 shows the
 * keypad icon with a password label, and -2 and -1 both show the red key icon with an
 * emergency-key label. Toggling a switch writes the new state back into the item in the public
 * records list.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.at.lock.R;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.List;

public class OpenRecordListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Public; switch changes are written into these items, so the list reflects the user's
	 * choices.
	 */
	public List<UserAccountFull> records;
	private DataCenter dataCenter = DataCenter.clearConfig();
	
	public OpenRecordListAdapter(List<UserAccountFull> records, Context context) {
		super();

		this.records = records;
		this.context = context;
	}
	
	public void setRecords(List<UserAccountFull> records) {
		this.records = records;
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		SwitchViewHolder viewHolder;
        
		if (contentView == null) {
			contentView = LayoutInflater.from(context).inflate(
					R.layout.open_record_listview_item, null);
			
			viewHolder = new SwitchViewHolder();
			
			viewHolder.iconView = (ImageView) contentView.findViewById(R.id.img);
			viewHolder.titleView = (TextView) contentView.findViewById(R.id.tv);
			viewHolder.switchButton = (SwitchButton) contentView.findViewById(R.id.arrow);			
			
			contentView.setTag(viewHolder);
		} else {
			viewHolder = (SwitchViewHolder) contentView.getTag();
		}	
		
		UserAccountFull item = records.get(position);
		
		viewHolder.titleView.setText(item.getPrivilegeName() + ": " + item.userName);
		
		// Default icon chosen by privilege; it is overridden below for the special userIds.
		int iconRes = dataCenter.getIconRes(item.privilege);
		viewHolder.iconView.setImageResource(iconRes);
		
		// The three checks are independent, so each one overwrites both the icon and the title set
		// above.
		if (item.userId == -3) {
			viewHolder.iconView.setImageResource(R.drawable.way_keypad);
			viewHolder.titleView.setText("密码");
		}
		
		if (item.userId == -2) {
			viewHolder.iconView.setImageResource(R.drawable.key_red);
			viewHolder.titleView.setText("应急钥匙");
		}
		
		if (item.userId == -1) {
			viewHolder.iconView.setImageResource(R.drawable.key_red);
			viewHolder.titleView.setText("应急钥匙");
		}
		
		// The listener is attached before setChecked on purpose: otherwise a recycled row's old
		// listener would fire and copy this item's state into the previous position.
		RecordCheckListener listener = new RecordCheckListener(position);
		viewHolder.switchButton.setOnCheckedChangeListener(listener);
		viewHolder.switchButton.setChecked(item.flag);

		return contentView;
	}
	
	class RecordCheckListener implements CompoundButton.OnCheckedChangeListener {
		private int position;
		
		public RecordCheckListener(int position) {
			this.position = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Mutates the item in place; set then stores the same object back at its position.
			UserAccountFull item = records.get(position);
			item.flag = isChecked;
			records.set(position, item);
		}
		
	}
}
