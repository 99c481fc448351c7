/*
 * Shows open records held in app.recordItems. On resume, an empty list restarts paging from page 1
 * and requests records. Otherwise the items are rebuilt and shown at once, and records are
 * requested again. CardListPacket replies go to app.onRecordResponse and refresh the list. A
 * UserListPacket reply goes to app.onUserListResponse, and a true result requests records. The
 * select screen's return also rebuilds the list.
 */
package com.core.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseBTActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.CardListPacket;
import unnamed.Logger;
import unnamed.Message2;
import unnamed.MessageListener;
import unnamed.RecordAdapter;
import unnamed.RecordItem;
import unnamed.UserListPacket;

public class OpenRecordActivity extends BaseBTActivity implements OnClickListener,OnItemClickListener 
{
	private RecordAdapter recordAdapter=null;
	private List<RecordItem> records=new ArrayList<RecordItem>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_record);
		
		this.initViews();
	}
	
	private void initViews()
	{
		ImageView backButton=(ImageView)this.findViewById(R.id.back);
		backButton.setOnClickListener(this);
		
		// records is re-read from app.recordItems after every rebuild and reply, not kept as this
		// first reference.
		records=app.recordItems;
		recordAdapter=new RecordAdapter(records,this);
		ListView listView=(ListView)this.findViewById(R.id.listview);
		listView.setAdapter(recordAdapter);
		listView.setOnItemClickListener(this);
		
		TextView selectButton=(TextView)this.findViewById(R.id.select);
		selectButton.setOnClickListener(this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		bleManager.setResponseCallback((MessageListener)this);
		

		if(app.recordItems.size()==0)
		{
			app.pageIndex=1;
			app.recordsLoaded=false;
			app.requestRecords();
			super.showBriefTip("正在获取...");
		}
		else
		{
			app.buildRecordItems();
			records=app.recordItems;
			recordAdapter.setItems(records);
			app.requestRecords();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data)
	{
		// Rebuilds on any return, whatever the request code or result.
		super.onActivityResult(requestCode, resultCode, data);
		
		app.buildRecordItems();
		records=app.recordItems;
		recordAdapter.setItems(records);
	}
	
	@Override
	public void onPause()
	{
		bleManager.clearResponseCallback(this);
		super.onPause();
	}
	
	@Override
	public void onClick(View v) 
	{
		if(v.getId()==R.id.back)
			this.finish();
		else if(v.getId()==R.id.select)
		{
			//启动选择Activity
		    Intent i=new Intent(this,OpenRecordSelectActivity.class);
            startActivityForResult(i, 1001);
		}
	}

	@Override
	public void onMessageReceived(Message2 aMessage) 
	{
		if(aMessage instanceof CardListPacket)
		{
			CardListPacket message=(CardListPacket)aMessage;
			
			// The empty-data tip is shown only when onRecordResponse returns true and the list is
			// still empty. The check uses records from before this reply, which is re-read just
			// below.
			if(app.onRecordResponse(message))
			{
				if(records.size()==0)
					super.showTipDialog("无任何数据");
			}
			
			records=app.recordItems;
			recordAdapter.setItems(records);
			
		}
		else if(aMessage instanceof UserListPacket)
		{
			UserListPacket message=(UserListPacket)aMessage;
			// Records are requested only once onUserListResponse returns true.
			if(app.onUserListResponse(message))
			{
				Logger.log("UserActivity 已经获取全部用户");
				app.requestRecords();
			}
		}
	}

	/**
	 * Row taps do nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
	{
		
	}

	
}
