/*
 * Feeds MjpegView three copies of a blank 64 by 48 JPEG, spaced 2100 ms and then 400 ms apart on
 * the simulated clock. The gesture system property is set to fist. The test then collects the
 * broadcasts the application received and expects exactly one, gesture_takevideo.
 */
package com.allarix.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Preview frames checked for a hand: a pause after each capture, then one broadcast per gesture. */
@RunWith(RobolectricTestRunner.class)
public class MjpegViewTest {

    @After
    public void tearDown() {
        // System properties are JVM-wide, so the value is removed to keep it from reaching later
        // tests.
        System.clearProperty("gesture");
    }

    @Test
    public void fistAfterThePauseSendsOneTakeVideo() {
        Application app = RuntimeEnvironment.getApplication();
        MjpegView view = new MjpegView(app);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        byte[] frame = jpeg.toByteArray();
        System.setProperty("gesture", "fist");

        MjpegView.setIsGesture(false); // a capture just finished
        view.drawBitmap(frame, true);
        // Under Robolectric, SystemClock.sleep advances the simulated clock rather than blocking
        // the thread.
        SystemClock.sleep(2100);
        view.drawBitmap(frame, true);
        SystemClock.sleep(400);
        view.drawBitmap(frame, true);

        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        // Three frames in, one broadcast out: the earlier frames produce no action, and the third
        // is not repeated.
        assertEquals("[gesture_takevideo]", actions.toString());
    }
}
