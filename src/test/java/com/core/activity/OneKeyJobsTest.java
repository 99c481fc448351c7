package com.core.activity;

import static com.core.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import com.at.lock.R;
import com.core.Start;
import com.core.activity.online.RegActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.lock.FakeLock;
import stubs.lock.GattLockHook;
import unnamed.BleUtils;
import unnamed.DataCenter;
import unnamed.LockDevice;

/** J2 (one-key open, also from the "more" screen) and J3 (remove a lock, revoke its grant): MainActivity page 0. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.Host.class)
public class OneKeyJobsTest {
    private static final byte USER = 5;
    private final Application a = RuntimeEnvironment.getApplication();
    private final DataCenter app = DataCenter.clearConfig();
    private ActivityController<MainActivity> main;

    @Before
    public void grant() throws Exception {
        grantAllPermissions();
        // the app's singletons outlive a test in Robolectric's sandbox: start with no lock
        app.clearDevices();
        app.deviceQueries.clear();
    }

    @Test
    public void j2BoundLocksOpenByOneKeyAlsoFromTheMoreScreen() throws Exception {
        FakeLock[] locks = new FakeLock[4];
        for (int i = 0; i < 4; i++) {
            locks[i] = i == 0 ? GattLockHook.install(a).lock : new GattLockHook(a, new FakeLock("AT-STUB0" + (i + 1), "A4:C1:38:5A:00:0" + (i + 1))).lock;
            bindPhone(locks[i]);
        }
        start();
        FragmentOneKey page = page0();
        assertEquals(View.VISIBLE, page.rootView.findViewById(R.id.btn_more).getVisibility());
        GridView grid = (GridView) page.rootView.findViewById(R.id.gridview);
        grid.performItemClick(null, 0, 0);
        FakeLock first = locks[app.devices.indexOf(page.lockList.get(0))];
        await(() -> first.records.contains(USER + ":0"));
        idle(1500);

        page.rootView.findViewById(R.id.btn_more).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(MoreLockActivity.class.getName(), intent.getComponent().getClassName());
        main.pause();
        MoreLockActivity more = Robolectric.buildActivity(MoreLockActivity.class, intent).setup().get();
        FragmentOneKey all = (FragmentOneKey) more.getFragmentManager().findFragmentById(R.id.content);
        idle(100);
        assertEquals(4, all.lockList.size());
        ((GridView) all.rootView.findViewById(R.id.gridview)).performItemClick(null, 3, 3);
        FakeLock fourth = locks[app.devices.indexOf(all.lockList.get(3))];
        await(() -> fourth.records.contains(USER + ":0"));
    }

    /** Two phones on one server: the owner grants a phone two locks (and a third until a past day); that phone,
     * installed anew, lists the two and opens one. */
    @Test
    public void j2GrantsFromTheServerOpenOnTheGrantedPhone() throws Exception {
        String phone = "15022318706";
        FakeLock east = new GattLockHook(a, new FakeLock("AT-EAST11", "A4:C1:38:5A:11:02")).lock;
        FakeLock west = new GattLockHook(a, new FakeLock("AT-WEST12", "A4:C1:38:5A:12:03")).lock;
        start();
        register("王业主", "13900000016");
        grantOn(east, "东苑7栋1102", phone, "2099/01/01 10:00");
        grantOn(west, "西苑2栋305", phone, "2099/01/01 10:00");
        grantOn(((Start.Host) a).hook.lock, "北苑1栋101", phone, "2020/01/01 10:00");

        // the same app as a second install: its files and its account cleared (测试), a new login
        Activity test = open(main.get(), "测试");
        for (int id : new int[]{R.id.layout_delete_local_files, R.id.layout_delete_account}) {
            test.findViewById(id).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(100);
        }
        assertEquals(RegActivity.class.getName(), nextIntent().getComponent().getClassName());
        // nor does a second install hold the owner's copies of the locks' base files (keyA)
        for (FakeLock lock : new FakeLock[]{east, west}) {
            app.storage.delete(BleUtils.bytesToHex(lock.uuid) + "/LockItemBase");
        }
        register("孙晓梅", phone);
        test.finish();
        main.pause().resume();
        main.get().findViewById(R.id.tab0).performClick();
        // the phone is at the locks: the scan lists both before the grants come
        await(() -> app.findDeviceByName(east.mac) != null && app.findDeviceByName(west.mac) != null);
        // the login knew no phone yet to ask for grants; the phone unlocked again, the app in front asks for them
        a.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        FragmentOneKey page = page0();
        await(() -> page.lockList.size() == 2);
        // each under its own name, the expired grant left out
        assertEquals(Arrays.asList(east.name, west.name), Arrays.asList(page.lockList.get(0).getDisplayName(), page.lockList.get(1).getDisplayName()));

        GridView grid = (GridView) page.rootView.findViewById(R.id.gridview);
        grid.performItemClick(null, 0, 0);
        // keyA comes with the lock's base file, asked for as the link starts: an exchange that ran before it came is
        // refused, and the user taps again
        await(() -> !east.openLog.isEmpty() || "远程授权开门失败".equals(title()));
        if (east.openLog.isEmpty()) {
            await(() -> !BleUtils.isAllZero(app.primaryDevice.lockKeyA));
            idle(2000);
            grid.performItemClick(null, 0, 0);
        }
        // the lock takes the grant (remote open, way 11), the page says so and logs the open on the server
        await(() -> !east.openLog.isEmpty());
        await(() -> "请开门".equals(tip()));
        long no = server().devices.get(BleUtils.bytesToHex(east.uuid));
        await(() -> server().files.containsKey("/comp/" + no + "/ev" + no + ".dat"));
    }

    @Test
    public void aLockWithoutTheOneKeyFlagIsNotOpened() throws Exception {
        FakeLock lock = GattLockHook.install(a).lock;
        lock.uuid[0] = 0;
        bindPhone(lock);
        start();
        page0().rootView.findViewById(R.id.layout_one_item).performClick();
        await(() -> "该款式门锁不支持一键开门".equals(tip()));
        assertTrue(lock.records.isEmpty());
    }

    @Test
    public void j3LongPressRemovesTheLockAndRevokesItsGrant() throws Exception {
        String phone = "13900000203";
        FakeLock lock = GattLockHook.install(a).lock;
        Map<String, Object> row = new HashMap<>();
        row.put("lockId", BleUtils.bytesToHex(lock.uuid));
        row.put("userMobile", phone);
        row.put("authKind", 2);
        row.put("authData", "00112233445566778899AABBCCDDEEFF");
        row.put("stopTime", "20991231000000");
        row.put("btMac", lock.mac.replace(":", ""));
        row.put("lockName", "一号门");
        row.put("lockType", 10);
        Map<String, Object> grant = server().addRow("aflRoomAuths", row);
        // a new login: the phone number comes only with the account's base.xml, after the login
        app.skConfig.mobile = "";
        start();
        register("李四", phone);
        main.pause().resume();
        FragmentOneKey page = page0();
        await(() -> page.lockList.size() == 1);
        // the lock in range advertises the grant's MAC: the grant joins it, and its own name stays
        assertEquals(lock.name, ((TextView) page.rootView.findViewById(R.id.tv_name)).getText().toString());

        View item = page.rootView.findViewById(R.id.layout_one_item);
        item.performLongClick();
        idle(100);
        assertEquals(View.VISIBLE, page.rootView.findViewById(R.id.img_delete).getVisibility());
        item.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> Long.valueOf(255).equals(grant.get("status")));
        idle(100);
        assertTrue(page.lockList.isEmpty());
        assertEquals(View.GONE, page.rootView.findViewById(R.id.layout_one_item).getVisibility());
    }

    /** The owner registers the lock under a short name (page 1: 连接, 设备注册), turns its remote management on
     * (远程管理/添加房源) and grants the phone on it until the given end (远程管理, 手机授权). */
    private void grantOn(FakeLock lock, String room, String phone, String end) throws Exception {
        lock.bind((byte) 1);
        connect(main, lock.name);
        Activity reg = menu(main, "设备注册");
        type(reg, R.id.edit_short_name, room);
        reg.findViewById(R.id.btn_reg).performClick();
        awaitInRealTime(() -> server().files.containsKey("/device/" + BleUtils.bytesToHex(lock.uuid) + "/LockItemBase"));
        reg.finish();
        main.resume();
        // the next link brings the registered lock's files: 自住, so 远程管理 is offered
        page1(main).getView().findViewById(R.id.left_menu).performClick();
        connect(main, lock.name);
        main.pause().resume();
        Activity remote = menu(main, "远程管理/添加房源");
        ((CompoundButton) remote.findViewById(R.id.switch_enable)).setChecked(true);
        View popup = shadowOf(a).getLatestPopupWindow().getContentView();
        type(popup, R.id.edit_pwd1, "a1b2c3d4e5");
        type(popup, R.id.edit_pwd2, "a1b2c3d4e5");
        popup.findViewById(R.id.btn_ok).performClick();
        await(() -> "删除全部租客成功".equals(tip()));
        remote.finish();
        main.resume();
        page1(main).getView().findViewById(R.id.left_menu).performClick();

        Activity phones = pickRoom(clickRow(open(main.get(), "远程管理"), R.id.gridview, 0), room);
        Activity grant = tap(phones, R.id.btn1);
        type(grant, R.id.edit_phone, phone);
        type(grant, R.id.edit_name, "孙晓梅");
        type(grant, R.id.tv_start, "2019/01/01 10:00");
        type(grant, R.id.tv_end, end);
        grant.findViewById(R.id.btn_ok).performClick();
        awaitInRealTime(grant::isFinishing);
        phones.finish();
        main.resume();
    }

    /** The phone was bound to user 5 of the lock before (0x34): it keeps the binding code. */
    private void bindPhone(FakeLock lock) {
        LockDevice d = new LockDevice();
        d.macAddress = lock.mac;
        d.setRawData(lock.uuid.clone());
        d.setUserId(USER);
        d.bindingCode = lock.bind(USER);
        app.saveDevice(d);
        app.saveOneKey(d);
    }

    /** The launcher's splash, then MainActivity on page 0. */
    private void start() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                launchIntent());
        splash.get().bleManager.keyExchanged = false;
        main = launch(splash);
        idle(100);
    }

    private FragmentOneKey page0() {
        return (FragmentOneKey) main.get().getFragmentManager().findFragmentById(R.id.content);
    }

}
