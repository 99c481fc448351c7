/*
 * Pages through the lock's event records over Bluetooth and shows each one as a warning row. Each
 * request asks for pageSize records starting at nextId. Each non-empty reply appends rows,
 * advances nextId and at once requests the next page, so loading chains on until an empty page
 * sets allLoaded. onPause clears the response callback and sets paused; the next onResume calls
 * onHidden, which asks again from nextId unless allLoaded is set.
 */
package com.core.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.at.lock.R;
import com.core.activity.BaseBTActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import unnamed.DataCenter;
import unnamed.EventRecord;
import unnamed.Logger;
import unnamed.Message2;
import unnamed.MessageListener;
import unnamed.SlotListPacket;
import unnamed.WarnAdapter;
import unnamed.WarnItem;

public class WarnActivity extends BaseBTActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private WarnAdapter adapter = null;
    private List<WarnItem> warnings = null;
    private final int pageSize = 10;
    private int nextId = 0;
    private boolean allLoaded = false;
    private boolean paused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warn);
        initViews();

    }

    private void initViews() {
        ((ImageView) findViewById(R.id.back)).setOnClickListener(this);
        warnings = new ArrayList<WarnItem>();
        adapter = new WarnAdapter(warnings, this);
        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The callback is registered before the first request, so the first reply can reach
        // onMessageReceived.
        bleManager.setResponseCallback((MessageListener) this);
        onHidden();
    }

    public void onHidden() {

        // Once an empty page has been seen, no more requests are sent.
        if (allLoaded) return;

        SlotListPacket req = new SlotListPacket();
        req.startIndex = nextId;
        req.count = pageSize;
        bleManager.sendRequest(req);
    }

    @Override
    public void onPause() {
        bleManager.clearResponseCallback(this);
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The paused flag keeps the first onResume after onCreate from repeating the request that
        // initViews already sent.
        if (paused) {
            paused = false;
            onHidden();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onMessageReceived(Message2 message) {
        if (message instanceof SlotListPacket) {
            SlotListPacket resp = (SlotListPacket) message;
            Logger.logFormat("接收到告警信息beginId = %d,num = %d", resp.startIndex, resp.count);
            if (resp.slots.size() > 0) {
                addWarnings(resp.slots);
                // nextId moves forward by pageSize, not by the number of slots received: a reply
                // at startIndex 20 holding 4 slots gives nextId 30.
                nextId = resp.startIndex + pageSize;
                adapter.setItems(warnings);
                onHidden();
            } else {
                // An empty page ends the chain; the no-warnings dialog appears only if nothing was
                // loaded at all.
                allLoaded = true;
                Logger.log("已经获取全部记录，size = " + warnings.size());
                if (warnings.size() == 0) {
                    super.showTipDialog("无告警信息");
                }

            }
        }
    }

    private void addWarnings(List<EventRecord> items) {
        for (EventRecord event : items) {
            WarnItem item = createItem(event);
            warnings.add(item);
        }
    }

    private WarnItem createItem(EventRecord event) {
        WarnItem item = new WarnItem();
        item.type = event;
        item.name = "系统锁定";
        String name;
        // The style looked up for the event type supplies the label placed before the date, the
        // row color and the way icon; the row name keeps its fixed default unless eventType is 7.
        DataCenter.OpenWayStyle style = app.getOpenWayStyle(event.eventType);
        name = style.name;
        item.icon = style.lineColor;
        item.wayIcon = style.iconRes;
        if (event.eventType == 7) {
            item.name = "暴力告警";
        }
        // date becomes the style name, a space and the day as yyyy-MM-dd; the same formatter is
        // then switched to HH:mm for time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        item.date = name + " " + sdf.format(event.time);
        sdf.applyPattern("HH:mm");
        item.time = sdf.format(event.time);
        return item;
    }
}
