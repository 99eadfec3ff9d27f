package com.allarix.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Preview frames are checked for a hand: one broadcast per gesture, then none until the capture is done. */
@RunWith(RobolectricTestRunner.class)
public class MjpegViewTest {

    @After
    public void tearDown() {
        System.clearProperty("gesture");
    }

    private static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    private static List<String> actions(Application app) {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void palmThenFistEachSendOneBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        MjpegView view = new MjpegView(app);
        byte[] frame = jpeg();
        MjpegView.setIsGesture(false);
        SystemClock.sleep(2100);

        System.setProperty("gesture", "palm");
        view.drawBitmap(frame, true);
        SystemClock.sleep(400);
        view.drawBitmap(frame, true);
        assertEquals("[gesture_take]", actions(app).toString());

        // The screen took its photo: after a pause the camera's fist starts a recording.
        MjpegView.setIsGesture(false);
        System.setProperty("gesture", "fist");
        view.drawBitmap(frame, true);
        SystemClock.sleep(2100);
        view.drawBitmap(frame, true);
        assertEquals("[gesture_take, gesture_takevideo]", actions(app).toString());
    }
}
