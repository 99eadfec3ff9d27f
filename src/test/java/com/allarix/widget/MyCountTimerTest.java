package com.allarix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The gesture countdown shows on its image view and then asks for the photo. */
@RunWith(RobolectricTestRunner.class)
public class MyCountTimerTest {

    private static List<String> actions(Application app) {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void countsDownThenBroadcastsTimeFinish() {
        Application app = RuntimeEnvironment.getApplication();
        ImageView time = new ImageView(app);
        time.setVisibility(View.GONE);

        new MyCountTimer(app, 3100, 1000, time, "", true).start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(View.VISIBLE, time.getVisibility());
        assertNotNull(time.getDrawable());
        assertEquals(0, actions(app).size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals("[time_finish]", actions(app).toString());
        assertEquals(View.GONE, time.getVisibility());
    }
}
