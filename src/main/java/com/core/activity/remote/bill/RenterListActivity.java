/*
 * Lists the lock's renters and lets the user pick one to bill. Renters are the key slots with a
 * user id of 21 or more. The list is reloaded on resume and when the server confirms a sync of
 * this device's UserItem file. A tap moves the single selection shown by the check icon. The
 * footer's second button stores the chosen renter in app.selectedRenter and opens
 * EditBillActivity, which reads it, and the first button closes the screen.
 */
package com.core.activity.remote.bill;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseNetActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.CardholderRecord;
import unnamed.FileChunkSyncPacket;
import unnamed.PayloadCodec;

/**
 * 
 * 租客列表
 * 
 */
public class RenterListActivity extends BaseNetActivity implements OnClickListener, OnItemClickListener {
	private ListView listView;
	private RenterAdapter listAdapter;
	private List<CardholderRecord> renters = new ArrayList<CardholderRecord>();
	/**
	 * This is an index into renters, or -1 before anything is chosen.
	 */
	private int selectedIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_renter_list);

		findViewById(R.id.back).setOnClickListener(this);
		listAdapter = new RenterAdapter();
		listView = (ListView) findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
		// The footer is added before setAdapter, so it sits after the last renter row.
		addFooter();
		listView.setAdapter(listAdapter);
	}

	private void addFooter() {
		View v = LayoutInflater.from(this).inflate(R.layout.listview_footer_view, null);
		v.findViewById(R.id.btn0).setOnClickListener(this);
		v.findViewById(R.id.btn1).setOnClickListener(this);
		listView.addFooterView(v);
	}

	private void loadRenters() {
		renters.clear();
		for (CardholderRecord r : app.primaryDevice.keySlots) {
			// Slots with a user id below 21 are skipped.
			if (r.userId < 21)
				continue;
			renters.add(r);
		}
		// An index outside the reloaded list falls back to the first renter. With an empty list it
		// is left as it was, and openBillEditor rejects the empty list before using it.
		if (selectedIndex < 0 || selectedIndex > renters.size() - 1) {
			if (renters.size() > 0)
				selectedIndex = 0;
		}
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		loadRenters();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
		case R.id.btn0:
			finish();
			break;

		case R.id.btn1:
			openBillEditor();
			break;

		default:
			break;
		}
	}

	private void openBillEditor() {
		// The empty check comes first, so a stale index is never used on an empty list.
		if (renters.size() == 0) {
			super.showTipDialog("无任何租客");
			return;
		}
		if (selectedIndex == -1) {
			super.showTipDialog("请选择租客");
			return;
		}
		app.selectedRenter = renters.get(selectedIndex);
		startActivity(new Intent(this, EditBillActivity.class));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The footer row has position renters.size(), so taps on it or past it are ignored here.
		if (position >= renters.size())
			return;
		selectedIndex = position;
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPacket(PayloadCodec pack) {
		super.onPacket(pack);
		if (pack instanceof FileChunkSyncPacket) {
			FileChunkSyncPacket msg = (FileChunkSyncPacket) pack;
			if (msg.resultCode == 0) {
				// The path is matched case-insensitively, and it has no separator between the uuid
				// and UserItem.
				String url = "/device/" + app.primaryDevice.deviceUuid + "UserItem";
				if (msg.url.equalsIgnoreCase(url))
					loadRenters();
			}
		}
	}

	class RenterAdapter extends BaseAdapter {
		class ViewHolder {
			public TextView label;
			public ImageView icon, checkIcon;
		}

		@Override
		public int getCount() {
			return renters.size();
		}

		@Override
		public Object getItem(int position) {
			return renters.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup viewGroup) {
			CardholderRecord r = renters.get(position);
			ViewHolder holder;
			// Rows are recycled. A new row is inflated only when none is offered, and its views
			// are cached in a ViewHolder tag.
			if (contentView == null) {
				contentView = LayoutInflater.from(RenterListActivity.this).inflate(R.layout.renter_listview_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) contentView.findViewById(R.id.img);
				holder.checkIcon = (ImageView) contentView.findViewById(R.id.img_check);
				holder.label = (TextView) contentView.findViewById(R.id.tv);
				contentView.setTag(holder);
			} else {
				holder = (ViewHolder) contentView.getTag();
			}

			holder.label.setText(r.name + ": " + r.phone);
			// Every row sets its icon both ways, since a recycled row may carry the other state.
			if (selectedIndex == position) {
				holder.checkIcon.setImageResource(R.drawable.week_on);
			} else {
				holder.checkIcon.setImageResource(R.drawable.week_off);
			}

			return contentView;
		}
	}
}
