/*
 * Lists rooms fetched page by page with netManager.requestRoomList, keeping only those for which
 * isKindA is true. Tapping a row or its settings button makes that room's device app.primaryDevice
 * and opens the activity class named by the NextActivity extra. The swipe menu's delete asks for
 * confirmation, then offers a second dialog that calls unbindHouse with false or true. Each reply
 * page also attaches its RoomInfo to any device the app already knows, whether or not the room is
 * listed.
 */
package com.core.activity.remote.house;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseNetActivity;
import com.core.widget.SlideList.SlideItemView;
import com.core.widget.SlideList.SlideListView;

import java.util.ArrayList;
import java.util.List;

import unnamed.BleUtils;
import unnamed.CardPeriodRequest;
import unnamed.LockDevice;
import unnamed.PayloadCodec;
import unnamed.RoomInfo;

public class HouseTableViewActivity extends BaseNetActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private SlideListView listView;
    private HouseAdapter adapter;
    /**
     * Stays null when the extra is missing or empty or Class.forName throws. openHouse then does
     * nothing.
     */
    private Class nextActivityClass;

    private List<RoomInfo> houses = new ArrayList<RoomInfo>();

    /**
     * Page numbers start at 1. totalPage is replaced by each reply's offset and sent back with the
     * next request.
     */
    private long startPage = 1;
    private long totalPage = 0;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_table_view);

        try {
            String className = getIntent().getStringExtra("NextActivity");
            if (className != null && !className.equals("")) {
                this.nextActivityClass = Class.forName(className);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        findViewById(R.id.back).setOnClickListener(this);

        adapter = new HouseAdapter();
        listView = (SlideListView) findViewById(R.id.listview);

        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Resets the paging state before the first request, which onPacket continues page by page.
        houses.clear();
        startPage = 1;
        totalPage = 0;
        netManager.requestRoomList(startPage, totalPage);
    }

    protected void refresh() {
        adapter.notifyDataSetChanged();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * A device already known by the room's raw data is reused; otherwise a new one is built from
     * the raw data and roomName. Either way the tapped RoomInfo becomes its passwordStore before
     * it is made primary. Screens that read app.primaryDevice.passwordStore, such as
     * HouseActivity, therefore edit this same object.
     */
    private void openHouse(RoomInfo item) {
        if (nextActivityClass != null) {
            LockDevice device = app.findDeviceByKey(item.getRawData());
            if (device == null) {
                device = new LockDevice();
                device.setRawData(item.getRawData());
                device.name = item.roomName;
            }
            device.passwordStore = item;

            app.primaryDevice = device;
            app.loadUsers(app.primaryDevice);
            netManager.syncDevice(app.primaryDevice.deviceUuid);

            app.setActiveDevice(device);
            startActivity(new Intent(HouseTableViewActivity.this, nextActivityClass));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * The positive button, labelled keep, calls unbindHouse with false. The negative button,
     * labelled delete, calls it with true, which matches the question about removing delegated
     * landlords and authorisations.
     */
    private void showDeleteDialog(final RoomInfo item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("是否要删除该房源的所有委托房东以及所有授权信息");
        builder.setPositiveButton("保留", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                netManager.unbindHouse(item, false);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("删除", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                netManager.unbindHouse(item, true);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view,
                            int position, long id) {
        RoomInfo item = houses.get(position);
        openHouse(item);
    }

    @Override
    public void onPacket(PayloadCodec packet) {
        super.onPacket(packet);
        if (packet instanceof CardPeriodRequest) {
            CardPeriodRequest ack = (CardPeriodRequest) packet;
            totalPage = ack.offset;

            if (ack.payload != null && ack.payload.length > 0) {
                if (ack.version == 5) {
                    List<RoomInfo> list = RoomInfo.parseRooms(ack.payload);
                    for (RoomInfo info : list) {
                        LockDevice device = app.findDeviceByKey(info.getRawData());
                        if (device != null) {
                            device.passwordStore = info;
                        }
                        if (info.isKindA()) {
                            houses.add(info);
                        }
                    }

                    adapter.notifyDataSetChanged();

                    BleUtils.logFormat("startPage = %d totalPage = %d", startPage, totalPage);
                    // Paging continues while count is below offset; for example, offset 3 with
                    // count 1 requests page 2, and count 3 stops. Each request goes out only after
                    // the previous reply has been handled.
                    if (ack.count >= ack.offset) {
                        BleUtils.logMessage("已经获取全部数据");
                    } else {
                        startPage++;
                        netManager.requestRoomList(startPage, totalPage);
                    }
                }
            }
        }
    }

    class HouseAdapter extends BaseAdapter {

        public HouseAdapter() {

        }

        @Override
        public int getCount() {
            return houses.size();
        }

        @Override
        public Object getItem(int position) {
            return houses.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are SlideItemView instances whose main and menu layouts are built once and then
         * recycled through ViewHolder. Both click listeners are replaced on each bind because a
         * recycled row may now show a different room.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final RoomInfo item = houses.get(position);

            if (convertView == null) {
                SlideItemView slideItemView = new SlideItemView(HouseTableViewActivity.this);
                convertView = slideItemView;
                slideItemView.setView(listView, R.layout.house_listview_item, R.layout.house_list_item_menu, 0.33333334f);
                holder = new ViewHolder();
                holder.settingsButton = (Button) convertView.findViewById(R.id.btn_settings);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_house_name);
                holder.rentStatusButton = (Button) convertView.findViewById(R.id.btn_rent_status);
                holder.availableRenterButton = (Button) convertView.findViewById(R.id.btn_available_renter);
                holder.totalRenterButton = (Button) convertView.findViewById(R.id.btn_total_renter);
                holder.deleteText = (TextView) slideItemView.getMenu().findViewById(R.id.tv_delete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.nameText.setText(item.roomName + " " + item.getRoomModelName());
            holder.rentStatusButton.setText(item.getRentStatusText());
            holder.settingsButton.setOnClickListener(new SettingsClickListener(item));
            holder.deleteText.setOnClickListener(new UnbindClickListener(item));

            return convertView;
        }

        class ViewHolder {
            public TextView nameText;
            public Button rentStatusButton;
            public Button availableRenterButton;
            public Button totalRenterButton;
            public Button settingsButton;
            public TextView deleteText;
        }

        /**
         * The first dialog only confirms; the real choice and the unbindHouse call happen in
         * showDeleteDialog. refresh runs immediately, without waiting for a server reply.
         */
        class UnbindClickListener implements View.OnClickListener {

            private RoomInfo house;

            private UnbindClickListener(RoomInfo house) {
                this.house = house;
            }

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(HouseTableViewActivity.this);
                builder.setTitle("提示");
                builder.setMessage("你确定要解除绑定：" + house.roomName);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showDeleteDialog(house);
                        refresh();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        }

        /**
         * Opens the room exactly as a row tap does, through openHouse.
         */
        class SettingsClickListener implements View.OnClickListener {

            private RoomInfo house;

            private SettingsClickListener(RoomInfo house) {
                this.house = house;
            }

            @Override
            public void onClick(View v) {
                openHouse(house);
            }
        }
    }
}
