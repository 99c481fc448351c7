package com.core.activity;

import static com.core.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.at.lock.R;
import com.core.Start;
import com.core.activity.online.RegActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.lock.FakeLock;
import stubs.server.StubServer;
import unnamed.BleUtils;
import unnamed.DataCenter;
import unnamed.LockCommandSender;
import unnamed.LockDevice;
import unnamed.LockSessionManager;

/**
 * Jobs J29, J30, J32-J35: the account, information and tool screens, each reached from the
 * launcher through MainActivity's entries, with the stand-in server and lock of Start.Host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.Host.class)
public class AccountToolScreensTest {

    private final DataCenter app = DataCenter.clearConfig();
    private final LockSessionManager net = LockSessionManager.getInstance();

    @After
    public void close() {
        net.disconnect();
    }

    @Test
    public void j29RegistersLogsInAndRecoversTheAccount() throws Exception {
        // a fresh install; the server holds this phone's account for another phone
        String held = "13900000028";
        StubServer.Account other = new StubServer.Account();
        other.phone = held;
        other.devUuid = new byte[16];
        server().accounts.put(held, other);

        // log in again from the account settings, keeping the local data
        Activity settings = open(main(), "账户设置");
        click(settings, R.id.layout_change_device);
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_NEGATIVE);
        Activity reg = next();
        assertTrue(reg instanceof RegActivity);

        // the code the app checks itself, then recovery of the number typed
        String code = askCode(reg, held);
        type(reg, R.id.edit_gsm, code + "0");
        click(reg, R.id.btn_next);
        assertEquals("短信验证码错误", tip());
        type(reg, R.id.edit_gsm, code);
        click(reg, R.id.btn_next);
        awaitInRealTime(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().equals("找回账户"));
        press(DialogInterface.BUTTON_POSITIVE);
        Activity retrieve = next();
        assertEquals(held, text(retrieve, R.id.edit_new_phone));
        String sent = server().smsCodes.get(held);
        click(retrieve, R.id.btn_gsm);
        awaitInRealTime(() -> !sent.equals(server().smsCodes.get(held)));
        type(retrieve, R.id.edit_gsm_code, server().smsCodes.get(held));
        click(retrieve, R.id.btn_ok);
        awaitInRealTime(retrieve::isFinishing);
        assertEquals("登录成功", tip());
        assertTrue(net.loggedIn);
        assertNotNull(app.storage.loadCard());

        // a new account
        String phone = "13900000029";
        reg = Robolectric.buildActivity(RegActivity.class, new Intent(reg, RegActivity.class)).setup().get();
        type(reg, R.id.edit_gsm, askCode(reg, phone));
        click(reg, R.id.btn_next);
        awaitInRealTime(reg::isFinishing);
        assertEquals("登录成功", tip());
        assertTrue(net.loggedIn);
        assertEquals(phone, app.skConfig.username);
    }

    @Test
    public void j30ChangesProfileResetsAndChangesPasswordAndPhone() throws Exception {
        Activity main = main();
        String phone = "13900000030";
        register(phone);
        Activity settings = open(main, "账户设置");

        Activity account = tap(settings, R.id.layout_user_info);
        type(account, R.id.edit_name, "李四");
        click(account, R.id.btn_ok);
        awaitInRealTime(() -> "更新成功".equals(tip()));
        assertEquals("李四", app.skConfig.remark);

        Activity reset = tap(settings, R.id.layout_reset_pwd);
        click(reset, R.id.btn_gsm);
        awaitInRealTime(() -> server().smsCodes.containsKey(phone));
        type(reset, R.id.edit_new_pwd, "pass01");
        // the code is read in the messages app; back on the screen, the typed password stays
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(reset);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(reset);
        type(reset, R.id.edit_gsm, "x");
        click(reset, R.id.btn_ok);
        awaitInRealTime(() -> "重置密码失败，错误码 = 0x0C".equals(tip()));
        type(reset, R.id.edit_gsm, server().smsCodes.get(phone));
        click(reset, R.id.btn_ok);
        awaitInRealTime(() -> "重置密码成功".equals(tip()));
        assertEquals("pass01", app.skConfig.deviceName);

        Activity update = tap(settings, R.id.layout_update_pwd);
        type(update, R.id.edit_old_pwd, "pass01");
        type(update, R.id.edit_new_pwd, "pass02");
        click(update, R.id.btn_ok);
        awaitInRealTime(() -> "修改密码成功".equals(tip()));

        String newPhone = "13900000031";
        Activity change = open(main, "更换手机号");
        type(change, R.id.edit_new_phone, newPhone);
        click(change, R.id.btn_gsm);
        awaitInRealTime(() -> server().smsCodes.containsKey(newPhone));
        // the code is read in the messages app; back on the screen, the new number stays
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(change);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(change);
        type(change, R.id.edit_gsm_code, server().smsCodes.get(newPhone));
        click(change, R.id.btn_ok);
        awaitInRealTime(() -> newPhone.equals(app.skConfig.username));
        assertTrue(next() instanceof RegActivity);
    }

    @Test
    public void j32ShowsVersionsRenamesTheLockAndClearsLocalData() throws Exception {
        Activity main = main();
        LockCommandSender ble = LockCommandSender.getInstance();
        ble.startScan();
        idle(1500);
        FakeLock lockState = ((Start.Host) RuntimeEnvironment.getApplication()).hook.lock;
        LockDevice lock = app.findDeviceByName(lockState.mac);
        assertTrue(ble.connect(lock, false));
        idle(300);
        // as the settings tab leaves a lock it has logged in to (J4): session key, linked, lock mode
        ble.requestInfo();
        idle(300);
        lock.linked = true;
        lock.lockMode = 0x11;

        Activity version = open(main, "版本信息");
        assertEquals("智能锁 1.0", text(version, R.id.tv_software_version));
        assertEquals("1.0", text(version, R.id.tv_version_app));
        click(version, R.id.layout_version_lock_name);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText("10-1");
        press(DialogInterface.BUTTON_POSITIVE);
        idle(300);
        assertEquals("ATF101", lockState.alias);
        assertEquals("修改成功", tip());

        click(version, R.id.tv_clear);
        assertEquals("清空完成", tip());
        assertTrue(app.devices.isEmpty());
    }

    @Test
    public void j33ShowsAboutManualsAndTheServersInstructionList() throws Exception {
        Activity main = main();
        Activity about = open(main, "关于");
        assertEquals(about.getString(R.string.company_tel), text(about, R.id.tel));
        Activity site = tap(about, R.id.url);
        assertEquals(about.getString(R.string.url), shadowOf((WebView) site.findViewById(R.id.webview)).getLastLoadedUrl());

        Activity help = tap(open(main, "产品手册"), R.id.layout_help1);
        assertEquals("KJ-6113W", text(help, R.id.title));
        assertEquals("http://www.vendor.example/mobile/desc/6113w/instructions.html",
                shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());

        // the shipped list while logged out; once logged in, the server's copy, which is kept
        ListView shipped = (ListView) open(main, "使用说明").findViewById(R.id.listview);
        assertEquals(2, shipped.getAdapter().getCount());
        register("13900000033");
        server().putFile("/comp/question.json", "{\"links\":[{\"name\":\"FAQ\",\"url\":\"http://h/faq\"}]}".getBytes("utf-8"));
        ListView rows = (ListView) open(main, "常见问题").findViewById(R.id.listview);
        awaitInRealTime(() -> rows.getAdapter().getCount() == 1);
        assertNotNull(app.storage.readBytes("question.json"));
        rows.performItemClick(null, 0, 0);
        assertEquals("http://h/faq", next().getIntent().getStringExtra("url"));
    }

    @Test
    public void j34SavesTheBluetoothMode() throws Exception {
        Activity config = open(main(), "蓝牙设置");
        click(config, R.id.switch_bluetooth_model);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertFalse(app.lockConfig.bluetoothModel);
        click(config, R.id.switch_bluetooth_model);
        assertTrue(app.lockConfig.bluetoothModel);
    }

    @Test
    public void j35ShowsTheLogScansAndWipes() throws Exception {
        Activity main = main();
        Activity log = open(main, "日志");
        // the lines the app has logged since it started, listed and copied
        String started = "------MyApplication onCreate-----";
        int line = BleUtils.messages.indexOf(started);
        assertTrue(line >= 0);
        assertEquals(started, ((ListView) log.findViewById(R.id.listview)).getAdapter().getItem(line));
        click(log, R.id.btn_log_count);
        ClipboardManager clip = (ClipboardManager) log.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getText().toString().startsWith("System Log begin \r\n"));
        assertTrue(clip.getText().toString().contains("\r\n" + started + "\r\n"));
        // the splash's lines through Logger too
        assertTrue(BleUtils.messages.contains("已经获得所需的全部权限，不需要再申请"));

        Activity test = open(main, "测试");
        Activity tool = tap(test, R.id.layout_ble_tool);
        idle(1500);
        ListView devices = (ListView) tool.findViewById(R.id.listview);
        assertEquals(1, devices.getAdapter().getCount());

        register("13900000035");
        click(test, R.id.layout_delete_local_files);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.devices.isEmpty());
        click(test, R.id.layout_delete_account);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(app.storage.loadCard());
        assertEquals("", app.skConfig.username);
        assertTrue(next() instanceof RegActivity);
    }

    /** Launcher, splash (all permissions granted), then MainActivity. */
    private Activity main() throws Exception {
        grantAllPermissions();
        Robolectric.buildActivity(SplashActivity.class, launchIntent()).setup();
        idle(600);
        return next();
    }

    /** An entry of MainActivity's list. */
    private Activity open(Activity main, String label) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        return next();
    }

    private Activity tap(Activity from, int id) throws Exception {
        click(from, id);
        return next();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private Activity next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** A new account through RegActivity, started as the account screens start it. */
    private void register(String phone) throws Exception {
        Activity reg = Robolectric.buildActivity(RegActivity.class, new Intent(RuntimeEnvironment.getApplication(), RegActivity.class)).setup().get();
        type(reg, R.id.edit_gsm, askCode(reg, phone));
        click(reg, R.id.btn_next);
        awaitInRealTime(() -> net.loggedIn);
    }

    /** Name, phone and "get code" on the registration screen; gives the code the phone got. */
    private String askCode(Activity reg, String phone) {
        type(reg, R.id.edit_name, "张三");
        type(reg, R.id.edit_phone, phone);
        click(reg, R.id.btn_gsm);
        awaitInRealTime(() -> server().smsCodes.containsKey(phone) && phone.equals(app.skConfig.username));
        // the reply that carries or announces the code
        long end = System.currentTimeMillis() + 300;
        awaitInRealTime(() -> System.currentTimeMillis() > end);
        return server().smsCodes.get(phone);
    }

    /** A button of the dialog shown last; its listener runs from the main looper. */
    private static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

}
