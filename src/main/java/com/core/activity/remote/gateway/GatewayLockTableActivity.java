/*
 * Lists the locks behind the gateway. onResume clears the list and sends one file request for each
 * slot in primaryDevice.keyStore.config whose tag is 1, carrying the slot number (array index plus
 * 2) in both the URL and serialNumber. handleRecordPacket maps each reply back to its slot,
 * decodes a KeyEntry, finds or builds a LockDevice, appends it to items and stores the key in
 * keyMap under its hex id. Tapping a row makes that lock the selected and secondary device, sends
 * a sync and a key request for it, and opens the record-control screen.
 */
package com.core.activity.remote.gateway;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseNetActivity;
import com.core.activity.remote.gateway.message.GatewayLockRecordControlActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.BleUtils;
import unnamed.ByteUtils;
import unnamed.KeyEntry;
import unnamed.LockDevice;
import unnamed.PayloadCodec;
import unnamed.Utf8FileChunkAckPacket;

/**
 * 远程管理网关界面，列出网关下的智能锁
 */
public class GatewayLockTableActivity extends BaseNetActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener 
{

	private RecordAdapter adapter;
	/**
	 * Backing list for RecordAdapter. Rows appear in the order replies arrive, not in slot order,
	 * and every change is followed by refreshList.
	 */
	private List<LockDevice> items = new ArrayList<LockDevice>();
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_gateway_lock_table);

		findViewById(R.id.back).setOnClickListener(this);

		adapter = new RecordAdapter();

		listView = (ListView)  findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) 
	{
		if (v.getId() == R.id.back) 
			finish();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) 
	{
		// pos indexes items directly, because the adapter maps rows one to one onto the list.
		app.selectedLock = items.get(pos);
		// Both app fields now point at the same LockDevice object.
		app.secondaryDevice = app.selectedLock;
		
		netManager.syncDevice(app.secondaryDevice.deviceUuid);
        netManager.requestKeyC(app.secondaryDevice);
        
        Intent intent = new Intent(this, GatewayLockRecordControlActivity.class);
        startActivity(intent);
	}
	
	protected void refreshList() 
	{
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		
		app.remoteMode = true;
		
		// The list is cleared before new requests go out so repeated resumes don't duplicate rows,
		// and it is refreshed at once so the emptied list shows.
		items.clear();
		refreshList();

		for (int i = 0; i < app.primaryDevice.keyStore.config.length; i++) 
		{
			byte tag = app.primaryDevice.keyStore.config[i];
			// Slot numbers start at 2: config[0] is slot 2 and config[3] is slot 5. The value fits
			// a byte only while i is at most 125.
			byte index = (byte)(i + 2);
			
			// Only slots tagged 1 are requested; the same tag is checked again when the reply
			// comes back.
			if (tag != 1) continue;

			Utf8FileChunkAckPacket packet = new Utf8FileChunkAckPacket();

			// Device 1234, slot 3 gives "/comp/1234/3-4.dat"; the byte is printed in decimal.
			packet.url = "/comp/" + app.primaryDevice.getDeviceNo() + "/" + index + "-4.dat";
			packet.maxPackageLength = 98;
			packet.offset = -1;
			// serialNumber lets the reply be mapped back to its slot without parsing the URL.
			packet.serialNumber = index;

			netManager.send(packet);
		}		
	}

	@Override
	public void onPacket(final PayloadCodec codec) 
	{
		super.onPacket(codec);
		
		if (codec instanceof Utf8FileChunkAckPacket) 
		{
			Utf8FileChunkAckPacket packet = (Utf8FileChunkAckPacket) codec;
			
			handleRecordPacket(packet);
		}
	}

	private void handleRecordPacket(final Utf8FileChunkAckPacket packet) 
	{		
		// Accepts only URLs ending in "4.dat", so the battery file "2-1.dat" is ignored here.
		if (!packet.url.endsWith("4.dat"))
			return;
		
		// Failed or short replies are skipped without any message.
		if (packet.resultCode != 0) return;
		
		if (packet.data.length < 98)
			return;
		
		int gatewayTag = (int) packet.serialNumber;

		// Undoes the +2 from onResume: serialNumber 5 gives config[3].
		int index = gatewayTag - 2;
		
		// Replies for slots past the end of config are dropped.
		if (index > (app.primaryDevice.keyStore.config.length - 1)) 
			return;
		
		// The tag is read again here, so a slot whose tag is no longer 1 adds no row.
		int tag = app.primaryDevice.keyStore.config[index];
		
		if (tag != 1) 
			return;
		
		final KeyEntry key = new KeyEntry(packet.data);
		
		final byte[] keyid = key.id;
		
		// An all-zero id is treated as an empty slot and adds no row.
		if(BleUtils.isAllZero(keyid))
			return;
		
		{				
			// A known device is reused so its row shows its stored name; otherwise a bare
			// LockDevice is built from the id alone.
			LockDevice lock = app.findDeviceByKey(keyid);

			if (lock == null) 
			{
				lock = new LockDevice();
				lock.setRawData(keyid);
			}
			
			// Nothing checks for duplicates, so a second reply for the same slot adds a second
			// row.
			items.add(lock);
			refreshList();			

			// Keyed by the hex form of the id, so a later entry with the same id replaces the
			// earlier one.
			app.primaryDevice.keyStore.keyMap.put(BleUtils.bytesToHex(keyid), key);
		}
		
		if(items.size() == 0) {
			super.showTipDialog(String.format("网关下没有智能锁，错误码0x%02X", packet.resultCode));
		}
	}

	class RecordAdapter extends BaseAdapter 
	{
		public RecordAdapter() {}

		@Override
		public int getCount() 
		{
			return items.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			final LockDevice lock = items.get(position);

			ViewHolder holder = null;
			// Inflates and builds a holder only when no recycled row is given; recycled rows reuse
			// the holder stored in their tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(GatewayLockTableActivity.this)
						.inflate(R.layout.gateway_listview_item, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				holder.detailView = (TextView) convertView.findViewById(R.id.tv_detail);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.nameView.setText(lock.getDisplayName());
			// The detail line shows the lock's raw id in hex.
			holder.detailView.setText(BleUtils.bytesToHexString(lock.getRawData()));

			return convertView;
		}
		
		class ViewHolder {
			public TextView nameView;
			public TextView detailView;

			private ViewHolder() {}
		}
	}

}
