/*
 * Exercises SettingActivity by clicking its own views and checks what lands in shared preferences,
 * the stream resolution level, the firmware label and the lifetime of the FtpHandlerThread the
 * screen starts. Each test builds a fresh screen through start, whose video_type extra selects
 * where the firmware version is read from.
 */
package com.allarix.rxdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.allarix.bean.DeviceDesc;
import com.fh.hdutil.AppUtils;
import com.fh.util.FtpHandlerThread;
import com.micro.util.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, driven through its own controls. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible before
     * returning it.
     */
    private SettingActivity start(int videoType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class);
        intent.putExtra("video_type", videoType);
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /**
     * The "data" preferences file that the switches and the reset write to.
     */
    private SharedPreferences data() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    @Test
    public void switchesAndResetStoreWhatTheFlightScreensRead() {
        // The trims start away from 128 so the reset's effect shows.
        data().edit().putInt("trim1", 90).putInt("trim2", 200).putInt("trim4", 10).commit();
        SettingActivity activity = start(1);

        // Each switch starts from false, so one click each must store true.
        activity.findViewById(R.id.switch_save).performClick();
        activity.findViewById(R.id.switch_right).performClick();
        assertTrue(data().getBoolean("saveparam", false));
        assertTrue(data().getBoolean("right", false));

        activity.findViewById(R.id.set_resetparm).performClick();
        assertEquals(128, data().getInt("trim1", 0));
        assertEquals(128, data().getInt("trim2", 0));
        assertEquals(128, data().getInt("trim4", 0));
        assertEquals(activity.getString(R.string.reset_suc), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resolutionLabelCyclesTheStreamLevel() {
        SettingActivity activity = start(1);
        TextView label = (TextView) activity.findViewById(R.id.reselution);
        assertEquals("分辨率：640*480", label.getText().toString());

        // Clicks move the level from 0 to 1 to 2 and back to 0: on the third click i is 2 and the
        // expected level wraps to 0.
        String[] expected = {"1280*720", "1920*1080", "640*480"};
        for (int i = 0; i < expected.length; i++) {
            label.performClick();
            assertEquals(i == 2 ? 0 : i + 1, AppUtils.getStreamResolutionLevel());
            assertEquals("分辨率：" + expected[i], label.getText().toString());
        }
    }

    @Test
    public void closedScreenEndsItsUploadThread() throws Exception {
        // Counted first so FtpHandlerThreads left by earlier tests don't skew the totals.
        int before = Phone.liveThreads(FtpHandlerThread.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class).putExtra("video_type", 1);
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        assertEquals(before + 1, Phone.liveThreads(FtpHandlerThread.class));
        // Taking the screen through destroy must end the thread it started within liveThreads' 300
        // ms join.
        screen.pause().stop().destroy();
        assertEquals(before, Phone.liveThreads(FtpHandlerThread.class));
    }

    @Test
    public void firmwareLabelFollowsTheBoardType() {
        DeviceDesc desc = new DeviceDesc();
        desc.setFirmware_version("5P1.8.f");
        // With video_type 1 the label is " V" followed by the DeviceDesc firmware version.
        MainApplication.getApplication().setDeviceDesc(desc);
        SettingActivity hd = start(1);
        assertEquals(" V5P1.8.f", ((TextView) hd.findViewById(R.id.wifi_version)).getText().toString());

        // A standard board's version text, as its service keeps it.
        PreferencesHelper.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("device_version_msg", "product=RX-STD;firmware=2.0.3").commit();
        // With video_type 0 the label comes from the firmware= field of the stored
        // device_version_msg instead.
        SettingActivity standard = start(0);
        assertEquals(" V2.0.3", ((TextView) standard.findViewById(R.id.wifi_version)).getText().toString());
    }
}
