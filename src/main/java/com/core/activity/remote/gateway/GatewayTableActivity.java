/*
 * Shows the rooms returned by the network manager, loaded one page at a time. onCreate resets the
 * paging fields and asks for page 1. Each CardPeriodRequest reply is parsed into RoomInfo entries,
 * which are attached to matching known devices and filtered into items, and then the next page is
 * requested until the reply's count reaches its offset. Tapping a row sets app.primaryDevice,
 * issues three sync requests and opens one of two screens. A row's slide-out delete button asks
 * for confirmation and clears the key of the matching device.
 */
package com.core.activity.remote.gateway;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseNetActivity;
import com.core.activity.remote.gateway.message.GatewayLockRecordControlActivity;
import com.core.widget.SlideList.SlideItemView;
import com.core.widget.SlideList.SlideListView;

import java.util.ArrayList;
import java.util.List;

import unnamed.BleUtils;
import unnamed.CardPeriodRequest;
import unnamed.LockDevice;
import unnamed.PayloadCodec;
import unnamed.RoomInfo;

/**
 * 网关列表
 */

public class GatewayTableActivity extends BaseNetActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private SlideListView listView;
    private GatewayTableAdapter adapter;
    /**
     * Backs the adapter and is indexed directly by onItemClick, so row positions must match list
     * order. Only onPacket adds to it.
     */
    private List<RoomInfo> items = new ArrayList<>();
    /**
     * Page numbers start at 1; onPacket increments startPage before each follow-up request.
     */
    private long startPage = 1;
    /**
     * Sent back with every request; it starts at 0 and is replaced by each reply's offset.
     */
    private long totalPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_table);
        View button = findViewById(R.id.back);
        button.setOnClickListener(this);
        adapter = new GatewayTableAdapter();
        listView = (SlideListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        items.clear();//重新获取，所以清空
        startPage = 1;
        totalPage = 0;
        // The first request carries page 1 and totalPage 0; later requests carry the totalPage
        // from the previous reply.
        netManager.requestRoomList(startPage, totalPage);

    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.back) {
            this.finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
        RoomInfo item = items.get(position);
        // When no known device matches the room's raw data, a new LockDevice is built from that
        // raw data and the room name, so primaryDevice is never null past this point.
        LockDevice device = app.findDeviceByKey(item.getRawData());
        if(device == null){
            device = new LockDevice();
            device.setRawData(item.getRawData());
            device.alias = item.roomName;
        }
        // These requests are only sent here; the next screen starts without waiting for their
        // replies.
        netManager.syncDevice(item.roomLock);
        netManager.requestKeyC(device);
        netManager.syncDeviceFiles(item.roomLock);
        // Must be set before startActivity, because the record and control screen reads
        // app.primaryDevice for the device number.
        app.primaryDevice = device;
        // A lock with its own network link (state three) is its own gateway: the record and
        // control screen opens with currentGateway and currentLock both set to this device. A
        // gateway (state four or five) opens the table of the locks in its key slots.
        if(device.isStateThree()) {
            app.gateway = device;
            app.secondaryDevice = device;
            startActivity(new Intent(this, GatewayLockRecordControlActivity.class));
        }else{
            startActivity(new Intent(this, GatewayLockTableActivity.class));
        }

    }

    protected void refresh() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset every time the screen returns to the front, not just once at creation.
        app.autoConnect = false;//不需要自动连接
        refresh();
    }

    @Override
    public void onPacket(PayloadCodec packet) {
        super.onPacket(packet);
        //收到列表回应
        if (packet instanceof CardPeriodRequest) {
            CardPeriodRequest p = (CardPeriodRequest) packet;
            // Updated from every CardPeriodRequest, including replies whose payload is then
            // skipped.
            totalPage =  p.offset;

            // Only version 5 replies with a non-empty payload are parsed. Any other reply requests
            // no further page, so loading stops there.
            if ( p.payload != null && p.payload.length > 0 && p.version == 5 ) {
                List<RoomInfo> list = RoomInfo.parseRooms (p.payload);
                for (RoomInfo f : list) {
                        LockDevice device = app.findDeviceByKey(f.getRawData());//获取房间关联的门锁对象
                        if(device!=null) {
                            // The room is attached to its device even when the filter below leaves
                            // it out of the list.
                            device.passwordStore = f;
                        }
                    if(f.isOwnerRoom() || f.isFlagTwo()) {
                        items.add(f);
                    }
                }
                adapter.notifyDataSetChanged();

                BleUtils.logFormat("startPage = %d totalPage = %d", startPage, totalPage);
                // For example, with offset 3, a reply with count 1 requests page 2, and a reply
                // with count 3 ends the loop.
                if(p.count >= p.offset){//数据下载完毕
                    BleUtils.logMessage("已经获取全部数据");
                }else{
                    startPage++;
                    netManager.requestRoomList( startPage, totalPage);//下一页
                }
            }
        }
    }

    /**
     * Adapter
     */
    class GatewayTableAdapter extends BaseAdapter {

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
        public View getView(int position, View position_address2, ViewGroup parent) {
            RoomInfo item = items.get(position);
            ItemViewHolder holder;
            if (position_address2 == null) {
                SlideItemView slideView = new SlideItemView(GatewayTableActivity.this);
                position_address2 = slideView;
                slideView.setView(listView, R.layout.gateway_listview_item, R.layout.house_list_item_menu, 0.33333334F);
                holder = new ItemViewHolder();
                holder.nameText = (TextView) position_address2.findViewById(R.id.tv_name);
                holder.detailText = (TextView) position_address2.findViewById(R.id.tv_detail);
                holder.deleteText = (TextView) slideView.getMenu().findViewById(R.id.tv_delete);
                position_address2.setTag(holder);
            } else {
                holder = (ItemViewHolder) position_address2.getTag();
            }
            // The listener is rebuilt on every bind, so a recycled row's delete button acts on the
            // room now shown in it, not on an earlier one.
            holder.deleteText.setOnClickListener(new DeleteClickListener(item));
            holder.nameText.setText(item.roomName);
            holder.detailText.setText(item.roomLock);
            return position_address2;
        }

        class DeleteClickListener implements View.OnClickListener {
            private RoomInfo item;

            private DeleteClickListener(RoomInfo item) {
                this.item = item;
            }

            @Override
            public void onClick(View view) {
                final AlertDialog.Builder dialog = new AlertDialog.Builder(GatewayTableActivity.this);
                dialog.setTitle("提示");
                dialog.setMessage("你确定要解除绑定：" + item.roomName);
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //查出关联的门锁
                        LockDevice device = app.findDeviceByKey(item.getRawData());
                        if(device != null) {
                            // Only a device found locally is cleared. The room itself stays in
                            // items, so refresh redraws the same rows.
                            app.clearOneKey(device);
                        }

                        dialogInterface.dismiss();
                        refresh();
                    }
                });
                dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                    }
                });
                dialog.show();
            }
        }

        class ItemViewHolder {
            public TextView nameText;
            public TextView detailText;
            public TextView deleteText;

            private ItemViewHolder() {
            }
        }
    }
}
