/*
 * Lists the delegates (RoomInfo2 records) of app.primaryDevice in pages and lets the user add,
 * edit or delete them. onResume clears the list and the page counters and calls loadData to
 * request a page. Each CardPeriodRequest reply reaches onPacket and is handled under lock by
 * handlePageResponse, which appends the parsed records and asks for the next page until all data
 * has arrived. Adding and editing both open EditSublessorActivity after setting app.serverInfo and
 * app.isEditing. Deleting asks for confirmation, removes the row locally and sends a
 * stored-procedure call.
 */
package com.core.activity.remote.sublessor;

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
import unnamed.CardPeriodRequest;
import unnamed.FileChunkSyncPacket;
import unnamed.HeartbeatAck;
import unnamed.OleDateUtils;
import unnamed.PayloadCodec;
import unnamed.RoomInfo2;
import unnamed.SqlModifyPacket;

public class SublessorActivity extends BaseNetActivity implements View.OnClickListener {
	private SublessorAdapter adapter;
	private ListView listView;

	protected TextView titleView;

	protected TextView headerTextView;

	/**
	 * Backs the adapter. Rows are appended page by page and cleared on every resume.
	 */
	protected List<RoomInfo2> sublessors = new ArrayList<RoomInfo2>();

	/**
	 * One-based page index, advanced by handlePageResponse while more pages remain.
	 */
	private long startPage = 1L;

	/**
	 * Holds the offset from the last page reply and is sent back with each request.
	 */
	private long totalPage = 0L;

