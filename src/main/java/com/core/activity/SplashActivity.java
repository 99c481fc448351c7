/*
 * Start-up screen that installs the resource provider and splash image and stores the screen
 * density and size on app. On each resume it requests any of ten permissions that have not been
 * granted yet. When none is missing, either at once or in the permission result, it starts
 * MainActivity after 500 ms and finishes. If any is denied, it shows a dialog that leads to the
 * app's settings page or closes the screen. permissionDialogShown and mainScheduled keep the
 * dialog and the launch from happening twice.
 */
package com.core.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.at.lock.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.BleUtils;
import unnamed.Logger;
import unnamed.DefaultResourceProvider;

public class SplashActivity extends BaseActivity {


    /**
     * Passed to requestPermissions; handlePermissionResult only logs it and does not filter by it.
     */
    private final int requestCode = 100;
    private boolean permissionDialogShown = false;
    private boolean mainScheduled = false;


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The provider must be set before getSplashImage is called on the next lines.
        app.resourceProvider = new DefaultResourceProvider();
        ImageView splashImageView = (ImageView) findViewById(R.id.img);
        splashImageView.setBackgroundResource(app.resourceProvider.getSplashImage());
        logDeviceInfo();
        //初始化屏幕参数
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        // The density and pixel size are stored on the shared app object.
        app.density = dm.density;
        app.screenWidth = dm.widthPixels;
        app.screenHeight = dm.heightPixels;
    }

    private void logDeviceInfo() {
        Logger.logFormat("MANUFACTURER = %s, MODEL = %s , OS VERSION = %s, SDK_INT = %d",
                Build.MANUFACTURER, Build.MODEL,
                Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //权限提示框显示期间不再申请
        if (permissionDialogShown) return;
        //申请权限，已全部获得则进入主页
        if (requestAllPermissions()) {
            enterMainAfterDelay();
        }
    }

    private void enterMainAfterDelay() {
        // Both onResume and the permission result can reach this method; the flag makes sure
        // MainActivity is scheduled only once.
        if (mainScheduled) return;
        mainScheduled = true;
        // When the saved phone fails the phone-number check, the app is initialized again and the
        // session manager takes the account from the files it can now read.
        if (!BleUtils.isPhoneNumber(app.skConfig.mobile)) {
            BleUtils.logMessage("第一次安装，没有读取本地磁盘的权限");
            // Re-initialization runs before the delay is posted, so MainActivity starts after
            // app.init and attachContext have run.
            app.init(this);
            netManager.attachContext(app);
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent mainIntent = new Intent(SplashActivity.this,
                        MainActivity.class);
                SplashActivity.this.startActivity(mainIntent);
                // The splash finishes right after starting MainActivity, so back does not return
                // to it.
                SplashActivity.this.finish();
            }

        }, 500);
    }

    private boolean requestAllPermissions() {
        String[] permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE
        };

        List<String> permissionList = new ArrayList<>(permissions.length);
        for (int i = 0; i < permissions.length; i++) {
            // Only permissions that are still missing are collected, so a later resume asks only
            // for what is left.
            if (checkCallingOrSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                //无授权，等待去申请
                permissionList.add(permissions[i]);
            }
        }
        if (permissionList.size() == 0) {
            Logger.log("已经获得所需的全部权限，不需要再申请");
            return true;
        }
        String[] results = new String[permissionList.size()];
        permissionList.toArray(results);

        // Returning false makes onResume wait; the outcome arrives in onRequestPermissionsResult.
        requestPermissions(results, requestCode);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        handlePermissionResult(requestCode, permissions, grantResults);
    }

    private void handlePermissionResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty result array leads to neither the dialog nor the main screen. The flags stay
        // unchanged, so the next onResume asks again.
        if (grantResults.length < 1) return;
        int result = 0;
        // Counts the grants: for example, with 3 requested and 2 granted, 3 != 2 and the dialog is
        // shown.
        for (int i = 0; i < permissions.length; i++) {
            Logger.logFormat("requestCode = %d permission = %s grantResults = %d", requestCode, permissions[i], grantResults[i]);
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                result++;
            }
        }
        Logger.logFormat("申请权限总数%d 用户允许总数%d", permissions.length, result);
        if (permissions.length != result) {
            Logger.log("不给你往下走，因为有部分权限被拒绝了，已经没有玩下去的必要了");
            showPermissionDialog();
        } else {
            this.enterMainAfterDelay();
        }
    }

    private void showPermissionDialog() {
        // This keeps a second dialog from stacking on one that is already shown.
        if (permissionDialogShown) {
            return;
        }
        permissionDialogShown = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("授权提示");
        builder.setMessage("APP需要相关权限才能正常运行，点击确定按钮，手动授权");
        builder.setPositiveButton("手动授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri packageURI = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                startActivity(intent);
                // Clearing the flag lets onResume check again when the user comes back from the
                // settings page.
                permissionDialogShown = false;
            }
        });
        builder.setNegativeButton("退出应用", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only this screen finishes. The flag is cleared afterwards, but it no longer
                // matters once the activity ends.
                finish();
                permissionDialogShown = false;
            }
        });
        builder.show();
    }
}
