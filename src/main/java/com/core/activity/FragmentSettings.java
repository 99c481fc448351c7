/*
 * Runs the settings tab for a Bluetooth lock or gateway. It builds a menu that depends on the
 * device state and drives the handshake that links the phone to the device. onResume registers the
 * fragment as the connection's response callback and rebuilds the menu. For a gateway it then
 * handles password login; for a lock it matches a stored remote authorization and either starts
 * the key exchange or polls. onMessageReceived advances a chain of replies: link status, info with
 * retries, settings, admin lookup or creation, user list, then lock info. Shared state sits in
 * configManager.primaryDevice (linked flag, session fields) plus the polling, retry and pending
 * fields, and onPause cancels the handler tasks.
 */
package com.core.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.remote.gateway.GatewayNameActivity;
import com.core.activity.remote.gateway.GatewayPwdActivity;
import com.core.activity.remote.gateway.GatewayWifiPwdActivity;
import com.core.activity.remote.settings.DevRegActivity;
import com.core.activity.remote.settings.RemoteSettingsActivity;
import com.core.activity.setting.AdvSetting2Activity;
import com.core.activity.setting.BatteryActivity;
import com.core.activity.setting.KeyActivity;
import com.core.activity.setting.OpenLockActivity;
import com.core.activity.setting.OpenRecordActivity;
import com.core.activity.setting.PasswordActivity;
import com.core.activity.setting.UserActivity;
import com.core.activity.setting.WarnActivity;
import com.core.activity.user.AdminFingerActivity;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import unnamed.LockDevice;
import unnamed.LockSettings;
import unnamed.NamePacket;
import unnamed.UserAccountFull;
import unnamed.Logger;
import unnamed.Message2;
import unnamed.AckMessage;
import unnamed.InfoMessage;
import unnamed.EncryptedTimeMessage;
import unnamed.KeyMessage;
import unnamed.DeviceStatusMessage;
import unnamed.QueryObjectMessage;
import unnamed.RandomKeyMessage;
import unnamed.PayloadPacket;
import unnamed.TokenPacket;
import unnamed.DataPacket;
import unnamed.ResponsePacket;
import unnamed.TimePacket;
import unnamed.UserListPacket;
import unnamed.EntryPacket;
import unnamed.ModePacket2;
import unnamed.CryptoUtil;
import unnamed.ByteUtils;
import unnamed.BleUtils;
import unnamed.LockAuth;
import unnamed.ItemInfo;
import unnamed.SwitchViewHolder;

/**
 * 设置
 */
