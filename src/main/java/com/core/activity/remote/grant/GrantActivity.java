/*
 * Screen for granting a guest access to the primary lock. It collects a phone number, a name, a
 * validity window and, for kind-C locks on a new grant, an 8 to 12 character door password.
 * onResume fills the form from defaults, from a picked contact or from app.defaultUserItem. submit
 * validates the input, encrypts a grant command with the lock's keyC and asks netManager to create
 * the grant; it may also push the command through a gateway device or straight to the lock.
 * Replies arrive in onPacket, where a success acknowledgement can persist the guest into the
 * lock's key slots, send the grant to room mobiles and close the screen. Subclasses change the
 * date pattern, the pickers, submit and the persistence hooks.
 */
package com.core.activity.remote.grant;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseNetActivity;
import com.core.activity.setting.ContactListActivity;
import com.core.widget.UIEditText;

import java.util.Calendar;
import java.util.Date;

import unnamed.BleUtils;
import unnamed.ByteUtils;
import unnamed.CardholderRecord;
import unnamed.CryptoUtil;
import unnamed.DatePicker;
import unnamed.DeviceInfoCommand;
import unnamed.DeviceTimeCommand;
import unnamed.HeartbeatAck;
import unnamed.LockAuth;
import unnamed.LockDevice;
import unnamed.LoginPacket;
import unnamed.OleDateUtils;
import unnamed.PayloadCodec;
import unnamed.RoomInfo2;
import unnamed.SecureSessionPacket;
import unnamed.StringSendPacket;
import unnamed.TextUtils2;
import unnamed.VirtualCard;

/**
 * 授权
 *
 */
public class GrantActivity extends BaseNetActivity implements View.OnClickListener {

	protected TextView titleView;
	protected TextView phoneLabel;
	protected TextView nameLabel;
	protected TextView startLabel;
	protected TextView endLabel;

	protected TextView startDateView;
	protected TextView endDateView;
	protected UIEditText phoneEdit;
	protected EditText nameEdit;
	protected EditText lockPwdEdit;
	/**
	 * Date-only pickers for the start and end fields; GrantPhoneActivity turns the time on. Each
	 * pick is written back as text in getDatePattern() format.
	 */
	protected DatePicker startPicker;
	protected DatePicker endPicker;
	protected View endDateLayout;
	protected View lockPwdLayout;
	/**
	 * Set by netManager.createGrant in submit. onPacket passes it to sendGrantKeys after a version
	 * 7 success, and sendGrantKeys returns at once while it is null.
	 */
	protected LockAuth grantRequest;

	/**
	 * Last command built by the base submit; persistGrant does nothing while it is null.
	 */
	private DeviceTimeCommand grantInfo;

