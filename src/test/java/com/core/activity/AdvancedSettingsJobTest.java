package com.core.activity;

import static com.core.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.at.lock.R;
import com.core.Start;
import com.core.activity.setting.GSMActivity;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.lock.GattLockHook;
import unnamed.LockCommandSender;

/**
 * Job J16: 高级设置 (AdvSetting2Activity) from MainActivity page 1, its double-verification and GSM
 * screens, against the stand-in lock (model 8, KJ-6113W: normal-open mode and versions).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.Host.class)
public class AdvancedSettingsJobTest {
    static {
        // Robolectric's legacy Spinner calls the selection listener from setSelection with no view;
        // a real Spinner reports the selection after its layout, with the selected view
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    private GattLockHook hook;
    private ActivityController<MainActivity> main;
    private FragmentSettings tab;

    @Before
    public void start() throws Exception {
        Application a = RuntimeEnvironment.getApplication();
        LockCommandSender.getInstance().closeConnection();
        idle(100);
        hook = ((Start.Host) a).hook;
        hook.lock.model = 8;
        hook.lock.bind((byte) 1);
        grantAllPermissions();
        main = launch(Robolectric.buildActivity(SplashActivity.class, launchIntent()));
        main.get().findViewById(R.id.tab1).performClick();
        idle(100);
        tab = (FragmentSettings) main.get().getFragmentManager().findFragmentById(R.id.content);
        // "连接", the lock's row, then page 1 logs in as admin 1
        tab.rootView.findViewById(R.id.left_menu).performClick();
        main.pause();
        ActivityController<ConnectionActivity> c = Robolectric.buildActivity(ConnectionActivity.class, nextIntent()).setup();
        ListView list = (ListView) c.get().findViewById(R.id.listview_before_connected);
        await(() -> list.getAdapter().getCount() > 1);
        list.performItemClick(null, 1, 1);
        await(() -> c.get().isFinishing());
        c.pause().stop().destroy();
        main.resume();
        await(() -> c.get().app.primaryDevice.linked);
        // the lock is registered as 自住 (rent mode 0, as its base file on the server would say)
        c.get().app.primaryDevice.rentMode = 0;
        main.pause().resume();
    }

    @Test
    public void j16ChangesTheSettingsTheModelHas() throws Exception {
        Activity adv = menu(main, "高级设置");
        Spinner version = (Spinner) adv.findViewById(R.id.row3_spinner);
        // the stored version is shown, enabled, and nothing is written; another one is written
        await(() -> version.getSelectedView() != null);
        assertEquals(hook.lock.settings.versionIndex, version.getSelectedItemPosition());
        assertEquals(adv.getResources().getColor(R.color.text_color_normal), ((TextView) version.getSelectedView()).getCurrentTextColor());
        assertFalse(hook.lock.received.contains(0x21));
        version.setSelection(2);
        await(() -> hook.lock.settings.versionIndex == 2);

        // temporary passwords: mode 1
        ((ViewGroup) adv.findViewById(R.id.row5_arrow)).getChildAt(1).performClick();
        await(() -> hook.lock.settings.tempPasswordState == 1);
        // low-battery alarm on
        ((CompoundButton) adv.findViewById(R.id.row1_arrow)).setChecked(true);
        await(() -> hook.lock.settings.lowBatteryPush == 1);
        // normal-open mode on
        CompoundButton normalOpen = (CompoundButton) adv.findViewById(R.id.row0_arrow);
        assertTrue(normalOpen.isEnabled() && normalOpen.isShown());
        normalOpen.setChecked(true);
        await(() -> hook.lock.settings.normalOpenMode == 1);

        // double verification: card and finger, then the code
        adv.findViewById(R.id.row2_context).performClick();
        Activity type = next();
        ((CompoundButton) type.findViewById(R.id.switch_nfc)).setChecked(true);
        await(() -> hook.lock.settings.doubleVerifyCode == 2);
        ((CompoundButton) type.findViewById(R.id.switch_fp)).setChecked(true);
        await(() -> hook.lock.settings.doubleVerifyCode == 3);
        type.finish();
        adv.findViewById(R.id.row2_context1).performClick();
        Activity code = next();
        String[] wrong = {"27483", "123456"};
        String[] tips = {"请输入6位验证码", "密码太简单了"};
        for (int i = 0; i < wrong.length; i++) {
            type(code, R.id.input, wrong[i]);
            code.findViewById(R.id.ok).performClick();
            assertEquals(tips[i], tip());
        }
        type(code, R.id.input, "274839");
        code.findViewById(R.id.ok).performClick();
        await(() -> code.isFinishing());
        assertEquals("274839", hook.lock.verifyCode);
    }

    @Test
    public void j16SetsTwoAlarmNumbersAndRefusesADuplicate() throws Exception {
        Activity adv = menu(main, "高级设置");
        adv.findViewById(R.id.row4_context).performClick();
        Activity gsm = next();
        assertTrue(gsm instanceof GSMActivity);
        // the five slots are read first; the rows listen once all have answered
        await(() -> Collections.frequency(hook.lock.received, 0x20) == 5);
        idle(500);
        type(gsm, R.id.phone0, "13800000001");
        await(() -> "13800000001".equals(hook.lock.phones[0]) && "设置成功".equals(tip()));
        type(gsm, R.id.phone1, "13800000002");
        await(() -> "13800000002".equals(hook.lock.phones[1]));
        // cleared by its delete icon and typed again, the number goes back to the lock
        gsm.findViewById(R.id.del1).performClick();
        await(() -> hook.lock.phones[1] == null);
        type(gsm, R.id.phone1, "13800000002");
        await(() -> "13800000002".equals(hook.lock.phones[1]));
        type(gsm, R.id.phone2, "13800000001");
        await(() -> "发现有重复号码".equals(tip()));
        assertNull(hook.lock.phones[2]);
    }
}
