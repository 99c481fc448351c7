/*
 * Edits a renter's bill and sends it to the lock's server. onResume reads the renter chosen in the
 * list screen from app.selectedRenter, stamps the lock and renter ids on the bill, fills the form
 * and asks for stored bills with sendAuthRecord. A version 8 CardPeriodRequest reply replaces the
 * bill with its last entry and refills the form. Typed amounts reach the bill through collectForm,
 * and three date pickers write the date texts. submitBill checks the dates and sends the bill as a
 * version 8 HeartbeatAck, and onPacket turns the reply into a success or error dialog.
 */
package com.core.activity.remote.bill;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseNetActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import unnamed.BillRecord;
import unnamed.BleUtils;
import unnamed.CardPeriodRequest;
import unnamed.CardholderRecord;
import unnamed.DateSelector;
import unnamed.DateSelector.OnDateSelectedListener;
import unnamed.HeartbeatAck;
import unnamed.KeyboardWatcher;
import unnamed.KeyboardWatcher.OnKeyboardListener;
import unnamed.OleDateUtils;
import unnamed.PayloadCodec;
import unnamed.StatusResponse;
import unnamed.TextUtils2;

/**
 * 
 * 编辑账单
 * 
 */
public class EditBillActivity extends BaseNetActivity implements OnClickListener {

	private TextView phoneText, nameText;
	private EditText rentMoneyInput, waterMoneyInput, elecMoneyInput, gasMoneyInput;
	private EditText propertyMoneyInput, parkMoneyInput, otherMoneyInput;
	private TextView totalMoneyText, lastPayDayText, startRentDayText, lastRentDayText;
	private Spinner payIntervalSpinner;
	private DateSelector payDayPicker, startRentPicker, endRentPicker;
	/**
	 * This pattern is used both to format and to parse the date texts, so both directions agree.
	 */
	private String dateFormat = "yyyy/MM/dd";

