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

import unnamed.AccountInfoPacket;
import unnamed.BleUtils;
import unnamed.CardPeriodRequest;
import unnamed.FileChunkSyncPacket;
import unnamed.HeartbeatAck;
import unnamed.LockAuth;
import unnamed.LoginPacket;
import unnamed.OleDateUtils;
import unnamed.PayloadCodec;
import unnamed.RoomInfo2;

public class RemotePhoneTableViewActivity extends BaseNetActivity
        implements View.OnClickListener {

    protected List<LockAuth> grantList = new ArrayList<LockAuth>();

    private GrantPhoneAdapter adapter;
    private ListView listView;
    protected TextView titleView;
    protected TextView headerTipView;

    private long startPage = 1;
    private long totalPage = 0;

    private Object lock = new Object();

    private long renterPage = 1;
    private long renterTotalPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_renter_table_view);
        titleView = findViewById(R.id.title);
        titleView.setText("手机授权");
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.tv_right_menu).setOnClickListener(this);
        adapter = new GrantPhoneAdapter();
        listView = findViewById(R.id.listview);
        initHeaderView();
        initFooterView();

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        app.serverList.clear();
        renterPage = 1;
        renterTotalPage = 0;
        requestRenterData();
    }

    private void initHeaderView() {
        //添加一个headerView，显示提示文字
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.listview_header_view, null);

        headerTipView = view.findViewById(R.id.tv);
        headerTipView.setText("一般用于访客、中介等，不可设置指纹");
        listView.addHeaderView(view);
    }

    private void initFooterView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.listview_footer_view, null);
        view.findViewById(R.id.btn0).setOnClickListener(this);
        Button btn = view.findViewById(R.id.btn1);
        btn.setText("新增");
        btn.setOnClickListener(this);

        listView.addFooterView(view);
    }

    protected void refreshList() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        grantList.clear();
        startPage = 1;
        totalPage = 0;
        adapter.notifyDataSetChanged();

        requestPage();
        if (app.grantDone == true) {
            app.grantDone = false;
            super.showTip("授权成功");
        }
    }

    private void saveGrantPhones() {
        StringBuffer sb = new StringBuffer();
        app.primaryDevice.historyNames.clear();
        for (int i = 0; i < grantList.size(); i++) {
            LockAuth auth = grantList.get(i);
            app.primaryDevice.historyNames.add(auth.userMobile);
            sb.append(auth.userMobile);
            if (i < grantList.size() - 1) {
                sb.append(",");
            }
        }

        try {
            BleUtils.logMessage("保存授权手机号-->" + sb.toString());
            String path = app.primaryDevice.deviceUuid + "/GrantPhones";
            app.storage.save(path, sb.toString().getBytes("utf-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void requestPage() {
        if (app.primaryDevice == null) {
            return;
        }

        // 查询条件，字段之间用控制字符分隔
        StringBuffer sb = new StringBuffer();
        sb.append("2" + '\u0001' + "0" + app.primaryDevice.deviceUuid + '\u0002')
                .append("8" + '\u0001' + "0" + 2 + '\u0002')
                .append("255" + '\u0001' + "0" + 0 + '\u0003' + "*" + '\u0003');

        CardPeriodRequest req = new CardPeriodRequest();
        req.version = 7;
        req.count = startPage;
        req.offset = this.totalPage;
        req.key = sb.toString();
        super.netManager.send(req);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
            case R.id.btn0:
                this.finish();
                break;
            case R.id.tv_right_menu:
            case R.id.btn1: {
                this.openGrantPage();
                break;
            }
            default:
                break;
        }
    }

    protected void openGrantPage() {
        app.selectedGrant = null;
        app.grantChanged = false;
        app.isEditing = false;
        startActivity(new Intent(this, GrantPhoneActivity.class));
    }

    private void confirmDelete(final LockAuth auth) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("你确定要删除:" + auth.userName + " " + auth.userMobile);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                broadcastToRenters(auth);
                String mobile = auth.userMobile;
                grantList.remove(auth);
                adapter.notifyDataSetChanged();
                netManager.updateRoomAuth(auth, app.primaryDevice.getDeviceNo(), 255);
                netManager.removeGuestLocal(mobile);
                saveGrantPhones();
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

    class GrantPhoneAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return grantList.size();
        }

        @Override
        public Object getItem(int position) {
            return grantList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LockAuth auth = grantList.get(position);
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(RemotePhoneTableViewActivity.this).
                        inflate(R.layout.renter_lsitview_item, null);
                holder = new ViewHolder();
                holder.nameView = convertView.findViewById(R.id.tv_name);
                holder.phoneView = convertView.findViewById(R.id.tv_phone);
                holder.editButton = convertView.findViewById(R.id.btn_edit);
                holder.deleteButton = convertView.findViewById(R.id.btn_delete);
                holder.dateView = convertView.findViewById(R.id.tv_dt);
                holder.endDateView = convertView.findViewById(R.id.tv_end_date);
                convertView.setTag(holder);
            }

            holder = (ViewHolder) convertView.getTag();

            holder.phoneView.setText(auth.userName + " " + auth.userMobile);
            holder.endDateView.setText(OleDateUtils.formatDate(auth.stopTime, "yyyy年MM月dd日"));
            holder.editButton.setOnClickListener(new EditClickListener(auth));
            holder.deleteButton.setOnClickListener(new DeleteClickListener(auth));
            return convertView;
        }

        //编辑按钮点击监听
        class EditClickListener implements View.OnClickListener {
            private LockAuth item = null;

            public EditClickListener(LockAuth item) {
                this.item = item;
            }

            @Override
            public void onClick(View v) {
                app.editingAuth = item;
                app.isEditing = true;
                openGrantPageForEdit();
            }
        }

        class DeleteClickListener implements View.OnClickListener {
            private LockAuth item = null;

            public DeleteClickListener(LockAuth item) {
                this.item = item;
            }

            @Override
            public void onClick(View v) {
                confirmDelete(item);
            }
        }

        class ViewHolder {
            public TextView nameView;
            public TextView phoneView;
            public Button editButton;
            public Button deleteButton;
            public TextView dateView;
            public TextView endDateView;
        }
    }

    protected void openGrantPageForEdit() {
        app.selectedGrant = null;
        app.grantChanged = false;
        startActivity(new Intent(this, GrantPhoneActivity.class));
    }


    @Override
    public void onPacket(PayloadCodec pkt) {
        super.onPacket(pkt);
        if (pkt instanceof FileChunkSyncPacket) {
            FileChunkSyncPacket pp = (FileChunkSyncPacket) pkt;
            if (pp.resultCode == 0) {
                // 0x00接收方确认请求，其它是错误;
                String deviceFile = "/device/" + app.primaryDevice.deviceUuid + "UserItem";
                if (pp.url.equalsIgnoreCase(deviceFile)) {
                    refreshList();
                }
            }
        } else if (pkt instanceof HeartbeatAck) {
            HeartbeatAck ack = (HeartbeatAck) pkt;
            if (ack.resultCode == 0) {
                if (ack.version == 7) {

                } else if (ack.version == 11) {
                    BleUtils.logMessage("更新数据状态成功");
                }
            } else {
                BleUtils.logMessage(String.format("授权失败，错误码 = 0x%02X", ack.resultCode));
            }

        } else if (pkt instanceof CardPeriodRequest) {
            CardPeriodRequest request = (CardPeriodRequest) pkt;
            synchronized (this.lock) {
                this.handleQueryResponse(request);
            }
        } else if (pkt instanceof AccountInfoPacket) {
            AccountInfoPacket p = (AccountInfoPacket) pkt;
            if (p.version == 210) {
                if (p.payload.length < 85) {
                    return;
                }

                LockAuth log = LockAuth.fromBytes(p.payload);
                if (log.kind == 2) {
                    int index = -1;
                    for (int i = 0; i < this.grantList.size(); i++) {
                        if (grantList.get(i).roomAuthId == log.roomAuthId) {
                            index = i;
                            break;
                        }
                    }

                    if (index != -1) {
                        grantList.remove(index);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    //重新查询一次
                    grantList.clear();
                    startPage = 1;
                    this.totalPage = 0;
                    adapter.notifyDataSetChanged();
                    requestPage();
                }
            }
        }
    }

    private void handleQueryResponse(CardPeriodRequest request) {
        if (request.payload == null || request.payload.length <= 0) {
            return;
        }

        if (request.version == 7) {
            this.totalPage = request.offset;
            List<LockAuth> authList = LockAuth.parseList(request.payload);
            for (LockAuth auth : authList) {
                if (auth.lockId.equalsIgnoreCase(app.primaryDevice.deviceUuid) && auth.authKind == 2) {
                    boolean flag = false;
                    for (int i = 0; i < grantList.size(); i++) {
                        if (grantList.get(i).roomAuthId == auth.roomAuthId) {
                            flag = true;
                        }
                    }

                    if (!flag) {
                        grantList.add(auth);
                    }
                } else {
                    BleUtils.logMessage("不是当前查看的门锁");
                }
            }
            adapter.notifyDataSetChanged();
            BleUtils.logFormat("startPage = %d totalPage = %d", startPage, totalPage);
            if (request.count >= request.offset) {
                BleUtils.logMessage("已经获取全部数据");
                this.saveGrantPhones();
            } else {
                startPage += 1;
                this.requestPage();
            }
        } else if (request.version == 17) {
            List<RoomInfo2> roomList = RoomInfo2.parseList(request.payload);
            renterTotalPage = request.offset;
            app.serverList.addAll(roomList);
            if (request.count < request.offset) {
                renterPage += 1;
                requestRenterData();
            }
        }
    }

    private void requestRenterData() {
        if (app.primaryDevice != null) {
            super.netManager.sendBindCommand(app.primaryDevice, renterPage, renterTotalPage);
        }
    }

    private void broadcastToRenters(LockAuth auth) {
        byte[] data = auth.toBytes((byte) 2);
        if (app.primaryDevice.passwordStore.isOwnerRoom()) {
            for (RoomInfo2 room : app.serverList) {
                sendPacket(data, room.mobile);
            }
        } else {
            String selfMobile = app.skConfig.mobile;
            for (RoomInfo2 room : app.serverList) {
                if (selfMobile.equalsIgnoreCase(room.mobile)) {
                    continue;
                }
                sendPacket(data, room.mobile);
            }
            sendPacket(data, app.primaryDevice.passwordStore.ownerMobile);
        }
    }

    private void sendPacket(byte[] data, String mobile) {
        LoginPacket p = new LoginPacket();
        p.version = 210;
        p.password = mobile;
        p.token = data;
        p.enabled = false;
        super.netManager.send(p);

    }
}
