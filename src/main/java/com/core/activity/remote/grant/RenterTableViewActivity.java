/*
 * Shows the renters authorized on the app's primary lock device in a ListView and lets the user
 * add, edit or delete them. onCreate builds the list and starts paging the room list into
 * app.serverList, while onResume clears the renters and pages the authorization list again. Both
 * lists arrive through onPacket as CardPeriodRequest packets, told apart by version 7 or 17, and
 * each page that isn't the last triggers the next request. Deleting a renter goes through a
 * confirm dialog that drops the row, notifies other users, and sends a delete command to the
 * server, a gateway and the lock as the stored keys allow. State is shared with the grant screens
 * through app fields such as primaryDevice, defaultUserItem, isEditing and serverList.
 */
package com.core.activity.remote.grant;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseNetActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.BleUtils;
import unnamed.ByteUtils;
import unnamed.CardPeriodRequest;
import unnamed.CardholderRecord;
import unnamed.CryptoUtil;
import unnamed.DeviceInfoPacket;
import unnamed.FileChunkSyncPacket;
import unnamed.HeartbeatAck;
import unnamed.LockAuth;
import unnamed.LockDevice;
import unnamed.LockSettings;
import unnamed.LoginPacket;
import unnamed.OleDateUtils;
import unnamed.PayloadCodec;
import unnamed.RoomInfo2;
import unnamed.SecureSessionPacket;
import unnamed.AccountInfoPacket;
import unnamed.UserRangeCommand;
import unnamed.VirtualCard;

