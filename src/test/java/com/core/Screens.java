package com.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.ConnectionActivity;
import com.core.activity.FragmentSettings;
import com.core.activity.MainActivity;
import com.core.activity.SplashActivity;
import com.core.activity.online.RegActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;
import unnamed.DataCenter;
import unnamed.ItemInfo;
import unnamed.LockDevice;
import unnamed.LockSessionManager;
import unnamed.RoomInfo;

/** What the job tests share: the launch, typing into and reading screens, the last dialog, the activity started
 * last, the stand-in server, waiting on the main looper, and the owner's steps through MainActivity's screens. */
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

    /** The launcher's start: the given splash screen set up, then the MainActivity it starts. */
    public static ActivityController<MainActivity> launch(ActivityController<SplashActivity> splash) {
        splash.setup();
        idle(600);
        return Robolectric.buildActivity(MainActivity.class, nextIntent()).setup();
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

    /** A new account through RegActivity. */
    public static void register(String name, String phone) throws Exception {
        Activity reg = Robolectric.buildActivity(RegActivity.class, new Intent(RuntimeEnvironment.getApplication(), RegActivity.class)).setup().get();
        type(reg, R.id.edit_name, name);
        type(reg, R.id.edit_phone, phone);
        reg.findViewById(R.id.btn_gsm).performClick();
        // a link the app closed comes back at that tap, and the user taps again
        if ("服务器连接失败，请检查手机的网络设置".equals(tip())) {
            await(() -> LockSessionManager.getInstance().handshakeDone);
            reg.findViewById(R.id.btn_gsm).performClick();
        }
        await(() -> server().smsCodes.containsKey(phone));
        type(reg, R.id.edit_gsm, server().smsCodes.get(phone));
        reg.findViewById(R.id.btn_next).performClick();
        // the screen closes once the server has logged the phone in; the account's phone comes with the server's base.xml
        await(() -> reg.isFinishing() && phone.equals(DataCenter.clearConfig().skConfig.mobile));
    }

    /** Page 1's "连接": ConnectionActivity links the named lock in range; page 1 resumes and logs in as its admin. */
    public static void connect(ActivityController<MainActivity> home, String lock) throws Exception {
        home.get().findViewById(R.id.tab1).performClick();
        idle(100);
        page1(home).getView().findViewById(R.id.left_menu).performClick();
        Intent intent = nextIntent();
        assertEquals(ConnectionActivity.class.getName(), intent.getComponent().getClassName());
        home.pause();
        ActivityController<ConnectionActivity> conn = Robolectric.buildActivity(ConnectionActivity.class, intent).setup();
        ListView list = (ListView) conn.get().findViewById(R.id.listview_before_connected);
        int[] at = {0};
        awaitInRealTime(() -> {
            for (int i = 1; i < list.getAdapter().getCount(); i++) {
                at[0] = lock.equals(((LockDevice) list.getAdapter().getItem(i)).name) ? i : at[0];
            }
            return at[0] > 0;
        });
        list.performItemClick(null, at[0], at[0]);
        await(() -> conn.get().isFinishing());
        conn.pause().stop().destroy();
        home.resume();
        DataCenter app = DataCenter.clearConfig();
        await(() -> app.primaryDevice.linked && app.userListFull);
    }

    public static FragmentSettings page1(ActivityController<MainActivity> home) {
        return (FragmentSettings) home.get().getFragmentManager().findFragmentById(R.id.content);
    }

    /** Opens a row of page 1's menu by its label. */
    public static Activity menu(ActivityController<MainActivity> home, String label) throws Exception {
        ListView list = (ListView) page1(home).getView().findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(((ItemInfo) list.getAdapter().getItem(i)).label)) {
                list.performItemClick(null, i, i);
                home.pause();
                return next();
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Opens an entry of MainActivity's own list (page 2) by its label. */
    public static Activity open(Activity main, String label) throws Exception {
        main.findViewById(R.id.tab2).performClick();
        // MainActivity's own list, beside the page that may hold page 1's
        ListView list = (ListView) ((ViewGroup) main.findViewById(R.id.content).getParent()).getChildAt(1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        return next();
    }

    public static Activity clickRow(Activity a, int listId, int row) throws Exception {
        ((AdapterView<?>) a.findViewById(listId)).performItemClick(null, row, row);
        return next();
    }

    /** Clicks a view of the screen, or of its list's footer. */
    public static Activity tap(Activity from, int id) throws Exception {
        if (from.findViewById(id) == null) {
            shadowOf((ListView) from.findViewById(R.id.listview)).populateItems();
        }
        from.findViewById(id).performClick();
        return next();
    }

    /** The screen again, as it is when the user comes back to it. */
    public static Activity again(Activity a) {
        return Robolectric.buildActivity(a.getClass(), a.getIntent()).setup().get();
    }

    /** The activity started last, set up. */
    public static Activity next() throws Exception {
        Intent intent = nextIntent();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** LockTableViewActivity: waits for the owner's room of that name, picks it, confirms, gives the next screen. */
    public static Activity pickRoom(Activity table, String room) throws Exception {
        ListView list = (ListView) table.findViewById(R.id.listview);
        int[] at = {-1};
        awaitInRealTime(() -> {
            for (int i = 0; i < rows(list); i++) {
                at[0] = room.equals(((RoomInfo) list.getAdapter().getItem(i)).roomName) ? i : at[0];
            }
            return at[0] >= 0;
        });
        list.performItemClick(null, at[0], at[0]);
        return tap(table, R.id.btn1);
    }

    public static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
