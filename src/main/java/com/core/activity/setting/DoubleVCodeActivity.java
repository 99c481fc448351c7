/*
 * A screen for entering a six-digit code on an on-screen keypad and sending it to the lock over
 * Bluetooth. onHidden builds a twelve-key grid whose KeyClickListeners edit the EditText directly,
 * capped at maxLength. The OK button runs verifyCode, which rejects codes of the wrong length or
 * that are too simple before calling bleManager.setPasscode. The lock's reply arrives as a
 * PairingMessage in onMessageReceived. The response callback is set once in onCreate and cleared
 * in onPause.
 */
package com.core.activity.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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

import unnamed.Message2;
import unnamed.MessageListener;
import unnamed.PairingMessage;

/**
 * 双重验证单验证码设置
 */
public class DoubleVCodeActivity extends BaseBTActivity implements View.OnClickListener {
	/**
	 * Caps what the keypad can type; verifyCode separately requires exactly 6 characters.
	 */
	private final int maxLength = 6;

	private KeypadAdapter adapter = null;

	private List<KeyItem> keys = null;

	private EditText input;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_double_vcode);
		onHidden();
	}

	private void onHidden() {
		keys = new ArrayList<KeyItem>();
		for (int i = 1; i <= 9; i++) {
			KeyItem ki = new KeyItem();
			ki.label = i + "";
			keys.add(ki);
		}
		KeyItem deleteKey = new KeyItem();
		deleteKey.deleteKey = true;
		deleteKey.label = "删除";

		KeyItem zero = new KeyItem();
		zero.label = "0";

		// The empty label makes this a do-nothing key, because KeyClickListener ignores empty
		// labels; the order of adds is the grid order.
		keys.add(new KeyItem());
		keys.add(zero);
		keys.add(deleteKey);

		adapter = new KeypadAdapter(keys, this);
		GridView gv = (GridView) findViewById(R.id.gridview);
		gv.setAdapter(adapter);
		input = (EditText) findViewById(R.id.input);

		((ImageView) findViewById(R.id.back)).setOnClickListener(this);
		((TextView) findViewById(R.id.ok)).setOnClickListener(this);

		// From here on, replies from the lock are delivered to onMessageReceived.
		bleManager.setResponseCallback((MessageListener) this);
	}

	@Override
	public void onPause() {
		bleManager.clearResponseCallback(this);
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		} else if (v.getId() == R.id.ok) {
			verifyCode();
		}
	}

	private void verifyCode() {
		String vcode = input.getText().toString();
		if (vcode == null || vcode.length() != 6) {
			super.showTipDialog("请输入6位验证码");
			return;
		}

		// 拒绝连续或重复数字组成的验证码
		String msg = "";
		// Both counters start by comparing the first digit with itself, so each begins at 1. A
		// code is rejected only if every one of the 6 positions qualifies. For example, 123456 has
		// differences 0,1,1,1,1,1, giving aboutCount 6 > 5, so it is rejected; 654321 and 121212
		// are rejected the same way; 111111 gives sameCount 6; 123465 has a step of 2, giving
		// aboutCount 5, so it passes.
		int len = vcode.length();
		int pre = Integer.parseInt(vcode.substring(0, 1));
		int aboutCount = 0;
		int sameCount = 0;
		for (int i = 0; i < len; i++) {
			// Each character is parsed as one digit; a non-digit character in the field would make
			// parseInt throw.
			int num = Integer.parseInt(vcode.substring(i, i + 1));
			int t = num - pre;
			if (Math.abs(t) == 1 || Math.abs(t) == 0) {
				aboutCount++;
			}
			if (pre == num) {
				sameCount++;
			}
			pre = num;
		}
		if (aboutCount > len - 1 || sameCount > len - 1) {
			msg = "密码太简单了";
		}

		if (!msg.equals("")) {
			super.showBriefTip(msg);
			return;
		}

		// Only a code that passes both checks is sent; success or failure is reported later in
		// onMessageReceived.
		bleManager.setPasscode(vcode);
	}

	class KeypadAdapter extends BaseAdapter {
		private List<KeyItem> keys;

		private Context context;

		public KeypadAdapter(List<KeyItem> keys, Context context) {
			this.keys = keys;
			this.context = context;
		}

		@Override
		public int getCount() {
			return keys.size();
		}

		@Override
		public Object getItem(int position) {
			return keys.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			KeyHolder holder = null;
			// A recycled row view reuses its tagged holder instead of inflating the layout again.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.keypad_item, null);
				holder = new KeyHolder();
				holder.button = (Button) convertView.findViewById(R.id.btn);
				convertView.setTag(holder);
			} else {
				holder = (KeyHolder) convertView.getTag();
			}

			KeyItem key = keys.get(position);
			holder.button.setText(key.label);
			// A new listener is attached on every bind, so a recycled button acts for the key now
			// at its position.
			holder.button.setOnClickListener(new KeyClickListener(key));
			return convertView;
		}
	}

	class KeyClickListener implements View.OnClickListener {
		private KeyItem key;

		public KeyClickListener(KeyItem key) {
			this.key = key;
		}

		@Override
		public void onClick(View v) {
			// Delete drops the last character and does nothing on empty text.
			if (key.deleteKey) {
				String text = input.getText().toString();
				if (text.length() > 0) {
					text = text.substring(0, text.length() - 1);
					input.setText(text);
				}
			} else if (!key.label.equals("")) {
				String text = input.getText().toString();
				// Key presses beyond 6 characters are ignored.
				if (text.length() < maxLength) {
					text = text + key.label;
					input.setText(text);
				}
			}
		}
	}

	class KeyHolder {
		public Button button;

		private KeyHolder() {
		}
	}

	class KeyItem {
		public String label = "";

		public boolean deleteKey = false;

		private KeyItem() {
		}
	}

	@Override
	public void onMessageReceived(Message2 msg) {
		if (msg instanceof PairingMessage) {
			PairingMessage pm = (PairingMessage) msg;
			// Only a count equal to 0x55 is treated as success and closes the screen; any other
			// value shows failure and leaves the screen open to retry.
			if (pm.count == (byte) 0x55) {
				super.showBriefTip("设置成功");
				finish();
			} else {
				super.showBriefTip("设置失败");
			}
		}
	}
}
