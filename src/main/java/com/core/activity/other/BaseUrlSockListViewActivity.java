/*
 * Shows a list of named links parsed from a JSON document, and opens the tapped link in
 * HelpActivity. On each resume it first shows the cached copy from app storage, or the bundled raw
 * resource when there is no cache. It then sends a sync request carrying the cached file's date. A
 * successful, non-empty reply for the same path replaces both the list and the cache. Subclasses
 * choose the document by overriding the local name, remote path, raw resource and title.
 */
package com.core.activity.other;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseNetActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.FileChunkSyncPacket;
import unnamed.LinkInfo;
import unnamed.PayloadCodec;

public class BaseUrlSockListViewActivity extends BaseNetActivity {
    private TextView titleView;
    /**
     * Backs the adapter. showItems changes its contents in place, so the adapter keeps reading
     * this same list object.
     */
    private List<LinkInfo> items = new ArrayList<LinkInfo>();
    private ItemAdapter adapter = new ItemAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_base_url_listview);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseUrlSockListViewActivity.this.finish();
            }
        });

        titleView = (TextView)findViewById(R.id.title);
        ListView listView = (ListView)this.findViewById(R.id.listview);
        // This adapter replaces the one made at the field. The field and the list view therefore
        // share one instance, which the notifyDataSetChanged call in showItems has to reach.
        adapter = new ItemAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The position indexes items directly, because getView maps rows to items one to
                // one.
                LinkInfo info = items.get(position);
                Intent intent = new Intent(BaseUrlSockListViewActivity.this, HelpActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("mTitle", info.name);
                bundle.putString("url", info.url);
                intent.putExtras(bundle);
                BaseUrlSockListViewActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        titleView.setText(this.getTitleText());
        // Local content is shown first, so the list is filled while the remote request is pending.
        // Both steps run on every resume, not only the first.
        loadContent();
        this.requestRemoteContent();
    }

    private void loadContent() {
        byte[] json = app.storage.readBytes(this.getLocalFileName());
        // Null means there is no cached file, so the raw resource is read into memory in 8 KB
        // chunks. If reading throws, json stays null and is passed on to parseLinks unchanged.
        if (json == null) {
            try {
                InputStream inputStream = this.getResources().openRawResource(this.getRawResId());

                byte[] buffer = new byte[8 * 1024];
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(8*1024);
                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }

                json = bytes.toByteArray();
                inputStream.close();
                bytes.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        showItems(json);
    }

    /**
     * Clearing first makes a refresh replace the list rather than add to it. What parseLinks
     * returns for null or malformed input decides whether the list ends up empty.
     */
    private void showItems(byte[] json) {
        items.clear();
        items.addAll(LinkInfo.parseLinks(json));
        adapter.notifyDataSetChanged();
    }

    private void requestRemoteContent() {
        FileChunkSyncPacket packet = new FileChunkSyncPacket();
        packet.url = this.getRemotePath();
        // Sends the date of the cached copy together with the path.
        packet.lastModified = app.storage.lastModified(this.getLocalFileName());
        netManager.send(packet);
    }

    @Override
    public void onPacket(PayloadCodec packet) {
        super.onPacket(packet);

        if (packet instanceof FileChunkSyncPacket) {
            FileChunkSyncPacket p = (FileChunkSyncPacket) packet;
            // The path check drops replies for another list screen, such as a question.json reply
            // reaching the instruction screen; the comparison ignores case. A reply with empty
            // data keeps the current list and cache.
            if (p.resultCode == 0
                 && p.data.length > 0
                 && p.url.equalsIgnoreCase(this.getRemotePath())) {

                showItems(p.data);
                // Cached under the local name, so the next resume shows this data and sends its
                // date.
                app.storage.save(this.getLocalFileName(), p.data);
            }
        }
    }

    /**
     * The four getters below are the hooks that subclasses override. These defaults serve the
     * usage-instructions list.
     */
    public String getLocalFileName() {
        return "instruction.json";
    }

    public String getRemotePath() {
        return "/comp/instruction.json";
    }

    public int getRawResId() {
        return R.raw.instruction;
    }

    public String getTitleText() {
        return "使用说明";
    }

    class ViewHolder {
        public TextView text;
    }

    class ItemAdapter extends BaseAdapter {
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. A new view gets a holder stored in its tag, and a reused view
            // takes its holder back from the tag instead of searching for the text view again.
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = LayoutInflater.from(BaseUrlSockListViewActivity.this).inflate(R.layout.url_listview_item, null);
                holder = new ViewHolder();
                holder.text = (TextView)convertView.findViewById(R.id.tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            LinkInfo p = items.get(position);

            // 名称
            holder.text.setText(p.name);

            return convertView;
        }
    }
}
