/*
 * Feeds RecordItem rows to a ListView; each row shows the item's name, time, date and two icons.
 * setItems swaps the whole list and triggers a redraw. Views are inflated once and reused through
 * a RecordViewHolder kept in the row's tag.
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

public class RecordAdapter extends BaseAdapter {

    /**
     * Held by reference, so edits made elsewhere to this list appear only after
     * notifyDataSetChanged.
     */
    private List<RecordItem> items;

    private Context context;

    public RecordAdapter(List<RecordItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setItems(List<RecordItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final RecordViewHolder holder;
        // New rows are inflated and their child views looked up once; recycled rows skip both and
        // read the holder back from the tag.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.record_listview_item, null);

            holder = new RecordViewHolder();

            holder.lineIcon = (ImageView) view.findViewById(R.id.line);
            holder.timeView = (TextView) view.findViewById(R.id.time);
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.dateView = (TextView) view.findViewById(R.id.date);
            holder.wayIcon = (ImageView) view.findViewById(R.id.way);

            view.setTag(holder);
        } else {
            holder = (RecordViewHolder) view.getTag();
        }

        RecordItem item = items.get(i);

        holder.nameView.setText(item.name);
        holder.timeView.setText(item.time);
        holder.dateView.setText(item.date);

        // lineIcon and wayIcon hold drawable resource ids and are set on every bind, so recycled
        // rows show the current item's icons.
        holder.lineIcon.setImageResource(item.lineIcon);
        holder.wayIcon.setImageResource(item.wayIcon);

        return view;
    }
}
