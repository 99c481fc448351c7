package com.core.activity;

import static com.core.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.at.lock.R;
import com.core.Start;
import com.core.activity.setting.KeyActivity;
import com.core.activity.setting.OpenLockActivity;
import com.core.activity.setting.OpenRecordSelectActivity;
import com.core.activity.setting.PasswordActivity;
import com.core.activity.setting.UserActivity;
import com.core.activity.user.AdminFingerActivity;
import com.core.activity.user.EditUserInfoActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.lock.GattLockHook;
import unnamed.BleUtils;
import unnamed.CryptoUtil;
import unnamed.DataCenter;
import unnamed.DeviceInfo;
import unnamed.ItemInfo;
import unnamed.LockDevice;
import unnamed.LockCommandSender;
import unnamed.UserAccountFull;
import unnamed.WarnItem;

/**
 * Jobs J4 (ConnectionActivity), J5-J13, J15 and J31 (J16: AdvancedSettingsJobTest): from
 * MainActivity page 1 (FragmentSettings), each screen opened by its menu row or with the intent the
 * program gives it, against the stand-in lock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.Host.class)
public class LockScreensJobsTest {
    private GattLockHook hook;
    private ActivityController<MainActivity> main;
    private FragmentSettings tab;
    /** the screen open() opened last */
    private ActivityController<? extends Activity> shown;

    @Before
    public void start() throws Exception {
        Application a = RuntimeEnvironment.getApplication();
        // the app's objects outlive a test in this JVM: a link an earlier test left ends first
        LockCommandSender.getInstance().closeConnection();
        idle(100);
        hook = GattLockHook.install(a);
        grantAllPermissions();
        main = launch(Robolectric.buildActivity(SplashActivity.class, launchIntent()));
        main.get().findViewById(R.id.tab1).performClick();
        idle(100);
        tab = (FragmentSettings) main.get().getFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void j4j5j12ConnectsRenamesAndShowsTheBattery() throws Exception {
        // J4: "连接" lists the lock; its row connects, the lock's uuid is read, the screen closes
        tab.rootView.findViewById(R.id.left_menu).performClick();
        ConnectionActivity conn = connection(nextIntent());
        assertTrue(conn.isFinishing());
        assertTrue(conn.bleManager.isConnected());
        assertEquals(BleUtils.bytesToHexString(hook.lock.uuid), conn.app.primaryDevice.deviceUuid);
        await(() -> conn.app.primaryDevice.linked);

        // J12: the battery screen shows the levels the lock reports
        Activity battery = open("电池电量");
        await(() -> "87%".equals(text(battery, R.id.left_value)));
        assertEquals("64%", text(battery, R.id.right_value));
        battery.finish();

        // J5: a long press on the linked lock renames it; dashes go, the "ATF" prefix comes back
        ConnectionActivity again = connection(new Intent(main.get(), ConnectionActivity.class));
        ListView list = (ListView) again.findViewById(R.id.listview_before_connected);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) d.findViewById(R.id.edit)).setText("Door-12");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "ATFDoor12".equals(hook.lock.alias));
        assertEquals("修改成功", tip());
    }

    @Test
    public void j31PairsByTheScannedMatchCode() throws Exception {
        // opened from the list before any lock was found, the screen refuses the code
        DataCenter.clearConfig().primaryDevice = new LockDevice();
        PairActivity early = Robolectric.buildActivity(PairActivity.class).setup().get();
        type(early, R.id.lock_pair, "0A,1B,2C,3D,4E,5F,60,71,82,93,A4,B5");
        early.findViewById(R.id.btn_ok).performClick();
        assertEquals("未连接门锁", tip());
        early.finish();

        tab.rootView.findViewById(R.id.left_menu).performClick();
        ConnectionActivity conn = connection(nextIntent());
        PairActivity pair = (PairActivity) screen(PairActivity.class);
        assertEquals("AT-STUB01", text(pair, R.id.edit_old_key_id));

        // the QR scanner's result fills the match code; a code without 12 bytes is refused
        pair.findViewById(R.id.iv_scan).performClick();
        Intent scan = nextIntent();
        assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());
        shadowOf(pair).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "0A,1B,2C"));
        pair.findViewById(R.id.btn_ok).performClick();
        assertEquals("匹配码格式错误", tip());
        shadowOf(pair).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "0A,1B,2C,3D,4E,5F,60,71,82,93,A4,B5"));
        pair.findViewById(R.id.btn_ok).performClick();
        assertFalse(pair.isFinishing());

        // the system reports the bond; the screen returns RESULT_OK
        BluetoothDevice device = conn.app.primaryDevice.device;
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        pair.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle(100);
        assertTrue(pair.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pair).getResultCode());
    }

    @Test
    public void j7FirstAdminSetsThePasswordThenEnrollsAFinger() throws Exception {
        // a lock without an admin, whose sensor takes two presses per finger; a user of another
        // lock was picked earlier in this run
        hook.lock.settings.fingerprintSensorType = 2;
        main.get().app.selectedUser = new UserAccountFull();
        main.get().app.selectedUser.userId = 5;
        login();
        await(() -> "未设置密码和指纹".equals(tip()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Activity pwd = started();
        assertTrue(pwd instanceof PasswordActivity);
        type(pwd, R.id.pwd1, "5081");
        type(pwd, R.id.pwd2, "5081");
        pwd.findViewById(R.id.ok).performClick();
        assertEquals("密码必须8-12位", tip());
        type(pwd, R.id.pwd1, "50813927");
        type(pwd, R.id.pwd2, "50813927");
        pwd.findViewById(R.id.ok).performClick();
        await(() -> "50813927".equals(hook.lock.password) && pwd.isFinishing());
        assertEquals("设置密码成功", tip());
        Activity finger = started();
        assertTrue(finger instanceof AdminFingerActivity);
        // the first admin is created on the lock, then a finger enrolled; the user's detail follows
        await(() -> finger.isFinishing());
        assertEquals("[1]", hook.lock.table.keySet().toString());
        assertEquals("Admin", hook.lock.table.get((byte) 1).userName);
        assertEquals(1, hook.lock.table.get((byte) 1).privilege);
        assertEquals(1, hook.lock.table.get((byte) 1).accessMask);
        assertEquals(EditUserInfoActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void j11j6SetsTheDoorPasswordThenOpensWithIt() throws Exception {
        hook.lock.bind((byte) 1);
        hook.lock.settings.bluetoothVersion = 10;
        login();
        // J11: 8-12 digits, typed twice, not a run or a repeat
        Activity pwd = open("开门密码");
        String[][] wrong = {{"", ""}, {"27483916", "27483917"}, {"2748", "2748"}, {"87654321", "87654321"}};
        String[] tips = {"请输入密码", "两次输入密码不一致", "密码必须8-12位", "密码太简单了"};
        for (int i = 0; i < wrong.length; i++) {
            type(pwd, R.id.pwd1, wrong[i][0]);
            type(pwd, R.id.pwd2, wrong[i][1]);
            pwd.findViewById(R.id.ok).performClick();
            assertEquals(tips[i], tip());
        }
        type(pwd, R.id.pwd1, "27483916");
        type(pwd, R.id.pwd2, "27483916");
        pwd.findViewById(R.id.ok).performClick();
        await(() -> "27483916".equals(hook.lock.password) && pwd.isFinishing());
        assertEquals("设置密码成功", tip());
        // the admin's finger is set up already: no enrolment follows
        assertNull(nextIntent());

        // J6: the door opens with that password; a wrong one ends the link
        Activity open = screen(OpenLockActivity.class);
        open.findViewById(R.id.ok).performClick();
        assertEquals("请输入密码", tip());
        type(open, R.id.input, "27483916");
        open.findViewById(R.id.ok).performClick();
        await(() -> "密码正确，欢迎回家".equals(tip()));
        type(open, R.id.input, "27483910");
        open.findViewById(R.id.ok).performClick();
        await(() -> "密码不正确，门锁退出蓝牙链接".equals(tip()));
    }

    @Test
    public void j6OpensAnOldLockRegisteredBeforeWithThePassword() throws Exception {
        // a version-0 lock takes the password under keyA (0x17); this phone stored keyA when it
        // registered the lock in an earlier session
        hook.lock.bind((byte) 1);
        hook.lock.password = "27483916";
        DeviceInfo base = new DeviceInfo();
        base.setRawData(hook.lock.uuid);
        base.lockKeyA = hook.lock.keyA;
        main.get().app.storage.save(BleUtils.bytesToHexString(hook.lock.uuid) + "/LockItemBase", CryptoUtil.encrypt(base.toBytes2(), hook.lock.uuid));
        login();
        Activity open = screen(OpenLockActivity.class);
        type(open, R.id.input, "27483916");
        open.findViewById(R.id.ok).performClick();
        await(() -> "密码正确，欢迎回家".equals(tip()));
    }

    @Test
    public void j8AddsTwoUsers() throws Exception {
        hook.lock.bind((byte) 1);
        login();
        await(() -> main.get().app.userListFull);
        Activity users = open("用户管理");
        for (String name : new String[] {"张三", "李四"}) {
            users.findViewById(R.id.btn_add_new_user).performClick();
            Activity edit = started();
            type(edit, R.id.name, " ");
            edit.findViewById(R.id.next).performClick();
            assertEquals("请输入用户名", tip());
            type(edit, R.id.name, name);
            edit.findViewById(R.id.layout_normal).performClick();
            edit.findViewById(R.id.next).performClick();
            // the lock adds the user; its detail screen comes next
            await(() -> shadowOf(edit).peekNextStartedActivity() != null);
            assertEquals(EditUserInfoActivity.class.getName(), nextIntent().getComponent().getClassName());
            edit.finish();
        }
        assertEquals(3, hook.lock.table.size());
        assertEquals("张三", hook.lock.table.get((byte) 2).userName);
        assertEquals(2, hook.lock.table.get((byte) 3).privilege);
        users.finish();

        // 张三 becomes 王五, a temporary user
        UserActivity list = (UserActivity) open("用户管理");
        ListView rows = (ListView) list.findViewById(R.id.listview);
        assertEquals(3, rows.getAdapter().getCount());
        rows.performItemClick(null, 1, 1);
        Activity info = started();
        info.findViewById(R.id.avatar).performClick();
        Activity edit = started();
        type(edit, R.id.name, "王五");
        edit.findViewById(R.id.layout_tmp).performClick();
        edit.findViewById(R.id.next).performClick();
        await(() -> edit.isFinishing());
        assertEquals("王五", hook.lock.table.get((byte) 2).userName);
        assertEquals(3, hook.lock.table.get((byte) 2).privilege);
        info.finish();
        shown.pause().resume();

        // the row's delete button: not oneself, then 李四 goes
        list.onDelete(0);
        assertEquals("不能删除自己", tip());
        int row = 0;
        while (!"李四".equals(((UserAccountFull) rows.getAdapter().getItem(row)).userName)) {
            row++;
        }
        list.onDelete(row);
        await(() -> main.get().app.getUserById((byte) 3).userId == 0);
        assertFalse(hook.lock.table.containsKey((byte) 3));
    }

    @Test
    public void j8SetsAUsersFingerWeekAndPhoneBinding() throws Exception {
        hook.lock.bind((byte) 1);
        hook.lock.settings.fingerprintSensorType = 2;
        login();
        await(() -> main.get().app.userListFull);
        // a normal user, new this session; its detail screen follows
        open("用户管理").findViewById(R.id.btn_add_new_user).performClick();
        Activity edit = started();
        type(edit, R.id.name, "张三");
        edit.findViewById(R.id.layout_normal).performClick();
        edit.findViewById(R.id.next).performClick();
        await(() -> shadowOf(edit).peekNextStartedActivity() != null);
        Activity info = started();
        await(() -> "每天".equals(text(info, R.id.tv_week_selected)));
        // the lock gives a new user no dates: the screen offers today to ten days on (GMT+8)
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        assertEquals(String.format("%tF", day), text(info, R.id.start_date));
        day.add(Calendar.DAY_OF_MONTH, 10);
        assertEquals(String.format("%tF", day), text(info, R.id.end_date));
        // the week plan loses Sunday
        info.findViewById(R.id.week_layout_new).performClick();
        View week = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        week.findViewById(R.id.layout_week_day1).performClick();
        week.findViewById(R.id.btn_ok).performClick();
        await(() -> hook.lock.table.get((byte) 2).week == 0x7E);
        // this phone bound for one-key open, then unbound
        ViewGroup segment = (ViewGroup) info.findViewById(R.id.segment_control_one_key_open);
        for (int i : new int[] {0, 2}) {
            segment.getChildAt(i).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            await(() -> hook.lock.users.containsKey((byte) 2) == (i == 0));
        }
        // a finger, two presses on this sensor
        info.findViewById(R.id.img_fp0).performClick();
        Activity finger = started();
        await(() -> finger.isFinishing());
        assertEquals(1, hook.lock.table.get((byte) 2).accessMask);
    }

    @Test
    public void j10j13ListRecordsWithTheFilterAndAlarms() throws Exception {
        hook.lock.bind((byte) 1);
        hook.lock.bind((byte) 2);
        // opens by user 1 (fingerprint) and user 2 (card), and two alarms: lock-out, forced door
        hook.lock.openLog.add(new byte[] {1, 24, 5, 1, 8, 30, 1});
        hook.lock.openLog.add(new byte[] {2, 24, 5, 2, 9, 45, 2});
        hook.lock.alarms.add(new byte[] {24, 5, 3, 10, 0, 1});
        hook.lock.alarms.add(new byte[] {24, 5, 4, 11, 0, 7});
        login();
        await(() -> main.get().app.userListFull);

        // J10: the records, then the filter refuses an end before the start
        Activity records = open("开门记录");
        ListView list = (ListView) records.findViewById(R.id.listview);
        await(() -> list.getAdapter().getCount() == 2);
        records.findViewById(R.id.select).performClick();
        Intent filter = nextIntent();
        OpenRecordSelectActivity select = (OpenRecordSelectActivity) Robolectric.buildActivity(OpenRecordSelectActivity.class, filter).setup().get();
        select.findViewById(R.id.end_date).performClick();
        select.onDatePicked(new GregorianCalendar(2020, 0, 1), 1);
        select.findViewById(R.id.ok).performClick();
        assertEquals("终止时间必须大于起始时间", tip());
        select.onDatePicked(new GregorianCalendar(2030, 0, 1), 1);
        select.findViewById(R.id.ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        shadowOf(records).receiveResult(filter, Activity.RESULT_OK, null);
        assertEquals(2, list.getAdapter().getCount());
        records.finish();

        // J13: the alarm records, the forced door named as such
        Activity warn = open("告警信息");
        ListView alarms = (ListView) warn.findViewById(R.id.listview);
        await(() -> alarms.getAdapter().getCount() == 2);
        assertEquals("暴力告警", ((WarnItem) alarms.getAdapter().getItem(1)).name);
    }

    @Test
    public void j15AddsTwoEmergencyKeysAndNoMore() throws Exception {
        hook.lock.bind((byte) 1);
        login();
        Activity keys = screen(KeyActivity.class);
        ListView list = (ListView) keys.findViewById(R.id.listview);
        for (int i = 1; i <= 2; i++) {
            // a key card held to the lock's reader
            hook.lock.cardOnReader = new byte[] {(byte) i, 7, 7, 7};
            keys.findViewById(R.id.add).performClick();
            int n = i;
            await(() -> list.getAdapter().getCount() == n);
            // the success notice closes after 2 s; the add poll resends only 2 s (wall clock) after
            // its last request
            idle(2500);
            Thread.sleep(2000);
        }
        keys.findViewById(R.id.add).performClick();
        assertEquals("应急钥匙最多两把", tip());
        assertEquals(1, hook.lock.table.get((byte) -2).card[0]);
        assertEquals(2, hook.lock.table.get((byte) -1).card[0]);
    }

    @Test
    public void j8j9EnrolsACardThenRegistersAKeyFob() throws Exception {
        hook.lock.bind((byte) 1);
        login();
        await(() -> main.get().app.userListFull);
        ListView rows = (ListView) open("用户管理").findViewById(R.id.listview);
        rows.performItemClick(null, 0, 0);
        Activity info = started();
        // J8: the NFC card held to the reader becomes the user's
        hook.lock.cardOnReader = new byte[] {9, 8, 7, 6};
        info.findViewById(R.id.img_nfc).performClick();
        // the reader poll asks the lock only 2 s (wall clock) after the screen's last request
        Thread.sleep(2000);
        await(() -> "已录入".equals(text(info, R.id.tv_nfc_info0)));
        assertEquals(9, hook.lock.table.get((byte) 1).card[0]);
        ViewGroup segment = (ViewGroup) info.findViewById(R.id.segment_control_one_key_open);
        segment.getChildAt(1).performClick();
        Activity fob = started();
        assertTrue(fob instanceof BTKey2Activity);
        // a key fob in reach advertises; its address twice is its key id
        GattLockHook.keyFob(RuntimeEnvironment.getApplication(), "C0:FF:EE:00:00:09");
        await(() -> "钥匙已经注册，需要激活才能使用，激活需要断开连接".equals(title()));
        assertEquals("C0FFEE000009C0FFEE000009", BleUtils.bytesToHexString(hook.lock.table.get((byte) 1).btKey));
    }

    @Test
    public void j9RegistersATypedKeyIdFromTheMainList() throws Exception {
        hook.lock.bind((byte) 1);
        hook.lock.table.get((byte) 1).btKey = BleUtils.hexToBytes("0102030405060102030405AA");
        login();
        await(() -> main.get().app.userListFull);
        // the key is the user's picked last in 用户管理
        ((ListView) open("用户管理").findViewById(R.id.listview)).performItemClick(null, 0, 0);
        nextIntent();
        shown.pause();
        main.get().findViewById(R.id.tab2).performClick();
        ListView list = (ListView) ((ViewGroup) main.get().findViewById(R.id.content).getParent()).getChildAt(1);
        int at = ((ArrayAdapter<String>) list.getAdapter()).getPosition("登记钥匙");
        list.performItemClick(null, at, at);
        Activity key = Robolectric.buildActivity(BTKeyActivity.class, nextIntent()).setup().get();
        await(() -> "0102030405060102030405AA".equals(text(key, R.id.edit_old_key_id)));
        // a key id is 24 hex digits
        type(key, R.id.edit_new_key_id, "C0FFEE000009");
        key.findViewById(R.id.btn_ok).performClick();
        assertEquals("钥匙ID格式错误", tip());
        type(key, R.id.edit_new_key_id, "C0FFEE000009C0FFEE000009");
        key.findViewById(R.id.btn_ok).performClick();
        await(() -> "登记成功".equals(title()));
        assertEquals("C0FFEE000009C0FFEE000009", BleUtils.bytesToHexString(hook.lock.table.get((byte) 1).btKey));
    }

    /** ConnectionActivity as started by intent; connects to the stand-in's row when not yet connected. */
    private ConnectionActivity connection(Intent intent) throws Exception {
        main.pause();
        ActivityController<ConnectionActivity> c = Robolectric.buildActivity(ConnectionActivity.class, intent).setup();
        ListView list = (ListView) c.get().findViewById(R.id.listview_before_connected);
        await(() -> list.getAdapter().getCount() > 1);
        if (!c.get().app.primaryDevice.connected) {
            list.performItemClick(null, 1, 1);
            await(() -> c.get().isFinishing());
            c.pause().stop().destroy();
            main.resume();
        }
        return c.get();
    }

    /** J4 up to the admin login: "连接", the lock's row, then page 1 logs in. */
    private void login() throws Exception {
        tab.rootView.findViewById(R.id.left_menu).performClick();
        ConnectionActivity conn = connection(nextIntent());
        await(() -> conn.app.primaryDevice.linked);
    }

    /** Opens a row of page 1's menu by its label. */
    private Activity open(String label) throws Exception {
        ListView list = (ListView) tab.rootView.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(((ItemInfo) list.getAdapter().getItem(i)).label)) {
                list.performItemClick(null, i, i);
                Intent intent = nextIntent();
                main.pause();
                shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
                return shown.get();
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The screen the last one started. */
    private static Activity started() throws Exception {
        Intent intent = nextIntent();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** A screen started the way the menu of page 1 starts it. */
    private Activity screen(Class<? extends Activity> type) {
        main.pause();
        return Robolectric.buildActivity(type, new Intent(main.get(), type)).setup().get();
    }

}