	/**
	 * Binds the views and listeners. The date fields hold formatted text, not Date objects, and
	 * getStartDate and getEndDate parse that text back, so every writer must format with the same
	 * getDatePattern().
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grant);

		titleView = (TextView) findViewById(R.id.title);
		phoneLabel = (TextView) findViewById(R.id.tv_info_phone);
		nameLabel = (TextView) findViewById(R.id.tv_info_name);
		startLabel = (TextView) findViewById(R.id.tv_info_start);
		endLabel = (TextView) findViewById(R.id.tv_info_end);

		endDateLayout = findViewById(R.id.layout_end_date);
		lockPwdLayout = findViewById(R.id.layout_lock_pwd);
		lockPwdEdit = (EditText) findViewById(R.id.edit_lock_pwd);

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.tv_right_menu).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.img_people).setOnClickListener(this);

		startDateView = (TextView) findViewById(R.id.tv_start);
		endDateView = (TextView) findViewById(R.id.tv_end);
		startDateView.setOnClickListener(this);
		endDateView.setOnClickListener(this);

		this.phoneEdit = (UIEditText) findViewById(R.id.edit_phone);
		this.nameEdit = (EditText) findViewById(R.id.edit_name);

		this.startPicker = new DatePicker(this);
		startPicker.setShowTime(false);
		startPicker.setOnPickedListener(new DatePicker.OnPickedListener() {
			@Override
			public void onPicked(Calendar c) {
				startDateView.setText(OleDateUtils.formatDate(c.getTime(), getDatePattern()));
			}
		});

		endPicker = new DatePicker(this);
		endPicker.setShowTime(false);
		endPicker.setOnPickedListener(new DatePicker.OnPickedListener() {
			@Override
			public void onPicked(Calendar c) {
				endDateView.setText(OleDateUtils.formatDate(c.getTime(), getDatePattern()));
			}
		});

		// When typing of the phone number finishes, onPhoneComposed looks up an existing guest and
		// asks the server for the name.
		this.phoneEdit.setOnFinishComposingListener(new UIEditText.OnFinishComposingListener() {
			@Override
			public void onFinishComposing() {
				onPhoneComposed(phoneEdit.getText().toString());
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reset on every resume; onPacket sets it to true after a version 7 success
		// acknowledgement.
		app.grantDone = false;

		// While editing, the phone field is locked and no door password is asked for, which
		// matches submit, where the password length is checked only for kind-C locks on a new
		// grant.
		if (app.isEditing) {
			phoneEdit.setFocusable(false);
			phoneEdit.setClickable(false);
			phoneEdit.setFocusableInTouchMode(false);
			lockPwdLayout.setVisibility(View.GONE);
		} else {
			phoneEdit.setFocusable(true);
			phoneEdit.setClickable(true);
			phoneEdit.setFocusableInTouchMode(true);

			if (app.primaryDevice.isKindC()) {
				lockPwdLayout.setVisibility(View.VISIBLE);
			} else {
				lockPwdLayout.setVisibility(View.GONE);
			}
		}

		// Default window runs from 30 minutes ago to one month ahead. With the base pattern only
		// the date shows, so opening the screen at 00:10 puts the previous day in the start field.
		// The steps below may overwrite both fields.
		Date start = OleDateUtils.addMinutes(new Date(), -30);
		Date end = OleDateUtils.addMonths(new Date(), 1);
		startDateView.setText(OleDateUtils.formatDate(start, getDatePattern()));
		endDateView.setText(OleDateUtils.formatDate(end, getDatePattern()));

		// A contact chosen in ContactListActivity (img_people sets contactPicked) takes priority
		// over saved data. The flag is cleared so that the next resume falls back to
		// loadSavedInfo.
		if (app.currentContact != null && app.contactPicked) {
			app.contactPicked = false;
			String phone = app.currentContact.getPhone();
			phoneEdit.setText(phone);
			nameEdit.setText(app.currentContact.getName());
			this.loadGuestByPhone(phone);
		} else {
			this.loadSavedInfo();
		}
	}

	/**
	 * Overwrites the default dates, name and phone with those of app.defaultUserItem when it is
	 * set; with a null item the values from onResume remain.
	 */
	protected void loadSavedInfo() {
		if (app.defaultUserItem != null) {
			CardholderRecord it = app.defaultUserItem;
			startDateView.setText(OleDateUtils.formatDate(it.validFrom, getDatePattern()));
			endDateView.setText(OleDateUtils.formatDate(it.validTo, getDatePattern()));

			nameEdit.setText(it.name);
			phoneEdit.setText(it.phone);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.tv_start:
				this.showStartPicker();
				break;

			case R.id.tv_end:
				this.showEndPicker();
				break;

			case R.id.tv_right_menu:
			case R.id.btn_ok:
				submit();
				break;

			case R.id.btn_back:
			case R.id.back:
				finish();
				break;

			// Picking a contact is refused while editing, because the phone field is locked in
			// that state. Otherwise the flag tells onResume to fill the form from
			// app.currentContact on return.
			case R.id.img_people:
				if (app.isEditing) {
					super.showTipDialog("编辑状态，不能修改手机号码");
					return;
				}
				app.contactPicked = true;
				app.currentContact = null;
				startActivity(new Intent(this, ContactListActivity.class));
				break;
		}
	}

