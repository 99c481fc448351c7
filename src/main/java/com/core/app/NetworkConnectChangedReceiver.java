/*
 * Watches Wi-Fi and connectivity broadcasts and asks the shared session manager to reconnect once
 * a network is usable. Each broadcast sets a local flag when it reports Wi-Fi enabled, a connected
 * Wi-Fi network, or an active connected Wi-Fi or mobile network. A reconnect is requested only
 * when that flag is set, the manager is not connected and more than 3000 ms have passed since the
 * last attempt. The request is posted to a handler, which calls reconnect one second later.
 */
package com.core.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;

import unnamed.BleUtils;
import unnamed.LockSessionManager;

public class NetworkConnectChangedReceiver extends BroadcastReceiver {

	private LockSessionManager connectionManager = LockSessionManager.getInstance();
	/**
	 * Built with no looper argument, so it runs messages on the thread that created the receiver;
	 * message 1 is the only one acted on.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				connectionManager.reconnect();
			}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("NetworkReceiver", intent.getAction());
		boolean network_state = false;
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			// A missing extra reads as 0, which is not WIFI_STATE_ENABLED, so the flag stays
			// false.
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
			Log.d("NetworkReceiver", "wifiState=" + wifiState);
			switch (wifiState) {
			case WifiManager.WIFI_STATE_ENABLED:
				network_state = true;
				break;
			default:
				break;
			}
		}
		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			Parcelable info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (info != null && ((NetworkInfo) info).getState() == NetworkInfo.State.CONNECTED) {
				network_state = true;
			}
		}

		// Only a connected active network of Wi-Fi or mobile type sets the flag; other types are
		// logged but leave it false.
		if (android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			Log.i("NetworkReceiver", "CONNECTIVITY_ACTION");
			NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
			if (info != null) {
				if (info.isConnected()) {
					if (info.getType() == ConnectivityManager.TYPE_WIFI) {
						Log.d("NetworkReceiver", "当前WiFi连接可用 ");
						network_state = true;
					} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
						Log.d("NetworkReceiver", "当前移动网络连接可用 ");
						network_state = true;
					}
				} else {
					Log.d("NetworkReceiver", "当前没有网络连接，请确保你已经打开网络 ");
				}
				Log.d("NetworkReceiver", "info.getTypeName() " + info.getTypeName());
				Log.d("NetworkReceiver", "getSubtypeName() " + info.getSubtypeName());
				Log.d("NetworkReceiver", "getState() " + info.getState());
				Log.d("NetworkReceiver", "getDetailedState() " + info.getDetailedState().name());
				Log.d("NetworkReceiver", "getDetailedState() " + info.getExtraInfo());
				Log.d("NetworkReceiver", "getType() " + info.getType());
			} else {
				Log.d("NetworkReceiver", "当前没有网络连接，请确保你已经打开网络 ");
			}
		}
		// connectStartTime lives on the shared session manager. Last at 10000 and now 12500 gives
		// t = 2500, so the request is skipped.
		long t = System.currentTimeMillis() - connectionManager.connectStartTime;
		if (network_state && t > 3000 && !connectionManager.isConnected()) {
			BleUtils.logMessage("手机网络已经连接，需要重新连接服务器 t = " + t);
			// The time is stamped now, not when reconnect runs, so the burst of related broadcasts
			// one network change brings, arriving within 3000 ms, schedules only one reconnect.
			connectionManager.connectStartTime = System.currentTimeMillis();
			handler.sendEmptyMessageDelayed(1, 1000);
		}
	}

}
