/*
 * Adapts a list of UsageRecord entries for a ListView, showing them in reverse list order so the
 * last entry appears at the top. Each row shows the record's note, the date and the time of
 * recordTime, and a line colour and way icon chosen by record kind. A marker appears when the
 * record is parsed. Inflated rows are reused through a RecordViewHolder stored in the view tag.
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

public class HistoryListAdapter extends BaseAdapter {
	private Context context;
	private List<UsageRecord> records;
	/**
	 * Used here only to map a record kind to its OpenWayStyle.
	 */
	private DataCenter iconMapper = DataCenter.clearConfig();

	public HistoryListAdapter(List<UsageRecord> records, Context context) {
		super();

		this.records = records;
		this.context = context;
	}

	/**
	 * Swaps in the given list reference without copying it, then redraws the rows.
	 */
	public void setRecords(List<UsageRecord> records) {
		this.records = records;

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		// Mirrors the reversed index used in getView; e.g. with 5 records, position 0 returns
		// records.get(4).
		return records.get(records.size() - 1 - position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		RecordViewHolder viewHolder;

		// Child views are inflated and looked up only for new rows; a recycled row already carries
		// its holder in the tag.
		if (contentView == null) {
			contentView = LayoutInflater.from(context).inflate(
					R.layout.record_listview_item, null);

			viewHolder = new RecordViewHolder();

			viewHolder.nameView = (TextView) contentView
					.findViewById(R.id.name);
			viewHolder.lineIcon = (ImageView) contentView.findViewById(R.id.line);
			viewHolder.wayIcon = (ImageView) contentView.findViewById(R.id.way);
			viewHolder.timeView = (TextView) contentView.findViewById(R.id.time);
			viewHolder.dateView = (TextView) contentView.findViewById(R.id.date);
			viewHolder.extraIcon = (ImageView) contentView.findViewById(R.id.img_new_msg_flag);

			contentView.setTag(viewHolder);
		} else {
			viewHolder = (RecordViewHolder) contentView.getTag();
		}

		// Records are shown in reverse list order
		position = records.size() - 1 - position;
		UsageRecord record = records.get(position);
		
		// Both the line colour and the way icon come from the style of the record's kind.
		DataCenter.OpenWayStyle ows = iconMapper.getOpenWayStyle(record.kind);
		int lineColor = ows.lineColor;
		int wayIcon = ows.iconRes;
		
		viewHolder.nameView.setText(record.note);
		// Date and time are formatted separately from the same timestamp into two views.
		String date = OleDateUtils.formatDate(record.recordTime, "yyyy-MM-dd");
		viewHolder.dateView.setText(date);
		date = OleDateUtils.formatDate(record.recordTime, "HH:mm");
		viewHolder.timeView.setText(date);
		viewHolder.lineIcon.setImageResource(lineColor);
		viewHolder.wayIcon.setImageResource(wayIcon);
		
		// GONE rather than INVISIBLE, so a row without the marker gives up its space.
		if (record.parsed) viewHolder.extraIcon.setVisibility(View.VISIBLE);
		else viewHolder.extraIcon.setVisibility(View.GONE);

		return contentView;
	}
}