	/**
	 * This starts as a blank record and is replaced by the last bill from a server reply. The form
	 * and this object are kept in step only through fillForm and collectForm.
	 */
	private BillRecord bill = new BillRecord();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_bill);

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		phoneText = (TextView) findViewById(R.id.tv_phone);
		nameText = (TextView) findViewById(R.id.tv_name);
		rentMoneyInput = (EditText) findViewById(R.id.tv_rent_money);
		waterMoneyInput = (EditText) findViewById(R.id.tv_water_money);
		elecMoneyInput = (EditText) findViewById(R.id.tv_elec_money);
		gasMoneyInput = (EditText) findViewById(R.id.tv_gas_money);
		propertyMoneyInput = (EditText) findViewById(R.id.tv_property_money);
		parkMoneyInput = (EditText) findViewById(R.id.tv_park_money);
		otherMoneyInput = (EditText) findViewById(R.id.tv_other_money);
		totalMoneyText = (TextView) findViewById(R.id.tv_total_money);

		lastPayDayText = (TextView) findViewById(R.id.tv_last_pay_day);
		payIntervalSpinner = (Spinner) findViewById(R.id.tv_pay_interval);
		startRentDayText = (TextView) findViewById(R.id.tv_start_rent_day);
		lastRentDayText = (TextView) findViewById(R.id.tv_last_rent_day);

		// Spinner positions index PAY_TERM_NAMES here and PAY_TERM_MONTHS in collectForm, so both
		// arrays must list the same terms in the same order.
		ArrayAdapter<String> fileTypeAdapter = new ArrayAdapter<String>(this, R.layout.house_spinner_item,
				BillRecord.PAY_TERM_NAMES);
		fileTypeAdapter.setDropDownViewResource(R.layout.dropdown_style);
		payIntervalSpinner.setAdapter(fileTypeAdapter);
		payIntervalSpinner.setOnItemSelectedListener(intervalListener);

		lastPayDayText.setOnClickListener(this);
		startRentDayText.setOnClickListener(this);
		lastRentDayText.setOnClickListener(this);

		payDayPicker = new DateSelector(this);
		startRentPicker = new DateSelector(this);
		endRentPicker = new DateSelector(this);

		// The pickers cannot be cancelled, and a chosen date reaches its text only through the
		// listeners below.
		payDayPicker.setCancelable(false);
		startRentPicker.setCancelable(false);
		endRentPicker.setCancelable(false);
		payDayPicker.setOnDateSelectedListener(new OnDateSelectedListener() {
			@Override
			public void onDateSelected(Calendar c) {
				lastPayDayText.setText(OleDateUtils.formatDate(c.getTime(), dateFormat));
			}
		});
		startRentPicker.setOnDateSelectedListener(new OnDateSelectedListener() {
			@Override
			public void onDateSelected(Calendar c) {
				startRentDayText.setText(OleDateUtils.formatDate(c.getTime(), dateFormat));
			}
		});
		endRentPicker.setOnDateSelectedListener(new OnDateSelectedListener() {
			@Override
			public void onDateSelected(Calendar c) {
				lastRentDayText.setText(OleDateUtils.formatDate(c.getTime(), dateFormat));
			}
		});

		// 软键盘监听器
		KeyboardWatcher keyBoard = new KeyboardWatcher(super.getContentView());
		keyBoard.setOnKeyboardListener(new OnKeyboardListener() {

			@Override
			public void onKeyboardOpen(int keyboardHeight) {
				BleUtils.logMessage("键盘打开");
			}

			@Override
			public void onKeyboardClose() {
				BleUtils.logMessage("键盘关闭");
				// Besides submit, this is the only place typed amounts are copied into bill. The
				// total text always shows the current total.
				collectForm();
				totalMoneyText.setText("" + bill.totalMoney);
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// This must have been set by the renter list before this screen opens.
		CardholderRecord c = app.selectedRenter;
		phoneText.setText(c.phone);
		nameText.setText(c.name);
		// These ids are set on the current bill object. A bill taken from a server reply replaces
		// that object and then holds whatever ids the reply parsed to.
		bill.lockId = app.primaryDevice.getRawData();
		bill.userMobile = c.phone;
		bill.roomUserId = c.userId;
		fillForm();

		netManager.sendAuthRecord(app.primaryDevice.deviceUuid, c.phone, c.userId);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
		case R.id.btn_back:
			finish();
			break;

		case R.id.btn_ok:
			submitBill();
			break;

		case R.id.tv_last_pay_day:
			// Each picker opens at the date held in the bill, which only follows the text after
			// collectForm runs, so a date just picked but not yet collected is not the starting
			// date.
			payDayPicker.setDate(bill.lastPayDay);
			payDayPicker.show();
			break;

		case R.id.tv_last_rent_day:
			endRentPicker.setDate(bill.lastRentDay);
			endRentPicker.show();
			break;

		case R.id.tv_start_rent_day:
			startRentPicker.setDate(bill.startRentDay);
			startRentPicker.show();
			break;

		default:
			break;
		}
	}

	private OnItemSelectedListener intervalListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
			// The view can be null, so it is checked before the selected item is recolored gray.
			if (view != null)
				((TextView) view).setTextColor(getResources().getColor(R.color.gray));
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	};

	private void fillForm() {
		// The total is recomputed from the parts before it is displayed.
		bill.computeTotalMoney();
		// Amounts of 0 or less are not written, so such a field keeps whatever text or hint it
		// already has. The same holds for the total.
		if (bill.rentMoney > 0)
			rentMoneyInput.setText("" + bill.rentMoney);
		if (bill.waterMoney > 0)
			waterMoneyInput.setText("" + bill.waterMoney);
		if (bill.elecMoney > 0)
			elecMoneyInput.setText("" + bill.elecMoney);
		if (bill.gasMoney > 0)
			gasMoneyInput.setText("" + bill.gasMoney);
		if (bill.propertyMoney > 0)
			propertyMoneyInput.setText("" + bill.propertyMoney);
		if (bill.parkMoney > 0)
			parkMoneyInput.setText("" + bill.parkMoney);
		if (bill.otherMoney > 0)
			otherMoneyInput.setText("" + bill.otherMoney);
		if (bill.totalMoney > 0)
			totalMoneyText.setText("" + bill.totalMoney);

		lastPayDayText.setText(OleDateUtils.formatDate(bill.lastPayDay, dateFormat));
		payIntervalSpinner.setSelection(bill.getPayTermIndex());
		startRentDayText.setText(OleDateUtils.formatDate(bill.startRentDay, dateFormat));
		lastRentDayText.setText(OleDateUtils.formatDate(bill.lastRentDay, dateFormat));
	}

	private void collectForm() {
		// Each amount goes through parseDoubleSafe, and the total is recomputed right after, so it
		// matches the parts just read.
		bill.rentMoney = TextUtils2.parseDoubleSafe(rentMoneyInput.getText().toString());
		bill.waterMoney = TextUtils2.parseDoubleSafe(waterMoneyInput.getText().toString());
		bill.elecMoney = TextUtils2.parseDoubleSafe(elecMoneyInput.getText().toString());
		bill.gasMoney = TextUtils2.parseDoubleSafe(gasMoneyInput.getText().toString());
		bill.propertyMoney = TextUtils2.parseDoubleSafe(propertyMoneyInput.getText().toString());
		bill.parkMoney = TextUtils2.parseDoubleSafe(parkMoneyInput.getText().toString());
		bill.otherMoney = TextUtils2.parseDoubleSafe(otherMoneyInput.getText().toString());
		bill.computeTotalMoney();

		// Dates are read back from yyyy/MM/dd text, so the time of day is dropped. A payment day
		// of today parses to midnight, so submitBill compares against the start of today.
		bill.lastPayDay = TextUtils2.parseDate(lastPayDayText.getText().toString(), dateFormat);
		bill.payInterval = BillRecord.PAY_TERM_MONTHS[payIntervalSpinner.getSelectedItemPosition()];
		bill.startRentDay = TextUtils2.parseDate(startRentDayText.getText().toString(), dateFormat);
		bill.lastRentDay = TextUtils2.parseDate(lastRentDayText.getText().toString(), dateFormat);
	}

	private void submitBill() {
		collectForm();

		// Today's midnight is the lower bound, so a payment day of today passes and yesterday
		// fails.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		long now = today.getTimeInMillis();
		if (bill.lastPayDay.getTime() < now) {
			super.showTip("缴费日期不应该小于当前日期");
			return;
		}

		// Checks run in this order and stop at the first failure. The comparisons are strict, so a
		// payment day or end day equal to the start day is accepted.
		if (bill.lastPayDay.getTime() < bill.startRentDay.getTime()) {
			super.showTip("缴费日期不应该小于起租日期");
			return;
		}

		if (bill.lastRentDay.getTime() < bill.startRentDay.getTime()) {
			super.showTip("合同截止日期不应该小于起租日期");
			return;
		}

		HeartbeatAck msg = new HeartbeatAck();
		// A success reply with version 8 is reported below as the bill being created.
		msg.version = 8;
		// The bill travels as the UTF-8 bytes of its serial string, with the lock's device time as
		// the counter.
		msg.payload = TextUtils2.getUtf8Bytes(bill.toSerialString());
		msg.counter = app.primaryDevice.deviceTime;
		netManager.send(msg);
	}

	@Override
	public void onPacket(PayloadCodec pack) {
		super.onPacket(pack);
		if (pack instanceof StatusResponse) {
			StatusResponse msg = (StatusResponse) pack;
			// The error code is shown as two-digit hex, so 5 reads 0x05.
			if (msg.resultCode == 0)
				super.showTipDialog("生成账单信息成功");
			else
				super.showTipDialog(String.format("生成账单信息失败，错误码 = 0x%02X", msg.resultCode));
		} else if (pack instanceof HeartbeatAck) {
			HeartbeatAck msg = (HeartbeatAck) pack;
			if (msg.resultCode == 0) {
				// On success only versions 8 and 11 are acted on. Any other version is ignored.
				if (msg.version == 8) {
					super.showTipDialog("生成账单成功");
				} else if (msg.version == 11) {
					BleUtils.logMessage("更新生成账单状态成功");
				}
			} else {
				// Any failure shows its code, whatever the version.
				super.showTipDialog(String.format("生成账单失败，错误码 = 0x%02X", msg.resultCode));
			}
		} else if (pack instanceof CardPeriodRequest) {
			CardPeriodRequest msg = (CardPeriodRequest) pack;
			// Only a non-empty version 8 payload is parsed, and of its bills only the last one is
			// kept.
			if (msg.payload != null && msg.payload.length > 0) {
				if (msg.version == 8) {
					List<BillRecord> bills = BillRecord.parseBills(msg.payload);
					if (bills.size() > 0) {
						bill = bills.get(bills.size() - 1);
						fillForm();
					}
				}
			}
		}
	}

}
