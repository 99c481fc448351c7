package com.at.lock;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.core.widget.SegmentControl;
import com.core.widget.SlideList.SlideListView;
import com.kyleduo.switchbutton.SwitchButton;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflatesWithTheTypesTheCodeCasts() throws Exception {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.R.style.Theme_Material_Light_NoActionBar);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (Field f : R.layout.class.getFields()) {
            try {
                inflater.inflate(f.getInt(null), new FrameLayout(context), false);
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + f.getName(), e);
            }
        }
        View adv = inflater.inflate(R.layout.activity_adv_setting2, null);
        assertTrue(adv.findViewById(R.id.row0_arrow) instanceof SwitchButton);
        assertTrue(adv.findViewById(R.id.row5_arrow) instanceof SegmentControl);
        View houses = inflater.inflate(R.layout.activity_house_table_view, null);
        assertTrue(houses.findViewById(R.id.listview) instanceof SlideListView);
    }
}
