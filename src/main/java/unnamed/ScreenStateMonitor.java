/*
 * Registers a broadcast receiver for screen-on, screen-off and user-present broadcasts and
 * forwards each one to a ScreenStateListener. startMonitoring comes first: it stores the listener,
 * registers the receiver and immediately reports the current screen state from PowerManager.
 * unregister stops delivery on the same context.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

public class ScreenStateMonitor {
	private Context context;
	private ScreenStateReceiver screenStateReceiver;
	private ScreenStateListener listener;
	
	public ScreenStateMonitor(Context context) {
		super();

		this.context = context;
		
		screenStateReceiver = new ScreenStateReceiver();
	}
	
	public void startMonitoring(ScreenStateListener listener) {
		this.listener = listener;
		
		register();
		notifyScreenState();
	}

	/**
	 * Gives the listener an initial state, so it does not have to wait for the next broadcast.
	 */
	private void notifyScreenState() {
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		if (pm.isScreenOn()) {
			if (listener != null) {
				listener.onScreenOn();
			}
		}
		else {
			if (listener != null) {
				listener.onScreenOff();
			}
		}
	}
	
	/**
	 * Only valid after startMonitoring has registered the receiver; Android throws
	 * IllegalArgumentException for an unregistered receiver.
	 */
	public void unregister() {
		context.unregisterReceiver(screenStateReceiver);
	}

	private void register() {
		IntentFilter intentFilter = new IntentFilter();
		// 屏幕亮屏广播
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		// 屏幕灭屏广播
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// 屏幕解锁广播
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		// Screen on/off broadcasts are delivered only to receivers registered at runtime like this
		// one.
		context.registerReceiver(screenStateReceiver, intentFilter);
	}
	
	class ScreenStateReceiver extends BroadcastReceiver {
		private String lastAction = null;

		private ScreenStateReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			lastAction = intent.getAction();
			
			// Each handled action maps to exactly one listener callback; any other action is
			// ignored.
			if (Intent.ACTION_SCREEN_ON.equals(lastAction)) {
				listener.onScreenOn();
			} else if (Intent.ACTION_SCREEN_OFF.equals(lastAction)) {
				listener.onScreenOff();
			} else if (Intent.ACTION_USER_PRESENT.equals(lastAction)) {
				listener.onUserPresent();
			}
		}
	}
	
	public interface ScreenStateListener {
		public void onScreenOn();
		public void onScreenOff();
		public void onUserPresent();
	}
}
