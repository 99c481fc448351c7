/*
 * Advanced settings screen for a Bluetooth lock: normal-open and low-battery switches, a version
 * spinner, a temporary-password segment, double-code and GSM entry rows, and an upload switch
 * shown only for NB locks. syncUi draws every control from the shared app.lockStatus and enables
 * rows from its lockInfo capability flags. Each user change first checks those flags, then sends
 * one command through bleManager and calls scheduleRefresh to request settings 300 ms later.
 * onMessageReceived matches each reply by type. On result 0x55 it commits the control's state to
 * app.lockStatus; otherwise syncUi puts the controls back to the stored values.
 */
package com.core.activity.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseBTActivity;
import com.core.widget.SegmentControl;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.List;

import unnamed.AckPacket;
import unnamed.ExtendedRecordMessage;
import unnamed.LockTypeInfo;
import unnamed.Logger;
import unnamed.Message2;
import unnamed.PayloadPacket;
import unnamed.QueryRecordMessage;
import unnamed.ResetPacket;
import unnamed.UserRecordMessage;
import unnamed.BleUtils;

/**
 * 高级设置
 */
public class AdvSetting2Activity extends BaseBTActivity implements View.OnClickListener {
	
	/**
	 * Row labels; the setRowNEnabled methods enable them and tint them with text_color_normal or
	 * gray.
	 */
	private TextView row0Label, row1Label, row2Label, row2Label1,
			row3Label, row4Label, row5Label;
	private SwitchButton row0Switch, row1Switch;
	private Spinner row3Spinner;
	private SegmentControl row5Segment;
	
	private View row0Layout, row3Layout, row4Layout;
	private View row2Layout;
	private View row1Layout, tempPwdRow;
	private View nblockUploadLayout;
    private SwitchButton nblockUploadSwitch;
	
	private View row2Context, row2Context1, row4Context;
	
	/**
	 * Gate for spinnerListener: while false, the next onItemSelected call only raises it back to
	 * true and sends nothing; syncUi lowers it around its own setSelection.
	 */
	private boolean suppressSpinnerCallback = false;
	
	private List<String> versionNames = null;
	
