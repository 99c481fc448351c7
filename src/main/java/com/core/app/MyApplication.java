/*
 * Wires the shared config, lock command sender and lock session manager at process start, then
 * tracks whether the app's UI is in front. Activity lifecycle callbacks register a home-key
 * receiver and a screen monitor. Home key, screen-off and the UI-hidden trim signal all call
 * onEnterBackground. That method starts a 500 ms polling task on the main handler, which tears
 * down the connection after three minutes. Unlocking the screen or a foreground resume cancels
 * that task.
 */
package com.core.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppContextHolder;
import unnamed.BleUtils;
import unnamed.DataCenter;
import unnamed.LockCommandSender;
import unnamed.LockSessionManager;
import unnamed.Logger;
import unnamed.ScreenStateMonitor;

public class MyApplication extends Application {

	private static MyApplication instance;
	/**
	 * Rises on each activity start and falls on each stop, so it counts the activities that are
	 * currently started.
	 */
	private int startedActivityCount;
	/**
	 * Built at field initialisation, before onCreate runs; onCreate initialises it with this
	 * context before giving it to both managers.
	 */
	private DataCenter appConfig = DataCenter.clearConfig();
	private LockCommandSender bluetoothManager = LockCommandSender.getInstance();
	private LockSessionManager connectionManager = LockSessionManager.getInstance();
	private List<Activity> activities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		AppContextHolder.getInstance().init(this);
		// Config is initialised first, because the sender's init below reads its bluetoothModel.
		appConfig.init(this);
		connectionManager.attachContext(appConfig);
		bluetoothManager.setSession(appConfig);
		// The session manager doubles as the sender's data logger, set before the sender is
		// initialised.
		bluetoothManager.dataLogger = connectionManager;
		boolean support_ble = bluetoothManager.init(this, appConfig.lockConfig.bluetoothModel);
		// A false result shows a blocking dialog whose only button exits the process; onCreate
		// still goes on to register callbacks and connect.
		if (!support_ble) {
			showErrorDialog("蓝牙不可用，程序即将退出");
		}
		this.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
		BleUtils.logMessage("------MyApplication onCreate-----");
		connectionManager.connect();
	}

	/**
	 * Builds a non-cancelable dialog; any exception while building or showing it is printed and
	 * logged, and the app keeps running without it.
	 */
	protected void showErrorDialog(String msg) {
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("提示");
			dialog.setMessage(msg);
			dialog.setCancelable(false);
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					System.exit(0);
				}
			});

			AlertDialog dialog2 = dialog.create();
			dialog2.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog2.show();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.log(e.toString());
		}
	}

	@Override
	public void onTerminate() {
		BleUtils.logMessage("onTerminate程序终止的时候执行");
		super.onTerminate();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Only UI_HIDDEN is handled: receivers are removed first, then the background timeout
		// starts.
		if (level == TRIM_MEMORY_UI_HIDDEN) {
			BleUtils.logMessage("onTrimMemory TRIM_MEMORY_UI_HIDDEN 切换至后台运行");
			unregisterReceivers();
			onEnterBackground();
		}
	}

    /**
     * The timeout runs only while Bluetooth is connected. Pending callbacks are removed before
     * reposting, so home key, screen-off and trim arriving together leave a single polling chain.
     */
    private void onEnterBackground() {
        BleUtils.logMessage("程序进入后台 doBackground");
        connectionManager.onBackground();
        if (!bluetoothManager.isConnected()) {
            BleUtils.logMessage("还未连接蓝牙，不需要3分钟倒计时退出设置模式");
            return;
        }
        backgroundStartTime = System.currentTimeMillis();
        handler.removeCallbacks(backgroundTimeoutTask);
        handler.postDelayed(backgroundTimeoutTask, 500);
    }

    /**
     * Stops the poll and restamps the start time, then tells the session manager the app is in
     * front.
     */
    private void onScreenUnlocked() {
        handler.removeCallbacks(backgroundTimeoutTask);
        backgroundStartTime = System.currentTimeMillis();
        connectionManager.onForeground();
    }


	private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
			startedActivityCount++;
		}

		@Override
		public void onActivityResumed(Activity activity) {
			// Runs on every resume while exactly one activity is started; the flags keep the
			// receiver and monitor from being registered twice.
			if (startedActivityCount == 1) {
				BleUtils.logMessage("应用切换至前台");
				if (!homeKeyReceiverRegistered)
					registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
				homeKeyReceiverRegistered = true;
				BleUtils.logMessage("注册广播-->mHomeKeyEventReceiver");
				registerScreenMonitor();
				BleUtils.logMessage("注册广播-->监听锁屏");
				onScreenUnlocked();
			}
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
			startedActivityCount--;
		}


		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			BleUtils.logMessage("onActivityDestroyed");
		}
	};

    private static final int BACKGROUND_TIMEOUT = 1000 * 60 * 3;
    private Handler handler = new Handler();
    /**
     * Reposts every 500 ms rather than posting once. Entering background at 0, checks at 500, 1000
     * and so on repost until elapsed time exceeds 180000, so the disconnect comes at about 180500
     * ms.
     */
    private Runnable backgroundTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (System.currentTimeMillis() - backgroundStartTime > BACKGROUND_TIMEOUT) {
                BleUtils.logMessage("后台运行时间到，断开服务器连接");
                disconnectServer();
            } else {
                handler.postDelayed(backgroundTimeoutTask, 500);
            }
        }
    };

    private long backgroundStartTime = 0;
    private boolean homeKeyReceiverRegistered = false;
    /**
     * Reason "homekey" counts as going to background, "recentapps" is only logged, and any other
     * reason is ignored.
     */
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";
        String SYSTEM_HOME_KEY_LONG = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                    //表示按了home键,程序到了后台
                    BleUtils.logMessage("MainActivity 按了home键,程序到了后台");
                    onEnterBackground();
                } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
                    //表示长按home键,显示最近使用的程序列表
                    BleUtils.logMessage("MainActivity 长按home键,显示最近使用的程序列表");
                }
            }
        }
    };


    private ScreenStateMonitor screenStateMonitor = null;
    private boolean screenMonitorRegistered = false;
    /**
     * Unlock maps to onScreenUnlocked and screen-off to onEnterBackground, while screen-on is only
     * logged.
     */
    private void registerScreenMonitor() {
        if (screenMonitorRegistered) {
            return;
        }
        screenStateMonitor = new ScreenStateMonitor(MyApplication.this);
        screenStateMonitor.startMonitoring(new ScreenStateMonitor.ScreenStateListener() {
            @Override
            public void onUserPresent() {
                BleUtils.logMessage(" 解锁 onUserPresent");
                onScreenUnlocked();
            }

            @Override
            public void onScreenOn() {
                BleUtils.logMessage(" 开屏 onScreenOn");
            }

            @Override
            public void onScreenOff() {
                BleUtils.logMessage(" 锁屏 onScreenOff");
                onEnterBackground();
            }
        });
        screenMonitorRegistered = true;
    }

    /**
     * The cleared monitor flag makes the next foreground resume build a fresh monitor.
     */
    private void unregisterReceivers() {
        if (homeKeyReceiverRegistered) {
            unregisterReceiver(homeKeyReceiver);
            homeKeyReceiverRegistered = false;
            BleUtils.logMessage("取消广播-->mHomeKeyEventReceiver");
        }
        screenStateMonitor.unregister();
        screenMonitorRegistered = false;
    }

    /**
     * Reached only from the timeout task: closes the sender's connection, reloads config, then
     * disconnects the sender.
     */
    private void disconnectServer() {
        bluetoothManager.closeConnection();
        appConfig.loadConfig();
        bluetoothManager.disconnect();
    }

}
