package com.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

/** What the job tests share: the launch, typing into and reading screens, the last dialog, the activity started
 * last, the stand-in server, and waiting on the main looper. */
public final class Screens {

    private Screens() {
    }

    /** Grants every permission the manifest asks for, as the user does at the splash's requests. */
    public static void grantAllPermissions() throws PackageManager.NameNotFoundException {
        Application a = RuntimeEnvironment.getApplication();
        shadowOf(a).grantPermissions(a.getPackageManager().getPackageInfo(a.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** The intent the launcher starts the app with. */
    public static Intent launchIntent() {
        Application a = RuntimeEnvironment.getApplication();
        return a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
    }

    public static Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The stand-in server the test's Application started (or starts it). */
    public static StubServer server() {
        try {
            return StubServer.start(9901);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static void type(View v, int id, String text) {
        ((TextView) v.findViewById(id)).setText(text);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The message of the dialog shown last, or null. */
    public static String tip() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || shadowOf(d).getMessage() == null ? null : shadowOf(d).getMessage().toString();
    }

    public static String title() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getTitle());
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the looper (its clock moving) and the stand-ins' threads run until done, at most 300
     * steps of 100 ms. */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle(100);
            pause(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Runs the looper's due tasks, its clock standing, until done, at most 10 s of real time. */
    public static void awaitInRealTime(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            pause(20);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
