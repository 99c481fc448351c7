/*
 * Lets the user pick one lock (room) from a list and then opens the screen named by the
 * "NextActivity" intent extra. When that screen is RenterBillActivity, the list is built from the
 * app's local devices. Otherwise it comes from paged CardSettingPacket replies, and each reply
 * requests the next page until extra reaches limit. Tapping a row only moves selectedPosition and
 * redraws. The footer's confirm button makes the chosen lock app.primaryDevice, saves it, sends a
 * series of sync requests and starts the target screen, while the adapter reads lockList and
 * selectedPosition directly.
 */
package com.core.activity.remote.lock;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseNetActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.BleUtils;
import unnamed.CardSettingPacket;
import unnamed.LockDevice;
import unnamed.PayloadCodec;
import unnamed.RoomInfo;

public class LockTableViewActivity extends BaseNetActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Screen opened on confirm. It stays null when the extra is missing, empty or names no
     * loadable class, and then the confirm button does nothing.
     */
    private Class targetClass;
    private List<RoomInfo> lockList = new ArrayList<>();
    /**
     * Index into lockList of the checked row. -1 means none, which confirmSelection rejects with a
     * tip.
     */
    private int selectedPosition = -1;
    private ListView listView;
    private LockListAdapter adapter;

    /**
     * Page number sent with each lock-list request. It starts at 1 and rises by one for each reply
     * that still has pages left.
     */
    private long pageIndex = 1;
    /**
     * Last limit reported by a reply, passed back with each request. It is 0 on the first request.
     */
    private long totalCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lock_table_view);

        String nextCls = null;

        try
        {
            Intent intent = getIntent();
            nextCls = intent.getStringExtra("NextActivity");
            if (null != nextCls && !nextCls.equals(""))
            {
                // Any failure here, such as ClassNotFoundException, is caught below and leaves
                // targetClass null.
                targetClass = Class.forName(nextCls);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        viewInit();
    }

    private void viewInit()
    {
        findViewById(R.id.back).setOnClickListener(this);
        adapter = new LockListAdapter();
        listView = (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
        // The footer holds two buttons handled in onClick: btn0 closes the screen and btn1
        // confirms the selection.
        addFooter();
        listView.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        // For the bill screen, only local devices with a nonzero errorCode are listed, the first
        // one is preselected and no network request is made.
        if ((null != targetClass) && targetClass.getSimpleName().equalsIgnoreCase("RenterBillActivity"))
        {
            for (LockDevice device : app.devices)
            {
                if (device.errorCode != 0)
                {
                    RoomInfo roomInfo = new RoomInfo();
                    roomInfo.roomName = device.getDisplayName();
                    roomInfo.roomLock = device.deviceUuid;
                    roomInfo.setRawData(device.getRawData());
                    lockList.add(roomInfo);
                }
            }

            if (lockList.size() > 0)
            {
                selectedPosition = 0;
            }
        }
        else
        {
            // Asks for the first page. Replies arrive in onPacket, which appends rows and asks for
            // further pages.
            netManager.requestLockList(0L, pageIndex, totalCount);
        }
    }

    private void addFooter()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.listview_footer_view,null);
        view.findViewById(R.id.btn0).setOnClickListener(this);
        view.findViewById(R.id.btn1).setOnClickListener(this);
        listView.addFooterView(view);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.back:
                this.finish();
                break;

            case R.id.btn0:
                this.finish();
                break;

            case R.id.btn1:
                confirmSelection();
                break;

            default:
                break;
        }
    }

    private void confirmSelection()
    {
        if (null != targetClass)
        {
            // Both checks show a tip and return without changing any state.
            if (lockList.size() == 0)
            {
                showTipDialog("无任何房源");
                return;
            }

            if (selectedPosition == -1)
            {
                showTipDialog("请选择房源");
                return;
            }

            RoomInfo roomInfo = lockList.get(selectedPosition);
            // A lock not known locally gets a new device carrying only the lock number and room
            // name. saveDevice keeps only devices with a MAC, so it joins the app's devices here
            // (as page 0 adds a lock known from a grant) and what the screens store in it stays.
            LockDevice device = app.findDeviceByKey(roomInfo.getRawData());

            if (device == null)
            {
                device = new LockDevice();
                device.setRawData(roomInfo.getRawData());
                device.name = roomInfo.roomName;
                app.devices.add(device);
            }

            // hasKey copies the room's dirty flag, which onPacket sets when the room's code equals
            // the stored uuid.
            device.hasKey = roomInfo.dirty;
            // The device becomes current and is saved before the network calls, which take its
            // lock flag from app.primaryDevice.
            app.primaryDevice = device;
            // The primary and the secondary slot both point to the same device.
            app.secondaryDevice = device;

            BleUtils.logMessage("当前操作的远程门锁" + device.toString());

            app.saveDevice(app.primaryDevice);
            netManager.syncDevice(app.primaryDevice.deviceUuid);
            netManager.scheduleClockTick();
            netManager.sendDeviceList();
            netManager.requestUserItem();
            netManager.syncDeviceFiles(app.primaryDevice.deviceUuid);
            netManager.createSession(app.primaryDevice);

            // This screen is not finished, so going back returns to the list with the same
            // selection.
            Intent intent = new Intent(LockTableViewActivity.this, targetClass);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        // A click on the footer also arrives here, with i equal to lockList.size(). This guard
        // keeps it from becoming a selection.
        if (i >= lockList.size())
            return;
        selectedPosition = i;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPacket(PayloadCodec packet)
    {
        super.onPacket(packet);

        if (packet instanceof CardSettingPacket)
        {
            CardSettingPacket response = (CardSettingPacket)packet;

            // An empty data array stops the paging: no rows are added and no further page is
            // requested.
            if (response.data.length > 0)
            {
                totalCount = response.limit;

                byte[] sessionKey = app.storage.getUuid();

                if (null == sessionKey)
                {
                    sessionKey = new byte[16];
                }

                List<RoomInfo> list = RoomInfo.parseRooms(response.data);

                for (RoomInfo roomInfo : list)
                {
                    // A locally known device gets the room record attached even when the room is
                    // skipped from the list below.
                    LockDevice deviceTmp = app.findDeviceByKey(roomInfo.getRawData());

                    if (deviceTmp != null)
                    {
                        deviceTmp.passwordStore = roomInfo;
                    }

                    // Only rooms with flag one reach the list.
                    if (!roomInfo.isFlagOne())
                    {
                        continue;
                    }

                    // When no uuid is stored, a fresh 16-byte array is compared instead.
                    roomInfo.dirty = Arrays.equals(sessionKey, roomInfo.roomCode);

                    // Public rooms are listed only when the target is
                    // RemotePhoneTableViewActivity. Other rooms that passed the flag check are
                    // always listed.
                    if (roomInfo.isPublic())
                    {
                        if ((null != targetClass) && targetClass.getSimpleName().equalsIgnoreCase("RemotePhoneTableViewActivity"))
                        {
                            lockList.add(roomInfo);
                        }
                    }
                    else
                    {
                        lockList.add(roomInfo);
                    }
                }

                adapter.notifyDataSetChanged();

                // The next page is requested while extra (the page number) < limit. Each page is
                // appended, so with limit 3, pages 1, 2 and 3 are all added in order.
                if (response.extra < response.limit)
                {
                    pageIndex++;
                    netManager.requestLockList(0L, pageIndex, totalCount);
                }
            }
        }
    }

    /**
     * Shows one row per lockList entry with the room name. The row at selectedPosition gets the
     * week_on image and every other row gets week_off.
     */
    class LockListAdapter extends BaseAdapter
    {

        public LockListAdapter() {
        }

        @Override
        public int getCount() {
            return lockList.size();
        }

        @Override
        public Object getItem(int position) {
            return lockList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            RoomInfo info = lockList.get(position);

            // Rows are recycled: a new view and holder are made only when none is passed in,
            // otherwise the holder stored in the view's tag is reused.
            if (convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(LockTableViewActivity.this);
                convertView = inflater.inflate(R.layout.remote_lock_listview_item, null);
                holder = new ViewHolder();
                holder.checkImage = (ImageView)convertView.findViewById(R.id.img_check);
                holder.label = (TextView)convertView.findViewById(R.id.tv);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.label.setText(info.roomName);

            if (selectedPosition == position)
            {
                holder.checkImage.setImageResource(R.drawable.week_on);
            }
            else
            {
                holder.checkImage.setImageResource(R.drawable.week_off);
            }

            return convertView;
        }

        class ViewHolder
        {
            public TextView label;
            public ImageView checkImage;

            private ViewHolder() {
            }
        }
    }
}
