/*
 * Shows the messages collected in BleUtils.messages as a list, and copies them all to the
 * clipboard when the count button is tapped. Each resume points the screen at that shared list,
 * puts its size on the button and redraws the rows. The adapter reads whatever list the logs field
 * refers to at that moment.
 */
package com.core.activity.other;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.BleUtils;

public class LogActivity extends BaseActivity implements View.OnClickListener {
    private ListView listView = null;
    private LogAdapter adapter = null;
    private Button countButton;
    /**
     * Starts empty and is pointed at the shared BleUtils list on each resume, so afterwards it
     * refers to that list, not to a copy.
     */
    private List<String> logs = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        initViews();
    }

    private void initViews() {
        adapter = new LogAdapter();
        listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);

        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);

        countButton = (Button)findViewById(R.id.btn_log_count);
        countButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Taken on resume rather than in onCreate, so coming back to the screen also shows
        // messages added since. The count is the list size at this moment.
        this.logs = BleUtils.messages;
        countButton.setText(logs.size() + "");
        // Makes the list view rebuild its rows from the list it now refers to.
        adapter.notifyDataSetInvalidated();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.btn_log_count) {
            // A header line comes first, and each message then ends with CRLF. For example, two
            // messages A and B give "System Log begin \r\nA\r\nB\r\n".
            String content = "System Log begin \r\n";
            for (String log : logs) {
                content += log + "\r\n";
            }

            // This is the android.content ClipboardManager, whose setText puts the joined text on
            // the clipboard as plain text.
            ClipboardManager cmb = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(content);
            super.showToast("系统日志已复制成功");
        }
    }


    class LogAdapter extends BaseAdapter {
        class ViewHolder {
            public TextView text;
        }

        @Override
        public int getCount() {
            return logs.size();
        }

        @Override
        public Object getItem(int position) {
            return logs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = LayoutInflater.from(LogActivity.this).inflate(R.layout.log_item, null);
                holder = new ViewHolder();
                holder.text = (TextView)convertView.findViewById(R.id.tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            String p = logs.get(position);
            // Rows show trimmed text, while the copied text keeps any surrounding whitespace.
            holder.text.setText(p.trim());

            return convertView;
        }
    }
}
