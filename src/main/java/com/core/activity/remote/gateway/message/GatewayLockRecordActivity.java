/*
 * Shows one lock's record file, fetched in pages through the network manager, together with
 * records the device pushes while the screen is open. onResume resets the list, rebuilds the
 * request from the path, type and title that app holds, sends the first page request and
 * subscribes to device events. onPause cancels the subscription. handleRecords moves the shared
 * request's offset lower on each reply and puts each page in front of the list. Scrolling to the
 * bottom sends the next page. Device events send single requests, and their replies are appended
 * at the end. pendingReplies keeps the two kinds of reply apart.
 */
package com.core.activity.remote.gateway.message;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseNetActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import unnamed.AlarmRecord;
import unnamed.BaseRecord;
import unnamed.BinaryPayload;
import unnamed.BleUtils;
import unnamed.FileChunkAckPacket;
import unnamed.FlaggedRecord;
import unnamed.ItemListPacket;
import unnamed.PairRecord;
import unnamed.PayloadCodec;
import unnamed.RecordListAdapter;
import unnamed.StatusRecord;
import unnamed.StatusRecord2;
import unnamed.SubscribeEventsPacket;

/**
 * Describe: 门锁的开门记录，报警记录
 */

public class GatewayLockRecordActivity extends BaseNetActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private TextView titleView;
    private ListView listView;
    private RecordListAdapter adapter = null;
    private List<BaseRecord> records = new ArrayList<>();
    /**
     * A page of 30 records asks for 30 × 98 = 2940 bytes.
     */
    private final int PAGE_SIZE = 30;
    /**
     * noMore and loading together decide whether reaching the bottom sends another page request.
     */
    private boolean noMore = false;
    private boolean loading = false;//页请求是否已发出未返回
    /**
     * Matches the 98 used in requestRecords and the recordLength set by the record and control
     * screen.
     */
    private final int RECORD_LENGTH = 98;//每条记录的长度

    private String filePath;//请求路径
    private String title;//标题
    private int recordType;//记录类型
    /**
     * The same object is sent for every page; handleRecords changes its offset and sometimes its
     * length between sends.
     */
    private FileChunkAckPacket request = new FileChunkAckPacket();//请求对象
    /**
     * One entry per record request not yet answered, in the order sent: true for a device push,
     * false for a page. The replies come back in that order.
     */
    private final LinkedList<Boolean> pendingReplies = new LinkedList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_lock_record);
        this.initViews();
    }

    private void initViews() {
        ImageView backView = (ImageView) findViewById(R.id.back);
        backView.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title);
        adapter = new RecordListAdapter(records,this);
        listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            /**
             * firstVisibleItem从0开始
             * visibleItemCount为当前能看到的列表项个数
             * totalItemCount为总数
             */
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //判断是否滚动到顶部
                if (firstVisibleItem == 0) {
                    View topView = listView.getChildAt(0);
                    // Only logs the top position; nothing is loaded there.
                    if (topView != null && topView.getTop() == 0) {
                        BleUtils.logMessage("##### 滚动到顶部 #####");
                    }
                }else if(firstVisibleItem + visibleItemCount == totalItemCount){
                    // 判断是否滚动到底部
                    View bottomView = listView.getChildAt(listView.getChildCount() - 1);
                    // The last row must end exactly at the list's bottom edge, so a partly visible
                    // last row sends nothing.
                    if (bottomView != null && bottomView.getBottom() == listView.getHeight()) {
                        BleUtils.logMessage("##### 滚动到底部 ######");
                        if(!noMore && !loading){//有下一页
                            // The reply to this page request takes the paging path.
                            pendingReplies.add(false);
                            loading = true;
                            netManager.send(request);//请求其余信息
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.back) {
            this.finish();
        }

    }

    @Override
    public void onResume(){
        super.onResume();
        // The list is rebuilt from the start each time the screen resumes.
        records.clear();
        adapter.setRecords(records);
        noMore = false;
        //获取记录对象
        filePath = app.recordFilePath;
        title = app.recordTitle;
        recordType = app.recordType;
        titleView.setText(title);
        //请求记录
        requestRecords();
        // loading is set before the reply arrives, so scrolling cannot send a second first-page
        // request.
        loading = true;
        pendingReplies.add(false);
        netManager.send(request);//开始请求数据
        this.registerEvents();
    }

    @Override
    public void onPause(){
        super.onPause();
        this.unregisterEvents();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * 创建记录请求
     */
    public void requestRecords(){
        request = new FileChunkAckPacket();
        request.url = filePath;
        // 2940 bytes per page. Both this first request and each pushed-record request use offset
        // -1.
        request.maxPackageLength = PAGE_SIZE * 98;
        request.offset = -1;
    }

    /**
     * 处理记录返回
     * @param response
     */
    private void handleRecords(FileChunkAckPacket response){
        // A reply to this screen's path answers its oldest request still pending.
        if(request.url.equalsIgnoreCase(response.url) && Boolean.TRUE.equals(pendingReplies.poll())){
            this.handlePushRecords(response);
            return;
        }
        //请求文件不对 忽略返回
        if(!request.url.equalsIgnoreCase(response.url)) return;
        loading = false;
        if(response.resultCode == 0) {
            if (response.data.length > 0) {
                List<BaseRecord> list = new ArrayList<>();
                // Only whole 98-byte records are read. For example, 200 bytes give records at 0
                // and 98, and the last 4 bytes are dropped.
                for (int i = 0; i + RECORD_LENGTH <= response.data.length; i += RECORD_LENGTH) {
                    //截取数据
                    byte[] item = new byte[RECORD_LENGTH];
                    System.arraycopy(response.data, i, item, 0, RECORD_LENGTH);
                    //处理成记录对象
                    BaseRecord record = this.parseRecord(item);
                    if(record != null) {
                        list.add(record);
                    }
                }
                // Each page comes from a lower offset than the one before, so putting it in front
                // keeps the list in file order.
                records.addAll(0,list);//插入到队首
                //更新适配器
                adapter.setRecords(records);
            }
            //判断是否有更多元素 有则加游标 没有就停
            if (response.offset > 0 && response.data.length != 0) {
                // Example: a reply with offset 5000 gives next = 5000 − 2940 = 2060. A reply with
                // offset 2060 gives −880, so the length becomes 2060 and the offset becomes 0. A
                // reply with offset 0 then sets noMore.
                long next = response.offset - request.maxPackageLength;
                if (next < 0) {//如果一下不够
                    request.maxPackageLength = response.offset;
                    next = 0;
                }
                request.offset = next;
            } else {
                noMore = true;
                adapter.setRecords(records);
                super.showTip("已经获取全部数据");
            }
        }else if(response.resultCode == 2) {
            super.showTip("无记录");
        }
    }

    /**
     * 处理推送的记录返回
     * @param response
     */
    private void handlePushRecords(FileChunkAckPacket response){
        if(response.resultCode == 0) {
            if (response.data.length > 0) {
                List<BaseRecord> list = new ArrayList<>();
                for (int i = 0; i + RECORD_LENGTH <= response.data.length; i += RECORD_LENGTH) {
                    //截取数据
                    byte[] item = new byte[RECORD_LENGTH];
                    System.arraycopy(response.data, i, item, 0, RECORD_LENGTH);
                    //处理成记录对象
                    BaseRecord record = this.parseRecord(item);
                    if(record != null) {
                        // Pushed records are marked flagged and added at the end, whereas pages go
                        // in front.
                        record.flagged = true;
                        list.add(record);
                    }
                }
                records.addAll(list);//全部加到队尾
                adapter.setRecords(records);
            }
        }
    }

    private BaseRecord parseRecord(byte[] item){
        // Callers always pass 98-byte arrays, so this check passes for them.
        if(item.length < 16) return null;

        // The first byte picks the record class. Only type 0x01 also depends on recordType; the
        // record and control screen sets recordType 1 or 2.
        switch (item[0]){
            case 0x01:
                if(recordType == 1) {
                    return new AlarmRecord(item);
                }else if(recordType == 2){
                    return new PairRecord(item);
                }else if(recordType == 3){
                    return new StatusRecord(item);
                }else{
                    return null;
                }
            case 0x04:

                return new StatusRecord(item);
            case 0x05:
                return new FlaggedRecord(item);
            default:
                return null;
        }
    }



    //注册事件
    private void registerEvents(){
        StatusRecord2 record = new StatusRecord2();
        // The subscription is tied to primaryDevice's number, the same number handleDeviceEvent
        // checks incoming events against.
        record.id = app.primaryDevice.getDeviceNo();
        record.index = 12;
        record.flag = 0x002;
        record.enabled = true;
        record.timestamp = new Date();
        SubscribeEventsPacket packet = new SubscribeEventsPacket();
        packet.enabled = true;
        packet.flagB = false;

        packet.events.add(record);
        BleUtils.logMessage("注册事件 devNo = " + record.id);
        netManager.send(packet);
    }

    private void unregisterEvents(){
        SubscribeEventsPacket packet = new SubscribeEventsPacket();
        packet.enabled = true;
        // Cancelling sends flagB true and no events, whereas subscribing sends flagB false and one
        // event.
        packet.flagB = true;
        netManager.send(packet);
    }

    /**
     * 设备事件推送
     */
    private void handleDeviceEvent(ItemListPacket packet){
        // Events for any device other than primaryDevice are dropped.
        if(packet.userId != app.primaryDevice.getDeviceNo()) return;
        for(BinaryPayload item : packet.items){
            // Each matching item sends its own request, and its reply is handled as a push.
            if(item.mode != recordType) continue;//不是当前的记录推送
            //获取单条记录
            FileChunkAckPacket chunk = new FileChunkAckPacket();
            chunk.url = filePath;
            // The item's count is used as the byte length of this single request.
            chunk.maxPackageLength = item.count;
            chunk.offset = -1;
            // The true entry is queued before sending, so its reply is routed to
            // handlePushRecords.
            pendingReplies.add(true);
            netManager.send(chunk);//请求发送
        }
    }



    @Override
    public void onPacket(PayloadCodec packet) {
        super.onPacket(packet);
        // Every FileChunkAckPacket goes through handleRecords, which drops replies for other
        // paths.
        if(packet instanceof FileChunkAckPacket){//收到文件块推送
            this.handleRecords((FileChunkAckPacket) packet);
        }else if(packet instanceof ItemListPacket){//设备推送
            this.handleDeviceEvent((ItemListPacket) packet);
        }
    }
}
