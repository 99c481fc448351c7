package com.core.activity;

import static com.core.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.at.lock.R;
import com.core.Start;
import com.core.activity.online.RegActivity;
import com.core.activity.remote.gateway.GatewayNameActivity;
import com.core.activity.remote.gateway.GatewayPwdActivity;
import com.core.activity.remote.gateway.GatewaySettingsActivity;
import com.core.activity.remote.gateway.GatewayWifiPwdActivity;
import com.core.activity.remote.settings.DevRegActivity;
import com.core.activity.remote.settings.RemoteSettingsActivity;
import com.core.activity.setting.PasswordActivity;

import java.util.Arrays;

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
import unnamed.ItemInfo;

/**
 * Jobs J4 (the admin login after ConnectionActivity), J14, J17-J20: MainActivity page 1
 * (FragmentSettings) and the screens of its menu, against the stand-in lock and server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.Host.class)
public class SettingsTabJobsTest {
    private GattLockHook hook;
    private ActivityController<MainActivity> main;
    private FragmentSettings tab;

    @Before
    public void start() throws Exception {
        Application a = RuntimeEnvironment.getApplication();
        hook = ((Start.Host) a).hook;
        grantAllPermissions();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launchIntent());
        // the app's singletons outlive a test in Robolectric's sandbox: no lock is known at start
        splash.get().app.loadSkConfig();
        splash.get().app.clearDevices();
        splash.get().bleManager.keyExchanged = false;
        main = launch(splash);
        main.get().findViewById(R.id.tab1).performClick();
        idle(100);
        tab = (FragmentSettings) main.get().getFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void j4j14j20AdminLoginAntiLockThenFinish() throws Exception {
        hook.lock.bind((byte) 1);
        // the anti-lock row needs model 0x08 (KJ-6113W)
        hook.lock.model = 8;
        connect();
        await(() -> main.get().app.userListFull);
        assertTrue(main.get().app.primaryDevice.linked);
        assertEquals("设置完成", text(tab.rootView, R.id.left_menu));
        assertEquals("智能反锁", row(5).label);

        // J14: the switch (off, as the lock reports) turns anti-lock on; the lock's answer is shown
        toggleSwitch(5);
        await(() -> tip() != null && tip().contains("反锁后，只有管理员指纹可开门"));
        assertEquals("设置成功", title());

        // J20: the lock leaves its settings mode and page 0 comes back
        tab.rootView.findViewById(R.id.left_menu).performClick();
        idle(300);
        assertFalse(hook.lock.settingsMode);
        assertFalse(main.get().app.primaryDevice.linked);
        assertTrue(main.get().getFragmentManager().findFragmentById(R.id.content) instanceof FragmentOneKey);
    }

    @Test
    public void j4LockWithoutAdminAsksForThePasswordFirst() throws Exception {
        connect();
        await(() -> tip() != null);
        assertEquals("未设置密码和指纹", tip());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(PasswordActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void j18RegistersTheLockOnTheServer() throws Exception {
        register("13900000018");
        hook.lock.bind((byte) 1);
        connect();
        await(() -> main.get().app.userListFull);
        DevRegActivity reg = (DevRegActivity) open("设备注册");
        type(reg, R.id.edit_short_name, "");
        reg.findViewById(R.id.btn_reg).performClick();
        assertEquals("请输入设备简称", tip());
        type(reg, R.id.edit_short_name, "A-101");
        reg.findViewById(R.id.btn_reg).performClick();
        await(() -> "注册成功".equals(title()));
        // the lock was then registered over Bluetooth: keyD, then keyA
        await(() -> Arrays.equals(hook.lock.keyA, reg.app.primaryDevice.lockKeyA));
        assertArrayEquals(hook.lock.keyD, reg.app.primaryDevice.lockKeyD);
        assertTrue(reg.app.primaryDevice.deviceTime > 0);
    }

    @Test
    public void j17EnablesRemoteManagement() throws Exception {
        register("13900000017");
        hook.lock.bind((byte) 1);
        connect();
        await(() -> main.get().app.userListFull);
        // J18 as the user does it; the lock's base file the app then uploads is kept where the app reads it
        DevRegActivity reg = (DevRegActivity) open("设备注册");
        type(reg, R.id.edit_short_name, "A-101");
        reg.findViewById(R.id.btn_reg).performClick();
        await(() -> server().files.containsKey("/device/" + BleUtils.bytesToHex(hook.lock.uuid) + "/LockItemBase"));
        back(reg);
        tab.rootView.findViewById(R.id.left_menu).performClick();
        main.get().findViewById(R.id.tab1).performClick();
        idle(100);
        // the next link downloads the server's files of the just registered lock: rent mode 0 (自住)
        connect();
        await(() -> main.get().app.primaryDevice.linked && main.get().app.primaryDevice.rentMode == 0);
        main.pause().resume();

        RemoteSettingsActivity remote = (RemoteSettingsActivity) open("远程管理/添加房源");
        ((CompoundButton) remote.findViewById(R.id.switch_enable)).setChecked(true);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        type(popup, R.id.edit_pwd1, "a1b2c3d");
        type(popup, R.id.edit_pwd2, "a1b2c3d");
        popup.findViewById(R.id.btn_ok).performClick();
        assertEquals("请输入8-12位密码", tip());
        type(popup, R.id.edit_pwd1, "a1b2c3d4e5");
        type(popup, R.id.edit_pwd2, "a1b2c3d4e5");
        popup.findViewById(R.id.btn_ok).performClick();
        // the lock takes the password, then its remote tenants (users 19-40) are cleared
        await(() -> "删除全部租客成功".equals(tip()));
        assertEquals("a1b2c3d4e5", remote.app.primaryDevice.remotePwd);
        assertTrue(remote.app.primaryDevice.hasKey());

        type(remote, R.id.edit_days, "300");
        assertEquals("缓冲天数范围0-255", tip());
        type(remote, R.id.edit_days, "7");
        await(() -> "设置成功".equals(tip()));
    }

    @Test
    public void j19ConfiguresAGateway() throws Exception {
        View login = gatewayLogin();
        type(login, R.id.edit_pwd1, "1234");
        login.findViewById(R.id.btn_ok).performClick();
        assertEquals("请输入8-12位密码", tip());
        type(login, R.id.edit_pwd1, "123456789ABC");
        login.findViewById(R.id.btn_ok).performClick();
        await(() -> main.get().app.primaryDevice.linked);

        GatewayNameActivity name = (GatewayNameActivity) open("网关名称");
        type(name, R.id.edit_gateway_name, "门厅网关");
        name.okAction(null);
        await(() -> "修改成功".equals(tip()));
        back(name);

        GatewayWifiPwdActivity wifi = (GatewayWifiPwdActivity) open("WIFI热点设置");
        type(wifi, R.id.edit_wifi_name, "AT-HOME");
        type(wifi, R.id.edit_new_pwd, "wifi-pass-1");
        wifi.okAction(null);
        await(() -> "修改成功".equals(tip()));
        back(wifi);

        GatewayPwdActivity pwd = (GatewayPwdActivity) open("管理员密码设置");
        type(pwd, R.id.edit_new_pwd, "87654321");
        type(pwd, R.id.edit_new_pwd2, "87654320");
        pwd.okAction(null);
        assertEquals("两次输入的新密码不一致", tip());
        type(pwd, R.id.edit_new_pwd2, "87654321");
        pwd.okAction(null);
        await(() -> "修改成功".equals(tip()));
        assertEquals("87654321", pwd.app.primaryDevice.remotePwd);
        back(pwd);

        // later commands are sealed with the new password
        name = (GatewayNameActivity) open("网关名称");
        type(name, R.id.edit_gateway_name, "前门网关");
        name.okAction(null);
        await(() -> "修改成功".equals(tip()));
        assertEquals("前门网关", hook.lock.gatewayName);
    }

    @Test
    public void j19GatewaySettingsScreen() throws Exception {
        FakeLock door = new FakeLock("AT-DOOR01", "A4:C1:38:5A:00:02");
        hook.lock.reach.put((byte) 1, door);
        hook.lock.snr = 42;
        hook.lock.activated = true;
        View login = gatewayLogin();
        type(login, R.id.edit_pwd1, "123456789ABC");
        login.findViewById(R.id.btn_ok).performClick();
        await(() -> main.get().app.primaryDevice.linked);
        main.get().findViewById(R.id.tab2).performClick();
        ListView list = (ListView) ((ViewGroup) main.get().findViewById(R.id.content).getParent()).getChildAt(1);
        int at = ((ArrayAdapter<String>) list.getAdapter()).getPosition("网关设置");
        list.performItemClick(null, at, at);
        main.pause();
        Activity gw = Robolectric.buildActivity(GatewaySettingsActivity.class, nextIntent()).setup().get();
        // on resume it asks for device 1's uuid, the key that then binds it; the list holds id 1
        await(() -> ("操作成功\n" + BleUtils.bytesToHexString(door.uuid)).equals(tip()));
        type(gw, R.id.edit_device_id_for_binding, "1");
        gw.findViewById(R.id.btn_binding).performClick();
        await(() -> hook.lock.bound[0] == 1);
        gw.findViewById(R.id.btn_get_device_list).performClick();
        await(() -> "操作成功\n0100000000".equals(tip()));

        type(gw, R.id.edit_name, "门厅网关门厅网关门厅网关门");
        gw.findViewById(R.id.btn_update_name).performClick();
        assertEquals("请输入1-12字符", tip());
        type(gw, R.id.edit_name, "门厅网关");
        gw.findViewById(R.id.btn_update_name).performClick();
        await(() -> "门厅网关".equals(hook.lock.gatewayName));
        gw.findViewById(R.id.btn_get_snr).performClick();
        await(() -> "操作成功\nSNR = 42\n注册激活状态 = true\n连接服务器 = false\n校验状态 = false".equals(tip()));
    }

    /** The stand-in is a gateway (model 6, so state 5), whose keyA is as blank as the app's copy (no base file
     * downloaded). Returns its login popup. */
    private View gatewayLogin() throws Exception {
        hook.lock.model = 6;
        hook.lock.keyA = new byte[16];
        connect();
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        idle(500);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** "连接" opens ConnectionActivity; its lock row connects; page 1 resumes and logs in. */
    private void connect() throws Exception {
        tab.rootView.findViewById(R.id.left_menu).performClick();
        Intent intent = nextIntent();
        assertEquals(ConnectionActivity.class.getName(), intent.getComponent().getClassName());
        main.pause();
        ActivityController<ConnectionActivity> conn = Robolectric.buildActivity(ConnectionActivity.class, intent).setup();
        ListView list = (ListView) conn.get().findViewById(R.id.listview_before_connected);
        await(() -> list.getAdapter().getCount() > 1);
        list.performItemClick(null, 1, 1);
        await(() -> conn.get().isFinishing());
        conn.pause().stop().destroy();
        main.resume();
    }

    /** A new account through RegActivity: the server logs the phone in. */
    private void register(String phone) throws Exception {
        Activity reg = Robolectric.buildActivity(RegActivity.class, new Intent(RuntimeEnvironment.getApplication(), RegActivity.class)).setup().get();
        type(reg, R.id.edit_name, "张三");
        type(reg, R.id.edit_phone, phone);
        reg.findViewById(R.id.btn_gsm).performClick();
        await(() -> server().smsCodes.containsKey(phone));
        type(reg, R.id.edit_gsm, server().smsCodes.get(phone));
        reg.findViewById(R.id.btn_next).performClick();
        await(() -> main.get().netManager.loggedIn);
        main.get().app.skConfig.mobile = phone;
    }

    private void back(Activity screen) {
        screen.finish();
        main.resume();
    }

    /** Opens a menu row of page 1 by its label. */
    private Activity open(String label) throws Exception {
        ListView list = (ListView) tab.rootView.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(((ItemInfo) list.getAdapter().getItem(i)).label)) {
                list.performItemClick(null, i, i);
                Intent intent = nextIntent();
                main.pause();
                return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            }
        }
        throw new AssertionError("no row " + label);
    }

    private ItemInfo row(int position) {
        return (ItemInfo) ((ListView) tab.rootView.findViewById(R.id.listview)).getAdapter().getItem(position);
    }

    private void toggleSwitch(int position) {
        ListView list = (ListView) tab.rootView.findViewById(R.id.listview);
        shadowOf(list).populateItems();
        Checkable sw = (Checkable) list.getChildAt(position).findViewById(R.id.arrow);
        sw.setChecked(!sw.isChecked());
    }

}