	/**
	 * Serialises page replies so that appending to the list and advancing startPage are not
	 * interleaved.
	 */
	private Object lock = new Object();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sublessor);

		this.titleView = (TextView) findViewById(R.id.title);

		// 返回
		findViewById(R.id.back).setOnClickListener(this);

		findViewById(R.id.tv_right_menu).setOnClickListener(this);

		this.adapter = new SublessorAdapter();

		this.listView = (ListView) findViewById(R.id.listview);

		this.initHeaderView();

		this.initFooterView();

		this.listView.setAdapter(this.adapter);

		// Draws the empty list until onResume starts loading.
		this.adapter.notifyDataSetChanged();
	}

	private void initHeaderView() {
		View headerView = LayoutInflater.from(this).inflate(R.layout.listview_header_view, null);
		this.headerTextView = (TextView) headerView.findViewById(R.id.tv);
		this.headerTextView.setText("授权被委托人进行各类远程授权操作\n"
				+ "被委托人权限可以被远程终止\n"
				+ "终止委托后，请核对是否删除原有访客、用户授权");		
		// The header and footer are added before setAdapter, which older ListView versions
		// require.
		this.listView.addHeaderView(headerView);
	}

	private void initFooterView() {
		View footerView = LayoutInflater.from(this).inflate(R.layout.listview_footer_view, null);
		// btn0 closes the screen and btn1 opens the add form, both through onClick.
		footerView.findViewById(R.id.btn0).setOnClickListener(this);
		Button addButton = (Button) footerView.findViewById(R.id.btn1);
		addButton.setText("新增");
		addButton.setOnClickListener(this);
		listView.addFooterView(footerView);		
	}

	protected void refreshList() {
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resetting on every resume makes a return from the edit screen reload from page 1 instead
		// of appending duplicates.
		this.sublessors.clear();
		this.startPage = 1L;
		this.totalPage = 0L;
		this.adapter.notifyDataSetChanged();

		this.loadData();
	}

	private void loadData() {
		// Without a primary device no request is sent and the list stays empty.
		if (app.primaryDevice != null) {
            this.netManager.sendBindCommand(this.app.primaryDevice, this.startPage, this.totalPage);
        }
	}

	@Override
	public void onClick(View button) {
		switch (button.getId()) {
		case R.id.back:
        case R.id.btn0:
			this.finish();
			break;
        case R.id.btn1:
        case R.id.tv_right_menu:
            this.openEditActivity();
		default:
			break;
		}
	}

    protected void openEditActivity() {
        // A fresh empty record with isEditing false makes EditSublessorActivity.loadSavedInfo
        // leave the form blank.
        app.isEditing = false;
        app.serverInfo = new RoomInfo2();
        Intent intent = new Intent(SublessorActivity.this,
                EditSublessorActivity.class);
        startActivity(intent);
    }

    private void confirmDelete(final RoomInfo2 sublessor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("你确定要删除:" + sublessor.ownerName + " " + sublessor.mobile);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row is removed and redrawn before the server answers, and no reply handling
                // puts it back.
                SublessorActivity.this.sublessors.remove(sublessor);
                SublessorActivity.this.adapter.notifyDataSetChanged();
                // The procedure gets roomId unquoted, then roomLock and mobile as quoted strings,
                // then the constant 1.
                SqlModifyPacket packet = new SqlModifyPacket();
                // quoted values are escaped so they cannot break out of the SQL string literals
                packet.sql = "exec p_delete_room_owners " + sublessor.roomId + " , '" + String.valueOf(sublessor.roomLock).replace("'", "''") + "' , '" + String.valueOf(sublessor.mobile).replace("'", "''") + "' , 1 ";
                SublessorActivity.this.netManager.send(packet);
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

	class SublessorAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Counts only the records. ListView adds the header and footer rows itself, so
			// positions here start at the first record.
			return SublessorActivity.this.sublessors.size();
		}

		@Override
		public Object getItem(int position) {
			return SublessorActivity.this.sublessors.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			final RoomInfo2 sublessor = SublessorActivity.this.sublessors.get(position);
			ViewHolder holder = null;
			// A recycled row reuses its ViewHolder, so findViewById runs only once per inflated
			// row.
			if (contentView == null) {
				contentView = LayoutInflater.from(SublessorActivity.this).inflate(R.layout.renter_lsitview_item, null);

				holder = new ViewHolder();

				holder.nameView = (TextView) contentView.findViewById(R.id.tv_name);
				holder.phoneView = (TextView) contentView.findViewById(R.id.tv_phone);
				holder.editButton = (Button) contentView.findViewById(R.id.btn_edit);
				holder.deleteButton = (Button) contentView.findViewById(R.id.btn_delete);
				holder.dateView = (TextView) contentView.findViewById(R.id.tv_dt);
				holder.endDateView = (TextView) contentView.findViewById(R.id.tv_end_date);
				contentView.setTag(holder);
			} else {
				holder = (ViewHolder) contentView.getTag();
			}
			// The owner name and the mobile number share one text view.
			holder.phoneView.setText(sublessor.ownerName + " " + sublessor.mobile);
			holder.endDateView.setText(OleDateUtils.formatDate(sublessor.endTime, "yyyy年MM月dd日"));
			// Listeners are replaced on every bind so that a recycled row acts on its current
			// record, not on the one it showed before.
			holder.editButton.setOnClickListener(new EditClickListener(sublessor));
			holder.deleteButton.setOnClickListener(new DeleteClickListener(sublessor));
			return contentView;
		}

		class ViewHolder {
			public TextView nameView;
			public TextView phoneView;
			public Button editButton;
			public Button deleteButton;
			public TextView dateView;
			public TextView endDateView;
		}

		class DeleteClickListener implements View.OnClickListener {
			private RoomInfo2 sublessor = null;

			public DeleteClickListener(RoomInfo2 sublessor) {
				this.sublessor = sublessor;
			}

			@Override
			public void onClick(View v) {
                SublessorActivity.this.confirmDelete(this.sublessor);
			}

		}

		class EditClickListener implements View.OnClickListener {
			private RoomInfo2 sublessor = null;

			public EditClickListener(RoomInfo2 sublessor) {
				this.sublessor = sublessor;
			}

			@Override
			public void onClick(View v) {
				// The list's own object is handed over, so the edit screen changes it in place.
				// onResume then reloads the list anyway.
				SublessorActivity.this.app.serverInfo = sublessor;
				SublessorActivity.this.app.isEditing = true;
				Intent intent = new Intent(SublessorActivity.this, EditSublessorActivity.class);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onPacket(PayloadCodec packet) {
		super.onPacket(packet);

		if (packet instanceof FileChunkSyncPacket) {
			FileChunkSyncPacket fileResponse = (FileChunkSyncPacket) packet;
			if (fileResponse.resultCode == 0) {// 执行成功
				// Only a successful reply for this device's "UserItem" path triggers a redraw.
				String userFileUrl = "/device/" + this.app.primaryDevice.deviceUuid + "UserItem";
				if (fileResponse.url.equalsIgnoreCase(userFileUrl)) {
					this.refreshList();
				}
			}
		} else if (packet instanceof HeartbeatAck) {
			HeartbeatAck heartbeatResponse = (HeartbeatAck) packet;
			if (heartbeatResponse.resultCode == 0) {// 执行成功
				if (heartbeatResponse.version != 0x07 && heartbeatResponse.version == 0x0B) {
					BleUtils.logMessage("更新数据状态成功");
				}
			} else {
				// Failures are logged with the code in two-digit hex, for example resultCode 5
				// gives "0x05".
				BleUtils.logMessage(String.format("授权失败，错误码 = 0x%02X", heartbeatResponse.resultCode));
			}
		} else if (packet instanceof CardPeriodRequest) {
			CardPeriodRequest cardResponse = (CardPeriodRequest) packet;
			synchronized (lock) {
				this.handlePageResponse(cardResponse);
			}
		}
	}

	private void handlePageResponse(CardPeriodRequest response) {
		// totalPage is taken from every reply before the payload checks, even one that carries no
		// records.
		this.totalPage = response.offset;
		if (response.payload == null) {
			return;
		}
		if (response.payload.length > 0) {// 有数据
			// Payloads with any version other than 0x11 are ignored, and no further page is
			// requested.
			if (response.version == 0x11) {
				List<RoomInfo2> temps = RoomInfo2.parseList(response.payload);
				this.sublessors.addAll(temps);
				this.adapter.notifyDataSetChanged();
				BleUtils.logFormat("startPage = %d totalPage = %d", this.startPage, this.totalPage);
				// Example: with count 20 and offset 45, startPage goes from 1 to 2 and loadData
				// requests again. Once a reply has count at or above offset, paging stops.
				if (response.count >= response.offset) {
					BleUtils.logMessage("已经获取全部数据");
				} else {
					this.startPage++;
					this.loadData();
				}
			}
		}
	}
}
