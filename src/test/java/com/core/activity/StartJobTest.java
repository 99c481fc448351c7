package com.core.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.at.lock.R;
import com.core.Start;
import com.core.activity.remote.grant.RenterAdvTableViewActivity;
import com.core.activity.remote.lock.LockTableViewActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.DataCenter;

/** J1: the splash, its permission gate and the main screen it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.Host.class)
public class StartJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void grantAllBut(String denied) throws Exception {
        for (String p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
            if (!p.equals(denied)) {
                shadowOf(app).grantPermissions(p);
            }
        }
    }

    @Test
    public void splashOpensMainHalfASecondAfterEveryPermission() throws Exception {
        grantAllBut(null);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(450));
        assertNull(shadowOf(app).peekNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aDeniedPermissionStopsAtTheDialog() throws Exception {
        grantAllBut(Manifest.permission.CAMERA);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(Manifest.permission.CAMERA, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).getNextStartedActivity(); // the system's permission screen
        splash.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("授权提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void mainReusesItsPagesAndOpensListScreensWithTheirNextActivity() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(getMainLooper()).idle();
        assertSame(main, DataCenter.clearConfig().activity);
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Object page0 = main.getFragmentManager().findFragmentById(R.id.content);
        main.switchTo(1);
        shadowOf(getMainLooper()).idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content) instanceof FragmentSettings);
        main.switchTo(0);
        shadowOf(getMainLooper()).idle();
        assertSame(page0, main.getFragmentManager().findFragmentById(R.id.content));
        assertTrue(page0 instanceof FragmentOneKey);

        main.switchTo(2);
        ListView list = (ListView) main.findViewById(R.id.listview);
        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LockTableViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(RenterAdvTableViewActivity.class.getName(), intent.getStringExtra("NextActivity"));
    }
}
