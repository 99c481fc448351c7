/*
 * Adapts a mixed list of BaseRecord subtypes into history rows, shown in reverse list order.
 * getView picks the row content from the runtime type. AlarmRecord rows show user code and name,
 * with a style taken from the event subtype. PairRecord and StatusRecord rows show fixed
 * system-locked and distress labels. FlaggedRecord rows show a held-open alarm or the door
 * sensor's state. For each of these types the row also gets the HH:mm time and a marker when the
 * record is flagged.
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

public class RecordListAdapter extends BaseAdapter {
	private Context context;
	private List<BaseRecord> records;
	private DataCenter iconMapper = DataCenter.clearConfig();

	public RecordListAdapter(List<BaseRecord> records, Context context) {
		super();

		this.records = records;
		this.context = context;
	}

	public void setRecords(List<BaseRecord> records) {
		this.records = records;

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		// Mirrors the reversal in getView; e.g. with 3 records, position 0 returns records.get(2).
		return records.get(records.size() - 1 - position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		RecordViewHolder viewHolder;

		if (contentView == null) {
			contentView = LayoutInflater.from(context).inflate(
					R.layout.record_listview_item, null);

			viewHolder = new RecordViewHolder();

			viewHolder.lineIcon = (ImageView) contentView.findViewById(R.id.line);
			viewHolder.timeView = (TextView) contentView.findViewById(R.id.time);
			viewHolder.nameView = (TextView) contentView.findViewById(R.id.name);
			viewHolder.dateView = (TextView) contentView.findViewById(R.id.date);
			viewHolder.wayIcon = (ImageView) contentView.findViewById(R.id.way);
			viewHolder.extraIcon = (ImageView) contentView.findViewById(R.id.img_new_msg_flag);

			contentView.setTag(viewHolder);
		} else {
			viewHolder = (RecordViewHolder) contentView.getTag();
		}
		
		// Records are shown in reverse list order
		position = records.size() - 1 - position;
		BaseRecord record = records.get(position);
		// The date text is built once and reused by every branch; the alarm branch prefixes it
		// with the way name.
		String date = OleDateUtils.formatDate(record.createdAt, "yyyy-MM-dd");
		
		// The types are tested in this order, and only the first match is bound.
		if (record instanceof AlarmRecord) {
			AlarmRecord alarmRecord = (AlarmRecord) record;
			byte eventSubType = alarmRecord.eventSubType;
			String name = alarmRecord.userCode + " " + alarmRecord.userName;
			DataCenter.OpenWayStyle ows = iconMapper.getOpenWayStyle(eventSubType);
			
			String msg = ows.name;			
			// eventCode -1 or -2 replaces the style name with the emergency-key label, and -3 with
			// the password label; the icons still come from ows.
			if (alarmRecord.eventCode == -2 || alarmRecord.eventCode == -1) msg = "应急钥匙";
			else if (alarmRecord.eventCode == -3) msg = "密码";
			
			viewHolder.nameView.setText(name);
			viewHolder.dateView.setText(msg + date);
			viewHolder.lineIcon.setImageResource(ows.lineColor);
			viewHolder.wayIcon.setImageResource(ows.iconRes);
		} else if (record instanceof PairRecord) {
			viewHolder.lineIcon.setImageResource(R.drawable.red_linev);
			viewHolder.wayIcon.setImageResource(R.drawable.open_way_break);
			viewHolder.nameView.setText("系统锁死");
			viewHolder.dateView.setText(date);
		} else if (record instanceof StatusRecord) {
			viewHolder.lineIcon.setImageResource(R.drawable.red_linev);
			viewHolder.wayIcon.setImageResource(R.drawable.open_way_sos);
			viewHolder.nameView.setText("求救信号");
			viewHolder.dateView.setText(date);
		} else if (record instanceof FlaggedRecord) {
			FlaggedRecord flaggedRecord = (FlaggedRecord) record;
			// flagH takes precedence: when it is set, the held-open label shows whatever flagI
			// holds.
			if (flaggedRecord.flagH) {
				viewHolder.nameView.setText("常开报警");
				viewHolder.wayIcon.setImageResource(R.drawable.door_held);
			} else {
				viewHolder.nameView.setText(flaggedRecord.flagI? "门磁打开": "门磁关闭");
				viewHolder.wayIcon.setImageResource(R.drawable.door_frame_sersor);
			}
			viewHolder.lineIcon.setImageResource(R.drawable.red_linev);
			viewHolder.dateView.setText(date);
		}
		
		// Reuses the date variable for the time string, since the date text has already been set.
		date = OleDateUtils.formatDate(record.createdAt, "HH:mm");
		viewHolder.timeView.setText(date);
		
		if (record.flagged) viewHolder.extraIcon.setVisibility(View.VISIBLE);
		else viewHolder.extraIcon.setVisibility(View.GONE);

		return contentView;
	}
}