public class FragmentSettings extends BaseBTFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Wraps menuItems itself, so clearing or refilling that list and then calling
	 * notifyDataSetChanged updates the ListView.
	 */
	private ItemAdapter adapter;

	private FrameLayout centerLayout;

	/**
	 * Holds the last switch row that ItemAdapter inflated, so loadMenuItems can enable or disable
	 * it; it stays null until a switch row has been drawn.
	 */
	private SwitchButton switchButton;

	/**
	 * The row whose switch flag mirrors settings.antiLock; CheckedListener matches rows against
	 * this exact object.
	 */
	private ItemInfo muteItem;

	// 菜单项列表
	private List<ItemInfo> menuItems = new ArrayList<ItemInfo>(7);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across calls; on reuse it is detached from its old parent
		// first, because a view cannot be added to a second parent.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = inflater.inflate(R.layout.fragment_settings, null);
			initViews(rootView);
		}
		return rootView;
	}

	private void initViews(View rootView) {
		ListView lv = (ListView) rootView.findViewById(R.id.listview);
		adapter = new ItemAdapter(menuItems, getActivity());
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		centerLayout = (FrameLayout) rootView.findViewById(R.id.center_layout);
		titleLayout = rootView.findViewById(R.id.title_layout);
		// The alert popup tells the user to put the lock into setup mode, and it stays up while
		// polling or retrying runs.
		popupView = LayoutInflater.from(getActivity()).inflate(
				R.layout.login01, null);
		// -2 is WRAP_CONTENT; non-focusable, so the screen underneath still receives key events
		// while it shows.
		alertPopup = new PopupWindow(popupView, -2, -2, false);
		alertPopup.setTouchable(true);
		alertPopup.setFocusable(false);
		alertPopup.setOutsideTouchable(true);
		alertInfo = (TextView) popupView.findViewById(R.id.tv_alert_info);
		alertLayout = popupView.findViewById(R.id.layout_alert);
		img_alert_icon = (ImageView) popupView
				.findViewById(R.id.img_alert_icon);
		btn_opendoor = (Button) popupView.findViewById(R.id.btn_opendoor);
		btn_opendoor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), OpenLockActivity.class));
			}
		});
		leftMenu = (TextView) rootView.findViewById(R.id.left_menu);
		leftMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onConnectClick();
			}
		});
		initPwdPopup();
		btn_disconnect = (Button) rootView.findViewById(R.id.btn_disconnect);
		btn_disconnect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onConnectClick();
			}
		});
	}

	/**
	 * Only updates the title button and the disconnect button; the test is the same "linked, or
	 * connected gateway" test that onConnectClick and onItemClick use.
	 */
	private void ensureConnected() {
		if (configManager.primaryDevice.linked || (configManager.primaryDevice.connected && configManager.primaryDevice
				.isStateFourOrFive())) {
			leftMenu.setText("设置完成");
			btn_disconnect.setVisibility(View.VISIBLE);
		} else {
			leftMenu.setText("连接");
			btn_disconnect.setVisibility(View.GONE);
		}
	}

	/**
	 * A linked device is torn down: the connection closes, the stored config is reloaded and the
	 * host activity switches to page 0. Otherwise the connection screen opens.
	 */
	private void onConnectClick() {
		if (configManager.primaryDevice.linked || (configManager.primaryDevice.connected && configManager.primaryDevice
				.isStateFourOrFive())) {
			ensureConnected();
			connectionManager.closeConnection();
			configManager.loadSkConfig();
			configManager.activity.switchTo(0);
		} else {
			startActivity(new Intent(getActivity(), ConnectionActivity.class));
		}
	}

	private EditText et_pwd1;

	private PopupWindow pwdPopup;

	private void initPwdPopup() {
		View loginUs = LayoutInflater.from(getActivity()).inflate(
				R.layout.gateway_login_pwd_pop_view, null);
		et_pwd1 = (EditText) loginUs.findViewById(R.id.edit_pwd1);
		View cancel = loginUs.findViewById(R.id.btn_cancel);
		View logBtn = loginUs.findViewById(R.id.btn_ok);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 取消
				pwdPopup.dismiss();

			}
		});
		logBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 登录
				String pwd = et_pwd1.getText().toString();
				sendPassword(pwd);
			}
		});
		// -1 is MATCH_PARENT, so the password popup covers the whole window; it is focusable so
		// the EditText can take input.
		pwdPopup = new PopupWindow(loginUs, -1, -1, false);
		pwdPopup.setTouchable(true);
		pwdPopup.setFocusable(true);
		pwdPopup.setOutsideTouchable(true);
	}

	/**
	 * Kept until a gateway reply with opcode 9 reports success; only then is it stored as the
	 * device's remote password.
	 */
	private String pendingPassword;

	private void sendPassword(String pwd) {
		// Length is checked before anything is sent. For example, 7 characters only shows an
		// alert, while 8 or 12 characters go on.
		if (pwd.length() < 8 || pwd.length() > 12) {
			super.showAlert("请输入8-12位密码");
			return;
		}
		pendingPassword = pwd;
		NamePacket name = new NamePacket();
		name.name = pwd;
		// The password is encrypted under a key that primaryDevice derives from that same
		// password, then sent as the nonce of an opcode 9 request.
		byte[] data = name.toBytes();
		byte[] key = configManager.primaryDevice.encryptRemotePwd(pwd);
		byte[] res = CryptoUtil.encrypt(data, key);

		ResponsePacket fetchHeader = new ResponsePacket();
		fetchHeader.opcode = 9;
		fetchHeader.nonce = res;
		// Records which kind of request is in flight, matching the opcode of the request.
		dialogType = 9;
		connectionManager.sendRequest(fetchHeader);
	}

	private View titleLayout;

	// 初始化菜单项
	private void loadMenuItems() {
		// Rebuilt from scratch on each call; the second argument logged as AdminId is lockMode.
		menuItems.clear();
		BleUtils.logFormat("lockType = %04X AdminId=%d",
				configManager.primaryDevice.deviceType, configManager.primaryDevice.lockMode);
		ItemInfo usersItem = new ItemInfo(R.drawable.user, "用户管理",
				new UserActivity());
		ItemInfo opendRecoItem = new ItemInfo(R.drawable.record, "开门记录",
				new OpenRecordActivity());
		ItemInfo pwdItem = new ItemInfo(R.drawable.kep, "开门密码",
				new PasswordActivity());
		ItemInfo batteryItem = new ItemInfo(R.drawable.battery, "电池电量",
				new BatteryActivity());
		ItemInfo warningItem = new ItemInfo(R.drawable.warn, "告警信息",
				new WarnActivity());

		// 视图类型 1：带开关的菜单项
		muteItem = new ItemInfo(R.drawable.mute, "智能反锁", 1);
		ItemInfo akeyItem = new ItemInfo(R.drawable.akey, "应急钥匙",
				new KeyActivity());
		ItemInfo adv2Item = new ItemInfo(R.drawable.adv, "高级设置",
				new AdvSetting2Activity());
		ItemInfo remoteItem = new ItemInfo(R.drawable.remote_local_setting,
				"远程管理/添加房源", new RemoteSettingsActivity());
		ItemInfo deviceRegItem = new ItemInfo(R.drawable.gateway, "设备注册",
				new DevRegActivity());
		menuItems.add(usersItem);
		menuItems.add(opendRecoItem);
		LockDevice device = new LockDevice();
		// An unpaired lock gets a new LockDevice: lockMode 1 and a 16-byte buffer whose first byte
		// is 1. It replaces configManager.primaryDevice, so the rest of this fragment reads it from then
		// on.
		if (configManager.primaryDevice.paired) {
			device = configManager.primaryDevice;
		} else {
			device.lockMode = 1;
			byte[] raw = new byte[16];
			raw[0] = 0x01;
			device.setRawData(raw);
			configManager.primaryDevice = device;
		}
		// The password row shows when the lock is not ready, or when it is in user range or rent
		// mode.
		if (!device.isLockReady() || device.isUserRange()
				|| device.isRentMode()) {
			menuItems.add(pwdItem);
		}
		menuItems.add(batteryItem);

		menuItems.add(warningItem);
		// isFlagOne devices get the mute row only for device type 8 with voice support, and the
		// user-range rows only when isUserRange. Other devices always get mute and emergency key.
		if (device.isFlagOne()) {
			if (device.deviceType == 8 && device.settings.lockInfo.hasVoice) {
				menuItems.add(muteItem);
			}
			if (device.isUserRange()) {
				if (!device.isRentMode()) {
					menuItems.add(adv2Item);
					menuItems.add(remoteItem);
				}

				menuItems.add(deviceRegItem);

			}
		} else {
			menuItems.add(muteItem);
			menuItems.add(akeyItem);
		}
		// The switch shows on when antiLock is 0 and off for any other value.
		LockSettings settings = device.settings;
		if (settings.antiLock == 0) {
			muteItem.flag = true;
		} else {
			muteItem.flag = false;
		}
		if (switchButton != null) {
			switchButton.setEnabled(settings.lockInfo.hasVoice);
		}

		// A gateway in state four or five replaces the whole lock menu. It gets device
		// registration, admin password and name rows, plus a Wi-Fi row only in state five.
		if (device.isStateFourOrFive()) {
			menuItems.clear();
			menuItems.add(deviceRegItem);
			menuItems.add(new ItemInfo(R.drawable.kep, "管理员密码设置", new GatewayPwdActivity()));
			menuItems.add(new ItemInfo(R.drawable.gateway, "网关名称", new GatewayNameActivity()));
			if (device.isStateFive()) {
				menuItems.add(new ItemInfo(R.drawable.pwd, "WIFI热点设置", new GatewayWifiPwdActivity()));
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A null or disconnected device always goes to the connection screen. A connected device
		// that is not linked (and is not a gateway) restarts polling instead of opening the item.
		if (configManager.primaryDevice == null || !configManager.primaryDevice.connected) {
			startActivity(new Intent(getActivity(), ConnectionActivity.class));
		} else if (configManager.primaryDevice.linked || (configManager.primaryDevice.connected && configManager.primaryDevice
				.isStateFourOrFive())) {
			configManager.userTouched = true;
			// Index 1 is the open-record row in the lock menu; in the gateway menu it is the
			// admin-password row, which also triggers this reset.
			if (position == 1) {
				configManager.resetRecords();
			}
			final ItemInfo ii = menuItems.get(position);
			if (ii.activity != null) {
				// ItemInfo holds an activity instance, but only its class is used to build the
				// Intent.
				startActivity(new Intent(getActivity(), ii.activity
						.getClass()));
			}
		} else {
			startPolling();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared so a remote-unlock flag set before the pause cannot fire on the first status
		// reply after resuming.
		pendingRemoteUnlock = false;
		ensureConnected();
		connectionManager.setResponseCallback(this);
		loadMenuItems();
		// The gateway path returns early, so key matching and polling below run only for locks.
		if (configManager.primaryDevice.connected && configManager.primaryDevice.isStateFourOrFive()) {
			// With no stored remote password, a fixed default is written, the key is rebuilt from
			// it and both records are saved.
			if (configManager.primaryDevice.remotePwd.isEmpty()) {
				configManager.primaryDevice.remotePwd = "123456789ABC";
				configManager.primaryDevice.buildKey();
				configManager.saveDevice(configManager.primaryDevice);
				configManager.saveRemotePassword(configManager.primaryDevice);
			}
			// An updated but unlinked gateway starts the KeyB exchange and asks for the admin
			// password. A gateway that is not updated has its password reset to the default and
			// the user is told it is not registered.
			if (configManager.primaryDevice.updated) {
				if (!configManager.primaryDevice.linked) {
					connectionManager.startKeyBExchange();
					if (!pwdPopup.isShowing()) {
						pwdPopup.showAtLocation(titleLayout, Gravity.CENTER, 0,
								0);
					}
				}
			} else {
                configManager.primaryDevice.remotePwd = "123456789ABC";
                configManager.primaryDevice.buildKey();
				configManager.saveDevice(configManager.primaryDevice);
				configManager.saveRemotePassword(configManager.primaryDevice);
				super.showAlert("网关设备未注册");
			}
			return;
		}
		// Runs before the linked check so the matching session field on primaryDevice is set
		// either way.
		boolean found = findMatchingKey();
		// A linked lock only needs a time request; the rest of the handshake is skipped.
		if (configManager.primaryDevice.linked) {
			connectionManager.sendRequest(new TimePacket());
		} else {
			updateAlertView(configManager.primaryDevice);
			if (configManager.primaryDevice.connected) {
				if (!alertPopup.isShowing()) {
					alertPopup.showAtLocation(titleLayout, Gravity.CENTER, 0, 0);
				}
				Logger.log("lockType = " + configManager.primaryDevice.deviceType);
				if (!configManager.primaryDevice.isLockReady()) {
					btn_opendoor.setVisibility(View.INVISIBLE);
				}
				// A matching authorization goes through the KeyB exchange, whose RandomKeyMessage
				// reply sends the session's request. Without one, the code polls until the user
				// puts the lock into setup mode.
				if (found) {
					connectionManager.startKeyBExchange();
				} else {
					startPolling();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		pendingRemoteUnlock = false;
		connectionManager.clearResponseCallback(this);
		stopPolling();
		// Cancels the start and retry tasks as well as polling, so none of them runs against a
		// fragment that is no longer the callback.
		handler.removeCallbacks(startTask);
		handler.removeCallbacks(retryTask);
		alertPopup.dismiss();
		pwdPopup.dismiss();
	}

	/**
	 * Start of the user-list fetch; the UserListPacket branch logs the time elapsed since it.
	 */
	private long authTime = 0;

	private TextView leftMenu;

	private ImageView img_alert_icon;

	private TextView alertInfo;

	private View alertLayout;

	private Button btn_opendoor;

	private Button btn_disconnect;

	/**
	 * Counts resends done by retryTask; reset to 0 each time a successful status reply arrives.
	 */
	private int retryCount = 0;

	/**
	 * Set when a RandomKeyMessage arrives for sessionH. The next non-zero status reply consumes it
	 * and starts BLE auth instead of polling again.
	 */
	private boolean pendingRemoteUnlock = false;

	private View popupView;

	private PopupWindow alertPopup;

	/**
	 * Only isFlagOne devices get a visible open-door button.
	 */
	private void updateAlertView(LockDevice device) {
		if (device.isFlagOne()) {
			btn_opendoor.setVisibility(View.VISIBLE);
		} else {
			btn_opendoor.setVisibility(View.INVISIBLE);
		}
		alertInfo.setText("请先在门锁上按设置键(或者*/取消键)\n然后按管理员指纹或密码进入设置");
		img_alert_icon.setImageResource(R.drawable.admin_avatar);
	}

	/**
	 * Password setup comes first; fingerprint setup opens only when a password already exists, and
	 * pendingMode is set to 1 before it opens.
	 */
	private void gotoAdminSetup() {
		if (!configManager.hasPassword) {
			Intent intent = new Intent(getActivity(), PasswordActivity.class);
			// NO_HISTORY keeps the setup screen out of the back stack once the user leaves it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		} else if (!configManager.hasFinger) {
			configManager.pendingMode = 0x01;
			Intent intent = new Intent(getActivity(), AdminFingerActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
	}

	private void addAdmin() {
		UserAccountFull admin = new UserAccountFull();
		// With a ready lock and adminReady set, the admin takes lockMode as its id and privilege
		// 4. Its name comes from sessionB's mobile number, or the login name if that is a phone
		// number, or "Admin" plus the id; lockMode 3 gives "Admin3". Otherwise the admin is id 1,
		// named "Admin", privilege 1.
		if (configManager.primaryDevice.isLockReady() && configManager.adminReady) {
			admin.userId = configManager.primaryDevice.lockMode;
			admin.privilege = 4;
			if (configManager.primaryDevice.sessionB != null) {
				admin.userName = configManager.primaryDevice.sessionB.userMobile;
			} else if (BleUtils.isPhoneNumber(configManager.skConfig.username)) {
				admin.userName = configManager.skConfig.username;
			} else {
				admin.userName = "Admin" + (int) admin.userId;
			}
			configManager.selectedUser = admin;
			configManager.adminPending = false;
		} else {
			admin.userId = 1;
			admin.userName = "Admin";
			admin.privilege = 1;
			configManager.selectedUser = admin;
			configManager.adminPending = false;
		}
		// The lock's reply comes back as an InfoMessage, which onMessageReceived handles.
		InfoMessage packet = new InfoMessage();
		packet.userId = admin.userId;
		packet.privilege = admin.privilege;
		packet.rights = admin.privilege;
		packet.userName = admin.userName;
		connectionManager.sendRequest(packet);
	}

	// 查询管理员
	private boolean queryAdminUser() {
		// Returns false for a null device, for lockMode 0, or when the send fails. Every false
		// result makes the PayloadPacket branch show the admin setup dialog.
		if (configManager.primaryDevice == null) {
			return false;
		}
		if (configManager.primaryDevice.lockMode != 0x00) {
			EntryPacket p = new EntryPacket();
			p.kind = (configManager.primaryDevice.lockMode);
			p.number = ("");
			return connectionManager.sendRequest(p);
		}

		return false;
	}

	/**
	 * Checks run in order and later ones overwrite the tip. With neither fingerprint nor password,
	 * the last check wins and the tip reads "未设置密码和指纹".
	 */
	private void showAdminSetupDialog() {
		if (!configManager.hasFinger) {
			configManager.setupTip = "请务必设置指纹，以免影响正常使用或应急开门";
		}
		if (!configManager.hasPassword) {
			configManager.setupTip = "未设置密码";
		}
		if (!configManager.hasFinger && !configManager.hasPassword) {
			configManager.setupTip = "未设置密码和指纹";
		}

		// With both credentials present, no dialog is shown and the user list is fetched instead.
		if (configManager.hasFinger && configManager.hasPassword) {
			authTime = System.currentTimeMillis();
			configManager.resetUsers();
			configManager.requestUserList();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(configManager.setupTip);
		builder.setTitle("提示");

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				gotoAdminSetup();
			}
		});
		AlertDialog d = builder.create();
		d.setCancelable(false);
		// The dialog cannot be cancelled. The listener consumes the search key and passes every
		// other key on; the only way out is the positive button.
		d.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		});
		d.show();
	}

	/**
	 * Returns true and fills one session field on the first authorization in deviceQueries that
	 * matches the lock's raw bytes and has not expired on the server clock.
	 */
	private boolean findMatchingKey() {
		if (configManager.primaryDevice == null) {
			return false;
		}
		String phone = configManager.skConfig.username;
		Calendar c = networkManager.serverClock;
		LockDevice device = configManager.primaryDevice;
		List<LockAuth> auths = configManager.deviceQueries;
		for (LockAuth a : auths) {
			byte[] lb1 = device.getRawData();
			byte[] lb2 = a.toLockBytes();
			// The bytes must match exactly, and stopTime equal to the server time still counts as
			// valid.
			if (Arrays.equals(lb1, lb2)
					&& a.stopTime.getTime() >= c.getTimeInMillis()) {
				// Kinds 1 and 5 also require the login name to match userMobile, ignoring case; on
				// a mismatch the loop goes on to later entries. Kinds not listed here are skipped.
				switch (a.authKind) {
				case 1:
					if (phone.equalsIgnoreCase(a.userMobile)) {
						device.sessionB = a;
						return true;
					}
					break;
				case 3:
					device.sessionD = a;
					return true;
				case 4:
					device.sessionE = a;
					return true;
				case 5:
					if (phone.equalsIgnoreCase(a.userMobile)) {
						device.sessionF = a;
						return true;
					}
					break;
				case 6:
					device.sessionC = a;
					return true;
				case 7:
					device.sessionG = a;
					return true;
				case 208:
					device.sessionH = a;
					return true;
				}
			}
		}
		return false;
	}

	private long startTime = System.currentTimeMillis();

	/**
	 * Once more than 3000 ms have passed since startTime, the lock is treated as an old model and
	 * polling starts. Until then the query is resent, and each send posts this task again 300 ms
	 * later.
	 */
	private Runnable startTask = new Runnable() {

		@Override
		public void run() {
			if (System.currentTimeMillis() - startTime > 3000) {
				Logger.log("是老款锁，不支持ReqLockInfo ");
				startPolling();
			} else {
				sendPollRequest();
			}
		}
	};

	/**
	 * Cleared by stopPolling and by an AckMessage, which makes pollTask's next run return without
	 * posting itself again.
	 */
	private boolean polling = false;
	private long lastPollTime = System.currentTimeMillis();

	/**
	 * Reposts itself every 2000 ms until the device links or polling is cleared. It sends a
	 * version request only when more than 2000 ms have passed since the last one.
	 */
	private Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			if (configManager.primaryDevice.linked) {
				return;
			} else if (!polling) {
				return;
			}
			// abs keeps a clock that jumped backwards from blocking refreshes for good.
			long time = Math.abs(System.currentTimeMillis() - lastPollTime);
			if (time > 2000) {
				refreshPollTime();
			}
			handler.postDelayed(pollTask, 2000);
		}
	};

	// 重发数据包，最多 8 次
	private Runnable retryTask = new Runnable() {
		@Override
		public void run() {
			// Each run checks whether the key exchange is done. Eight resends 300 ms apart, about
			// 2.4 s, are allowed before the failure alert shows.
			if (connectionManager.keyExchanged) {
				handler.removeCallbacks(retryTask);
				alertPopup.dismiss();
			} else if (retryCount < 8) {
				// The resend repeats the session request that requestInfo sent.
				connectionManager.requestInfo();
				handler.postDelayed(retryTask, 300);
				retryCount++;
			} else {
				handler.removeCallbacks(retryTask);
				alertPopup.dismiss();
				showAlert("获取智能锁信息失败，请重新连接");
			}
		}
	};

	/**
	 * Dismisses the alert popup only if it is showing.
	 */
	private Runnable dismissAlertTask = new Runnable() {
		@Override
		public void run() {
			if (alertPopup.isShowing()) {
				alertPopup.dismiss();
			}
		}
	};

	// 请求门锁信息
	private void sendPollRequest() {
		// Sends nothing while disconnected, and startTask is not posted either.
		if (!connectionManager.isConnected()) {
			return;
		}
		QueryObjectMessage msg = new QueryObjectMessage();
		msg.queryType = 10;
		connectionManager.sendRequest(msg);
		// Schedules the check that either resends or falls back to polling.
		handler.postDelayed(startTask, 300);
	}

	// 开始轮询
	private void startPolling() {
		// A linked device never needs polling; otherwise the alert popup stays visible while
		// polling runs.
		if (configManager.primaryDevice.linked) {
			return;
		}
		if (!alertPopup.isShowing()) {
			alertPopup.showAtLocation(titleLayout, Gravity.CENTER, 0, 0);
		}
		// The flag is set before refreshPollTime, which sends a version request only when polling
		// is true.
		polling = true;
		refreshPollTime();
		handler.postDelayed(pollTask, 2000);
	}

	private void stopPolling() {
		handler.removeCallbacks(pollTask);
		polling = false;
	}

	// 查询信息
	private void refreshPollTime() {
		// lastPollTime advances only while connected, so a disconnected device is retried on the
		// next pollTask run.
		if (configManager.primaryDevice == null) {
			return;
		}
		if (connectionManager.isConnected()) {
			lastPollTime = System.currentTimeMillis();
			if (polling) {
				connectionManager.requestVersion();
			}
		}
	}

	// 收到响应消息的处理
	@Override
	public void onMessageReceived(Message2 msg) {
		// Each reply type moves one step of the handshake forward; types not handled here are
		// ignored.
		if (msg instanceof DeviceStatusMessage) {
			DeviceStatusMessage info = (DeviceStatusMessage) msg;
			// resCode 0 means the lock accepted the link. The admin id it reports becomes
			// lockMode, and its password and fingerprint flags are kept for the setup dialog.
			if (info.resCode == 0x00) {
				Logger.log("ReqConn--->" + info.toString());
				configManager.primaryDevice.linked = true;
				stopPolling();
				Logger.log("连接成功，进入主界面，停止发送0x01请求");
				configManager.primaryDevice.lockMode = info.admin;
				configManager.saveDevice(configManager.primaryDevice, false);

				// 存储状态信息
				configManager.roomInfo = info;
				configManager.hasPassword = info.hasPassword;
				configManager.hasFinger = info.hasFinger;

				// keyExchanged is cleared before the info request so the retry task does not
				// dismiss the popup right away on a stale flag.
				retryCount = 0;
				connectionManager.keyExchanged = false;
				connectionManager.requestInfo();
				handler.postDelayed(retryTask, 300);
				ensureConnected();
			} else {
				// A non-zero reply after linking only stops polling. Before linking, it updates
				// the open-door button and either starts the pending BLE auth once or polls again.
				if (configManager.primaryDevice.linked) {
					stopPolling();
					return;
				}
				if (info.openDoor == 0) {
					btn_opendoor.setVisibility(View.INVISIBLE);
				} else {
					btn_opendoor.setVisibility(View.VISIBLE);
				}
				if (pendingRemoteUnlock) {
					pendingRemoteUnlock = false;
					connectionManager.startBleAuth();
				} else {
					refreshPollTime();
				}
				return;
			}
		} else if (msg instanceof AckMessage) {
			// Marks the device unlinked; pollTask stops on its next run because polling is false.
			polling = false;
			Logger.log("TAB1 NetErrorBTRequest 蓝牙锁断开连接");
			configManager.primaryDevice.linked = false;
		} else if (msg instanceof DataPacket) {
			// The info reply arrived, so the resend loop stops and settings are requested next.
			handler.removeCallbacks(retryTask);
			connectionManager.requestSettings();
		} else if (msg instanceof PayloadPacket) {
			// Settings arrived. The menu is rebuilt from them, then the admin lookup runs, or the
			// setup dialog shows when the lookup was not sent.
			loadMenuItems();
			alertPopup.dismiss();

			// Only applied when auto open is on in the lock config; the bound device is saved in
			// both cases.
			if (configManager.lockConfig.autoOpen) {
				configManager.primaryDevice.locked = true;
				configManager.primaryDevice.visible = true;
			}
			configManager.saveBoundDevice();
			if (!queryAdminUser()) {
				showAdminSetupDialog();
			}

		} else if (msg instanceof TokenPacket) {
			// 不处理
		} else if (msg instanceof EntryPacket) {
			EntryPacket p = (EntryPacket) msg;
			// An existing admin is taken to have both credentials. The sessionB authorization is
			// marked used on the server before the user list is fetched.
			if (p.hasEntry) {
				BleUtils.logMessage("存在用户" + (int) p.entry.userId);
				configManager.adminReady = false;
				configManager.hasPassword = true;
				configManager.hasFinger = true;
				markKeyUsed();
				authTime = System.currentTimeMillis();
				configManager.resetUsers();
				configManager.requestUserList();
			} else {
				// No admin on the lock: one is created, and the dialog asks for any missing
				// credentials.
				BleUtils.logMessage("不存在用户");
				addAdmin();
				showAdminSetupDialog();
			}
		} else if (msg instanceof InfoMessage) {
			InfoMessage setUserMsg = (InfoMessage) msg;
			// After the admin is added, a sessionB authorization gets that user's id and an auth
			// request is sent.
			if (setUserMsg.success) {
				configManager.adminReady = false;
				BleUtils.logMessage("新增租客管理员成功");
				if (configManager.primaryDevice.sessionB != null) {
					configManager.primaryDevice.setUserId(configManager.selectedUser.userId);
					connectionManager.sendAuthRequest(configManager.primaryDevice);
				}
			} else {
				super.showAlert("新增租客管理员失败");
			}
		} else if (msg instanceof ModePacket2) {
			ModePacket2 setting = (ModePacket2) msg;
			// 0x01 means the anti-lock switch change was applied; the message text depends on the
			// switch's new state.
			if (setting.value == 0x01) {
				super.showAlertWithTitle("设置成功",
						configManager.lockStatus.lockInfo.getVoiceString(muteItem.flag));
			} else {
				super.showAlert("设置失败");
			}
		} else if (msg instanceof UserListPacket) {
			UserListPacket list = (UserListPacket) msg;
			// onUserListResponse returns true once all users have arrived, and lock info is
			// requested only then.
			if (configManager.onUserListResponse(list)) {
				Logger.log("已经获取全部用户");
				Logger.log("获取所有用户的时间毫秒 " + (System.currentTimeMillis() - authTime));
				connectionManager.requestLockInfo();
			}
		} else if (msg instanceof QueryObjectMessage) {
			// 不处理
		} else if (msg instanceof RandomKeyMessage) {
			// Only the first non-null session is served, in the order C, H, B, D, E, F, G. For
			// example, with both sessionB and sessionD set, only the admin auth is sent.
			BleUtils.logMessage("获取动态码KeyB成功");
			if (configManager.primaryDevice.sessionC != null) {
				dialogType = 6;
				sendDeleteUser();
			} else if (configManager.primaryDevice.sessionH != null) {
				dialogType = 208;
				pendingRemoteUnlock = true;
				connectionManager.requestVersion();
			} else if (configManager.primaryDevice.sessionB != null) {
				dialogType = 1;
				sendAdminAuth();
			} else if (configManager.primaryDevice.sessionD != null) {
				dialogType = 3;
				sendRemoteSync();
			} else if (configManager.primaryDevice.sessionE != null) {
				dialogType = 4;
				sendFingerAuth();
			} else if (configManager.primaryDevice.sessionF != null) {
				dialogType = 5;
				sendRemoteLogin();
			} else if (configManager.primaryDevice.sessionG != null) {
				dialogType = 7;
				sendExpireSetting();
			}
		} else if (msg instanceof ResponsePacket) {
			handleRemoteResult((ResponsePacket) msg);
		} else if (msg instanceof KeyMessage) {
			// The sessionH auth data is decoded as UTF-8 with NUL characters removed and sent as
			// the BLE unlock password.
			if (configManager.primaryDevice.sessionH != null) {
				String pwd = ByteUtils.decodeString(
						configManager.primaryDevice.sessionH.authData, "utf-8").replace(
						"\0", "");
				connectionManager.sendBlePassword(pwd);
			}
		} else if (msg instanceof EncryptedTimeMessage) {
			EncryptedTimeMessage r = (EncryptedTimeMessage) msg;
			pendingRemoteUnlock = false;
			// Flag 0 means the phone unlock password was accepted. Any other value reports
			// sessionH to the server with status 255 and clears it locally; polling restarts in
			// both cases.
			if (r.flag == 0x00) {
				BleUtils.logMessage("手机开门密码正确");
			} else {
				BleUtils.logMessage("手机开门密码错误,ResCode = " + (int) r.flag);
				if (configManager.primaryDevice.sessionH != null) {
					networkManager.updateRoomAuth(configManager.primaryDevice.sessionH,
							configManager.primaryDevice.deviceTime, 255);
					configManager.primaryDevice.sessionH = null;
				}

			}
			startPolling();
		}
	}

	/**
	 * Each send method wraps its session's authData as the nonce, uses the opcode that equals the
	 * session's auth kind, and does nothing when the session is null.
	 */
	private void sendAdminAuth() {
		if (configManager.primaryDevice.sessionB != null) {
			ResponsePacket b = new ResponsePacket();
			b.opcode = 1;
			b.nonce = configManager.primaryDevice.sessionB.authData;
			connectionManager.sendRequest(b);
		}
	}

	private void sendRemoteSync() {
		if (configManager.primaryDevice.sessionD != null) {
			ResponsePacket b = new ResponsePacket();
			b.opcode = 3;
			b.nonce = configManager.primaryDevice.sessionD.authData;
			// Only the time sync carries a timestamp, taken from the server clock.
			b.timestamp = networkManager.serverClock.getTime();
			connectionManager.sendRequest(b);
		}
	}

	private void sendFingerAuth() {
		if (configManager.primaryDevice.sessionE != null) {
			ResponsePacket b = new ResponsePacket();
			b.opcode = 4;
			b.nonce = configManager.primaryDevice.sessionE.authData;
			connectionManager.sendRequest(b);
		}
	}

	private void sendRemoteLogin() {
		if (configManager.primaryDevice.sessionF != null) {
			ResponsePacket b = new ResponsePacket();
			b.opcode = 5;
			b.nonce = configManager.primaryDevice.sessionF.authData;
			connectionManager.sendRequest(b);
		}
	}

	private void sendDeleteUser() {
		if (configManager.primaryDevice.sessionC != null) {
			ResponsePacket b = new ResponsePacket();
			b.opcode = 6;
			b.nonce = configManager.primaryDevice.sessionC.authData;
			connectionManager.sendRequest(b);
		}
	}

	private void sendExpireSetting() {
		if (configManager.primaryDevice.sessionG != null) {
			ResponsePacket b = new ResponsePacket();
			b.opcode = 7;
			b.nonce = configManager.primaryDevice.sessionG.authData;
			connectionManager.sendRequest(b);
		}
	}

	/**
	 * resultCode 0x05 means success for every opcode handled here. Error codes print as two hex
	 * digits, so a byte of -1 shows as "0xFF".
	 */
	private void handleRemoteResult(ResponsePacket r) {
		BleUtils.logMessage("r.remoteType = " + r.opcode + " r.RCode = "
				+ (int) r.resultCode);
		switch (r.opcode) {
		case 0:
			showAuthInvalidDialog(r.resultCode);
			break;
		case 1:
			// A successful admin login marks the device linked, sets adminReady and saves the
			// login name as a privilege 4 user. It then stops polling and requests info so the
			// handshake continues.
			if (r.resultCode == 0x05) {
				BleUtils.logMessage("远程授权租客管理员登录成功 ID = " + (int) r.statusRecord.userId);
				configManager.needRelogin = false;
				configManager.roomInfo = new DeviceStatusMessage();
				configManager.roomInfo.admin = r.statusRecord.userId;
				configManager.primaryDevice.lockMode = r.statusRecord.userId;
				configManager.primaryDevice.errorCode = r.statusRecord.userId;
				configManager.primaryDevice.linked = true;
				configManager.roomInfo.hasPassword = true;
				configManager.hasPassword = true;
				configManager.hasFinger = false;
				configManager.adminReady = true;
				configManager.saveBoundDevice();

				UserAccountFull account = new UserAccountFull();
				account.userId = r.statusRecord.userId;
				account.userName = configManager.skConfig.username;
				account.privilege = 4;
				configManager.saveUser(account);
				stopPolling();
				connectionManager.requestInfo();
				loadMenuItems();
				ensureConnected();

			} else {
				super.showAlertWithTitle("租客管理员登录失败", String.format("错误码0x%02X",
						r.resultCode));
			}
			break;
		case 2:
			if (r.resultCode == 0x05) {
				startPolling();
				BleUtils.logMessage("远程授权开门成功");

			} else {
				super.showAlertWithTitle("远程授权开门失败", String.format("错误码0x%02X",
						r.resultCode));
			}

			break;
		// Opcodes 3, 4, 5 and 7 report their session to the server with status 255 and clear it
		// before the result is checked, so this happens on failure as well.
		case 3:
			if (configManager.primaryDevice.sessionD != null) {
				networkManager.updateRoomAuth(configManager.primaryDevice.sessionD,
						configManager.primaryDevice.deviceTime, 255);
				configManager.primaryDevice.sessionD = null;
			}
			if (r.resultCode == 0x05) {
				BleUtils.logMessage("远程同步时间成功");
				startPolling();

			} else {
				super.showAlertWithTitle("远程同步时间失败", String.format("错误码0x%02X",
						r.resultCode));
			}
			break;
		case 4:
			if (configManager.primaryDevice.sessionE != null) {
				networkManager.updateRoomAuth(configManager.primaryDevice.sessionE,
						configManager.primaryDevice.deviceTime, 255);
				configManager.primaryDevice.sessionE = null;
			}
			if (r.resultCode == 0x05) {
				startPolling();
				BleUtils.logMessage("远程指纹授权成功");
			} else {
				super.showAlertWithTitle("远程指纹授权失败", String.format("错误码0x%02X",
						r.resultCode));
			}
			break;
		case 5:
			if (configManager.primaryDevice.sessionF != null) {
				networkManager.updateRoomAuth(configManager.primaryDevice.sessionF,
						configManager.primaryDevice.deviceTime, 255);
				configManager.primaryDevice.sessionF = null;
			}

			if (r.resultCode == 0x05) {
				BleUtils.logMessage("远程授权到登录状态");
				configManager.roomInfo = new DeviceStatusMessage();
				configManager.roomInfo.admin = r.passwordRecord.userId;
				configManager.roomInfo.hasPassword = true;
				configManager.roomInfo.hasFinger = true;
				configManager.roomInfo.ownerCode = true;
				configManager.primaryDevice.lockMode = r.passwordRecord.userId;
				configManager.primaryDevice.linked = true;
				configManager.saveBoundDevice();
				stopPolling();
				connectionManager.requestInfo();
			} else {
				super.showAlertWithTitle("远程登录失败", String.format("错误码0x%02X",
						r.resultCode));
			}
			break;
		case 6:
			// Opcode 6 clears sessionC only on success, then matches again in case another
			// authorization applies.
			if (r.resultCode == 0x05) {
				if (configManager.primaryDevice.sessionC != null) {
					networkManager.updateRoomAuth(configManager.primaryDevice.sessionC,
							configManager.primaryDevice.deviceTime, 255);
					configManager.primaryDevice.sessionC = null;
				}
				BleUtils.logMessage("远程删除用户成功");
				if (findMatchingKey()) {
					connectionManager.startKeyBExchange();
				} else {
					startPolling();
				}
			} else if (r.resultCode == 0x08) {
				// 0x08 means the lock is still deleting. The same request is sent again after 1000
				// ms and repeats for as long as 0x08 comes back.
				BleUtils.logMessage("门锁正在删除用户 0x08");
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						sendDeleteUser();
					}
				}, 1000);
			} else {
				super.showAlertWithTitle("远程删除用户失败", String.format("错误码0x%02X",
						r.resultCode));
			}
			break;
		case 7:
			if (configManager.primaryDevice.sessionG != null) {
				networkManager.updateRoomAuth(configManager.primaryDevice.sessionG,
						configManager.primaryDevice.deviceTime, 255);
				configManager.primaryDevice.sessionG = null;
			}
			if (r.resultCode == 0x05) {
				BleUtils.logMessage("门锁使用期限设置成功");
			} else {
				super.showAlertWithTitle("门锁使用期限设置失败", String.format("错误码0x%02X",
						r.resultCode));
			}
			break;
		case 9:
            if (r.resultCode == 0x05) {
            	// The password typed in sendPassword is stored only now that the gateway has
            	// accepted it. The key is rebuilt from it and the server is told the user holds a
            	// grant.
            	configManager.primaryDevice.remotePwd = pendingPassword;
            	configManager.primaryDevice.linked = true;
            	configManager.primaryDevice.buildKey();
            	configManager.saveRemotePassword(configManager.primaryDevice);
            	configManager.saveDevice(configManager.primaryDevice);
            	pwdPopup.dismiss();
            	String username = configManager.skConfig.username;
	            networkManager.addGrant(configManager.primaryDevice, username);
	            networkManager.requestUserInfo();
			} else {
				super.showAlertWithTitle("密码错误", String.format("错误码0x%02X", r.resultCode));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shown for opcode 0. "Delete" calls dismissPendingDialog and then matches keys again; "Retry"
	 * restarts the KeyB exchange directly.
	 */
	private void showAuthInvalidDialog(byte resultCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(String.format("授权已失效，错误码0x%02X", resultCode));
		builder.setMessage("如果连续出现，则授权可能已经失效，可以删除");
		builder.setPositiveButton("删除授权", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				dismissPendingDialog();
				if (findMatchingKey()) {
					connectionManager.startKeyBExchange();
				} else {
					startPolling();
				}
			}
		});
		builder.setNegativeButton("重试", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				connectionManager.startKeyBExchange();
			}
		});
		AlertDialog d = builder.create();
		d.show();
	}

	/**
	 * Runs only while sessionB's status is 0. It reports status 1 to the server and then writes 1
	 * into sessionB and into the first deviceQueries entry with the same roomAuthId.
	 */
	private void markKeyUsed() {
		if (configManager.primaryDevice.sessionB != null
				&& configManager.primaryDevice.sessionB.status == 0) {
			networkManager.updateRoomAuth(configManager.primaryDevice.sessionB,
					configManager.primaryDevice.deviceTime, 0x01);
			configManager.primaryDevice.sessionB.status = 0x01;

			for (LockAuth auth : configManager.deviceQueries) {
				if (auth.roomAuthId == configManager.primaryDevice.sessionB.roomAuthId) {
					auth.status = 0x01;
					break;
				}
			}
		}
	}

	/**
	 * Serves two row layouts. The view type comes from ItemInfo.value, which must be 0 or 1
	 * because getViewTypeCount returns 2.
	 */
	class ItemAdapter extends BaseAdapter {
		private List<ItemInfo> items;
		private Context context;

		public ItemAdapter(List<ItemInfo> items, Context context) {
			this.items = items;
			this.context = context;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position).value;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemInfo item = items.get(position);
			int type = getItemViewType(position);
			if (type == 1) {
				SwitchViewHolder holder;
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(
							R.layout.setting_listview_item2, null);
					holder = new SwitchViewHolder();
					holder.iconView = (ImageView) convertView
							.findViewById(R.id.img);
					holder.titleView = (TextView) convertView
							.findViewById(R.id.tv);
					holder.switchButton = (SwitchButton) convertView
							.findViewById(R.id.arrow);
					// Keeps a reference to the switch for loadMenuItems; only the switch row
					// inflated most recently is held.
					switchButton = holder.switchButton;
					convertView.setTag(holder);
				} else {
					holder = (SwitchViewHolder) convertView.getTag();
				}
				holder.iconView.setImageResource(item.code);
				holder.titleView.setText(item.label);
				if (holder.switchButton != null) {
					// The state is set without firing an event, so redrawing a row never sends a
					// command. A fresh listener then binds the row's current position.
					holder.switchButton.setCheckedNoEvent(item.flag);
					CheckedListener listener = new CheckedListener(position);
					holder.switchButton.setOnCheckedChangeListener(listener);
				}

			} else {
				SwitchViewHolder holder;
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(
							R.layout.setting_listview_item, null);
					holder = new SwitchViewHolder();
					holder.iconView = (ImageView) convertView
							.findViewById(R.id.img);
					holder.titleView = (TextView) convertView
							.findViewById(R.id.tv);
					convertView.setTag(holder);
				} else {
					holder = (SwitchViewHolder) convertView.getTag();
				}
				holder.iconView.setImageResource(item.code);
				holder.titleView.setText(item.label);

			}
			return convertView;
		}
	}

	/**
	 * Bound to a list position rather than an item, so it checks at change time which item that
	 * position holds.
	 */
	class CheckedListener implements CompoundButton.OnCheckedChangeListener {

		public int position = -1;

		public CheckedListener(int position) {
			this.position = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Only the row holding muteItem reacts. It lands at index 5 when the password row is
			// added and at index 4 without it.
			if (menuItems.get(position) == muteItem) {
				muteItem.flag = isChecked;
				connectionManager.setLockEnabled(isChecked);
			}
		}
	}

}
