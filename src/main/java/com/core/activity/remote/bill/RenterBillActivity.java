/*
 * Shows a renter the latest bill for the lock's room, read-only. onResume shows the room name,
 * draws the current bill and asks the server for bills with sendAuthRecord. A version 8
 * CardPeriodRequest reply with a non-empty payload replaces the bill with its last entry and
 * redraws. fillViews writes the amounts, the dates, the payment term and the days left until the
 * payment day.
 */
package com.core.activity.remote.bill;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseNetActivity;

import java.util.Date;
import java.util.List;

import unnamed.BillRecord;
import unnamed.CardPeriodRequest;
import unnamed.OleDateUtils;
import unnamed.PayloadCodec;

/**
 * 租客账单
 * 
 */
public class RenterBillActivity extends BaseNetActivity implements OnClickListener {
	private TextView houseNameText, remainingDayText;
	private TextView rentMoneyText, waterMoneyText, elecMoneyText, gasMoneyText;
	private TextView propertyMoneyText, parkMoneyText, otherMoneyText, totalMoneyText;
	private TextView lastPayDayText, payIntervalText, lastRentDayText;
	private String dateFormat = "yyyy/MM/dd";
	/**
	 * This is a blank record until a reply arrives, so the first draw on resume shows its
	 * defaults.
	 */
	private BillRecord bill = new BillRecord();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_renter_bill);

		findViewById(R.id.back).setOnClickListener(this);

		houseNameText = (TextView) findViewById(R.id.tv_house_name);
		remainingDayText = (TextView) findViewById(R.id.tv_remaining_day);

		rentMoneyText = (TextView) findViewById(R.id.tv_rent_money);
		waterMoneyText = (TextView) findViewById(R.id.tv_water_money);
		elecMoneyText = (TextView) findViewById(R.id.tv_elec_money);
		gasMoneyText = (TextView) findViewById(R.id.tv_gas_money);
		propertyMoneyText = (TextView) findViewById(R.id.tv_property_money);
		parkMoneyText = (TextView) findViewById(R.id.tv_park_money);
		otherMoneyText = (TextView) findViewById(R.id.tv_other_money);
		totalMoneyText = (TextView) findViewById(R.id.tv_total_money);

		lastPayDayText = (TextView) findViewById(R.id.tv_last_pay_day);
		payIntervalText = (TextView) findViewById(R.id.tv_pay_interval);
		lastRentDayText = (TextView) findViewById(R.id.tv_last_rent_day);
	}

	@Override
	public void onResume() {
		super.onResume();
		houseNameText.setText(app.primaryDevice.passwordStore.roomName);
		// This is cleared here and rewritten by fillViews through updateRemainingDays.
		remainingDayText.setText("");

		fillViews();
		// Bills are requested by this phone and its user id on the lock.
		netManager.sendAuthRecord(app.primaryDevice.deviceUuid, app.skConfig.mobile, app.primaryDevice.getUserId());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}
	}

	private void fillViews() {
		updateRemainingDays();
		bill.computeTotalMoney();
		// Amounts of 0 or less are skipped, so a field keeps its earlier text when a new bill has
		// a zero there.
		if (bill.rentMoney > 0)
			rentMoneyText.setText("" + bill.rentMoney);
		if (bill.waterMoney > 0)
			waterMoneyText.setText("" + bill.waterMoney);
		if (bill.elecMoney > 0)
			elecMoneyText.setText("" + bill.elecMoney);
		if (bill.gasMoney > 0)
			gasMoneyText.setText("" + bill.gasMoney);
		if (bill.propertyMoney > 0)
			propertyMoneyText.setText("" + bill.propertyMoney);
		if (bill.parkMoney > 0)
			parkMoneyText.setText("" + bill.parkMoney);
		if (bill.otherMoney > 0)
			otherMoneyText.setText("" + bill.otherMoney);
		if (bill.totalMoney > 0)
			totalMoneyText.setText("" + bill.totalMoney);

		lastPayDayText.setText(OleDateUtils.formatDate(bill.lastPayDay, dateFormat));
		// getPayTermIndex must return an index inside PAY_TERM_NAMES, or this lookup throws.
		payIntervalText.setText(BillRecord.PAY_TERM_NAMES[bill.getPayTermIndex()]);
		lastRentDayText.setText(OleDateUtils.formatDate(bill.lastRentDay, dateFormat));
	}

	private void updateRemainingDays() {
		long now = new Date().getTime();
		// The millisecond difference is divided as a long, so each step truncates before the
		// result becomes a double. For example, 36 hours ahead gives 129600000 / 86400000 = 1 day.
		// A past payment day gives 0 or less, and anything under one day is shown as 0.
		double days = (bill.lastPayDay.getTime() - now) / 24 / 60 / 60 / 1000;
		if (days < 1)
			days = 0;
		remainingDayText.setText(String.format("距离截止日期还有%.0f天", days));
	}

	@Override
	public void onPacket(PayloadCodec pack) {
		super.onPacket(pack);
		if (pack instanceof CardPeriodRequest) {
			CardPeriodRequest msg = (CardPeriodRequest) pack;
			if (msg.payload != null && msg.payload.length > 0) {
				if (msg.version == 8) {
					List<BillRecord> bills = BillRecord.parseBills(msg.payload);
					if (bills.size() > 0) {
						// Only the last bill in the payload is kept.
						bill = bills.get(bills.size() - 1);
						fillViews();
					}
				}
			}
		}
	}

}
