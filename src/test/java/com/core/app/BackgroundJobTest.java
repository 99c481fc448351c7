package com.core.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;

import com.core.Start;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import unnamed.LockCommandSender;
import unnamed.LockDevice;

/** J36: the Bluetooth link is dropped after 3 minutes in the background, not when the user comes back. */
@RunWith(RobolectricTestRunner.class)
// instrumenting these packages puts their System.currentTimeMillis() on Robolectric's clock
@Config(application = Start.Host.class, instrumentedPackages = {"com.core.app", "unnamed"})
public class BackgroundJobTest {

    private final LockCommandSender ble = LockCommandSender.getInstance();

    @Test
    public void backgroundDropsTheLinkAfterThreeMinutesUnlessTheUserReturns() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        Start.Host app = (Start.Host) RuntimeEnvironment.getApplication();
        LockDevice lock = new LockDevice();
        lock.setDevice(ble.getDevice(app.hook.lock.mac));
        ble.connect(lock, false);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(ble.isConnected());

        screen.pause().stop();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(179));
        assertTrue(ble.isConnected());
        screen.start().resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(ble.isConnected());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(181));
        assertFalse(ble.isConnected());
    }
}