	private TextView row5FooterTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adv_setting2);
		onHidden();
	}
	
	/**
	 * Called once from onCreate; it assigns every view field that syncUi and the listeners use
	 * later.
	 */
	private void onHidden() {
		((ImageView) findViewById(R.id.back)).setOnClickListener(this);
		
		row1Layout = findViewById(R.id.row1_layout);
		// The low-battery row starts hidden; syncUi changes only its enabled state, never its
		// visibility.
		row1Layout.setVisibility(View.GONE);
		
		tempPwdRow = findViewById(R.id.row5_context_tmp_pwd);
		
		row0Switch = (SwitchButton) findViewById(R.id.row0_arrow);
		row1Switch = (SwitchButton) findViewById(R.id.row1_arrow);
		row2Context = findViewById(R.id.row2_context);
		row2Context1 = findViewById(R.id.row2_context1);
		row3Spinner = (Spinner) findViewById(R.id.row3_spinner);
		row4Context = findViewById(R.id.row4_context);
		row5Segment = (SegmentControl) findViewById(R.id.row5_arrow);
		
		// syncUi sets these switches with setCheckedNoEvent, which skips these listeners, so they
		// react to user toggles rather than redraws.
		row0Switch.setOnCheckedChangeListener(row0CheckListener);
		row1Switch.setOnCheckedChangeListener(row1CheckListener);
		row5Segment.setOnSegmentControlClickListener(segmentClickListener);
		
		row2Context.setOnClickListener(this);
		row2Context1.setOnClickListener(this);
		row4Context.setOnClickListener(this);
		
		// A list position is the value passed to changeVersion and stored as
		// app.lockStatus.versionIndex, so the order here must match the lock's versions.
		versionNames = new ArrayList<String>();
		versionNames.add("标准版");
		versionNames.add("QQ版");
		versionNames.add("微信版");
		versionNames.add("GSM版");
		
		row0Label = (TextView) findViewById(R.id.row0_tv);
		row1Label = (TextView) findViewById(R.id.row1_tv);
		row2Label = (TextView) findViewById(R.id.row2_tv);
		row2Label1 = (TextView) findViewById(R.id.row2_tv1);
		row3Label = (TextView) findViewById(R.id.row3_tv);
		row4Label = (TextView) findViewById(R.id.row4_tv);
		row5Label = (TextView) findViewById(R.id.row5_tv);
		
		// The spinner lists versionNames in order, so an adapter position equals the index in that
		// list.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		adapter.addAll(versionNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		row3Spinner.setAdapter(adapter);
		
		row3Spinner.setOnItemSelectedListener(spinnerListener);
		
		row0Layout = findViewById(R.id.row0_layout);
		row3Layout = findViewById(R.id.row3_layout);
		row4Layout = findViewById(R.id.row4_layout);
		row2Layout = findViewById(R.id.row2_layout);
		
		
		// The NB upload row; onResume shows it only when app.lockStatus.isNbLock() is true.
		nblockUploadLayout = findViewById(R.id.layout_nblock_upload);
        nblockUploadSwitch = (SwitchButton) findViewById(R.id.swtich_nblock_upload);
        nblockUploadSwitch.setOnCheckedChangeListener(nblockUploadListener);
		row5FooterTitle = (TextView) findViewById(R.id.row5_footer_title);
	}
	@Override
	public void onClick(View v) {
		// Each row checks hasAdvSetting first; without it, syncUi redraws the page and a tip says
		// the lock does not support the feature.
		LockTypeInfo typeInfo = app.lockStatus.lockInfo;
		if (v.getId() == R.id.back) {
			finish();
		} else if (v.getId() == R.id.row2_context) {
			if (false == typeInfo.hasAdvSetting) {
    			syncUi();
    			showBriefTip("该门锁不支持此功能");
    			return;
    		}
			Intent intent = new Intent(this, DoubleVCodeTypeActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.row2_context1) {
    		if (false == typeInfo.hasAdvSetting) {
    			syncUi();
    			showBriefTip("该门锁不支持此功能");
    			return;
    		}
    		Intent intent = new Intent(this, DoubleVCodeActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.row4_context) {
			if (false == typeInfo.hasAdvSetting) {
    			syncUi();
    			showBriefTip("该门锁不支持此功能");
    			return;
    		}
			// 重新设置gsm号码
			app.gsmOpened = false;
			app.gsmNumbers = null;
			Intent intent = new Intent(this, GSMActivity.class);
			startActivity(intent);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Draws the cached app.lockStatus at once; the PayloadPacket reply to the request below
		// runs syncUi again.
		syncUi();
		// 请求页面数据
		bleManager.sendRequest(new PayloadPacket());
		if(app.lockStatus.isNbLock())
		{
			nblockUploadLayout.setVisibility(View.VISIBLE);    	
			// The NB query is sent 300 ms after the page request; its kind-2 QueryRecordMessage
			// reply sets nblockUploadSwitch without firing its listener.
			handler2.postDelayed(new Runnable() {
				@Override
				public void run() {
					QueryRecordMessage m1 = new QueryRecordMessage();
					m1.kind = 2;
					bleManager.sendRequest(m1);
				}
			}, 300);
		}
		else
		{
			nblockUploadLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Unregisters this activity from bleManager replies while it is paused.
		bleManager.clearResponseCallback(this);
	}
	/**
	 * 根据数据更新ui
	 */
	private void syncUi() {
		// Stored versionIndex outside 0..3 shows position 0, e.g. -1 or 4 both select 标准版; the
		// gate flag is false during setSelection and true after it.
		suppressSpinnerCallback = false;
		//版本
		if (app.lockStatus.versionIndex > -1 && app.lockStatus.versionIndex < versionNames.size())
			row3Spinner.setSelection(app.lockStatus.versionIndex);
		else
			row3Spinner.setSelection(0);
		suppressSpinnerCallback = true;
		// normalOpenMode 1 checks the switch; any other value unchecks it.
		if (app.lockStatus.normalOpenMode == 1)
			row0Switch.setCheckedNoEvent(true);
		else
			row0Switch.setCheckedNoEvent(false);
		//低电量警告
		if (app.lockStatus.lowBatteryPush == 1)
			row1Switch.setCheckedNoEvent(true);
		else
			row1Switch.setCheckedNoEvent(false);
	
		// tempPasswordState 1 selects segment 1, 3 selects segment 2, and any other value (0, 2,
		// ...) selects segment 0, the reverse of the modes segmentClickListener sends.
		if (app.lockStatus.tempPasswordState == 1)
			row5Segment.setSelectedIndex(1);
		else if (app.lockStatus.tempPasswordState == 3)
			row5Segment.setSelectedIndex(2);
		else
			row5Segment.setSelectedIndex(0);
		
		/*
		 * 根据功能栏控制 UI
		 */
		LockTypeInfo typeInfo = app.lockStatus.lockInfo;
		
		// The per-feature calls below set rows 0, 1, 3, 4 and 5 again, so only row 2 keeps the
		// state chosen here.
		if (false == typeInfo.hasAdvSetting) {
			setRow0Enabled(false);
			setRow1Enabled(false);
			setRow5Enabled(false);
			setRow3Enabled(false);
			setRow2Enabled(false);
			setRow4Enabled(false);
		} else {
			setRow0Enabled(true);
			setRow1Enabled(true);
			setRow5Enabled(true);
			setRow3Enabled(true);
			setRow2Enabled(true);
			setRow4Enabled(true);
		}
		
		// 各行再按门锁各自支持的功能启用
		setRow0Enabled(typeInfo.hasNormalOpen);
		setRow3Enabled(typeInfo.hasGateway);
		setRow1Enabled(typeInfo.hasLowBattery);
		setRow4Enabled(typeInfo.hasGsmNumber);
		setRow5Enabled(typeInfo.hasTmpPwd);
		// Row 4 is set from hasGsmNumber and then disabled, so it ends disabled whatever the flags
		// are.
		setRow4Enabled(false);
		// 部分门锁隐藏这几行
		if(app.lockStatus.isSimpleLock())
		{
			row0Layout.setVisibility(View.GONE);
			row3Layout.setVisibility(View.GONE);
			row4Layout.setVisibility(View.GONE);
			row2Layout.setVisibility(View.GONE);
		}
		else
		{
			row0Layout.setVisibility(View.VISIBLE);	
			row3Layout.setVisibility(View.VISIBLE);	
			row4Layout.setVisibility(View.VISIBLE);	
			row2Layout.setVisibility(View.VISIBLE);	
		}
	}
	/**
	 * Enables the control and its label together and picks the label color; rows 1, 3, 4 and 5
	 * follow the same pattern.
	 */
	private void setRow0Enabled(boolean b) {
		int color = getResources().getColor(R.color.text_color_normal);
		
		if (b == false) {
			color = getResources().getColor(R.color.gray);
		}
	    
		row0Switch.setEnabled(b);
		row0Label.setEnabled(b);
		row0Label.setTextColor(color);
		
		
	}
	private void setRow1Enabled(boolean b) {
		int color = getResources().getColor(R.color.text_color_normal);
		
		if (b == false) {
			color = getResources().getColor(R.color.gray);
		}
	    
		row1Switch.setEnabled(b);
		row1Label.setEnabled(b);
		row1Label.setTextColor(color);
	}
	
	/**
	 * Row 2 covers both double-code entries; its two labels are only recolored, not disabled.
	 */
	private void setRow2Enabled(boolean b) {
		int color = getResources().getColor(R.color.text_color_normal);
		
		if (b == false) {
			color = getResources().getColor(R.color.gray);
		}
	    
		row2Context.setEnabled(b);
		row2Context1.setEnabled(b);
		row2Label.setTextColor(color);
		row2Label1.setTextColor(color);
	}
	
	private void setRow3Enabled(boolean b) {
		int color = getResources().getColor(R.color.text_color_normal);
		
		if (b == false) {
			color = getResources().getColor(R.color.gray);
		}
	    
		row3Spinner.setEnabled(b);
		row3Label.setEnabled(b);
		row3Label.setTextColor(color);
	}
	
	private void setRow4Enabled(boolean b) {
		int color = getResources().getColor(R.color.text_color_normal);
		
		if (b == false) {
			color = getResources().getColor(R.color.gray);
		}
	    
		row4Context.setEnabled(b);
		row4Label.setEnabled(b);
		row4Label.setTextColor(color);
	}
	
	private void setRow5Enabled(boolean b) {
		int color = getResources().getColor(R.color.text_color_normal);
		
		if (b == false) {
			color = getResources().getColor(R.color.gray);
		}
	    
		row5Segment.setEnabled(b);
		row5Label.setEnabled(b);
		row5Label.setTextColor(color);
	}
	/**
	 * Each call makes a new Handler on the calling thread's looper and posts one requestSettings
	 * 300 ms later, so two quick changes send two requests.
	 */
	private void scheduleRefresh() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				bleManager.requestSettings();
			}
		}, 300);
	}
	
	/**
	 * Segment 1 sends mode 1 and segment 2 sends mode 3; segment 0 first asks for confirmation and
	 * only then sends mode 0.
	 */
	private SegmentControl.OnSegmentControlClickListener segmentClickListener = new SegmentControl.OnSegmentControlClickListener() {
		@Override
		public void onSegmentControlClick(int selectedIndex) {
			if (selectedIndex == 1) {
				bleManager.setLockMode((byte) 1);
				scheduleRefresh();
			} else if (selectedIndex == 2) {
				bleManager.setLockMode((byte) 3);
				scheduleRefresh();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(AdvSetting2Activity.this);
				builder.setTitle("提示");
				builder.setMessage("临时密码安全等级很高，不受网络影响，无需关闭。关闭临时密码功能将导致你无法远程通过临时密码方式授权开门，并且无法远程重新开启");
				
				builder.setNegativeButton("确认关闭", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						bleManager.setLockMode((byte) 0);
						scheduleRefresh();
					}
				});
				// Here the positive button cancels; it runs syncUi to reselect the segment
				// matching the stored tempPasswordState.
				builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						syncUi();
					}
				});
				builder.show();
			}
		}
	};
	
	private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			Logger.log("OnItemSelectedListener position = " + position);
			TextView tv = (TextView) view;
			
			// The text tint is applied before the gate check, so even swallowed selections turn
			// gray when hasGateway is false.
			int color = getResources().getColor(R.color.text_color_normal);
			
			if (app.lockStatus.lockInfo.hasGateway == false) {
				color = getResources().getColor(R.color.gray);
			}
			tv.setTextColor(color);
			// A swallowed callback consumes the gate, so the next selection is handled normally.
			if (suppressSpinnerCallback == false) {
    			suppressSpinnerCallback = true;
    			return;
    		}
    		
    		// Reselecting the stored version sends nothing. An index outside the list is shown as
    		// position 0, so that position counts as the stored one.
    		int storedIndex = app.lockStatus.versionIndex;
    		if (storedIndex < 0 || storedIndex >= versionNames.size()) storedIndex = 0;
    		if (position == storedIndex) return;
    		
    		// Checked after the equality test, so reselecting the stored version on an unsupported
    		// lock shows no tip.
    		if (false == app.lockStatus.lockInfo.hasAdvSetting) {
    			syncUi();
    			showBriefTip("该门锁不支持此功能");
    			return;
    		}
    		
    		// Sends the position itself, 0 to 3; the ExtendedRecordMessage success reply then
    		// stores the spinner position as versionIndex.
    		bleManager.setIntervalSeconds(position);
    		
    		scheduleRefresh();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	};
	
	private CompoundButton.OnCheckedChangeListener row0CheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			LockTypeInfo typeInfo = app.lockStatus.lockInfo;
			// Normal-open needs both flags, while the other rows check only hasAdvSetting. syncUi
			// flips the switch back to the stored normalOpenMode.
			if (!typeInfo.hasAdvSetting || !typeInfo.hasNormalOpen) {
    			syncUi();
    			showBriefTip("该门锁不支持此功能");
    			return;
    		}
			bleManager.setAutoLock(isChecked);
			scheduleRefresh();
		}
	};
	private CompoundButton.OnCheckedChangeListener row1CheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			if (false == app.lockStatus.lockInfo.hasAdvSetting) {
    			syncUi();
    			showBriefTip("该门锁不支持此功能");
    			return;
    		}
			//低电量警告
			bleManager.setAlarm(isChecked);
			scheduleRefresh();
		}
	};
	
	private CompoundButton.OnCheckedChangeListener tempPwdListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			if (false == app.lockStatus.lockInfo.hasAdvSetting) {
    			syncUi();
    			showBriefTip("该门锁不支持此功能");
    			return;
    		}
			if (isChecked) {
				bleManager.setSoundEnabled(isChecked);
				scheduleRefresh();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(AdvSetting2Activity.this);
				builder.setTitle("提示");
				builder.setMessage("临时密码安全等级很高，不受网络影响，无需关闭。关闭临时密码功能将导致你无法远程通过临时密码方式授权开门，并且无法远程重新开启");
				builder.setNegativeButton("确认关闭", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						bleManager.setSoundEnabled(false);
						scheduleRefresh();
					}
				});
				builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				builder.show();
			}
		}
	};
	
	// NB上报
	private CompoundButton.OnCheckedChangeListener nblockUploadListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			if (false == app.lockStatus.lockInfo.hasAdvSetting) {
    			syncUi();
    			showBriefTip("该门锁不支持此功能");
    			return;
    		}
			
			// Operation type 9 with level 1 when checked and 0 when not; the reply comes back as a
			// UserRecordMessage with type 9 and the result in count.
			UserRecordMessage userRecord = new UserRecordMessage();
			// 操作类型
			userRecord.type = 9;
			// 有效性
			userRecord.level= (byte) (isChecked ? 1 : 0);
			
			bleManager.sendRequest(userRecord);
		}
	};
	
	@Override
	public void onMessageReceived(Message2 msg) {
		
		// A result of 0x55 means success for every reply handled here. The switch state is copied
		// into normalOpenMode only after the lock accepts it; on failure syncUi restores the switch
		// from the unchanged value.
		if (msg instanceof AckPacket) {
			
			byte result = ((AckPacket) msg).result;
			
			if (result == (byte) 0x55) {
				// The switch is read when the reply arrives, so the stored mode is whatever
				// row0Switch shows at that moment.
				if (row0Switch.isChecked())
					app.lockStatus.normalOpenMode = 1;
				else
					app.lockStatus.normalOpenMode = 0;
				
    			super.showBriefTip("设置成功");
    		} else {
    			syncUi();
    			super.showBriefTip("设置失败");
    		}
			
		} else if (msg instanceof ResetPacket) {
			
			// Updates lowBatteryPush from the low-battery switch in the same way.
			int result = ((ResetPacket) msg).result;
			
			if (result == (byte) 0x55) {
				if (row1Switch.isChecked())
					app.lockStatus.lowBatteryPush = 1;
				else
					app.lockStatus.lowBatteryPush = 0;
				
    			super.showBriefTip("设置成功");
    		} else {
    			syncUi();
    			super.showBriefTip("设置失败");
    		}
			
		}  else if (msg instanceof UserRecordMessage) {
			UserRecordMessage r = (UserRecordMessage) msg;
			
			// Only types 1 and 9 get a tip; replies of other types are logged and otherwise
			// ignored.
			BleUtils.logFormat("ReqGenericEnableSet r.OpType = 0x%02X Res = 0x%02X", r.type, r.count);
			// 只处理这两种操作的结果
			if(r.type == 1
					|| r.type == 9)
			{
				if (r.count == (byte) 0x55) {
					super.showBriefTip("设置成功");
				} else {
					// syncUi redraws from app.lockStatus but does not touch nblockUploadSwitch,
					// which is set only by the kind-2 query reply.
					syncUi();
					super.showBriefTip("设置失败");
				}
			}
		}else if (msg instanceof QueryRecordMessage) {
			QueryRecordMessage r = (QueryRecordMessage) msg;
			// Only kind 2, the query sent in onResume, drives the upload switch: status 1 checks
			// it and any other value unchecks it.
			if (r.kind == 2) {
				nblockUploadSwitch.setCheckedNoEvent((r.status == 1));
			}
		} else if (msg instanceof ExtendedRecordMessage) {
			
			// value is narrowed to a byte before being compared with 0x55.
			byte result = (byte) ((ExtendedRecordMessage) msg).value;
			if (result == (byte) 0x55) {
				// 操作成功
				app.lockStatus.versionIndex = (byte) row3Spinner.getSelectedItemPosition();
				
				bleManager.setCharsetByIndex((int) app.lockStatus.versionIndex);
				
				app.setLockStatus(bleManager.getBleState());
				
				super.showBriefTip("设置成功");
				
    			app.syncState = 1;
    			app.syncPending = false;
			} else {
				syncUi();
				super.showBriefTip("设置失败");
			}
		} else if (msg instanceof PayloadPacket) {
			// The page-data reply redraws everything from app.lockStatus.
			syncUi();
		}
	}

}
