/*
 * Lists the locks the signed-in user holds authorizations for and runs a one-tap Bluetooth unlock
 * on the chosen one. refreshLockList rebuilds lockList from configManager's authorizations and
 * devices, then shows either a single-lock layout or a one-row grid. A tap flows through
 * startUnlock to a connection, onDeviceConnected polls the lock with query type 10, and
 * sendAutoUnlock picks a handshake or a key-B exchange. Replies in onMessageReceived and
 * handleResponse send the remote step and end the session. The flags busy, connecting,
 * statusReplied, authAcked and serverConnectFailed, plus runnables posted on handler4, order these
 * steps and bound them with timeouts.
 */
package com.core.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.at.lock.R;
import com.core.widget.UIViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import unnamed.AccountInfoPacket;
import unnamed.AckMessage;
import unnamed.AuthMessage;
import unnamed.BleUtils;
import unnamed.ByteUtils;
import unnamed.CardPeriodRequest;
import unnamed.CryptoUtil;
import unnamed.LockAuth;
import unnamed.LockDevice;
import unnamed.Logger;
import unnamed.Message2;
import unnamed.NamedStringMessage;
import unnamed.PasswordReplyMessage;
import unnamed.PayloadCodec;
import unnamed.QueryObjectMessage;
import unnamed.RandomKeyMessage;
import unnamed.ResponsePacket;
import unnamed.SequenceCommand;
import unnamed.ServerConfig;
import unnamed.StatusInfoMessage;
import unnamed.StringMessage;
import unnamed.UsageRecord;

public class FragmentOneKey extends BaseBTFragment
{
	private ImageView doorButton;
	private ImageView deleteImage;
	private TextView nameText;
	
	/**
	 * Rebuilt from scratch by refreshLockList; its indexes are the grid positions, so the adapter
	 * and both click paths read the same slot for a given position.
	 */
	protected List<LockDevice> lockList = new ArrayList<LockDevice>();
	private ProgressBar progressBar;
	private View progressLayout;
	private TextView progressInfo;
	private TextView rightMenu;
	private View moreButton;
	
	private UIViewPager banner;
	private View layoutOneItem;

    private long lastClickTime = System.currentTimeMillis();

    /**
     * Stamped when an unlock attempt starts and read when the password reply arrives, to log how
     * many seconds the whole attempt took.
     */
    private long connectStartTime = System.currentTimeMillis();

    /**
     * Gate for sendAutoUnlock: set by a tap in startUnlock and cleared on resume and pause, so a
     * connection restored outside a tap on this page never sends an open command.
     */
    private boolean clickedInPage=false;