	/**
	 * 确定授权
	 */
	protected void submit() {
		// 验证电话号码
		final String phone = this.phoneEdit.getText().toString();
		final String name = this.nameEdit.getText().toString();
		// Checks run in order and stop at the first failure: phone format, then a non-empty name,
		// then start not after end, then the kind-C password length. Equal start and end pass.
		if (!BleUtils.isPhoneNumber(phone)) {
			super.showTip("请输入手机号码");
			return;
		}
		if (name.length() == 0) {
			super.showTip("请输入姓名");
			return;
		}

		// Both times are parsed from the displayed text with getDatePattern(); a subclass may add
		// a time part.
		final Date startTime = getStartDate();
		final Date endTime = getEndDate();
		if (startTime.getTime() > endTime.getTime()) {
			super.showTip("开始时间不能晚于结束时间");
			return;
		}

		final LockDevice lock = app.primaryDevice;
		if (lock.isKindC() && !app.isEditing) {
			if (lockPwdEdit.getText().length() < 8 || lockPwdEdit.getText().length() > 12) {
				super.showTipDialog("开门密码必须为8-12位");
				return;
			}
		}

		// app.defaultUserItem must already be set. persistGrant later stores this value at keySlots[userId -
		// 1], so it has to be at least 1.
		final byte userId = app.defaultUserItem.userId;
		// The command carries the user slot, mode 4, the lock's rent mode and buffer days, and the
		// validity window. Both of its time fields are set to now, and name holds the phone
		// number.
		DeviceTimeCommand grantRequest = new DeviceTimeCommand();
		grantRequest.deviceType = userId;
		grantRequest.mode = 4;
		grantRequest.param1 = lock.settings.rentMode;
		grantRequest.param2 = lock.settings.bufferDays;
		grantRequest.startDate = startTime;
		grantRequest.endDate = endTime;
		grantRequest.startTime = new Date();
		grantRequest.endTime = new Date();
		grantRequest.name = phone;
		// This is kept for persistGrant, which copies it into the guest record when an
		// acknowledgement with version 7 and subCode 1 arrives.
		grantInfo = grantRequest;

		// Encrypted once with the lock's keyC, then reused both for the server grant and for the
		// gateway packet below.
		final byte[] cipherData = CryptoUtil.encrypt(grantRequest.toBytes(), lock.keyC);

		this.grantRequest = netManager.createGrant(
				lock, cipherData, 1, name, phone, startTime, endTime);

		// When editing a guest that has a card number, the room authorisation for that card is
		// updated as well.
		if (app.defaultUserItem.cardNo > 0 && app.isEditing) {
			netManager.sendRoomAuthUpdate(app.defaultUserItem.cardNo, lock.lockMode, 0);
		}
		// Earlier records for this phone are removed both locally and on the lock.
		netManager.removeGuestLocal(phone);
		netManager.removeGuestOnDevice(lock, phone);

		// The gateway path runs only while editing, and only when a download code and a virtual
		// card are both stored.
		final byte[] uidData = app.storage.loadDownloadCode();
		final VirtualCard card = app.storage.loadCard();
		if (uidData != null && card != null && app.isEditing) {
			// 查找可转发到该锁的设备编号
			long gatewaySession = 0;
			{
				// Without the default-device option, the first device in state four or five whose
				// key store holds this lock's UUID, compared ignoring case, is used. With it, the
				// primary device's number is used. A result of 0 means no gateway, and nothing is
				// sent.
				if (!app.useDefaultDevice) {
					for (LockDevice item : app.devices) {
						if (item.isStateFourOrFive() && item.keyStore.findKeyIgnoreCase(lock.deviceUuid) != null) {
							gatewaySession = item.getDeviceNo();
							break;
						}
					}
				} else {
					gatewaySession = app.primaryDevice.getDeviceNo();
				}
			}

			if (gatewaySession != 0) {
				// 发送到网关，授权锁
				final SecureSessionPacket out = new SecureSessionPacket();
				out.sessionId = gatewaySession;
				out.token = app.primaryDevice.getRawData();
				out.sessionKey = uidData;
				out.card = card;
				out.serverSalt = card.rawData;
				out.simCardNo = app.skConfig.mobile;
				out.timestamp = netManager.getServerTime();
				out.status = 2;
				out.payload = cipherData;
				netManager.send(out);
			}
		}

		// Kind-C locks also receive the grant directly. Editing sends message 2: the
		// DeviceTimeCommand bytes plus 32 zero bytes. A new grant sends message 5: a
		// DeviceInfoCommand that also holds the name and door password, plus 16 zero bytes. Both
		// are encrypted with keyC and prefixed by the bytes 0 and the message number.
		if (lock.isKindC()) {
			if (app.isEditing) {
				byte[] _secret = ByteUtils.concat(grantRequest.toBytes(), new byte[32]);
				_secret = CryptoUtil.encrypt(_secret, lock.keyC);
				byte[] _payload = ByteUtils.concat(new byte[]{0, 2}, _secret);
				netManager.sendToDevice(lock, _payload);
			} else {
				DeviceInfoCommand deviceInfoCommand = new DeviceInfoCommand();
				deviceInfoCommand.flag = userId;
				deviceInfoCommand.level = 4;
				deviceInfoCommand.count = lock.settings.rentMode;
				deviceInfoCommand.reserved = lock.settings.bufferDays;
				deviceInfoCommand.startDate = startTime;
				deviceInfoCommand.endDate = endTime;
				deviceInfoCommand.name = phone;
				deviceInfoCommand.code = name;
				deviceInfoCommand.description = lockPwdEdit.getText().toString();
				BleUtils.logMessage("租客开门密码--->" + "******");
				byte[] _secret = ByteUtils.concat(deviceInfoCommand.toBytes(), new byte[16]);
				_secret = CryptoUtil.encrypt(_secret, lock.keyC);
				// 5号消息
				byte[] _payload = ByteUtils.concat(new byte[]{0, 5}, _secret);
				netManager.sendToDevice(lock, _payload);
			}
		}

	}

