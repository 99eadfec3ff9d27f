/*
 * Checks the upgrade prompt that the home screen raises on the HD board's network, and what
 * confirming it does. promptAfterSettingsVisit reports a firmware through the standin.firmware
 * property, starts home through HdLinkTest, and requires no dialog at first. It then taps settings
 * and cycles the activity back to resumed, after which the prompt must be showing. Tests press the
 * positive button, then watch FtpStandIn's uploaded list and the latest toast; standin.ftp.refuse
 * makes the upload fail. tearDown clears both properties and disconnects the client.
 */
package com.allarix.rxdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.fh.util.ClientManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.FtpStandIn;

/** Firmware upgrade of the HD board over FTP to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    /**
     * Name the upload must carry as the first entry in FtpStandIn's uploaded list.
     */
    private static final String FIRMWARE = "JL_AC54.bfu";

    @Before
    public void setUp() {
        standin.DroneStandIn.ensureStarted();
        // The uploaded list is shared across tests, and clearing it makes index 0 this test's
        // upload.
        FtpStandIn.get().uploaded.clear();
    }

    @After
    public void tearDown() {
        System.clearProperty("standin.firmware");
        System.clearProperty("standin.ftp.refuse");
        ClientManager.getClient().disconnect();
    }

    /** Home screen on the HD board's network, back from a settings visit; returns the prompt. */
    private AlertDialog promptAfterSettingsVisit() throws Exception {
        // Differs from the "5P1.8.f" that HdLinkTest expects when the property is unset, so the
        // board reports a firmware other than that default.
        System.setProperty("standin.firmware", "5P1.9.0");
        Phone.storage();
        ActivityController<MainActivity> home = HdLinkTest.startHomeOnHdBoard();
        assertNotNull(MainApplication.getApplication().getDeviceDesc());
        // No dialog right after connecting, so the prompt checked below can only come from the
        // return from settings.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        home.get().findViewById(R.id.settingBtn).performClick();
        // The restart path is the return to home after the settings tap, and it is what raises the
        // prompt.
        home.pause().stop().restart().start().resume();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no upgrade prompt", prompt);
        assertTrue(prompt.isShowing());
        return prompt;
    }

    /**
     * Gives up silently after 100 rounds of Phone.idle(50); the caller's own assertion catches a
     * list that is still too short.
     */
    private static void waitFor(List<String> list, int size) {
        for (int i = 0; i < 100 && list.size() < size; i++) {
            Phone.idle(50);
        }
    }

    @Test
    public void otherFirmwarePromptsAndConfirmingUploadsIt() throws Exception {
        AlertDialog prompt = promptAfterSettingsVisit();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(FtpStandIn.get().uploaded, 1);
        assertEquals(FIRMWARE, FtpStandIn.get().uploaded.get(0));
        Phone.idle(200);
        // After the upload is seen, 21 s of screen time lets the screen's delayed steps run until
        // the success toast is shown.
        shadowOf(Looper.getMainLooper()).idleFor(21, TimeUnit.SECONDS);
        assertEquals(MainApplication.getApplication().getString(R.string.update_succ),
                ShadowToast.getTextOfLatestToast());
        assertTrue(!prompt.isShowing());
    }

    @Test
    public void refusedUploadShowsFailure() throws Exception {
        AlertDialog prompt = promptAfterSettingsVisit();
        // Set after the prompt is shown but before the click, so only the upload is refused, not
        // the earlier connection.
        System.setProperty("standin.ftp.refuse", "true");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String fail = MainApplication.getApplication().getString(R.string.update_fail);
        // Each round both calls Phone.idle(50) and advances the looper 1 s, up to 100 rounds,
        // stopping as soon as the failure toast appears.
        for (int i = 0; i < 100 && !fail.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Phone.idle(50);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        }
        assertEquals(fail, ShadowToast.getTextOfLatestToast());
        assertTrue(FtpStandIn.get().uploaded.isEmpty());
    }
}