public class RenterTableViewActivity extends BaseNetActivity implements View.OnClickListener {
    protected TextView titleView;
    protected TextView headerText;
    private ListView listView;
    private RenterAdapter adapter;
    /**
     * Set by confirmDelete from the lock's key slots by phone number; the delete dialog builds its
     * user range command from it, and clearPendingGrant empties its slot once a version 7
     * HeartbeatAck succeeds. Stays null when no slot matches the renter's mobile.
     */
    private CardholderRecord pendingGrant;
    /**
     * Backing list of RenterAdapter; every change must be followed by notifyDataSetChanged or the
     * ListView shows stale rows.
     */
    protected List<LockAuth> renters = new ArrayList<>();
    /**
     * Page number and cursor for the renter authorization query; the cursor takes each response's
     * offset, and both reset to 1 and 0 whenever the list is reloaded.
     */
    private long renterPage = 1L;
    private long renterCursor = 0L;
    /**
     * Same pair for the room list paged into app.serverList, reset only in onCreate.
     */
    private long grantPage = 1;
    private long grantCursor = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_renter_table_view);
        this.titleView = (TextView)this.findViewById(R.id.title);
        this.findViewById(R.id.back).setOnClickListener(this);
        this.findViewById(R.id.tv_right_menu).setOnClickListener(this);
        this.adapter = new RenterAdapter();
        this.listView = (ListView)this.findViewById(R.id.listview);
        // Header and footer are added before setAdapter, which older Android versions require for
        // ListView.
        this.addHeaderView();
        this.addFooterView();
        this.listView.setAdapter(this.adapter);
        this.adapter.notifyDataSetChanged();
        this.app.isLoading = false;
        // Clearing serverList before the first page request keeps rooms from an earlier visit out
        // of notifyOtherUsers.
        this.app.serverList.clear();
        this.grantPage = 1;
        this.grantCursor = 0;
        this.requestGrantPage();
    }

    private void addHeaderView() {
        View header = LayoutInflater.from(this).inflate(R.layout.listview_header_view, (ViewGroup)null);
        this.headerText = (TextView)header.findViewById(R.id.tv);
        this.headerText.setText("一般用于租客、员工、家政等，可自行设置指纹");
        this.listView.addHeaderView(header);
    }

    private void addFooterView() {
        View footer = LayoutInflater.from(this).inflate(R.layout.listview_footer_view, (ViewGroup)null);
        footer.findViewById(R.id.btn0).setOnClickListener(this);
        Button addButton = (Button)footer.findViewById(R.id.btn1);
        addButton.setText("新增");
        addButton.setOnClickListener(this);
        this.listView.addFooterView(footer);
    }

    protected void refreshList() {
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Renters are reloaded on every resume, so coming back from the grant screen shows the
        // server's current list rather than a locally patched one.
        this.renters.clear();
        this.renterPage = 1L;
        this.renterCursor = 0L;
        this.refreshList();
        this.netManager.queryDeviceAuth(this.app.primaryDevice, this.renterPage, this.renterCursor);
        // grantDone is a one-shot flag; clearing it first makes the success tip appear only once.
        if(this.app.grantDone) {
            this.app.grantDone = false;
            super.showTip("授权成功");
        }
    }

    @Override
    public void onClick(View view) {
        // The footer's btn0 closes the screen like the back arrow, and btn1 adds a renter like the
        // right menu.
        switch(view.getId()) {
            case R.id.back:
            case R.id.btn0:
                this.finish();
                break;
            case R.id.btn1:
            case R.id.tv_right_menu:
                this.onAddRenter();
                break;
            default:
        }

    }

    protected void onAddRenter() {
        // A result of 0 means no slot is free; otherwise it is a 1-based slot number, the same
        // numbering clearPendingGrant relies on when it indexes keySlots with userId - 1.
        byte freeSlot = this.app.primaryDevice.nextFreeSlot();
        if(freeSlot == 0) {//不存在空闲户口
            super.showTipDialog("客房已满");
        } else {//存在空闲数据
            CardholderRecord grant = new CardholderRecord();
            grant.userId = freeSlot;
            // The new record only carries the slot number; isEditing false marks an addition, in
            // contrast to EditClickListener, which sets it true.
            this.app.defaultUserItem = grant;
            app.isEditing = false;
            this.openGrantScreen();
        }
    }

    private void confirmDelete(LockAuth renter) {
        // Looked up by mobile before the dialog shows; if no key slot matches, confirming only
        // runs the room update, the list removal and the user notifications.
        this.pendingGrant = this.findGrant(renter.userMobile);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("你确定要删除租客:" + renter.userName);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A zero roomAuthId is skipped because there is no server authorization record to
                // update.
                if(renter.roomAuthId != 0L) {
                    RenterTableViewActivity.this.netManager.sendRoomAuthUpdate(renter.roomAuthId, RenterTableViewActivity.this.app.primaryDevice.getDeviceNo(), 255);
                }

                // The row is removed at once rather than on server confirmation; a later kind 2
                // AccountInfoPacket for the same roomAuthId then finds nothing to remove.
                RenterTableViewActivity.this.renters.remove(renter);
                RenterTableViewActivity.this.adapter.notifyDataSetChanged();
                // Relies on app.serverList, which onCreate rebuilds page by page. A delete made
                // before those pages arrive reaches fewer users.
                RenterTableViewActivity.this.notifyOtherUsers(renter);
                String mobile = renter.userMobile;
                LockSettings settings = new LockSettings();
                settings.rentMode = RenterTableViewActivity.this.app.primaryDevice.getRentType();
                if(RenterTableViewActivity.this.pendingGrant != null) {
                    // The command spans user ids from the pending slot up to the bound capByMode
                    // returns for the device's rent type. It is encrypted with the device's keyC,
                    // and the same ciphertext goes to the server grant and the gateway packet.
                    UserRangeCommand command = new UserRangeCommand();
                    command.startUserId = RenterTableViewActivity.this.pendingGrant.userId;
                    command.endUserId = settings.capByMode(RenterTableViewActivity.this.pendingGrant.userId);
                    byte[] encrypted = CryptoUtil.encrypt(command.toBytes(), RenterTableViewActivity.this.app.primaryDevice.keyC);
                    RenterTableViewActivity.this.netManager.createGrant(RenterTableViewActivity.this.app.primaryDevice, encrypted, 6, mobile, "delete", renter.startTime, renter.stopTime);
                    DeviceInfoPacket deviceInfo = new DeviceInfoPacket();
                    deviceInfo.sessionKey = RenterTableViewActivity.this.app.primaryDevice.getRawData();
                    deviceInfo.flags = 6;
                    deviceInfo.serialNumber = renter.roomAuthId;
                    deviceInfo.phoneNumber = RenterTableViewActivity.this.app.skConfig.mobile;
                    deviceInfo.authCode = mobile;
                    RenterTableViewActivity.this.netManager.sendDeviceInfo(deviceInfo);
                    // The gateway path needs both a stored download code and a virtual card; if
                    // either is missing, it is skipped without notice.
                    byte[] cardKey = RenterTableViewActivity.this.app.storage.loadDownloadCode();
                    VirtualCard virtualCard = RenterTableViewActivity.this.app.storage.loadCard();
                    if(cardKey != null && virtualCard != null) {
                        long deviceNo = 0L;
                        // Without a hotel device, the gateway is the first device in state four or
                        // five whose key store holds the primary device's uuid. deviceNo stays 0
                        // if none matches, and then no gateway packet is sent.
                        if(!RenterTableViewActivity.this.app.useHotelDevice) {
                            for(LockDevice device : RenterTableViewActivity.this.app.devices) {
                                if(device.isStateFourOrFive() && device.keyStore.findKeyIgnoreCase(RenterTableViewActivity.this.app.primaryDevice.deviceUuid) != null) {
                                    deviceNo = device.getDeviceNo();
                                    break;
                                }
                            }
                        }
                        else {
                            deviceNo = RenterTableViewActivity.this.app.primaryDevice.getDeviceNo();
                        }

                        if(deviceNo != 0L) {
                            SecureSessionPacket gatewayPacket = new SecureSessionPacket();
                            gatewayPacket.sessionId = deviceNo;
                            gatewayPacket.token = RenterTableViewActivity.this.app.primaryDevice.getRawData();
                            gatewayPacket.sessionKey = cardKey;
                            gatewayPacket.card = virtualCard;
                            gatewayPacket.serverSalt = virtualCard.rawData;
                            gatewayPacket.simCardNo = RenterTableViewActivity.this.app.skConfig.mobile;
                            gatewayPacket.timestamp = RenterTableViewActivity.this.netManager.getServerTime();
                            gatewayPacket.status = 3;//表示删除用户
                            gatewayPacket.payload = encrypted;
                            RenterTableViewActivity.this.netManager.send(gatewayPacket);
                        }
                    }
                    // Direct delivery to the lock happens only when a remote password is set. The
                    // frame is the two bytes 0 and 3 followed by the command, padded with 48 zero
                    // bytes and encrypted with keyC.
                    if(!RenterTableViewActivity.this.app.primaryDevice.remotePwd.isEmpty()) {
                        byte[] remoteCommand = ByteUtils.concat(new byte[] {0, 3}, CryptoUtil.encrypt(ByteUtils.concat(command.toBytes(), new byte[48]), RenterTableViewActivity.this.app.primaryDevice.keyC));
                        RenterTableViewActivity.this.netManager.sendToDevice(RenterTableViewActivity.this.app.primaryDevice, remoteCommand);
                    }
                }

            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    protected void openGrantScreen() {
        // draftRecord and keepDraft are reset on every launch, for new and edited renters alike;
        // hotel locks get their own grant screen.
        this.app.draftRecord = null;
        this.app.keepDraft = false;
        if(this.app.primaryDevice.isHotelLock()) {
            this.startActivity(new Intent(this, GrantHotelActivity.class));
        }
        else {
            this.startActivity(new Intent(this, GrantActivity.class));
        }
    }

    /**
     * Compares phone numbers ignoring case and returns the first matching slot, or null when none
     * matches.
     */
    private CardholderRecord findGrant(String mobile) {
        for(CardholderRecord record : this.app.primaryDevice.keySlots) {
            if(record.phone.equalsIgnoreCase(mobile)) {
                return record;
            }
        }
        return null;
    }

    @Override
    public void onPacket(PayloadCodec packet) {
        super.onPacket(packet);
        if(packet instanceof FileChunkSyncPacket) {
            FileChunkSyncPacket syncPacket = (FileChunkSyncPacket)packet;
            if(syncPacket.resultCode == 0) {
                // The path appends UserItem directly to the device uuid, so uuid ABC gives
                // /device/ABCUserItem, compared ignoring case.
                String url = "/device/" + this.app.primaryDevice.deviceUuid + "UserItem";
                if(syncPacket.url.equalsIgnoreCase(url)) {
                    this.refreshList();
                }
            }
        }
        else if(packet instanceof HeartbeatAck) {
            HeartbeatAck ack = (HeartbeatAck)packet;
            if(ack.resultCode == 0) {
                // Version 7 acknowledges the delete grant, so only then is the local key slot
                // cleared; version 11 is only logged.
                if(ack.version == 7) {
                    this.clearPendingGrant();
                }
                else if(ack.version == 11) {
                    BleUtils.logMessage("更新数据状态成功");
                }
            }
            else {
                // Formatting a Byte with %02X keeps two digits even for negative codes, so -1
                // prints as 0xFF.
                super.showTipDialog(String.format("授权失败，错误码 = 0x%02X", new Object[] {Byte.valueOf(ack.resultCode)}));
            }
        }
        else if(packet instanceof CardPeriodRequest) {
            CardPeriodRequest response = (CardPeriodRequest)packet;
            if(null != response.payload && response.payload.length > 0) {
                if(response.version == 7) {
                    //LockAuth
                    this.renterCursor = response.offset;
                    for(LockAuth lockAuth : LockAuth.parseList(response.payload)) {
                        // Only kind 1 authorizations for the lock being viewed are kept, and a
                        // roomAuthId already listed is not added again, so overlapping pages don't
                        // duplicate rows.
                        if(lockAuth.lockId.equalsIgnoreCase(this.app.primaryDevice.deviceUuid) && lockAuth.authKind == 1) {
                            boolean exists = false;
                            for(LockAuth renter : this.renters) {
                                if(renter.roomAuthId == lockAuth.roomAuthId) {
                                    exists = true;
                                }
                            }
                            if(!exists) {
                                this.renters.add(lockAuth);
                            }
                        }
                        else {
                            BleUtils.logMessage("不是当前查看的门锁");
                        }
                    }
                    this.adapter.notifyDataSetChanged();
                    // Paging stops once count reaches offset; with count 10 and offset 20, the
                    // next query asks for page 2 from cursor 20.
                    if(response.count >= response.offset) {
                        BleUtils.logMessage("已经获取全部数据");
                    }
                    else {
                        // request more
                        this.renterPage = this.renterPage + 1L;
                        this.netManager.queryDeviceAuth(this.app.primaryDevice, this.renterPage, this.renterCursor);
                    }
                }
                else if(response.version == 17) {
                    // Room pages are appended to serverList under the same stopping rule and feed
                    // notifyOtherUsers.
                    List<RoomInfo2> rooms = RoomInfo2.parseList(response.payload);
                    this.grantCursor = response.offset;
                    this.app.serverList.addAll(rooms);
                    if(response.count < response.offset) {
                        ++this.grantPage;
                        this.requestGrantPage();
                    }
                }
            }
        }
        else if(packet instanceof SecureSessionPacket) {
            SecureSessionPacket gatewayResult = (SecureSessionPacket)packet;
            // Result codes 0 and 15 are both reported as success; any other code is reported as a
            // failure.
            if(gatewayResult.resultCode != 0 && gatewayResult.resultCode != 15) {
                super.showTipDialog(String.format("网关指令下发失败，返回码 = 0x%02X", new Object[] {Byte.valueOf(gatewayResult.resultCode)}));
            }
            else {
                super.showTipDialog(String.format("网关指令下发成功，返回码 = 0x%02X", new Object[] {Byte.valueOf(gatewayResult.resultCode)}));
            }
        }
        else if(packet instanceof AccountInfoPacket) {
            //更新 LockAuth 那个列表
            AccountInfoPacket accountPacket = (AccountInfoPacket)packet;
            // Version 210 is the same version sendUserMessage stamps on outgoing notices; payloads
            // shorter than 85 bytes are ignored.
            if(accountPacket.version == 210 && accountPacket.payload.length >= 85) {
                LockAuth changed = LockAuth.fromBytes(accountPacket.payload);
                // Kind 2 removes the single matching row; any other kind discards the list and
                // reloads it from page 1, as onResume does.
                if(changed.kind == 2) {
                    int index = -1;
                    for(int i = 0;i < this.renters.size();++i) {
                        if(this.renters.get(i).roomAuthId == changed.roomAuthId) {
                            index = i;
                            break;
                        }
                    }
                    if(index != -1) {
                        this.renters.remove(index);
                        this.adapter.notifyDataSetChanged();
                    }
                }
                else {
                    this.renters.clear();
                    this.renterPage = 1L;
                    this.renterCursor = 0L;
                    this.adapter.notifyDataSetChanged();
                    this.netManager.queryDeviceAuth(this.app.primaryDevice, this.renterPage, this.renterCursor);
                }
            }
        }

    }

    /**
     * userId is 1-based, so slot 3 lives at keySlots[2]. The slot is replaced with an empty record
     * and the device is saved; nothing happens while no grant is pending.
     */
    private void clearPendingGrant() {
        if(this.pendingGrant != null) {
            this.app.primaryDevice.keySlots[this.pendingGrant.userId - 1] = new CardholderRecord();
            this.app.saveDevice(this.app.primaryDevice);
            this.refreshList();
        }
    }

    private void requestGrantPage() {
        // Nothing is requested without a primary device, which also halts the room paging.
        if(this.app.primaryDevice != null) {
            this.netManager.sendBindCommand(this.app.primaryDevice, this.grantPage, this.grantCursor);
        }
    }

    /**
     * The payload is built once with kind byte 2 and sent to each recipient. An owner room
     * messages every mobile in serverList; otherwise the user's own mobile is skipped and the
     * owner is added, so the owner is reached even when absent from serverList.
     */
    private void notifyOtherUsers(LockAuth renter) {
        byte[] payload = renter.toBytes((byte) 2);
        String mobile;
        if(app.primaryDevice.passwordStore.isOwnerRoom()) {
            for(RoomInfo2 room : this.app.serverList) {
                this.sendUserMessage(payload, room.mobile);
            }
        }
        else {
            mobile = this.app.skConfig.mobile;//非户主只需要通知 业主和其他用户
            for(RoomInfo2 room : this.app.serverList) {
                if(mobile.equalsIgnoreCase(room.mobile)) {
                    continue;
                }
                this.sendUserMessage(payload, room.mobile);
            }

            this.sendUserMessage(payload, this.app.primaryDevice.passwordStore.ownerMobile);
        }

    }

    /**
     * The notice travels in a LoginPacket: version 210 marks it, password holds the recipient's
     * mobile and token holds the payload.
     */
    private void sendUserMessage(byte[] payload, String mobile) {
        LoginPacket message = new LoginPacket();
        message.version = 210;
        message.password = mobile;
        message.token = payload;
        message.enabled = false;
        this.netManager.send(message);
    }

    class RenterAdapter extends BaseAdapter {
        public RenterAdapter() {
        }

        @Override
        public int getCount() {
            return RenterTableViewActivity.this.renters.size();
        }

        @Override
        public Object getItem(int position) {
            return RenterTableViewActivity.this.renters.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (long)position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LockAuth renter = RenterTableViewActivity.this.renters.get(position);
            ViewHolder holder;
            if(convertView == null) {
                convertView = LayoutInflater.from(RenterTableViewActivity.this).inflate(R.layout.renter_lsitview_item, (ViewGroup)null);
                holder = new ViewHolder();
                holder.nameView = (TextView)convertView.findViewById(R.id.tv_name);
                holder.phoneView = (TextView)convertView.findViewById(R.id.tv_phone);
                holder.editButton = (Button)convertView.findViewById(R.id.btn_edit);
                holder.deleteButton = (Button)convertView.findViewById(R.id.btn_delete);
                holder.dateView = (TextView)convertView.findViewById(R.id.tv_dt);
                holder.endDateView = (TextView)convertView.findViewById(R.id.tv_end_date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.phoneView.setText(renter.userName + " " + renter.userMobile);
            // Only the stop time is shown, formatted as a Chinese year-month-day date.
            holder.endDateView.setText(OleDateUtils.formatDate(renter.stopTime, "yyyy年MM月dd日"));
            holder.editButton.setOnClickListener(new EditClickListener(renter));
            holder.deleteButton.setOnClickListener(new DeleteClickListener(renter));
            return convertView;
        }

        class DeleteClickListener implements View.OnClickListener {
            private LockAuth renter = null;

            public DeleteClickListener(LockAuth renter) {
                this.renter = renter;
            }

            @Override
            public void onClick(View view) {
                RenterTableViewActivity.this.confirmDelete(this.renter);
            }
        }

        class EditClickListener implements View.OnClickListener {
            private LockAuth renter = null;

            public EditClickListener(LockAuth renter) {
                this.renter = renter;
            }

            @Override
            public void onClick(View view) {
                // When no record matches, defaultUserItem keeps whatever value it held before.
                CardholderRecord record = RenterTableViewActivity.this.findGrant(this.renter.userMobile);
                if(record != null) {
                    RenterTableViewActivity.this.app.defaultUserItem = record;
                }
                RenterTableViewActivity.this.app.isEditing = true;
                RenterTableViewActivity.this.openGrantScreen();
            }
        }

        class ViewHolder {
            public TextView nameView;
            public TextView phoneView;
            public Button editButton;
            public Button deleteButton;
            public TextView dateView;
            public TextView endDateView;

            private ViewHolder() {
            }
        }
    }
}