	/**
	 * Reparses the start field; in this class the text is always written with the same
	 * getDatePattern().
	 */
	protected Date getStartDate() {
		String s = startDateView.getText().toString();
		return TextUtils2.parseDate(s, getDatePattern());
	}

	protected Date getEndDate() {
		String s = endDateView.getText().toString();
		return TextUtils2.parseDate(s, getDatePattern());
	}

	/**
	 * Opens the picker at the value currently shown in the field.
	 */
	protected void showStartPicker() {
		startPicker.setDate(getStartDate());
		startPicker.show();
	}

	protected void showEndPicker() {
		endPicker.setDate(getEndDate());
		endPicker.show();
	}

	/**
	 * No-op here; GrantHotelActivity overrides it to show the day count.
	 */
	protected void updateDayCount() {}

	/**
	 * Ignored unless the text is a valid phone number. The name reply arrives as a
	 * StringSendPacket, and onPacket fills nameEdit only when its payload is non-null.
	 */
	private void onPhoneComposed(String phone) {
		if (!BleUtils.isPhoneNumber(phone)) {
			return;
		}
		// 根据手机号码查找已有的租客记录
		this.loadGuestByPhone(phone);

		// 请求该手机号码对应的姓名
		StringSendPacket packet = new StringSendPacket();
		packet.text = phone;
		netManager.send(packet);
	}

	/**
	 * app.defaultUserItem is replaced only on a match; with no match the previous guest stays.
	 */
	protected void loadGuestByPhone(String phone) {
		CardholderRecord rec = app.primaryDevice.findSlotByName(phone);
		if (rec != null) {
			app.defaultUserItem = rec;
		}
	}

