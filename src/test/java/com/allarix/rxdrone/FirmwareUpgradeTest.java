package com.allarix.rxdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fh.util.ClientManager;
import com.fh.util.FTPLoginInfo;
import com.fh.util.FtpHandlerThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.FtpStandIn;

/** Firmware upgrade of the HD board over FTP to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    private static final String FIRMWARE = "JL_AC54.bfu";

    @Before
    public void setUp() {
        standin.DroneStandIn.ensureStarted();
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
        System.setProperty("standin.firmware", "5P1.9.0");
        Phone.storage();
        Phone.joinWifi("HD_drone", "192.168.80.1");
        AlbumAndHelpTest.noScanResults();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.runStartedServices();
        MainApplication app = MainApplication.getApplication();
        for (int i = 0; i < 100 && app.getDeviceDesc() == null; i++) {
            Phone.idle(50);
        }
        assertNotNull(app.getDeviceDesc());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        home.get().findViewById(R.id.settingBtn).performClick();
        home.pause().stop().restart().start().resume();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no upgrade prompt", prompt);
        assertTrue(prompt.isShowing());
        return prompt;
    }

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
        shadowOf(Looper.getMainLooper()).idleFor(21, TimeUnit.SECONDS);
        assertEquals(MainApplication.getApplication().getString(R.string.update_succ),
                ShadowToast.getTextOfLatestToast());
        assertTrue(!prompt.isShowing());
    }

    @Test
    public void refusedUploadShowsFailure() throws Exception {
        AlertDialog prompt = promptAfterSettingsVisit();
        System.setProperty("standin.ftp.refuse", "true");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String fail = MainApplication.getApplication().getString(R.string.update_fail);
        for (int i = 0; i < 100 && !fail.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Phone.idle(50);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        }
        assertEquals(fail, ShadowToast.getTextOfLatestToast());
        assertTrue(FtpStandIn.get().uploaded.isEmpty());
    }

    @Test
    public void handlerThreadPostsTheUploadResultText() {
        MainApplication app = MainApplication.getApplication();
        final List<String> results = new ArrayList<>();
        FtpHandlerThread thread = new FtpHandlerThread("ftp_test", app, app);
        thread.start();
        thread.setUIHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 260) {
                    results.add((String) msg.obj);
                }
            }
        });

        thread.tryToUploadFile(new FTPLoginInfo("192.168.1.1", 21, "FTPX", "12345678"));
        waitFor(results, 1);
        assertEquals(app.getString(R.string.upload_file_success), results.get(0));
        assertEquals(FIRMWARE, FtpStandIn.get().uploaded.get(0));

        System.setProperty("standin.ftp.refuse", "true");
        thread.tryToUploadFile(new FTPLoginInfo("192.168.1.1", 21, "FTPX", "12345678"));
        waitFor(results, 2);
        assertEquals(app.getString(R.string.upload_file_failed), results.get(1));
        thread.quit();
    }
}
