package com.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;

import com.allarix.rxdrone.HelpActivity;
import com.allarix.rxdrone.MainActivity;
import com.allarix.rxdrone.Phone;
import com.allarix.rxdrone.R;
import com.allarix.widget.ManualView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** @ViewInject / @OnClick as the app's own screens and views use them. */
@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {

    @Test
    public void activityFieldsAreFilledAndPrivateClickHandlersBound() {
        Phone.joinWifi("wifi_camera_1234", "192.168.1.1");
        // A phone's scan list is empty rather than missing.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setScanResults(new ArrayList<ScanResult>());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // start_main hides the injected conntectRL.
        assertEquals(View.GONE, activity.findViewById(R.id.conntectRL).getVisibility());

        activity.findViewById(R.id.help).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void viewFieldsAreFilledFromItsOwnChildren() throws Exception {
        ManualView manualView = new ManualView(RuntimeEnvironment.getApplication());
        Field left = ManualView.class.getDeclaredField("leftRudder");
        left.setAccessible(true);
        assertSame(manualView.findViewById(R.id.leftRudder), left.get(manualView));
    }
}
