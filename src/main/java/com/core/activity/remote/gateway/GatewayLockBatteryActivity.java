/*
 * Shows the battery level of the gateway's lock by asking the server for one fixed-size file and
 * reading a single field from it. onResume repaints the gauges from the stored levels, checks that
 * the server connection is up and logged in, then sends batteryRequest. Replies reach onPacket,
 * which passes file packets to handleBatteryPacket, and that method matches them to the request by
 * URL before decoding. Only the left gauge is ever fed from a reply; the right block is hidden and
 * rightBatteryLevel stays 0.
 */
package com.core.activity.remote.gateway;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseNetActivity;
import com.core.activity.setting.BatteryView;

import unnamed.AlarmRecord;
import unnamed.FileChunkAckPacket;
import unnamed.PayloadCodec;

/**
 * 远程管理网关界面，查询智能锁的电量
 */
public class GatewayLockBatteryActivity extends BaseNetActivity implements View.OnClickListener {
	private BatteryView 			leftBatteryView,rightBatteryView;  //电池View
	private TextView				leftValue,rightValue;          //左右电量值
	private View					leftLayout,rightLayout;        //左右电池
	private TextView				leftLabel,rightLabel;          //左右电池名称
	
	private int leftBatteryLevel = 0;    //主电池的电量
	private int rightBatteryLevel = 0;    //右侧电池的电量
	
	/**
	 * Kept as a field so handleBatteryPacket can compare each reply's URL with the one sent; the
	 * same object is refilled on every resume.
	 */
	private FileChunkAckPacket 	batteryRequest = new FileChunkAckPacket();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_remote_battery);
		
		initViews();
	}

	private void initViews() {
		ImageView backBtn = (ImageView) findViewById(R.id.back);
		backBtn.setOnClickListener(this);
		
		leftBatteryView = (BatteryView) findViewById(R.id.left_batteryview);
		rightBatteryView = (BatteryView) findViewById(R.id.right_batteryview);
		leftValue = (TextView) findViewById(R.id.left_value);
		rightValue = (TextView) findViewById(R.id.right_value);
		leftLayout = findViewById(R.id.layout_left);
		rightLayout = findViewById(R.id.layout_right);
		leftLabel = (TextView) findViewById(R.id.left_tv);
		rightLabel = (TextView) findViewById(R.id.right_tv);
		
		// Only one battery is shown: the right block is hidden and the left one is labelled as the
		// main battery.
		rightLayout.setVisibility(View.GONE);
		leftLabel.setVisibility(View.VISIBLE);
		leftLabel.setText("主电池");
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Repainting comes before the network checks, so the last known level still shows when no
		// request can be sent.
		updateBatteryViews();
		
		// When either check fails, a dialog is shown and no request goes out, so the gauges keep
		// their old values.
		if(!netManager.isConnected()) {
			super.showTipDialog("连接服务器失败，请检查网络设置");
			return;
		}
		
		if(!netManager.loggedIn) {
			super.showTipDialog("登录服务器失败，请检查网络设置");
			return;
		}
		
		long now = app.primaryDevice.getDeviceNo();
		
		// A device number of 1234, for example, gives "/comp/1234/2-1.dat".
		batteryRequest.url = String.format("/comp/%d/2-1.dat", now);
		// The 98-byte limit and -1 offset match the lock-list requests in
		// GatewayLockTableActivity, and 98 is also the minimum length that handleBatteryPacket
		// accepts.
		batteryRequest.maxPackageLength = 98;
		batteryRequest.offset = (long)(-1);

		netManager.send(batteryRequest);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			GatewayLockBatteryActivity.this.finish();
			break;
		default:
			break;
		}
		
	}
	/**
	 * 处理服务器返回的数据，只处理文件数据包（FileChunkAckPacket）
	 */
	@Override
	public void onPacket(final PayloadCodec codec) {
		super.onPacket(codec);
		
		// Every packet reaches super first; only file chunk packets are looked at here.
		if(codec instanceof FileChunkAckPacket) {
			FileChunkAckPacket packet = (FileChunkAckPacket)codec;
			handleBatteryPacket(packet);
		}
	}

	private void handleBatteryPacket(final FileChunkAckPacket packet) {
		// Replies for other files arrive as the same packet type, so the case-insensitive URL
		// match drops anything not sent by this screen.
		if(!batteryRequest.url.equalsIgnoreCase(packet.url)) {
			return;
		}
		// Only a successful reply with at least 98 bytes is decoded. Otherwise leftBatteryLevel
		// keeps whatever an earlier reply set.
		if(packet.resultCode == 0 && packet.data.length >= 98) {
			AlarmRecord record = new AlarmRecord(packet.data);
			leftBatteryLevel = record.extraA;
			updateBatteryViews();
		}
		
		// This runs after every matching reply, so the tip also appears when the reply failed and
		// no earlier reply set a level, or when the reported level is really 0.
		if(leftBatteryLevel == 0) {
			super.showTip("网关未上报智能锁电池电量");
		}
	}

	/**
	 * 根据左右电池的电量更新电池View画面
	 */
	private void updateBatteryViews() {
		// The views get the raw level, while the text is capped only above: 130 shows "100%" and
		// 87 shows "87%".
		leftBatteryView.level = leftBatteryLevel;
		rightBatteryView.level = rightBatteryLevel;
		
		int value = leftBatteryLevel > 100 ? 100 : leftBatteryLevel;
		leftValue.setText(value + "%");
		
		value = rightBatteryLevel > 100 ? 100 : rightBatteryLevel;
		rightValue.setText(value + "%");
		
		leftBatteryView.dirty = true;
		rightBatteryView.dirty = true;
	}
}
