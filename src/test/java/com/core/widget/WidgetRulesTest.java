package com.core.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetRulesTest {

    @Test
    public void smsButtonCountsDownThenComesBack() {
        UIButton button = new UIButton(RuntimeEnvironment.getApplication());
        button.setText("获取验证码");
        button.startCountdown();
        assertFalse(button.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals("1秒", button.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(button.isEnabled());
        assertEquals("获取验证码", button.getText().toString());

        // a failed request stops the count at once
        button.startCountdown();
        button.stopCountdown();
        assertTrue(button.isEnabled());
        assertEquals("获取验证码", button.getText().toString());
    }

    @Test
    public void segmentTapReportsTheChildIndex() {
        Application app = RuntimeEnvironment.getApplication();
        SegmentControl segment = new SegmentControl(app);
        for (int i = 0; i < 3; i++) segment.addView(new TextView(app));
        final int[] clicked = {-1};
        segment.setOnSegmentControlClickListener(index -> clicked[0] = index);
        segment.getChildAt(2).performClick();
        assertEquals(2, clicked[0]);
        assertTrue(segment.getChildAt(2).isSelected());
        assertFalse(segment.getChildAt(0).isSelected());
    }
}
