/*
 * Shows the lock's battery level as a gauge and a percentage, fetched from the server. On resume
 * it redraws the last known levels, checks the device session and the server link, gathers the
 * session's data points whose Chinese name contains the word for battery, and sends a request. On
 * pause it sends a packet with hasMore set. Report packets and pushed status packets both feed
 * parseBatteryItems, which matches each reported point number to a gathered point and stores the
 * left or right level before redrawing.
 */
package com.core.activity.remote.battery;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseNetActivity;
import com.core.activity.setting.BatteryView;

import java.util.ArrayList;
import java.util.List;

import unnamed.DataPoint;
import unnamed.DevicePoints;
import unnamed.DataPushRequest;
import unnamed.DeviceListResponse;
import unnamed.EventRecord2;
import unnamed.PayloadCodec;
import unnamed.PointRecord;
import unnamed.StatusRecord3;

/**
 * 电量
 * 
 */
public class RemoteBatteryActivity extends BaseNetActivity implements OnClickListener {
	// 电量的值
	private BatteryView leftBatteryView, rightBatteryView;
	private TextView leftValue, rightValue;
	private TextView leftTitle, rightTitle;
	private View layoutRight, layoutLeft;

	// 电池信息
	private List<DataPoint> batteryDevices = new ArrayList<DataPoint>();
	/**
	 * These hold the last parsed levels. They stay 0 until a matching point arrives and survive
	 * pause and resume, so onResume can redraw them at once.
	 */
	private int leftBatteryLevel = 0;
	private int rightBatteryLevel = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_battery);

		initViews();
	}

	private void initViews() {
		((ImageView) findViewById(R.id.back)).setOnClickListener(this);
		leftBatteryView = (BatteryView) findViewById(R.id.left_batteryview);
		rightBatteryView = (BatteryView) findViewById(R.id.right_batteryview);
		leftValue = (TextView) findViewById(R.id.left_value);
		rightValue = (TextView) findViewById(R.id.right_value);
		layoutLeft = findViewById(R.id.layout_left);
		layoutRight = findViewById(R.id.layout_right);
		leftTitle = (TextView) findViewById(R.id.left_tv);
		rightTitle = (TextView) findViewById(R.id.right_tv);

		// The right gauge is hidden and the left one is titled main battery, so only one battery
		// is shown, although the right level is still tracked.
		layoutRight.setVisibility(View.GONE);
		leftTitle.setVisibility(View.VISIBLE);
		leftTitle.setText("主电池");
	}

	@Override
	public void onResume() {
		super.onResume();
		updateDisplay();

		// Without a session there are no points to scan, so the screen keeps the redrawn old
		// levels and requests nothing.
		if (app.primaryDevice == null || app.primaryDevice.session == null)
			return;
		
		if (!netManager.isConnected()) {
			String msg = "连接服务器失败，请检查网络设置";
			super.showTipDialog(msg);
			return;
		} else if (!netManager.loggedIn) {
			String msg = "登录服务器失败，请检查网络设置";
			super.showTipDialog(msg);
			return;
		}

		// 收集电池信息
		batteryDevices.clear();
		// The list is rebuilt on each resume, so findBatteryDevice only matches points from the
		// current session.
		for (DataPoint dev : app.primaryDevice.session.points) {
			if (dev.cn.contains("电池"))
				batteryDevices.add(dev);
		}

		// 发送获取电池信息请求
		requestBatteryInfo();
	}

	@Override
	public void onPause() {
		super.onPause();
		// This is sent on every pause, even when onResume returned early and no request went out.
		stopReporting();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 发送获取电池信息请求
	 */
	private void requestBatteryInfo() {
		// With no battery points nothing is sent, and no reply will come to update the gauges.
		if (batteryDevices.size() == 0)
			return;
		long nowSec = netManager.getServerTime();
		StatusRecord3 rec = new StatusRecord3();
		rec.sequence = nowSec;
		rec.level = 0xFFFF;

		DeviceListResponse pack = new DeviceListResponse();
		pack.records.add(rec);
		EventRecord2 ev = new EventRecord2();
		ev.eventId = nowSec;
		// eventKind carries the number of records in the pack at this point.
		ev.eventKind = pack.records.size();
		pack.entries.add(ev);
		netManager.send(pack);
	}

	private void stopReporting() {
		DeviceListResponse pack = new DeviceListResponse();
		pack.hasMore = true;
		netManager.send(pack);
	}

	@Override
	public void onPacket(PayloadCodec pack) {
		super.onPacket(pack);
		if (pack instanceof DeviceListResponse) {
			handleReport((DeviceListResponse) pack);
		} else if (pack instanceof DataPushRequest) {
			handleStatus((DataPushRequest) pack);
		}
	}

	private void handleReport(DeviceListResponse rpt) {
		for (DevicePoints sgl : rpt.devices) {
			parseBatteryItems(sgl.points);
		}
	}

	private void handleStatus(DataPushRequest msg) {
		parseBatteryItems(msg.points);
	}

	/**
	 * 解析 上报的电池信息
	 */
	private void parseBatteryItems(List<PointRecord> items) {
		for (PointRecord item : items) {
			DataPoint data = findBatteryDevice(item.pointNo);
			if (data != null) {
				String v = item.formatValue(data.kind, data.dot);
				// formatValue must yield a whole number here, since Integer.parseInt accepts no
				// decimal point.
				int value = Integer.parseInt(v);
				// A name with main or left battery sets the left level, and a right battery name
				// sets the right level. Other battery points are matched but ignored.
				if (data.cn.contains("主电池") || data.cn.contains("左电池")) {
					leftBatteryLevel = value;
				} else if (data.cn.contains("右电池")) {
					rightBatteryLevel = value;
				}
			}
		}

		// This is checked after every report, even one with no battery points, so the tip shows
		// whenever the left level is still 0 or below.
		if (leftBatteryLevel <= 0) {
			super.showTipDialog("获取电量失败，门锁未上报电量信息");
		}

		updateDisplay();
	}

	/**
	 * 找到电池设备的状态信息
	 * 
	 * @param no
	 *            设备id
	 */
	private DataPoint findBatteryDevice(int no) {
		for (DataPoint dev : batteryDevices) {
			if (dev.no == no)
				return dev;
		}
		return null;
	}

	/**
	 * 更新电量显示
	 */
	private void updateDisplay() {
		// The gauges get the raw levels while the labels are capped at 100, so a level of 130
		// draws as 130 but reads 100%.
		leftBatteryView.level = leftBatteryLevel;
		rightBatteryView.level = rightBatteryLevel;
		int v0 = leftBatteryLevel > 100 ? 100 : leftBatteryLevel;
		leftValue.setText(v0 + "%");
		int v = rightBatteryLevel > 100 ? 100 : rightBatteryLevel;
		rightValue.setText(v + "%");
		leftBatteryView.dirty = true;
		rightBatteryView.dirty = true;
	}

}
