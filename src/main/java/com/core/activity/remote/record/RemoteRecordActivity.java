/*
 * Shows a lock's usage history from two sources: the lock's event file, read backwards in
 * 1800-byte chunks through FileChunkAckPacket requests, and live events that arrive after a
 * SubscribeEventsPacket. onResume clears the list, builds the file request for app.primaryDevice,
 * sends it and subscribes, and onPause sends the cancel packet. Each chunk reply prepends its
 * records and moves logRequest.offset back one chunk. Scrolling to the bottom resends the updated
 * request, and the loading and endReached flags keep a second request from going out while one is
 * pending or after the start of the file is reached.
 */
package com.core.activity.remote.record;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.at.lock.R;
import com.core.activity.BaseNetActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.ByteUtils;
import unnamed.BleUtils;
import unnamed.FileChunkAckPacket;
import unnamed.HistoryListAdapter;
import unnamed.PayloadCodec;
import unnamed.StatusRecord2;
import unnamed.SubscribeEventsPacket;
import unnamed.UsageRecord;
import unnamed.XorPacket;

public class RemoteRecordActivity extends BaseNetActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    private ListView listView;
    private HistoryListAdapter adapter = null;
    private List<UsageRecord> records = new ArrayList<>();
    private final int pageSize = 30;
    /**
     * Set once a reply reaches offset 0 or holds no full record. It stops scroll-triggered
     * requests until onResume resets it.
     */
    private boolean endReached = false;
    /**
     * True from sending a chunk request until a reply with the same url arrives.
     */
    private boolean loading = false;
    private long deviceId = 0L;

    /**
     * Reused for every chunk: handleLogResponse rewrites its offset, and on the last chunk its
     * length, and the scroll listener resends it.
     */
    private FileChunkAckPacket logRequest = new FileChunkAckPacket();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_record);
        initViews();
    }

    private void initViews()
    {
        ((ImageView)this.findViewById(R.id.back)).setOnClickListener(this);
        adapter = new HistoryListAdapter(records, this);
        listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i)
            {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2)
            {
                if (i == 0)
                {
                    View v = listView.getChildAt(0);
                    if (null != v && v.getTop() == 0)
                    {
                        BleUtils.logMessage("##### 滚动到顶部 #####");
                    }
                }
                else if (i + i1 == i2)
                {
                    View v = listView.getChildAt(listView.getChildCount() - 1);
                    if (v != null && v.getBottom() == listView.getHeight())
                    {
                        BleUtils.logMessage("##### 滚动到底部 ######");

                        if (!endReached && !loading)
                        {
                            loading = true;
                            netManager.send(logRequest);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        records.clear();
        adapter.setRecords(records);
        endReached = false;
        // Needs app.primaryDevice to be set. Its number names the log file and the subscribed
        // events.
        deviceId = app.primaryDevice.getDeviceNo();
        buildLogRequest();
        loading = true;
        netManager.send(logRequest);
        // The subscription goes out after the first chunk request, and cancelRecordQuery in
        // onPause sends the matching cancel packet.
        sendRecordQuery();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        cancelRecordQuery();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.back:
                this.finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {

    }

    public void buildLogRequest()
    {
        // E.g. device 123 gives /comp/123/ev123.dat. Replies carrying any other url are ignored.
        String path = "/comp/" + deviceId + "/ev" + deviceId + ".dat";

        logRequest = new FileChunkAckPacket();
        logRequest.url = path;
        // 1800 bytes, which is 30 records of 60 bytes per chunk.
        logRequest.maxPackageLength = 30L * 60L;
        // The first request is sent with offset -1. Later offsets come from each reply.
        logRequest.offset = -1L;
    }

    private void handleLogResponse(FileChunkAckPacket ack)
    {
        // Leaves loading set when the url differs, so a stray reply does not unblock scrolling.
        if (!logRequest.url.equalsIgnoreCase(ack.url))
        {
            return;
        }
        loading = false;

        // Keeps the chunk length to step back by below, read before it may be shrunk.
        FileChunkAckPacket packet = logRequest;

        if (ack.resultCode == 0)
        {
            // records arrive as fixed 60-byte blocks
            if (ack.data.length >= 60)
            {
                List<UsageRecord> records1 = new ArrayList<>();

                for (int i = 0; i < ack.data.length; i += 60)
                {
                    byte[] recordData = new byte[60];
                    System.arraycopy(ack.data, i, recordData, 0, 60);
                    UsageRecord record = new UsageRecord(recordData);
                    records1.add(record);
                }

                // Inserted at the front, since each chunk lies before the records already shown.
                records.addAll(0, records1);
                adapter.setRecords(records);
            }

            if ((ack.offset > 0) && ack.data.length >= 60)
            {
                // Steps back one chunk, e.g. a reply offset of 5000 gives a next offset of 3200. A
                // reply offset of 1000 would give -800, so the length drops to 1000 and the offset
                // to 0, reading exactly the remaining bytes.
                long position = ack.offset - packet.maxPackageLength;

                if (position < 0)
                {
                    logRequest.maxPackageLength = ack.offset;
                    position = 0;
                }

                logRequest.offset = position;
            }
            else
            {
                // Reached when the reply offset is 0 or less, or when the reply held no full
                // record.
                endReached = true;
                adapter.setRecords(records);
                super.showTip("已经获取全部数据");
            }
        }
        else if (ack.resultCode == 2)
        {
            // Result 2 shows a tip but leaves endReached false. Other nonzero results show
            // nothing.
            super.showTip("无记录");
        }
    }

    private void sendRecordQuery()
    {
        StatusRecord2 unknowStatus = new StatusRecord2();
        unknowStatus.id = deviceId;
        // Asks for this device's events with index 3 and flag 2, stamped with the current time.
        unknowStatus.index = 3;
        unknowStatus.flag = 2;
        unknowStatus.enabled = true;
        unknowStatus.timestamp = new Date();
        SubscribeEventsPacket pkt = new SubscribeEventsPacket();
        pkt.enabled = true;
        pkt.flagB = false;
        pkt.events.add(unknowStatus);
        netManager.send(pkt);
    }

    private void cancelRecordQuery()
    {
        SubscribeEventsPacket pkt = new SubscribeEventsPacket();
        pkt.enabled = true;
        // Differs from sendRecordQuery only in flagB being true and in carrying no event.
        pkt.flagB = true;
        netManager.send(pkt);
    }

    private void handleRecordResponse(XorPacket xorPacket)
    {
        // Only flag 3 replies with data are used. Their UTF-8 text is parsed into records that are
        // appended at the end, after the file records.
        if (xorPacket.flag == 3 && xorPacket.datas != null && xorPacket.datas.length > 0)
        {
            String info = ByteUtils.decodeString(xorPacket.datas, "utf-8");
            List<UsageRecord> recordList = UsageRecord.parseRecords(info);
            records.addAll(recordList);
            adapter.setRecords(records);
        }
    }

    @Override
    public void onPacket(PayloadCodec packet)
    {
        super.onPacket(packet);

        if (packet instanceof FileChunkAckPacket)
        {
            handleLogResponse((FileChunkAckPacket)packet);
        }
        else if (packet instanceof XorPacket)
        {
            handleRecordResponse((XorPacket)packet);
        }
    }
}
