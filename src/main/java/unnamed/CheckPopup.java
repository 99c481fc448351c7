/*
 * Shows a full-screen, bottom-anchored popup that holds a titled multi-select list with Cancel and
 * OK buttons. setItems turns the given strings into unchecked CheckItem rows and sizes the list.
 * Tapping a row flips its checked flag, and the inner adapter, which reads the same items list,
 * redraws it. OK hides the popup and passes the indexes of checked rows, in list order, to the
 * registered OnConfirmListener. Check state survives hide and show and is reset only by the next
 * setItems.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.at.lock.R;

import java.util.ArrayList;
import java.util.List;

public class CheckPopup implements View.OnClickListener, AdapterView.OnItemClickListener {
    private Activity activity;
    private View anchorView;
    private View popupView;
    private ListView listView;
    private PopupWindow popupWindow;
    private CheckAdapter adapter;
    private OnConfirmListener listener;
    private TextView titleView;
    /**
     * Row state read by CheckAdapter, toggled by onItemClick and scanned by onClick; setItems
     * swaps in a new list rather than clearing this one.
     */
    private List<CheckItem> items = new ArrayList<>();

    public List<String> selectedItems = new ArrayList<>();

    public CheckPopup(Activity activity, View anchorView) {
        this.activity = activity;
        this.anchorView = anchorView;
        initView();
    }

    /**
     * Builds the popup once per instance: inflates the layout, sends both buttons to onClick and
     * row taps to onItemClick, and attaches the adapter before any items exist.
     */
    private void initView() {
        popupView = LayoutInflater.from(activity).inflate(R.layout.layout_popup_window_check_listview_selector, null);

        popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, false);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);

        Button btnCancel = (Button) popupView.findViewById(R.id.btn_cancel);
        Button btnOK = (Button) popupView.findViewById(R.id.btn_ok);
        btnCancel.setOnClickListener(this);
        btnOK.setOnClickListener(this);

        titleView = (TextView) popupView.findViewById(R.id.tv_title);

        listView = (ListView) popupView.findViewById(R.id.listview);
        adapter = new CheckAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }


    /**
     * Converts dp to whole pixels, rounding half up: at density 3.0, 1.5 dp gives 4.5 + 0.5 = 5
     * px.
     */
    private int dpToPx(float dp) {
        Resources resources = activity.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (dp * metrics.density + 0.5f);
    }

    //显示列表
    public void show() {
        // A call while the popup is already showing does nothing.
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(anchorView, 0x50, 0, 0);
        }
    }

    //关闭列表
    public void hide() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * 设置列表项内容。最多显示六个，多余六个则出现滚动条
     *
     * @param texts 列表项文字
     */
    public void setItems(List<String> texts) {
        int num = texts.size();
        // The list is sized for at most six rows; longer lists scroll inside that height.
        if (num > 6) num = 6;
        int height = (int) activity.getResources().getDimension(R.dimen.week_selector_item_height);
        // Row height times visible rows, plus num dp in pixels; e.g. row height 96 px, eight
        // items, density 2 gives 96*6 + 12 = 588 px, and an empty list gets height 0.
        listView.getLayoutParams().height = height * num + dpToPx(num);
        // Each call starts a fresh list with every row unchecked, so earlier check marks are
        // dropped.
        items = new ArrayList<>(texts.size());
        for (String text : texts) {
            CheckItem item = new CheckItem(text, false);
            items.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 设置标题文字
     *
     * @param text 标题文字
     */
    public void setTitle(String text) {
        titleView.setText(text);
    }

    /**
     * 完成按钮单击事件监听器接口
     */
    public interface OnConfirmListener {
        //参数：选中的列表项
        void onConfirm(List<Integer> selected);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_cancel:
                // Cancel only hides; check marks made since setItems stay set.
                hide();
                break;
            case R.id.btn_ok:
                // Hiding comes first, so the popup is already dismissed when onConfirm runs.
                hide();

                //获取被选中的列表项的下标
                List<Integer> selectedIndex = new ArrayList<>();
                // Collects indexes in ascending order: rows [off, on, on] give [1, 2], and nothing
                // checked gives an empty list.
                for (int i = 0; i < items.size(); i++) {
                    CheckItem item = items.get(i);
                    if (item.checked) {
                        selectedIndex.add(i);
                    }
                }
                // Without a listener the indexes are built and discarded; the checked flags stay
                // set for the next show.
                if (listener != null) listener.onConfirm(selectedIndex);
                break;
        }
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    //ListView适配器
    class CheckAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the outer items field on each call, so counts follow setItems once
            // notifyDataSetChanged runs.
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
            final CheckViewHolder holder;
            // Only new rows are inflated and their views looked up; recycled rows reuse the holder
            // kept in their tag.
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.popup_window_check_listview_item, null);

                holder = new CheckViewHolder();
                holder.textView = (TextView) view.findViewById(R.id.tv_text);
                holder.checkIcon = (ImageView) view.findViewById(R.id.img_check);
                view.setTag(holder);
            } else {
                holder = (CheckViewHolder) view.getTag();
            }

            CheckItem item = items.get(i);
            holder.textView.setText(item.label);
            // The icon is set from the checked flag on every bind, so a recycled view never keeps
            // the previous row's icon.
            if (item.checked) {
                holder.checkIcon.setImageResource(R.drawable.week_on);
            } else {
                holder.checkIcon.setImageResource(R.drawable.week_off);
            }

            return view;
        }

        class CheckViewHolder {
            public TextView textView;
            public ImageView checkIcon;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Flips the tapped row and asks the list to rebind, which repaints its icon in getView.
        CheckItem item = items.get(i);
        item.checked = !item.checked;
        adapter.notifyDataSetChanged();
    }

    /**
     * One list row: its label text and whether it is checked; setItems creates each one unchecked.
     */
    class CheckItem {
        public CheckItem(String label, boolean checked) {
            this.label = label;
            this.checked = checked;
        }

        public String label;
        public boolean checked;
    }
}
