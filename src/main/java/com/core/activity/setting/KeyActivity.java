/*
 * Manages the emergency keys over Bluetooth. It can load them, add one, delete one, or clear them
 * all. On creation it registers for replies and sends an EntryPacket query. Each EntryPacket reply
 * stores any returned entry in app, sends one follow-up query, and refreshes the adapter and the
 * button visibility. Adding and clearing each run a Runnable on handler2 that ticks every 2
 * seconds and resends its request until a reply flag ends it or 16 seconds pass. keys, adapter and
 * the two NoticePopup dialogs are shared by the click handlers, the timers and onMessageReceived.
 */
package com.core.activity.setting;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseBTActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.BlockDataMessage;
import unnamed.DeleteListener;
import unnamed.EntryPacket;
import unnamed.HideListener;
import unnamed.KeyListAdapter;
import unnamed.LabelPacket2;
import unnamed.Logger;
import unnamed.Message2;
import unnamed.MessageListener;
import unnamed.NoticePopup;
import unnamed.PresetNineMessage;
import unnamed.UserAccountFull;

public class KeyActivity extends BaseBTActivity implements OnClickListener,OnItemClickListener,DeleteListener,HideListener
{
	/**
	 * Reassigned from app.getEmergencyKeys() after each reply that changes the app's key data, and
	 * handed to the adapter with setKeys so the list and adapter stay in step.
	 */
	private List<UserAccountFull> keys=new ArrayList<UserAccountFull>(2);
	private KeyListAdapter adapter;
	private RelativeLayout titleLayout;
	private PopupWindow menuPopup;
	/**
	 * Set when the first EntryPacket reply has sent the second query, so later replies send
	 * nothing more; reset after a successful add so the two-step query runs again.
	 */
	private boolean userInfoRequested=false;
	private NoticePopup addKeyDialog=null;
	/**
	 * Set by addKey and cleared on a successful add; while it is null, sendAddKeyRequest stops add
	 * polling instead of sending.
	 */
	private UserAccountFull newKey=null; //新添加的应急钥匙
	/**
	 * Set by the success reply so that any later poll tick stops the timer instead of resending.
	 */
	private boolean addKeySucceeded=false;
	/**
	 * Stored by onDelete so the PresetNineMessage reply knows which user id to remove from app.
	 */
	private UserAccountFull selectedKey; //选择要删除的钥匙
	private TextView menuButton=null;
	private View bottomLayout=null;
	private PopupWindow clearPopup=null;
	private NoticePopup clearKeyDialog=null;
	private final String addKeyHint="请插入应急钥匙,然后按下应急电池按钮";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_key);
		
		this.initViews();
		// Assigns menuButton, which updateBottomVisibility dereferences, so it is set within
		// onCreate.
		this.initTitleAndMenu();
		this.initPopupMenu();
	}
	
	private void initViews()
	{
		ImageView backButton=(ImageView)this.findViewById(R.id.back);
		backButton.setOnClickListener(this);
		
		// Resets the app's emergency key data before the list is read and the first query is sent.
		app.resetEmergencyKeys();
		keys=app.getEmergencyKeys();
		
		ListView listView=(ListView)this.findViewById(R.id.listview);
		adapter=new KeyListAdapter(keys,this);
		adapter.listener=this; 
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		bottomLayout=this.findViewById(R.id.bottom_layout);
		
		Button addButton=(Button)this.findViewById(R.id.add);
		addButton.setOnClickListener(this);
		
		// Replies to the query below arrive in onMessageReceived only because this callback is set
		// first.
		bleManager.setResponseCallback((MessageListener)this);
		// The first query uses kind -2; the reply handler then sends one more with -1.
		this.requestUserInfo((byte)-2);
		
		addKeyDialog=new NoticePopup(this);
		addKeyDialog.dismissOnTouch=false;
		addKeyDialog.setImage(R.drawable.add_key_bg);
		addKeyDialog.setText(addKeyHint);
		// Through onHidden, hiding the add dialog also stops add polling.
		addKeyDialog.listener=this;
		
		clearKeyDialog=new NoticePopup(this);
		clearKeyDialog.dismissOnTouch=false;
		clearKeyDialog.setImage(R.drawable.clear_key_bg);
		clearKeyDialog.setText("请按下外面板应急电池按钮");
	}
	
	private void initPopupMenu()
	{
		LayoutInflater inflater=this.getLayoutInflater();
	    View popupView=inflater.inflate(R.layout.popup_clear_keys, null);
	    Button cancelButton=(Button)popupView.findViewById(R.id.cancel);
	    Button clearButton=(Button)popupView.findViewById(R.id.clear_keys);
	    cancelButton.setOnClickListener(this);
	    clearButton.setOnClickListener(this);
		
	    clearPopup=new PopupWindow(popupView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    clearPopup.setTouchable(true);
	    clearPopup.setFocusable(true);
	    clearPopup.setOutsideTouchable(true);
	    clearPopup.setBackgroundDrawable(new BitmapDrawable());
	    // An outside touch dismisses the clear popup and calls updateBottomVisibility, because
	    // opening the popup hid the bottom bar.
	    clearPopup.setTouchInterceptor(new OnTouchListener() 
	    {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) 
			{
				 if(event.getAction()==MotionEvent.ACTION_OUTSIDE)
				 {
				     clearPopup.dismiss();
				     updateBottomVisibility();
					 return true;
				 }
		
				 return false;
			}
		});
	}
	
	/**
	 * The add bar shows only below two keys: 1 key shows it, 2 keys hide it. The menu button is
	 * INVISIBLE, still taking its space, when there are no keys.
	 */
	private void updateBottomVisibility()
	{
		if(keys.size()>1)
			bottomLayout.setVisibility(View.GONE);
		else
			bottomLayout.setVisibility(View.VISIBLE);
		
		if(keys.size()>0)
			menuButton.setVisibility(View.VISIBLE);
		else
			menuButton.setVisibility(View.INVISIBLE);
		
	}
	
	/**
	 * Add and clear polling both give up once more than this many milliseconds have passed since
	 * they started; the reply handlers repeat the same limit as a literal 16000.
	 */
	private final int TIMEOUT_MS=16000; //超时
	private long lastAddKeyPollTime=0; //上次添加应急钥匙登记请求包的时间
	private long addKeyStartTime=0; //开始添加应急钥匙的按钮时间
	/**
	 * Sends nothing immediately. lastAddKeyPollTime predates addKeyStartTime, so the first tick
	 * 2000 ms later is always more than 2000 ms after it and sends the first LabelPacket2. The
	 * text is reset because a previous success set it to "成功".
	 */
	private void startAddKeyTimer() //开始添加应急钥匙
	{
		addKeyDialog.setText(addKeyHint);
		addKeyStartTime=System.currentTimeMillis();
		addKeyDialog.show();
		handler2.postDelayed(addKeyTimeoutTask, 2000);
	}
	
	@Override
	public void onHidden()
	{
		stopAddKeyTimer();
	}
	
	private void stopAddKeyTimer() //停止添加应急钥匙
	{
		addKeyDialog.hide();
		handler2.removeCallbacks(addKeyTimeoutTask);
	}
	
	/**
	 * Updates lastAddKeyPollTime after each send, so a send triggered by a reply makes the next
	 * timer tick skip its own send.
	 */
	private void sendAddKeyRequest()
	{
		if(newKey==null)
		{
			Logger.log("key newUser is nil");
			this.stopAddKeyTimer();
			return;
		}
		
		if(this.addKeySucceeded)
		{
			Logger.log("addKeyUseSuc = YES");
			this.stopAddKeyTimer();
			return;
		}
		
		Logger.logFormat("newUserId = %d", newKey.userId);
		LabelPacket2 labelPacket2=new LabelPacket2();
		labelPacket2.userId=newKey.userId;//用户id
		labelPacket2.userName=newKey.userName;//用户姓名
		bleManager.sendRequest(labelPacket2);
		
		lastAddKeyPollTime=System.currentTimeMillis();
	}
	
	/**
	 * Ticks every 2000 ms. Ticks near 2 s through 16 s keep polling; the tick near 18 s finds t
	 * above 16000, so it hides the dialog and shows a timeout tip. A resend happens only if more
	 * than 2000 ms have passed since the last send.
	 */
	private Runnable addKeyTimeoutTask=new Runnable() 
	{
		@Override
		public void run() 
		{
			long t=System.currentTimeMillis()-addKeyStartTime;
			if(t>TIMEOUT_MS)
			{
				//超时
				handler2.removeCallbacks(addKeyTimeoutTask);
				addKeyDialog.hide();
				Logger.log("添加应急钥匙超时"+t);
				showBriefTip("添加应急钥匙超时");
			}
			else
			{
				if(System.currentTimeMillis()-lastAddKeyPollTime>2000)
					sendAddKeyRequest();
				
				handler2.postDelayed(addKeyTimeoutTask, 2000);
			}
		}
	};
	
	private long lastClearPollTime=0; //上次询问应急钥匙清除状态的时间
	private long clearKeyStartTime=0; //开始清除应急钥匙的时间
	/**
	 * Sends the first key's userId through setLockType. If the list is empty nothing is sent, and
	 * only the timeout ends the clear wait.
	 */
	private void requestKeyStatus() //询问应急钥匙是否被清除
	{
		if(this.keys.size()>0)
		{
			lastClearPollTime=System.currentTimeMillis();
			byte userId=this.keys.get(0).userId;
			bleManager.setLockType(userId);
		}
	}
	
	/**
	 * Like startAddKeyTimer, the first poll comes from the tick 2000 ms later, not from this
	 * method.
	 */
	private void startClearKeyTimer()
	{
		clearKeyStartTime=System.currentTimeMillis();
		clearKeyDialog.show();
		handler2.postDelayed(clearKeyTimeoutTask, 2000);
	}
	
	/**
	 * Uses the same 2-second tick and 16000 ms limit as add polling. On timeout it also restores
	 * the bottom bar, which was hidden when the clear popup opened.
	 */
	private Runnable clearKeyTimeoutTask=new Runnable() 
	{
		@Override
		public void run() 
		{
			long t=System.currentTimeMillis()-clearKeyStartTime;
			if(t>TIMEOUT_MS)
			{
				//超时
				handler2.removeCallbacks(clearKeyTimeoutTask);
				clearKeyDialog.hide();
				Logger.log("清空应急钥匙超时"+t);
				
				showBriefTip("清空应急钥匙超时");
				updateBottomVisibility();
			}
			else
			{
				if(System.currentTimeMillis()-lastClearPollTime>2000)
					requestKeyStatus();
				
				handler2.postDelayed(clearKeyTimeoutTask, 2000);
			}
		}
	};
	
	
	@Override
	public void onPause()
	{
		// Cancels both timers and hides both dialogs, and unregisters for replies, so no tick or
		// reply reaches the screen while it is paused.
		this.stopAddKeyTimer();
	
		handler2.removeCallbacks(clearKeyTimeoutTask);
		clearKeyDialog.hide();
		
		bleManager.clearResponseCallback(this);
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Only stops add polling; the back key is still passed to super below.
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			//按下Back键取消正在添加钥匙
			this.stopAddKeyTimer();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	private void initTitleAndMenu()
	{
		RelativeLayout titleLayout=(RelativeLayout)this.findViewById(R.id.title_layout);
		this.titleLayout=titleLayout;
		
		menuButton=(TextView)this.findViewById(R.id.menu);
		menuButton.setOnClickListener(this);
		
		LayoutInflater inflater=this.getLayoutInflater();
	    View popupView=inflater.inflate(R.layout.popup_right, null);
	    
		
	    menuPopup=new PopupWindow(popupView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    menuPopup.setTouchable(true);
	    menuPopup.setFocusable(true);
	    menuPopup.setOutsideTouchable(true);
	    menuPopup.setBackgroundDrawable(new BitmapDrawable());
	    
	    // Unlike the clear popup, an outside touch here only dismisses the menu and leaves the
	    // bottom bar unchanged.
	    menuPopup.setTouchInterceptor(new OnTouchListener() 
	    {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) 
			{
				 if(event.getAction()==MotionEvent.ACTION_OUTSIDE)
				 {
		             menuPopup.dismiss();
					 return true;
				 }
		
				 return false;
			}
		});
	}
	
	/**
	 * Refuses at two keys. Otherwise it asks app for a new key record; a null result means none
	 * can be made. addKeySucceeded is reset so an earlier success does not make the new polling
	 * stop at once.
	 */
	private void addKey()
	{
		if(keys.size()==2)
		{
			super.showTipDialog("应急钥匙最多两把");
			return;
		}
		
		newKey=app.createEmergencyKey();
		if(newKey==null)
		{
			super.showTipDialog("应急钥匙已满");
			return;
		}
		
		Logger.logFormat("newUser.userId = %d", newKey.userId);
		
		addKeySucceeded=false;
		startAddKeyTimer();
	}
	
	/**
	 * Handles the option views: option0 adds a key. option1 enters delete mode only with at least
	 * two keys, since one must remain: 0 or 1 key shows a tip, 2 keys enter delete mode.
	 */
	public void optionAction(View v)
	{
		menuPopup.dismiss();
		
		switch(v.getId())
		{
		case R.id.option0:
			this.addKey();
			break;
		case R.id.option1:
			if(keys.size()==0)
			{
				super.showTipDialog("没有应急钥匙");
				return;
			}
			else if(keys.size()==1)
			{
				super.showTipDialog("应急钥匙必须保留一把"); 
				return;
			}
			this.adapter.deleteMode=true;
			this.adapter.notifyDataSetChanged();
			this.enterDeleteMode();
			break;
		}
	}
	
	/**
	 * Restores the menu icon that enterDeleteMode replaced with the "确定" text, and turns off the
	 * adapter's delete mode.
	 */
	private void resetDeleteMode() //退出删除模式
	{
		menuButton.setText("");
		menuButton.setBackgroundResource(R.drawable.menu);
		adapter.deleteMode=false;
		adapter.notifyDataSetChanged();
	}

	private void enterDeleteMode() //进入删除模式
	{
		menuButton.setText("确定");
		menuButton.setBackgroundDrawable(new BitmapDrawable());
	}
	
	@Override
	public void onClick(View v) 
	{
		if(v.getId()==R.id.back)
			this.finish();
		else if(v.getId()==R.id.menu) //清空菜单
		{
			if(clearPopup.isShowing())
			{
				//隐藏
				clearPopup.dismiss();
				this.updateBottomVisibility();
			}
			else if(!addKeyDialog.isShowing())
			{
				//显示
				bottomLayout.setVisibility(View.GONE);
				
				// Anchors the popup on the first child of the content frame, the root of this
				// activity's layout.
				ViewGroup contentView=(ViewGroup)this.findViewById(android.R.id.content);
				View rootView=contentView.getChildAt(0);
				clearPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
			}
		}
		else if(v.getId()==R.id.add)
		{
			this.addKey(); //添加钥匙
		}
		else if(v.getId()==R.id.cancel)
		{
			this.clearPopup.dismiss();
			updateBottomVisibility();
		}
		else if(v.getId()==R.id.clear_keys) //清空钥匙
		{
			this.clearPopup.dismiss();
			
			this.startClearKeyTimer();
		}
	}
	
	/**
	 * The byte goes into the packet's kind field with an empty number; it is called with -2 and
	 * then -1.
	 */
	private void requestUserInfo(byte userId)
	{
		EntryPacket packet=new EntryPacket();
		packet.kind=userId;
		packet.number="";
		bleManager.sendRequest(packet);
	}

	@Override
	public void onMessageReceived(Message2 message) 
	{
		if(message instanceof EntryPacket)
		{
			EntryPacket r=(EntryPacket)message;
			Logger.log("ReqUserInfo r.valid = " + r.hasEntry);
			
			// An entry is stored only when hasEntry is set and entry is non-null; hasEntry with a
			// null entry is skipped without a log.
			if(r.hasEntry && r.entry!=null) //若有数据则保存
			{
				Logger.logFormat("用户数据是有效,userId = 0x%02X RFIDNum = %d", r.entry.userId, r.entry.extraFlag);
				app.setEmergencyKey(r.entry);
			}
			else if(!r.hasEntry)
			{
				Logger.log("用户数据是无效");
			}
			
			//如果是请求所有用户信息
			if(!userInfoRequested)
			{
				userInfoRequested=true;
				requestUserInfo((byte)-1);
			}
			
			keys=app.getEmergencyKeys();
			adapter.setKeys(keys);
			this.updateBottomVisibility();
		}
		else if(message instanceof LabelPacket2)
		{
			LabelPacket2 packet=(LabelPacket2)message;
			
			// The three flag bytes decide the outcome. All zero resends within 16000 ms of the
			// start. DD FE 00 and DD FF 00 stop polling with a duplicate tip. AA 00 00 is success.
			// Any other value is ignored and the timer keeps polling.
			if((packet.flagBytes[0]==0x00) && (packet.flagBytes[1]==0x00) &&(packet.flagBytes[2]==0x00))
			{
				if(System.currentTimeMillis()-addKeyStartTime<16000)
					sendAddKeyRequest();
			}
			else if((packet.flagBytes[0]==(byte)0xDD) && (packet.flagBytes[1]==(byte)0xFE) &&(packet.flagBytes[2]==(byte)0x00)) //如果重复
			{
				handler2.removeCallbacks(addKeyTimeoutTask);
				addKeyDialog.hide();
				
				super.showTipDialog("应急钥匙A重复录入");
			}
			else if((packet.flagBytes[0]==(byte)0xDD) && (packet.flagBytes[1]==(byte)0xFF) &&(packet.flagBytes[2]==(byte)0x00)) //如果重复
			{
				handler2.removeCallbacks(addKeyTimeoutTask);
				addKeyDialog.hide();
				
				super.showTipDialog("应急钥匙B重复录入");
			}
			else if((packet.flagBytes[0]==(byte)0xAA) && (packet.flagBytes[1]==(byte)0x00) &&(packet.flagBytes[2]==(byte)0x00)) //如果添加应急钥匙成功
			{
				// After success it clears the pending key and all key data, then reruns the
				// two-step query from -2 so the list is rebuilt from the replies.
				addKeySucceeded=true;
				
				handler2.removeCallbacks(addKeyTimeoutTask);
				
				addKeyDialog.setText("成功");
				addKeyDialog.hideDelayed(2000);
				
				//添加完成后，马上清除数据，重新获取数据
				newKey=null;
				userInfoRequested=false;
				app.resetEmergencyKeys(); //清除数据
				keys.clear();
				adapter.setKeys(keys);
				
				requestUserInfo((byte)-2);
			}
		}
		else if(message instanceof PresetNineMessage)
		{
			PresetNineMessage packet=(PresetNineMessage)message;
			// Relies on onDelete having set selectedKey; on success it removes that user from app,
			// reloads the list and leaves delete mode.
			if(packet.success)
			{
				app.removeEmergencyKey(this.selectedKey.userId);
				this.selectedKey=null;
				adapter.deleteMode=false;
				keys=app.getEmergencyKeys();
				adapter.setKeys(keys);
				
				
				resetDeleteMode();
				this.updateBottomVisibility();
				super.showBriefTip("删除应急钥匙成功");
			}
			else
				super.showTipDialog("删除应急钥匙失败");
				
		}
		else if(message instanceof BlockDataMessage)
		{
			BlockDataMessage packet=(BlockDataMessage)message;
			// A header[2] of 0x55 ends the clear. Any other value polls again while fewer than
			// 16000 ms have passed since the clear started.
			if(packet.header[2]==(byte)0x55)
			{
				handler2.removeCallbacks(clearKeyTimeoutTask);
				clearKeyDialog.hide();
				
				super.showBriefTip("清空完成");
				
				//清空钥匙数据
				app.resetEmergencyKeys();
				keys.clear();
				adapter.setKeys(keys);
				
				this.updateBottomVisibility();
			}
			else
			{
				//继续清空
				if(System.currentTimeMillis()-clearKeyStartTime<16000)
					requestKeyStatus();
			}
		}
	}

	/**
	 * Row taps do nothing; deletion arrives through the adapter's listener as onDelete.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
	{
	}

	/**
	 * position indexes keys, the same list the adapter was given. It sends a PresetNineMessage
	 * with that user id and an empty name, and the result is handled in onMessageReceived.
	 */
	@Override
	public void onDelete(int position) 
	{
		this.selectedKey=this.keys.get(position);
		
		PresetNineMessage reqSetPwd = new PresetNineMessage();
		reqSetPwd.userId = selectedKey.userId;
		reqSetPwd.userName = "";
		
		bleManager.sendRequest(reqSetPwd);

		Logger.logFormat("执行删除应急钥匙 userId = %d", selectedKey.userId);
	}
}
