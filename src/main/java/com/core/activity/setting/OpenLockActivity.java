/*
 * Unlocks with a password typed on an on-screen keypad of twelve keys. submitPassword checks for 1
 * to 12 characters. It then either sends the password directly or starts Bluetooth authentication,
 * depending on the primary device's bluetoothVersion and pairStep. While resumed and connected, it
 * polls query type 0x07 every 5 seconds to keep pairStep current. PasswordPacket and
 * EncryptedTimeMessage replies go to showOpenResult, and a KeyMessage reply sends the stored
 * password.
 */
package com.core.activity.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseBTActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.BleUtils;
import unnamed.EncryptedTimeMessage;
import unnamed.KeyMessage;
import unnamed.LockDevice;
import unnamed.Logger;
import unnamed.Message2;
import unnamed.MessageListener;
import unnamed.PasswordPacket;
import unnamed.QueryObjectMessage;

public class OpenLockActivity  extends BaseBTActivity implements OnClickListener
{
	private KeypadAdapter keypadAdapter=null;
	private List<KeyItem> keys=null;
	private EditText passwordInput;
	/**
	 * Holds the text from the last submit; the KeyMessage reply sends this value, not the current
	 * input.
	 */
	private String password="";
	/**
	 * Set by the settings button and cleared on every onResume; when set, a successful open closes
	 * the screen.
	 */
	private boolean exitAfterOpen=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_lock);
		
		this.initViews();
	}
	
	private void initViews()
	{
		// Grid order is 1 to 9, then a blank key, 0 and delete; the blank key's empty label makes
		// its clicks do nothing.
		keys=new ArrayList<KeyItem>();
		for(int i=1;i<=9;i++)
		{
			KeyItem key=new KeyItem();
			key.label=""+i;
			keys.add(key);
		}
		
		KeyItem delKey=new KeyItem();
		delKey.isDelete=true;
		delKey.label="删除";
		
		KeyItem key0=new KeyItem();
		key0.label="0";
		
		keys.add(new KeyItem());
		keys.add(key0);
		keys.add(delKey);
		
		keypadAdapter=new KeypadAdapter(keys,this);
		
		GridView gridView=(GridView)this.findViewById(R.id.gridview);
		gridView.setAdapter(keypadAdapter);
		
		passwordInput=(EditText)this.findViewById(R.id.input);
		ImageView backButton=(ImageView)this.findViewById(R.id.back);
		backButton.setOnClickListener(this);
		
		TextView okButton=(TextView)this.findViewById(R.id.ok);
		okButton.setOnClickListener(this);
		
		View openButton=this.findViewById(R.id.btn_open);
		openButton.setOnClickListener(this);
		
		View settingsButton=this.findViewById(R.id.btn_settings);
		settingsButton.setOnClickListener(this);
	}

	
	@Override
	public void onPause()
	{
		bleManager.clearResponseCallback(this);
		
		handler2.removeCallbacks(statusPollTask);
		
		super.onPause();
	}
	
	@Override
	public void onClick(View v) 
	{
		if(v.getId()==R.id.back)
			this.finish();
		else if(v.getId()==R.id.ok)
		{
			this.submitPassword();
		}
		else if(v.getId()==R.id.btn_open)
			this.submitPassword();
		else if(v.getId()==R.id.btn_settings)
		{
			// The flag is set even when validation rejects the password, and it stays set until
			// the next onResume.
			this.submitPassword();
			exitAfterOpen=true;
		}
	}
	
	private void submitPassword()
	{
		password=passwordInput.getText().toString();
		if(password==null || password.length()<1)
		{
			super.showTipDialog("请输入密码");
			return;
		}
		
		// Example: 13 characters are refused here, while the keypad itself stops adding at 12.
		if(password.length()>12)
		{
			super.showTipDialog("密码不能超过12位");
			return;
		}
		
		BleUtils.logMessage("开门密码");
		
		LockDevice device=app.primaryDevice;
		// Sends directly only when both conditions hold. Version 9 with pairStep 2 sends the
		// password; version 9 with step 3, or any version from 10, starts authentication instead.
		if(device.settings.bluetoothVersion<10 && device.pairStep<3)
			bleManager.openWithPassword(password);
		else
		{
			//密钥
			bleManager.startBleAuth();
		}
	}
	
	private Runnable statusPollTask=new Runnable() 
	{
		@Override
		public void run() 
		{
			onQueryOpenStatus();
		}
	}; 
	
	/**
	 * Sends the query and re-posts itself after 5000 ms. When disconnected it returns without
	 * re-posting, so polling stops until the next onResume.
	 */
	private void onQueryOpenStatus()
	{
		if(!bleManager.isConnected())
			return;
		
		QueryObjectMessage message=new QueryObjectMessage();
		message.queryType=0x07;
		bleManager.sendRequest(message);
		
		handler2.postDelayed(statusPollTask, 5000); //定时询问开门的配对状态
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		exitAfterOpen=false;
		
		bleManager.setResponseCallback((MessageListener)this);
		
		this.onQueryOpenStatus();
	}
	
	@Override
	public void onMessageReceived(Message2 aMessage) 
	{
		if(aMessage instanceof PasswordPacket)
		{
			PasswordPacket message=(PasswordPacket)aMessage;
			Logger.logFormat("手机开门status=%d", message.mode);
			this.showOpenResult(message.mode,message.flags);
		}
		else if(aMessage instanceof QueryObjectMessage)
		{
			QueryObjectMessage message=(QueryObjectMessage)aMessage;
			// optionH from the 0x07 reply becomes the pairStep that submitPassword tests.
			if(message.queryType==0x07)
				app.primaryDevice.pairStep=message.optionH;
		}
		else if(aMessage instanceof KeyMessage)
		{
			bleManager.sendBlePassword(password);
		}
		else if(aMessage instanceof EncryptedTimeMessage)
		{
			EncryptedTimeMessage message=(EncryptedTimeMessage)aMessage;
			BleUtils.logMessage("ReqBTPwdOpen ResCode = " + message.flag);
			
			// flag and level are passed as showOpenResult's mode and flags.
			this.showOpenResult(message.flag, message.level);
		}
	}
	
	/**
	 * Mode 0 clears the input, and when exitAfterOpen is set it finishes after 2000 ms. Mode 2
	 * shows flags as minutes, so flags 5 shows 5 minutes. Any other mode is shown in hex, so 17
	 * shows 0x11.
	 */
	private void showOpenResult(int mode, int flags)
	{
		switch(mode)
		{
		case 0:
			passwordInput.setText("");
			super.showTip("密码正确，欢迎回家");
			
			if(exitAfterOpen)
			{
				handler2.postDelayed(new Runnable() 
				{ 
					@Override
					public void run() 
					{
						finish(); 
					}
				}, 2000);
			}
			
			break;
		case 1:
			super.showTipDialog("密码错误，请重新输入");
			break;
		case 2:
			super.showTipDialog(String.format("密码不正确，请等待%d分钟后再尝试",flags));
			break;
		case 3:
			super.showTipDialog("密码不正确，门锁退出蓝牙链接");
			break;
		default:
			super.showTipDialog(String.format("手机开门失败0x%02X",mode));
			break;
		}
	}
	
	/**
	 * Delete drops the last character and does nothing on empty input. A digit is appended only
	 * while fewer than 12 characters are present, so a 12-character input ignores further digits.
	 */
	class KeyClickListener implements OnClickListener
	{
		private KeyItem key;
		
		public KeyClickListener(KeyItem k)
		{
			key=k;
		}
		
		@Override
		public void onClick(View v) 
		{
			if(key.isDelete)
			{
				String s=passwordInput.getText().toString();
				if(s.length()>0)
				{
					s=s.substring(0, s.length()-1);
					passwordInput.setText(s);
				}
			}
			else if(!key.label.equals(""))
			{
				String s=passwordInput.getText().toString();
				if(s.length()<12)
				{
					s+=key.label;
					passwordInput.setText(s);
				}
			}
		}
	}

	class KeypadAdapter extends BaseAdapter
	{
		private List<KeyItem> keys;
		private Context context;
		
		public KeypadAdapter(List<KeyItem> keys,Context context)
		{
			this.keys=keys;
			this.context=context;
		}
		
		@Override
		public int getCount()
		{
			return keys.size();
		}
		
		@Override
		public Object getItem(int pos) 
		{
			return keys.get(pos);
		}
		
		@Override
		public long getItemId(int pos)
		{
			return pos;
		}
		
		/**
		 * Reuses the holder stored in the view tag. A fresh listener is attached on every bind
		 * because a recycled button may have shown a different key.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			KeyViewHolder viewHolder=null;
			
			if(convertView==null)
			{
				LayoutInflater inflater=LayoutInflater.from(context);
				convertView=inflater.inflate(R.layout.keypad_item, null);
				
				viewHolder=new KeyViewHolder();
				viewHolder.button=(Button)convertView.findViewById(R.id.btn);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder=(KeyViewHolder)convertView.getTag();
			}
			
			KeyItem di=keys.get(position);
			viewHolder.button.setText(di.label);
			OnClickListener listener=new KeyClickListener(di); 
			viewHolder.button.setOnClickListener(listener); 
			
			return convertView;
		}
	}
	
	class KeyViewHolder
	{
		public Button button;

		private KeyViewHolder() {}
	}
	
	class KeyItem
	{
		public String label="";
		public boolean isDelete=false;

		private KeyItem() {}
	}
}