	/**
	 * A HeartbeatAck with version 7 persists for subCode 1, sends keys and closes the screen. 0x11
	 * closes the screen without either, and 0x0B only logs. Any non-zero result is shown in hex,
	 * e.g. 5 as 0x05. For a gateway reply, both 0 and 0x0F count as delivered.
	 */
	@Override
	public void onPacket(PayloadCodec pkt) {
		super.onPacket(pkt);

		if (pkt instanceof StringSendPacket) {
			StringSendPacket namePacket = (StringSendPacket) pkt;
			if (namePacket.payload != null) {
				this.nameEdit.setText(namePacket.payload.userName);
			}
		} else if (pkt instanceof HeartbeatAck) {
			final HeartbeatAck ack = (HeartbeatAck) pkt;
			if (ack.resultCode == 0x00) {
				if (ack.version == 7) {
					if (ack.subCode == 1) {
						this.persistGrant();
						BleUtils.logMessage("发送登录授权成功");
					} else if (ack.subCode == 2) {
						BleUtils.logMessage("发送手机授权成功");
					}
					app.grantDone = true;
					this.sendGrantKeys(this.grantRequest);
					this.finish();
				} else if (ack.version == 0x0B) {
					BleUtils.logMessage("更新数据状态成功");
				} else if (ack.version == 0x11) {
					super.showTip("授权成功");
					this.finish();
				}
			} else {
				super.showTipDialog(String.format("授权失败，错误码 = 0x%02X", ack.resultCode));
			}
		} else if (pkt instanceof SecureSessionPacket) {
			SecureSessionPacket sessionPacket = (SecureSessionPacket) pkt;
			if (sessionPacket.resultCode == 0 || sessionPacket.resultCode == 0x0F) {
				super.showTipDialog(String.format("网关指令下发成功，返回码 = 0x%02X", sessionPacket.resultCode));
			} else {
				super.showTipDialog(String.format("网关指令下发失败，返回码 = 0x%02X", sessionPacket.resultCode));
			}
		}
	}

	/**
	 * Copies the stored command into app.defaultUserItem, mutating that same object, and takes the
	 * guest name from nameEdit. The record is stored in slot userId - 1, so userId 3 lands in
	 * keySlots[2], and then the device is saved.
	 */
	protected void persistGrant() {
		if (grantInfo == null) {
			return;
		}

		// 保存授权
		CardholderRecord guest = app.defaultUserItem;
		guest.validFrom = grantInfo.startDate;
		guest.validTo = grantInfo.endDate;
		guest.createTime = grantInfo.startTime;
		guest.expireTime = grantInfo.endTime;
		guest.phone = grantInfo.name;
		guest.userId = grantInfo.deviceType;
		guest.name = this.nameEdit.getText().toString();
		app.primaryDevice.keySlots[guest.userId - 1] = guest;

		// 保存设备
		app.saveDevice(app.primaryDevice);
	}

	/**
	 * The grant is serialised once and sent to each room mobile. When the user does not own the
	 * room, the user's own mobile is skipped (case-insensitive), and the owner gets one more packet even if it
	 * is also in roomList.
	 */
	private void sendGrantKeys(LockAuth grant) {
		if (grant == null) {
			return;
		}
		byte[] data = grant.toBytes((byte) 0);
		// Owner case: every entry in app.serverList gets the packet, including the user's own
		// mobile.
		if (app.primaryDevice.passwordStore.isOwnerRoom()) {
			for (RoomInfo2 item : app.serverList) {
				this.sendKeyPacket(data, item.mobile);
			}
		} else {
			final String mobile = app.skConfig.mobile;
			for (RoomInfo2 item : app.serverList) {
				if (mobile.equalsIgnoreCase(item.mobile)) {
					continue;
				}
				this.sendKeyPacket(data, item.mobile);
			}
			this.sendKeyPacket(data, app.primaryDevice.passwordStore.ownerMobile);
		}
	}

	/**
	 * Wraps the grant bytes in a LoginPacket with version 0xD2, the target mobile in the password
	 * field and enabled set to false.
	 */
	private void sendKeyPacket(byte[] data, String guestId) {
		LoginPacket packet = new LoginPacket();
		packet.version = 0xD2;
		packet.password = guestId;
		packet.token = data;
		packet.enabled = false;
		netManager.send(packet);
	}

	/**
	 * Pattern for every date field in this class. The base shows dates only; GrantPhoneActivity
	 * adds hours and minutes.
	 */
	protected String getDatePattern() {
		return "yyyy/MM/dd";
	}


}
