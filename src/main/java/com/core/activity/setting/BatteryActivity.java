/*
 * Shows the charge of up to two lock batteries. onHidden registers for replies and requests
 * battery status. onResume shows the left and right rows according to lockInfo. A LockStateMessage
 * reply carries the left level in lockState and the right level in doorState; these go to the two
 * BatteryViews and, as percentages capped at 100, to the text labels.
 */
package com.core.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseBTActivity;

import unnamed.LockStateMessage;
import unnamed.LockTypeInfo;
import unnamed.Message2;
import unnamed.MessageListener;

public class BatteryActivity extends BaseBTActivity implements View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bettery);
		onHidden();
	}
	
	
	
	private BatteryView leftBatteryView;
	private BatteryView rightBatteryView;
	
	private TextView tv1, tv2, leftTv, rightTv;
	private View row0Layout, row1Layout;
	
	private void onHidden() {
		((ImageView) findViewById(R.id.back)).setOnClickListener(this);
		
		leftBatteryView = (BatteryView) findViewById(R.id.left_batteryview);
		rightBatteryView = (BatteryView) findViewById(R.id.right_batteryview);
		
		tv1 = (TextView) findViewById(R.id.left_value);
		tv2 = (TextView) findViewById(R.id.right_value);
		
		row0Layout = findViewById(R.id.layout_left);
		row1Layout = findViewById(R.id.layout_right);
		
		leftTv = (TextView) findViewById(R.id.left_tv);
		rightTv = (TextView) findViewById(R.id.right_tv);
		
		// Registers before requesting, so the battery reply reaches onMessageReceived.
		bleManager.setResponseCallback((MessageListener) this);
		bleManager.requestBatteryStatus();
	}
	
	
	@Override
	public void onPause() {
		bleManager.clearResponseCallback(this);
		super.onPause();
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		/*
		 * 根据功能栏控制 UI
		 */
		LockTypeInfo typeInfo = app.lockStatus.lockInfo;
		
		// With only the left battery present, its title becomes 主电池; otherwise leftTv stays as the
		// layout sets it.
		if (typeInfo.leftBatteryVisible && !typeInfo.rightBatteryVisible) {
			leftTv.setVisibility(View.VISIBLE);
			leftTv.setText("主电池");
		}
		
		if (typeInfo.leftBatteryVisible)
			row0Layout.setVisibility(View.VISIBLE);
		else
			row0Layout.setVisibility(View.GONE);
		
		if (typeInfo.rightBatteryVisible)
			row1Layout.setVisibility(View.VISIBLE);
		else
			row1Layout.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		}
	}
	
	@Override
	public void onMessageReceived(Message2 msg) {
		if (msg instanceof LockStateMessage) {
			LockStateMessage lockStateMessage = (LockStateMessage) msg;
			
			leftBatteryView.level = lockStateMessage.lockState;
			rightBatteryView.level = lockStateMessage.doorState;
			
			// The text is capped at 100, e.g. 120 shows 100%; BatteryView clamps its own copy to
			// 0..100 separately.
			byte bl = lockStateMessage.lockState > 100 ? (byte) 100 : lockStateMessage.lockState;
			tv1.setText(((int) bl) + "%");
			bl = lockStateMessage.doorState > 100 ? (byte) 100 : lockStateMessage.doorState;
			tv2.setText(((int) bl) + "%");
			
			// Setting dirty makes each view's refresh thread repaint on its next check, which
			// comes within about 500 ms.
			leftBatteryView.dirty = true;
			rightBatteryView.dirty = true;
		}
	}
}