    /**
     * While true, taps open the delete dialog instead of unlocking, and the grid and single
     * layouts show their delete badges.
     */
    private boolean deleteMode=false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		this.activity=getActivity();
		// The inflated view is kept across calls, so it must be detached from its previous parent
		// before being returned again; initViews runs only on the first inflation.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView  = inflater.inflate(R.layout.fragment_one_key, null);
			initViews(rootView);
		}
		return rootView;
	}



	protected GridView gridView=null;
    private LockGridAdapter adapter=null;


    private AdapterView.OnItemClickListener itemClickListener =new AdapterView.OnItemClickListener()
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LockDevice slot=lockList.get(position);
			if(deleteMode)
			{
	    		showDeleteDialog(slot);
				return;
			}

			lastClickTime = System.currentTimeMillis();

			startUnlock(slot);
		}
	};

	/**
	 * service ready
	 */
	@Override
	public void onScanFinished() {
		super.onScanFinished();
		// An empty list restarts scanning and refreshes; a non-empty list goes to onListEmpty,
		// whose body is empty.
		if(lockList.size()==0)
			resyncAndRefresh();
		else
			onListEmpty();
	}


    /**
     * handle the response from the service
     * @param  message
     */
    @Override
    public void onMessageReceived(Message2 message)
    {
    	super.onMessageReceived(message);
        if (message instanceof AckMessage) {
        	// An ack or status message ends the attempt: cancelUnlock marks primaryDevice unpaired
        	// and disconnected, saves it and releases busy.
        	cancelUnlock();
        } else if (message instanceof StatusInfoMessage) {
        	cancelUnlock();
        } else if (message instanceof StringMessage) {

        } else if (message instanceof NamedStringMessage) {
        	// The lock reported a name, so it becomes primaryDevice's alias, is saved and the list
        	// is redrawn.
        	NamedStringMessage message2 = (NamedStringMessage) message;
        	configManager.primaryDevice.alias=message2.text;
        	this.configManager.saveDevice(configManager.primaryDevice, false);
    		requestRefresh();
        } else if (message instanceof QueryObjectMessage) {
            QueryObjectMessage message2 = (QueryObjectMessage) message;
			// statusReplied is set before the poll is removed so a statusPollRunnable already
			// dequeued returns without sending again.
			statusReplied=true;
			handler4.removeCallbacks(statusPollRunnable);
            Logger.log("门锁多久回复 ReqLockInfo t = "+(System.currentTimeMillis()-lastStatusQueryTime));
            Logger.log(message2.toString());
			// Query type 10 is the one queryLockStatus sends, and its reply ends the 500 ms poll.
			// serverConnectFailed is set here and cleared in onPacket by a
			// CardPeriodRequest of version 0x07.
			if(10==message2.queryType)
			{
				serverConnectFailed=true;
				// A missing or all-zero UUID only raises an alert; the flow still goes on to the
				// isFlagOne check.
				if(configManager.primaryDevice.deviceUuid == null || configManager.primaryDevice.deviceUuid.isEmpty() || BleUtils.isAllZero(configManager.primaryDevice.getRawData()))
				{
					super.showAlert("获取门锁UUID失败");
				}

				// isFlagOne decides whether the lock supports one-key opening; if not, resetState
				// disconnects and clears the progress UI.
				if(configManager.primaryDevice.isFlagOne())
				{
					sendAutoUnlock();
				}
				else
				{
					resetState();
					super.showAlert("该款式门锁不支持一键开门");
				}
			}
        } else if (message instanceof AuthMessage) {

			// Marking authAcked keeps authTimeoutRunnable from reporting an expired user after the
			// handshake was answered.
			authAcked=true;
			handler4.removeCallbacks(authTimeoutRunnable);

			connectionManager.verifyCrc(this.configManager.primaryDevice.bindingCode);

        } else if (message instanceof PasswordReplyMessage){

        	PasswordReplyMessage message2=(PasswordReplyMessage) message;
			// The password reply ends the handshake path: statusCode 0 shows an alert that
			// dismisses after 3000 ms, any other code a persistent alert, then the link restarts
			// and resetRunnable tears down after one second.
			connecting=false;
			handler4.removeCallbacks(openFailRunnable);
			Logger.log("一键开门耗时(秒)"+(System.currentTimeMillis()-connectStartTime)/1000.0f );
        	if(message2.statusCode==0)
        		super.showAutoDismissAlert(message2.message, 3000L);
        	else
        		super.showAlert(message2.message);

        	hideProgress();
			connectionManager.restart();
        	
        	// startUnlock removes resetRunnable, so a new tap within this second keeps the session
        	// from being reset under it.
        	handler4.postDelayed(resetRunnable, 1000);

			busy=false;
        } else if (message instanceof RandomKeyMessage) {

        	BleUtils.logMessage("获取动态码KeyB成功");

        	// Picks the remote step once KeyB arrives, in a fixed priority. sessionC comes first
        	// (delete user, opcode 6), then sessionE (fingerprint, 4), then sessionA (time sync 3
        	// when needed, else authorization code 2). dialogType records the opcode that was
        	// sent.
        	if(configManager.primaryDevice.sessionC!=null)
			{
				dialogType=6;
				sendDeleteUser();
			}
        	else if(configManager.primaryDevice.sessionE!=null)
        	{
        		dialogType=4;
        		sendFingerprintAuth();
        	}
			else if(configManager.primaryDevice.sessionA!=null)
			{
				if(configManager.primaryDevice.needSync) {
					dialogType = 3;
					sendTimeSync();
				}
				else {
					dialogType = 2;
					sendRemoteAuthorizeCode();
				}
			}
        	else
        	{
        		BleUtils.logMessage("无远程授权信息");
        	}
        }
        else if(message instanceof ResponsePacket){
        	// busy is released after handleResponse even when that call has just sent a further
        	// request to the lock.
        	handleResponse((ResponsePacket)message);
			busy=false;
		}
    }

    protected void initViews(View view)
    {
    	initGridView(view);
        
        rightMenu=(TextView)view.findViewById(R.id.tv_right_menu);
        // The right-hand menu is visible only in delete mode and serves as its exit.
        rightMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDeleteMode(false);
			}
		});
        
        
        initBanner(view);

		initItemViews(view);

        // The layout may not contain btn_more, so the button and every later use of it are
        // null-checked.
        try {
        	
            moreButton=view.findViewById(R.id.btn_more);
            if(moreButton!=null)
                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(FragmentOneKey.this.getActivity(),MoreLockActivity.class));
                    }
                });
			
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        progressBar=(ProgressBar)view.findViewById(R.id.progress_bar);
        progressLayout=view.findViewById(R.id.layout_progress_bar);
        progressInfo=(TextView)view.findViewById(R.id.progress_bar_info);

    }

	private void initBanner(View view) {
    	banner=(UIViewPager)view.findViewById(R.id.banner);
    	int[] imageIds=configManager.resourceProvider.getBarImages();
    	banner.setViews(imageIds);
	}
	
	private void initItemViews(View view) {

		layoutOneItem=view.findViewById(R.id.layout_one_item);
        doorButton=(ImageView)view.findViewById(R.id.btn_door);
        deleteImage=(ImageView)view.findViewById(R.id.img_delete);
        nameText=(TextView)view.findViewById(R.id.tv_name);
        layoutOneItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only when exactly one lock is listed, since that is the only case
				// refreshLockList shows this layout; it mirrors the grid click but leaves
				// lastClickTime untouched.
				if(lockList.size()==1)
                {
                	LockDevice slot=lockList.get(0);
    	        	if(deleteMode)
    	        	{
    		    		showDeleteDialog(slot);
    					return;
    	        	}
    	        	startUnlock(slot);
                }
			}
		});
        
        // A long press on either layout enters delete mode; the listener returns true so no click
        // follows the press.
        layoutOneItem.setOnLongClickListener(longClickListener);
	}

	private void initGridView(View view) {
		gridView=(GridView)view.findViewById(R.id.gridview);
        adapter=new LockGridAdapter();
	    gridView.setAdapter(adapter);
	    gridView.setOnItemClickListener(itemClickListener);
        gridView.setOnItemLongClickListener(itemLongClickListener);
	}

	private View.OnLongClickListener longClickListener=new View.OnLongClickListener()
    {
		@Override
		public boolean onLongClick(View v) {
			setDeleteMode(true);
			return true;
		}
	};
	
	private AdapterView.OnItemLongClickListener itemLongClickListener=new AdapterView.OnItemLongClickListener()
    {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			setDeleteMode(true);
			// Returns true, like the single-item listener, so the grid consumes the long press.
			return true;
		}
	};
	
    // Sizes the grid as a single horizontal row, three columns per screen width
    protected void ensureConnected()
    {
		// Example: density 2.0 and screenWidth 1080 give separator 10 and columnWidth (1080-30)/3
		// = 350; with four locks the grid is 4*350+4*10 = 1440 px wide with four columns, so three
		// fit in one screen width.
		int count=lockList.size();
        int separator=(int)(configManager.density*5.0f);
        int columnWidth=(configManager.screenWidth-separator*3)/3;
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(columnWidth*count+separator*count,ViewGroup.LayoutParams.MATCH_PARENT); 
	    gridView.setLayoutParams(params);
	    gridView.setColumnWidth(columnWidth);
	    gridView.setHorizontalSpacing(separator);
	    gridView.setStretchMode(GridView.NO_STRETCH);
	    gridView.setNumColumns(count);
    }
    
    
    private void showDeleteDialog(final LockDevice slot) {
    	// Confirming reports the slot's authorizations to the server and drops them from the slot
    	// before the list is rebuilt.
    	String message=String.format("您确定要删除门锁%s？删除后，将无法使用一键开门功能。", slot.getDisplayName());
    	AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());
    	builder.setTitle("删除提示");
		builder.setMessage(message);
		builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Each session is sent to updateRoomAuth with 255 and then cleared; only a slot
				// without sessionA is removed from configManager, while one with sessionA keeps
				// its entry and just loses its sessions.
				if(slot.sessionB!=null) {
					networkManager.updateRoomAuth(slot.sessionB, slot.deviceTime, 255);
					slot.sessionB=null;
				}
				if(slot.sessionA!=null) {
					networkManager.updateRoomAuth(slot.sessionA, slot.deviceTime, 255);
					slot.sessionA=null;
				}
				else
				{
					configManager.removeLock(slot);
				}
				
		    	setDeleteMode(false);
				dialog.dismiss();
				requestRefresh();
				showToast("删除成功");
			}

		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
    
    
    private void startUnlock(final LockDevice slot)
    {
    	// A reset still pending from a previous unlock would disconnect this new attempt, so it is
    	// cancelled first.
    	handler4.removeCallbacks(resetRunnable);

		// Server problems only raise an alert; the Bluetooth unlock still proceeds.
		if(!this.networkManager.isConnected())
			super.showAlert("连接服务器失败，请检查网络设置");
		else if(!this.networkManager.loggedIn)
			super.showAlert("登录服务器失败，请检查网络设置");
		
    	// The Bluetooth device is resolved lazily from the MAC address; if the lock is not found,
    	// the list is refreshed and the tap is dropped.
    	if(slot.device==null)
    		slot.setDevice(connectionManager.getDevice(slot.macAddress));
    	
        if(slot.device==null)
        {
        	super.showAlert("门锁不在线或初始化中");
        	requestRefresh();
        	return;
        }
        
    	// The connecting and busy checks reject a second tap until the first attempt finishes or
    	// its timer clears the flag.
    	if(connecting)
    	{
        	super.showShortAlert("正在连接中");
    		return;
    	}
    	
    	if(busy)
    	{
        	super.showShortAlert("正在处理，请稍后");
    		return;
    	}
    	
    	busy=true;
    	handler4.removeCallbacks(busyTimeoutRunnable);
    	// busy is released after 15 s even if no reply clears it, so a lost reply cannot block
    	// taps indefinitely.
    	handler4.postDelayed(busyTimeoutRunnable, 15000);
    	
    	handler4.removeCallbacks(statusPollRunnable);
    	
    	// Tapping a lock other than the current primaryDevice drops the existing link before
    	// connecting.
    	if(!this.configManager.primaryDevice.macAddress.equalsIgnoreCase(slot.macAddress))
    		connectionManager.disconnect();
    	
    	clickedInPage=true;
    	
        showProgress();
        // An already connected slot sends the unlock at once; otherwise a connection is started
        // and connectingTimeoutRunnable clears connecting after 10 s without touching the link.
        if(slot.connected)
        {
			connectStartTime = System.currentTimeMillis();
            sendAutoUnlock();
        }
        else
        {
			connecting=true;
            connectStartTime = System.currentTimeMillis();
            connectDevice(slot);
			handler4.removeCallbacks(connectingTimeoutRunnable);
			handler4.postDelayed(connectingTimeoutRunnable, 10000);
        }

    	
    }

	private void connectDevice(LockDevice slot) {
		// A slot already marked paired starts no connection here, so connecting then stays set
		// until its 10 s timer clears it.
		if(!slot.paired)
		{
			progressInfo.setText("连接蓝牙");
			if(connectionManager.connect(slot, this.configManager.lockConfig.connectMode))
			{
				lastCommandTime=System.currentTimeMillis();
				// openFailRunnable reports a failed open if the attempt is not finished within 15
				// s of a successful connect call.
				handler4.postDelayed(openFailRunnable, 15000);
			}
			else
			{
	        	super.showShortAlert("连接蓝牙失败");
				connecting=false;
			}
		}
	}
	
	private Runnable resetRunnable=new Runnable()
    {
		@Override
		public void run() {
			resetState();
		}
	};

	private long createTime=System.currentTimeMillis();

	private boolean busy=false;

	private Runnable busyTimeoutRunnable=new Runnable()
	{
		@Override
		public void run() {
			busy=false;
		}
	};

	private Runnable connectingTimeoutRunnable=new Runnable()
	{
		@Override
		public void run() {
			connecting=false;
		}
	};
	
	/**
	 * Tears the attempt down: the progress UI is hidden, the current lock is reset and
	 * disconnected, and busy is released. Exceptions are logged so a delayed call cannot crash the
	 * handler.
	 */
	private void resetState() {
		try{
		
		hideProgress();
		
	    configManager.resetCurrentLock();
		connectionManager.disconnect();
		
	    requestRefresh();
		
	    busy=false;

		}catch (Exception e) {
			e.printStackTrace();
            Logger.log(e.toString());
		}
	}
    
    private int getLockIcon(LockDevice slot)

    {
		// The remote icon set is used for a slot with sessionA, or with sessionB in status 0;
		// dirty picks online over offline and connected overrides both, so sessionA with dirty
		// true and connected false gives remote_lock_online.
		boolean remote = slot.sessionA != null || (slot.sessionB != null && slot.sessionB.status == 0);
		int onlineIconResId = remote? R.drawable.remote_lock_online: R.drawable.lock_online;
    	int offlineIconResId = remote? R.drawable.remote_lock_offline: R.drawable.lock_offline;
    	int connectedIconResId = remote? R.drawable.remote_lock_conn: R.drawable.lock_conn;
    	int iconId = slot.dirty? onlineIconResId: offlineIconResId;
        return slot.connected?connectedIconResId:iconId;
    }
    
	private void setDeleteMode(boolean v)
	{
		if(v)
		{
			rightMenu.setVisibility(View.VISIBLE);	
		}
		else
		{
			rightMenu.setVisibility(View.GONE);
		}
		deleteMode=v;
		// Refreshing redraws the delete badges in the grid rows and the single layout.
		requestRefresh();
	}
    
    private void requestRefresh()
    {
    	// Posting to handler4 makes the rebuild run later on that handler's looper instead of
    	// inside the Bluetooth or network callback that asked for it.
    	handler4.sendEmptyMessage(refreshMessage);
    }
    
    private void refreshLockList()
    {
    	// Two passes: authorizations are merged into configManager's device slots, then the slots
    	// that qualify are copied into lockList.
    	lockList.clear();
    	
    	String cardNo=configManager.skConfig.username;
    	
    	Calendar systemTime=networkManager.serverClock;
        
        // Expiry is judged against networkManager.serverClock, not the phone clock.
        for(LockAuth auth: configManager.deviceQueries)
        {
        	// An authorization whose stopTime is earlier than the server clock is skipped, even if
        	// the phone clock says it is still valid.
        	if(auth.stopTime.getTime()<systemTime.getTimeInMillis())
        	{
        		BleUtils.logMessage("授权消息已过期 授权Id = "+auth.roomAuthId);
        		continue;
        	}

        	// An existing slot is reused; otherwise a new one is built from the authorization's
        	// lock bytes, MAC address, name and type.
        	LockDevice slot=configManager.findDeviceByQuery(auth);
    		
        	boolean existed=true;
        	
            	if(slot==null)
            	{
            		slot=new LockDevice();
            		slot.setRawData(auth.toLockBytes());

            		slot.btMac = auth.btMac;

            		slot.alias=auth.lockName;
            		slot.deviceType=auth.lockType;
            		slot.name=auth.lockName;
            		slot.passwordStore.roomName=auth.lockName;
            		
            		existed=false;
            	}
            	else
            	{
            		// A blank name or one starting with a default lock prefix is replaced by the
            		// authorization's lock name.
            		if(slot.name.isEmpty() || slot.name.startsWith("ATF-Lock") || slot.name.startsWith("-Lock")
                    		|| slot.name.startsWith("ATF-ULock") || slot.name.startsWith("-ULock")
                    		)
                	{
                		slot.name=auth.lockName;
                	}
            	}



        	// Kinds 1 and 2 are kept only when the authorization's userMobile matches the
        	// logged-in username ignoring case, and only these add a new slot to devices; a new
        	// slot created for kind 6 or 4 alone is not added.
        	if(auth.authKind==1)
        	{
        		if(cardNo.equalsIgnoreCase(auth.userMobile))
        		{
        			slot.sessionB=auth;
                	if(!existed)
                	{
                		configManager.devices.add(slot);
                	}
        		}

        	}
        	else if(auth.authKind==2)
        	{
        		if(cardNo.equalsIgnoreCase(auth.userMobile))
        		{
        			slot.sessionA=auth;
        			if(!existed)
        			{
        				configManager.devices.add(slot);
        			}

        		}
        	}
        	else if(auth.authKind==6)
        	{
        		slot.sessionC=auth;
        	}
        	else if(auth.authKind==4)
        	{
        		slot.sessionE=auth;
        	}
        }


    	for(LockDevice lockSlot:configManager.devices)
    	{
    		// A slot is listed when it is remote (sessionA set or a nonzero user id) or its
    		// sessionB has status 0; its device is resolved here so the icon and unlock can use
    		// it.
    		boolean remote = lockSlot.sessionA != null || lockSlot.getUserId() != 0;
    		
    		if(remote || (lockSlot.sessionB!=null && lockSlot.sessionB.status==0))
    		{
            	if(lockSlot.device==null)
            		lockSlot.setDevice(connectionManager.getDevice(lockSlot.macAddress));

            	lockList.add(lockSlot);
    		}
    		
    	}
    	
    	// Exactly one lock uses the single-item layout with its own name and delete badge; zero or
    	// several locks use the grid.
    	if(lockList.size()==1)
    	{
    	    gridView.setVisibility(View.GONE);
    	    layoutOneItem.setVisibility(View.VISIBLE);
	    	if(deleteMode)
	    	{
	    		deleteImage.setVisibility(View.VISIBLE);
	    	}
	    	else
	    	{
	    		deleteImage.setVisibility(View.GONE);
	    	}
	    	LockDevice slot=lockList.get(0);
	    	nameText.setText(slot.getDisplayName());
    	}
    	else
        {
    	    gridView.setVisibility(View.VISIBLE);
    	    layoutOneItem.setVisibility(View.GONE);
        }
    	
    	
        // The more button depends on lockList's size, the grid is resized for the new count before
        // the adapter redraws, and the single-item icon is set last.
        updateMoreButton();
    	ensureConnected();
	    adapter.notifyDataSetChanged();
	    updateLockIcon();
    }

	private void resyncAndRefresh()
	{
        // Restarts scanning and redraws the list.
        connectionManager.startScan();
		requestRefresh();
	}
    
    private void cancelUnlock() {
        // Aborts the unlock: primaryDevice is marked neither paired nor connected and saved, so
        // the next tap starts a fresh connection.
        connecting=false;
    	handler4.removeCallbacks(openFailRunnable);
   	    configManager.primaryDevice.paired=false;
   	    configManager.primaryDevice.connected=false;
   	    configManager.saveDevice(configManager.primaryDevice, false);
        requestRefresh();
    	busy=false;
    }
    
    @Override
	public void onDeviceUpdated(LockDevice slot)
    {
    	super.onDeviceUpdated(slot);
		requestRefresh();
	}
    
    @Override
	public void onDeviceDisconnected(LockDevice device) {
		super.onDeviceDisconnected(device);
    	connecting=false;
    	handler4.removeCallbacks(openFailRunnable);
    	// cancelUnlock is queued through handler4 so it runs on that handler's looper rather than
    	// in the disconnect callback.
    	handler4.sendEmptyMessage(cancelMessage);
    	busy=false;
	}
    
    @Override
    public void onDeviceRssi(LockDevice slot)
    {
		super.onDeviceRssi(slot);
        requestRefresh();
		
	}
    
    private void onListEmpty()
    {
    	
    }
    
    @Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		super.onConnectionStateChange(gatt, status, newState);
		requestRefresh();
		
		// The progress caption follows the Bluetooth link; a disconnect also clears connecting and
		// hides the progress UI.
		if(newState==BluetoothGatt.STATE_CONNECTED)
		{
            progressInfo.setText("门锁及手机身份识别与安全验证");
		}
		else if(newState==BluetoothGatt.STATE_DISCONNECTED)
		{
            progressInfo.setText("蓝牙已断开");
        	connecting=false;
            hideProgress();
		}
	}
    
    private void updateLockIcon()
    {
    	// Only the single-item layout's icon is set here; grid icons are set per row in getView.
    	if(lockList.size()==1)
    	{
	    	LockDevice slot=lockList.get(0);
            doorButton.setImageResource(getLockIcon(slot));
    	}
    }
    

	private boolean connecting=false;

	private long lastCommandTime=System.currentTimeMillis();
    
    @Override
	public void onDeviceConnected(LockDevice slot) {
		super.onDeviceConnected(slot);
        // The connection arrived, so the open-fail timer is cancelled and status polling restarts;
        // lastStatusQueryTime opens the 5 s window the poll is measured against.
        handler4.removeCallbacks(openFailRunnable);
		handler4.removeCallbacks(statusPollRunnable);
        lastStatusQueryTime=System.currentTimeMillis();
        
        progressInfo.setText( "启用双向动态加密安全连接");

        requestRefresh();

        connecting=false;
		authAcked=false;
		
		statusReplied=false;
		queryLockStatus();

	}

    private long lastStatusQueryTime = System.currentTimeMillis();

    private boolean statusReplied=false;
    
    /**
     * Sends query type 10 and checks again in 500 ms; it sends nothing once a reply has set
     * statusReplied.
     */
    private void queryLockStatus()
    {
    	if(statusReplied)
    		return;

        QueryObjectMessage message = new QueryObjectMessage();
        message.queryType = 10;
        connectionManager.sendRequest(message);

        this.handler4.postDelayed(statusPollRunnable, 500);
    }
    
    private Runnable statusPollRunnable= new Runnable()
    {
		@Override
		public void run() {
			if(statusReplied)
				return;
			
			// With no reply, about eleven queries go out (one at connect and one every 500 ms)
			// until the elapsed time passes 5000 ms and resetState ends the attempt.
			if(System.currentTimeMillis()-lastStatusQueryTime>5000)
			{
				resetState();
			}
			else
			{
				queryLockStatus();
			}
		}
	};
	

    @Override
    public void onResume() {
    	
        super.onResume();
        
        clickedInPage=false;
        
		// Each return to the page leaves delete mode, keeps scanning running and redraws; a
		// primaryDevice still marked paired has its connection restored.
		setDeleteMode(false);
	
		if(!connectionManager.isScanning())
			connectionManager.startScan();
        
		requestRefresh();
		
	    if(configManager.primaryDevice.paired)
	    {
	    	connectionManager.restore();
	    }
    }

    @Override
    public void onPause() {
        super.onPause();
        
        clickedInPage=false;

        // The fragment stops receiving responses while paused; onResume does not register it again
        // itself.
        connectionManager.clearResponseCallback(this);
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	Logger.log("FragmentOneKey onDestroy");
    }
    
    class LockGridAdapter extends BaseAdapter {

        private LockGridAdapter() {
        }

        /**
         * get count
         */
        @Override
        public int getCount() {
            return lockList.size();
        }

        /**
         * getItem
         */
        @Override
        public Object getItem(int position) {
            return lockList.get(position);
        }

        /**
         * getItemId
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * getView
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Rows are inflated once and recycled; the ViewHolder in the tag avoids repeated
            // findViewById lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.one_key_girdview_item, null);
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                holder.rssiText = (TextView) convertView.findViewById(R.id.tv_rssi);
                holder.addrText = (TextView) convertView.findViewById(R.id.tv_addr);
                holder.doorImage=(ImageView) convertView.findViewById(R.id.btn_door);
                holder.deleteImage=(ImageView) convertView.findViewById(R.id.img_delete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            LockDevice slot = lockList.get(position);

            holder.nameText.setText(slot.getDisplayName());
            holder.doorImage.setImageResource(getLockIcon(slot));
            
            // Every row shows the delete badge while delete mode is on, so a mode change needs a
            // full redraw.
            if(deleteMode)
            {
            	holder.deleteImage.setVisibility(View.VISIBLE);
            }
            else
            {
            	holder.deleteImage.setVisibility(View.GONE);
            }
            
            return convertView;
        }

        class ViewHolder {
            public TextView nameText;
            public TextView rssiText;
            public TextView addrText;

            public ImageView doorImage;
            public ImageView deleteImage;

            private ViewHolder() {
            }
        }
    }

	@Override
	public void onPacket(PayloadCodec cmd) {
    	super.onPacket(cmd);
    	// A version 0x07 CardPeriodRequest arriving while serverConnectFailed is set only clears
    	// the flag; other CardPeriodRequests and any AccountInfoPacket trigger a redraw.
    	if(cmd instanceof CardPeriodRequest)
    	{
    		CardPeriodRequest request=(CardPeriodRequest) cmd;
    		if(serverConnectFailed && request.version==0x07)
    		{
    			serverConnectFailed=false;
    		}
    		else
    			requestRefresh();
    	}
    	else if(cmd instanceof AccountInfoPacket)
    	{
    		requestRefresh();
    	}
	}
	
	private void sendAutoUnlock() {

		// Only an attempt started by a tap on this page may send an unlock; connections restored
		// on resume stop here.
		if(!this.clickedInPage)
		{
			BleUtils.logMessage("不是在本界面点击的门锁，不自动发送开门指令");
			return;
		}
		
		// The order is sessionC, then sessionB in status 0, then sessionA, then a plain handshake.
		// Key-B exchanges continue in the RandomKeyMessage branch, sessionB switches the host
		// page, and the handshake arms a 5 s authTimeoutRunnable.
		if(configManager.primaryDevice != null && configManager.primaryDevice.paired) {

			if(configManager.primaryDevice.sessionC!=null)
			{
				connectionManager.startKeyBExchange();
			}
			else if(configManager.primaryDevice.sessionB!=null && configManager.primaryDevice.sessionB.status==0)
			{
                // This session type switches the host to its page 2 instead of being opened over
                // Bluetooth here.
                hideProgress();
				configManager.activity.switchTo(2);
			}
			else if(configManager.primaryDevice.sessionA!=null)
			{
				connectionManager.startKeyBExchange();
			}
			else
			{
				BleUtils.logFormat("申请动态码用户Id = %d", configManager.primaryDevice.getUserId());
				authAcked=false;
				connectionManager.sendHandshake(configManager.primaryDevice.bindingCode, configManager.primaryDevice.getUserId());

				handler4.postDelayed(authTimeoutRunnable, 5000);
			}
		}
    }

	/**
	 * Fires 15 s after a successful connect call unless the password reply, an ack or a disconnect
	 * removed it first.
	 */
	private Runnable openFailRunnable=new Runnable()
    {
		@Override
		public void run() {
			connecting=false;
			connectionManager.disconnect();
			showAlert("开门不成功");
		}
	};
	
	private boolean authAcked=false;
	
	private Runnable authTimeoutRunnable=new Runnable()
    {
		@Override
		public void run() {
			
			// The handshake was answered in time, so there is nothing to report.
			if(authAcked)
				return;

    		hideProgress();

    		connectionManager.disconnect();
	        
            showAlert("用户权限可能已经过期，请检查用户是否已经被删除、临时用户过期或者同一个用户先后绑定过两部手机");
		}
	};

	private int progressValue=0;

	/**
	 * Hides the more button and starts the bar at 0, ticking every 100 ms through
	 * progressRunnable.
	 */
	private void showProgress() {
		if(this.moreButton!=null)
			moreButton.setVisibility(View.GONE);
		progressValue=0;
		progressLayout.setVisibility(View.VISIBLE);
		progressBar.setProgress(progressValue);
		progressBar.setVisibility(View.VISIBLE);
		progressInfo.setVisibility(View.VISIBLE);


		handler4.postDelayed(progressRunnable, 100);
	}
	
	/**
	 * Exceptions are caught so teardown paths never fail here; updateMoreButton runs after the
	 * layout is hidden so the more button can show again.
	 */
	private void hideProgress() {
		try{		
			
		handler4.removeCallbacks(progressRunnable);
		progressBar.setVisibility(View.GONE);
		progressLayout.setVisibility(View.GONE);
		progressBar.setProgress(0);
		progressValue=0;
		
		}catch (Exception e) {
			e.printStackTrace();
            Logger.log(e.toString());
		}
		
		updateMoreButton();
	}
	/**
	 * Codes for the two messages handler4 handles; delayed runnables also post to handler4, which
	 * is why removeCallbacks on it cancels them.
	 */
	private final int refreshMessage=5;
	private final int cancelMessage=6;

	Handler handler4=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what==refreshMessage) {
				refreshLockList();
			}
			else if(msg.what==cancelMessage) {
				cancelUnlock();
			}
		}

	};

	private Runnable progressRunnable=new Runnable()
    {
		@Override
		public void run() {
			
			updateProgress();
		}
	};
	
	private boolean serverConnectFailed=false;

	private Runnable connectTimeoutRunnable=new Runnable()
	{

		@Override
		public void run() {

			// Acts only while serverConnectFailed is still set, that is, while no version 0x07
			// CardPeriodRequest has cleared it.
			if(serverConnectFailed)
			{
				connectionManager.disconnect();
				showAlert("连接服务器失败，请检查你的网络设置");
			}

		}
	};
	
	private void updateProgress() {
		if(progressBar.getVisibility()!=View.VISIBLE)
		{
			return;
		}
		
		// The bar moves one step per 100 ms, reaching 100 after about 10 s; the bar and caption
		// then hide while progressLayout stays until hideProgress.
		if(progressValue>=100)
		{
			progressBar.setVisibility(View.GONE);
			progressInfo.setVisibility(View.GONE);
		}
		else
		{
			progressBar.setProgress(progressValue++);
			handler4.postDelayed(progressRunnable, 100);
		}
	}
	
	private void updateMoreButton()
    {
		if(this.moreButton==null)
			return;
        // The more button shows only with more than three locks and no progress in view.
        if(lockList.size()>3 && progressLayout.getVisibility()!=View.VISIBLE) {
            moreButton.setVisibility(View.VISIBLE);
        }
        else {
            moreButton.setVisibility(View.GONE);
        }
    }

    private void sendRemoteAuthorizeCode()
    {
    	// Opcode 2 carries sessionA's authData as the nonce; nothing is sent if sessionA is gone.
    	LockAuth auth=configManager.primaryDevice.sessionA;

    	if(auth==null)
    		return;

    	ResponsePacket response=new ResponsePacket();
    	response.opcode=2;
    	response.nonce = auth.authData;

        connectionManager.sendRequest(response);
    }

    private void sendTimeSync()
    {
        // Time sync encrypts a SequenceCommand's bytes with primaryDevice.keyC and stamps the
        // packet with the server clock instead of the phone's.
        byte[] sessionKey= CryptoUtil.encrypt(new SequenceCommand().toBytes(), configManager.primaryDevice.keyC);

        ResponsePacket response=new ResponsePacket();
        response.opcode=3;
        response.nonce = sessionKey;
        response.timestamp = networkManager.serverClock.getTime();

        connectionManager.sendRequest(response);
    }
    
    private void sendDeleteUser() {

    	LockAuth auth=configManager.primaryDevice.sessionC;

    	if(auth==null)
    		return;

    	ResponsePacket response=new ResponsePacket();
    	response.opcode=6;
    	response.nonce = auth.authData;

        connectionManager.sendRequest(response);
	}

	private void sendFingerprintAuth() {

		LockAuth auth=configManager.primaryDevice.sessionE;

		if(auth==null)
			return;

		ResponsePacket response=new ResponsePacket();
		response.opcode=4;
		response.nonce = auth.authData;

		connectionManager.sendRequest(response);
	}
    
    private void handleResponse(ResponsePacket r)
    {
		BleUtils.logMessage("r.remoteType = " + r.opcode + " r.RCode = " + r.resultCode);
    	// Result code 5 counts as success for each opcode; unknown opcodes open the
    	// expired-authorization dialog.
    	switch (r.opcode) {

            case 1:

                // After opcode 1, sendAutoUnlock runs whether or not the login succeeded; a result
                // other than 5 also raises an alert.
                sendAutoUnlock();

                if(r.resultCode!=5)
				{
					super.showAlertWithTitle("租客管理员登录失败", String.format("错误码0x%02X", r.resultCode));
				}

                break;
			case 2:

    			// A successful remote open ends the session: the progress UI is hidden, the link
    			// restarts, an access record is uploaded and resetRunnable runs after one second.
    			if(r.resultCode==5)
    			{
    				BleUtils.logMessage(r.timeRecord.toString());
    				super.showAutoDismissAlert("请开门", 3000L);
                	connecting=false;
                	hideProgress();
					connectionManager.restart();
        			sendAccessLog();
                	handler4.postDelayed(resetRunnable, 1000);
    			}
    			else 
    			{
					super.showAlertWithTitle("远程授权开门失败", String.format("错误码0x%02X", r.resultCode));
    			}
    			
    			break;
    		case 3:

    			if(r.resultCode==5)
    			{
    				BleUtils.logMessage("远程同步时间成功");
    			}
    			else 
    			{
    				BleUtils.logFormat("远程同步时间失败 错误码0x%02X", r.resultCode);
    			}

    			// The remote authorization code is sent whatever the time-sync result, so a failed
    			// sync does not stop the open.
    			dialogType=2;
    			sendRemoteAuthorizeCode();
    			
    			break;
    		case 4:

    			// Reporting sessionE with 255 and clearing it keeps the next key-B reply from
    			// repeating the fingerprint step before sendAutoUnlock picks the next one.
    			if(configManager.primaryDevice.sessionE!=null)
    			{
    				networkManager.updateRoomAuth(configManager.primaryDevice.sessionE, configManager.primaryDevice.deviceTime, 255);
    				configManager.primaryDevice.sessionE=null;
    			}

    			sendAutoUnlock();

    			if(r.resultCode==5)
    			{
    				BleUtils.logMessage("远程指纹授权成功");
    			}
    			else
    			{
					super.showAlertWithTitle("远程指纹授权失败", String.format("错误码0x%02X", r.resultCode));
    			}

    			break;
            case 5:

				// sessionF is reported with 255 and cleared before sendAutoUnlock continues, as
				// with the other one-shot sessions.
				if(configManager.primaryDevice.sessionF!=null)
				{
					networkManager.updateRoomAuth(configManager.primaryDevice.sessionF, configManager.primaryDevice.deviceTime, 255);
					configManager.primaryDevice.sessionF=null;
				}

				sendAutoUnlock();

				if(r.resultCode!=5)
				{
					super.showAlertWithTitle("远程登录失败", String.format("错误码0x%02X", r.resultCode));
				}

                break;
            case 6:

    			if(r.resultCode==5)
    			{
    				if(configManager.primaryDevice.sessionC!=null)
        			{
        				networkManager.updateRoomAuth(configManager.primaryDevice.sessionC, configManager.primaryDevice.deviceTime, 255);
        				configManager.primaryDevice.sessionC=null;
        			}
    				BleUtils.logMessage("远程删除用户成功");
        			sendAutoUnlock();
    			}
    			else if(r.resultCode== 0x08)
    			{
    				BleUtils.logMessage("门锁正在删除用户 0x08");

                    handler4.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                             sendDeleteUser();
                        }
                    },1000);

    			}
    			else
    			{
					super.showAlertWithTitle("远程删除用户失败", String.format("错误码0x%02X", r.resultCode));
    			}

    			break;
            case 7:

				// sessionG is reported with 255 and cleared before sendAutoUnlock continues,
				// whatever the result code.
				if(configManager.primaryDevice.sessionG!=null)
				{
					networkManager.updateRoomAuth(configManager.primaryDevice.sessionG, configManager.primaryDevice.deviceTime, 255);
					configManager.primaryDevice.sessionG=null;
				}

				sendAutoUnlock();

				if(r.resultCode==5)
				{
					BleUtils.logMessage("门锁使用期限设置成功");
				}
				else
				{
					super.showAlertWithTitle("门锁使用期限设置失败", String.format("错误码0x%02X", r.resultCode));
				}

                break;
            default:

    			showAuthExpired(r.resultCode);
    			break;
    		}
    }

    private void showAuthExpired(byte resultCode)
	{
		// The delete button disconnects and dismisses the pending dialog without changing any
		// session; retry calls sendAutoUnlock again on the current link.
		hideProgress();

		AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());
		builder.setTitle(String.format("授权已失效，错误码0x%02X", resultCode));
		builder.setMessage("如果连续出现，则授权可能已经失效，可以删除");
		builder.setPositiveButton("删除授权", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				connectionManager.disconnect();
				dismissPendingDialog();
				requestRefresh();
			}
		});
		builder.setNegativeButton("重试", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				sendAutoUnlock();
			}
		});
		builder.create().show();
	}
    
    /**
     * 发送开门记录
     */
    private void sendAccessLog()
    {
    	// Uploads one record for a successful remote open: kind 0x0B, the door number in
    	// totalValue, the phone's current time, and a note joining the remark and username.
    	if(this.configManager.primaryDevice==null)
    		return;

    	ServerConfig config=this.configManager.skConfig;
    	
    	long doorId = configManager.primaryDevice.getDeviceNo();
    	
    	UsageRecord record=new UsageRecord();
    	record.startValue=0;
    	record.endValue=0;
    	record.recordTime=new Date();
    	record.kind=0x0B;
    	record.state=0;
    	record.totalValue=doorId;
    	record.note=config.remark+" "+config.username;
    	networkManager.uploadRecord(record);
    }
}
