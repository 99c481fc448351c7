package com.core.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MipcaActivityCaptureTest {

    /** An NV21 frame of the camera's 640x480 preview: white, with the code drawn in black. */
    private static byte[] frame(String text) throws Exception {
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 0xFF);
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 0x80);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            for (int y = 0; y < 400; y++)
                for (int x = 0; x < 400; x++)
                    if (code.get(x, y)) nv21[(y + 40) * 640 + x + 120] = 0;
        }
        return nv21;
    }

    @Test
    public void returnsTheCodeInTheCameraPicture() throws Exception {
        MipcaActivityCapture activity = Robolectric.buildActivity(MipcaActivityCapture.class).setup().get();
        shadowOf(activity.camera).invokePreviewCallback(frame(null));
        assertFalse(activity.isFinishing());

        String matchCode = "0A,1B,2C,3D,4E,5F,60,71,82,93,A4,B5";
        shadowOf(activity.camera).invokePreviewCallback(frame(matchCode));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(matchCode, shadowOf(activity).getResultIntent().getStringExtra("result"));
    }
}
