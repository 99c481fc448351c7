/*
 * Keeps a loop running on a Handler from creation: every two seconds it scans the running
 * processes for one whose name contains this app's package name, and it logs when none is found.
 * The runnable re-posts itself after each check. onDestroy sets the stopped flag so that the loop
 * ends. It also closes the lock connection and reloads the configuration.
 */
package com.core.activity;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;

import java.util.List;

import unnamed.DataCenter;
import unnamed.LockCommandSender;
import unnamed.Logger;

public class MyService extends Service {
    private String packageName;
    private boolean stopped = false;
    private Handler handler = new Handler();


    /**
     * The stopped check comes before the work and the re-post, so a post still pending after
     * onDestroy returns without scheduling another one, and the chain ends.
     */
    private Runnable monitorTask = new Runnable() {
        @Override
        public void run() {
            if (stopped) return;
            checkProcessRunning();
            handler.postDelayed(monitorTask,2000);
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        packageName = readPackageName();
        handler.postDelayed(monitorTask,2000);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs when started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("Service onDestroy，发送指令让蓝牙锁退出设置模式");
        stopped = true;
        LockCommandSender.getInstance().closeConnection();
        DataCenter.clearConfig().loadConfig();

    }

    private String readPackageName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // On failure this returns an empty string. indexOf("") is 0 for every name, so every
            // process would then count as found.
            return "";
        }
    }

    private void checkProcessRunning() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        boolean found = false;
        for (ActivityManager.RunningAppProcessInfo info : appProcesses) {
            try {
                Logger.log(info.processName);
                // This is a substring match, so a process named after the package plus a suffix
                // such as ":remote" also counts as found.
                if (info.processName.indexOf(packageName) == -1) {
                    continue;
                }
                found = true;
                Logger.log("找到 " + info.processName);
                break;
            } catch (Exception e) {
                // skip this process and check the next one
            }
        }
        if (!found) {
            Logger.log("我的程序已经被杀死了");
        }
    }


}
