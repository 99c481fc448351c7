/*
 * Shows a grid built from the items array, with one cell per route showing its icon and label.
 * Tapping a cell starts the class of that route's fromActivity and passes the class name of
 * toActivity as the "NextActivity" extra. When fromActivity is null, the tap opens HelpActivity
 * with fromName instead. The adapter and the click listener both index items by position, so the
 * grid order is the array order.
 */
package com.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.other.HelpActivity;
import com.core.activity.other.TmpPwdActivity;
import com.core.activity.remote.grant.RemotePhoneTableViewActivity;
import com.core.activity.remote.lock.LockTableViewActivity;

import unnamed.ActivityRoute;
import unnamed.BleUtils;

public class RemoteGirdViewActivity extends BaseActivity {

    /**
     * Only the classes of the activity instances are used: getView shows code as the icon and
     * label as the text, and the click listener calls getClass() on fromActivity and toActivity.
     * The second entry has no toActivity, so its intent carries no "NextActivity" extra.
     */
    private ActivityRoute[] items = {
            new ActivityRoute(R.drawable.remote_open_lock, "手机授权", new LockTableViewActivity(),
                    new RemotePhoneTableViewActivity()),
            new ActivityRoute(R.drawable.tpass, "临时密码", new TmpPwdActivity(),
                    null)
    };

    private GridView gridView = null;
    private GridAdapter adapter = null;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BleUtils.logMessage("click item position = " + position);
            // The position indexes items directly, which holds because getCount returns
            // items.length.
            ActivityRoute item = items[position];
            if (item.fromActivity != null) {
                Intent intent = new Intent(RemoteGirdViewActivity.this, item.fromActivity.getClass());
                if (item.toActivity != null) {
                    // For example, the first entry opens LockTableViewActivity with "NextActivity"
                    // set to the full class name of RemotePhoneTableViewActivity.
                    intent.putExtra("NextActivity", item.toActivity.getClass().getName());
                }
                RemoteGirdViewActivity.this.startActivity(intent);
            } else if (item.fromName != null && !item.fromName.isEmpty()) {
                openHelpPage(item.label, item.fromName);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_gird_view);
        initGridView();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initGridView() {
        gridView = (GridView) findViewById(R.id.gridview);
        adapter = new GridAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Serves the grid straight from the enclosing activity's items array and inflates each cell
     * with that activity as the context.
     */
    class GridAdapter extends BaseAdapter {

        private GridAdapter() {
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A cell is inflated only when no recycled view is given. Its two child views are
            // cached in a ViewHolder stored as the tag, so recycled cells skip the findViewById
            // calls.
            if (convertView == null) {
                // Inflating with a null parent means the item layout's root layout_ attributes are
                // not applied; the GridView sizes the cell itself.
                convertView = LayoutInflater.from(RemoteGirdViewActivity.this).inflate(R.layout.fragment_management_gridview_item, null);
                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_img);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ActivityRoute item = items[position];
            viewHolder.nameView.setText(item.label);
            viewHolder.icon.setImageResource(item.code);
            return convertView;
        }

        class ViewHolder {
            public TextView nameView;
            public ImageView icon;

            private ViewHolder() {
            }
        }
    }

    /**
     * Passes the title and file name under the keys "mTitle" and "url" in the extras bundle.
     */
    private void openHelpPage(String title, String fileName) {
        Intent intent = new Intent(this, HelpActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("mTitle", title);
        bundle.putString("url", fileName);
        intent.putExtras(bundle);
        startActivity(intent);
    }

}
