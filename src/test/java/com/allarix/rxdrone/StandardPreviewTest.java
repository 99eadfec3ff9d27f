/*
 * Drives ManualCtrlActivity online against StandardBoard: the live MjpegView preview, the
 * resolution switch, taking a photo and recording an AVI on the phone. setUp connects through
 * MainActivity and waits for the UUID and SD card before each test, and openControlScreen then
 * waits until the preview's drawn pixels match the expected colours. Saved files are found with
 * newest, and aviFrames reads the frame count from the recording's header.
 */
package com.allarix.rxdrone;

import static com.allarix.rxdrone.StandardBoardLinkTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;

import com.allarix.widget.MjpegView;
import com.jieli.lib.stream.tools.CommandHub;
import com.micro.util.CommandManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import standin.DroneStandIn;
import standin.StandardBoard;

/** The standard control screen online: the live preview, the phone-side photo and recording. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StandardPreviewTest {

    private ActivityController<ManualCtrlActivity> controller;
    private ManualCtrlActivity activity;
    /**
     * The same shared board the link test uses; its received list accumulates across tests.
     */
    private final StandardBoard board = StandardBoard.get();

    @Before
    public void setUp() throws Exception {
        DroneStandIn.ensureStarted();
        CommandHub.getInstance().close();
        Phone.joinWifi("wifi_camera_1234", "192.168.1.1");
        Phone.storage();
        StandardBoardLinkTest.startMain();
        // Both the device UUID and the SD card must be reported before any test opens the control
        // screen.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainApplication.getApplication().getDeviceUUID() != null
                        && MainApplication.getApplication().isSdcardExist();
            }
        }));
    }

    @After
    public void tearDown() {
        CommandHub.getInstance().close();
        Phone.idle(200); // the link's disconnect broadcast reaches this test's screens, not the next test's
    }

    private void openControlScreen() throws Exception {
        Intent intent = new Intent(MainApplication.getApplication(), ManualCtrlActivity.class);
        intent.putExtra("online", true);
        controller = Robolectric.buildActivity(ManualCtrlActivity.class, intent).setup();
        activity = controller.get();
        final MjpegView preview = (MjpegView) activity.findViewById(R.id.jpegview);
        assertTrue("preview shows the test picture", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A preview not yet laid out has zero width, and Bitmap.createBitmap rejects a
                // zero size, so the check keeps waiting instead.
                if (preview.getVisibility() != View.VISIBLE || preview.getWidth() == 0) {
                    return false;
                }
                Bitmap shot = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
                preview.draw(new Canvas(shot));
                // Samples one pixel near each side edge, one eighth of the way down: the left one
                // must have red and blue above 200, the right one blue above 200 and red below
                // 100.
                int left = shot.getPixel(2, shot.getHeight() / 8);
                int right = shot.getPixel(shot.getWidth() - 3, shot.getHeight() / 8);
                return Color.red(left) > 200 && Color.blue(left) > 200 && Color.blue(right) > 200
                        && Color.red(right) < 100;
            }
        }));
    }

    /**
     * Returns the last-modified file in dir whose name has the prefix and suffix, or null when
     * none match or dir can't be listed; on equal times a later-listed file wins.
     */
    private static File newest(File dir, final String prefix, final String suffix) {
        File found = null;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().startsWith(prefix) && f.getName().endsWith(suffix)
                        && (found == null || f.lastModified() >= found.lastModified())) {
                    found = f;
                }
            }
        }
        return found;
    }

    @Test
    public void previewShowsBoardPicture() throws Exception {
        openControlScreen();
        // Opening the preview must also have sent this stream command to the board.
        assertTrue(board.received.contains("set 1 0050 1 0"));
    }

    @Test
    public void vgaTappedTwiceReopensStreamAt720() throws Exception {
        openControlScreen();
        activity.findViewById(R.id.con_vga).performClick();
        // Waits 1.5 s between the taps so the first stream change settles before the second.
        Phone.idle(1500);
        activity.findViewById(R.id.con_vga).performClick();
        final MjpegView preview = (MjpegView) activity.findViewById(R.id.jpegview);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Passes once the preview is visible again with 1280 as its compress width.
                return preview.getContrastCompressWidth() == 1280 && preview.getVisibility() == View.VISIBLE;
            }
        }));
        assertTrue(board.received.contains("set 1 0050 5 1"));
    }

    @Test
    public void photoTapSavesFrameAsJpeg() throws Exception {
        openControlScreen();
        // Photos are looked for in DCIM/record/front, not in DCIM/Camera where recordings go.
        final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "record/front");
        activity.findViewById(R.id.con_takephoto).performClick();
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return newest(dir, "JPG_", ".jpg") != null && board.received.contains("set 1 0013 1");
            }
        }));
        File photo = newest(dir, "JPG_", ".jpg");
        // ImageIO decodes the saved file on the JVM, so the 640 by 480 size is checked from the
        // file itself rather than from the app's bitmap.
        BufferedImage image = ImageIO.read(photo);
        assertEquals(640, image.getWidth());
        assertEquals(480, image.getHeight());
        assertTrue(ShadowToast.showedToast(photo.getName()));
    }

    /** Stops the board's recording, then puts it in its video ("0") or photo ("1") mode. */
    private static void boardMode(final String mode) throws Exception {
        // The stop is sent before the mode change; both go through the shared CommandHub link.
        CommandHub.getInstance().sendCommand("1", "0015", "1");
        CommandHub.getInstance().sendCommand("1", "0001", mode);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until CommandManager's stored status for "0001" equals the requested mode.
                return mode.equals(CommandManager.getInstance().getDeviceStatus("0001"));
            }
        }));
    }

    private int recordTimeVisibility() {
        return activity.findViewById(R.id.rl_rec_time).getVisibility();
    }

    @Test
    public void recordTapTwiceLeavesAviWithFrames() throws Exception {
        // The board starts recording only from its video mode.
        boardMode("0");
        openControlScreen();
        activity.findViewById(R.id.con_video).performClick();
        // About two seconds of recording between the taps, then 500 ms for the file to be
        // finished; at least 10 frames are expected.
        Phone.idle(2000);
        activity.findViewById(R.id.con_video).performClick();
        Phone.idle(500);
        assertTrue(board.received.contains("set 1 0014 1"));
        assertTrue(board.received.contains("set 1 0015 1"));
        int frames = aviFrames();
        assertTrue("frames: " + frames, frames >= 10);
    }

    @Test
    public void closingTheScreenWhileRecordingFinishesTheAvi() throws Exception {
        boardMode("0");
        openControlScreen();
        activity.findViewById(R.id.con_video).performClick();
        Phone.idle(2000);
        // Destroys the screen mid-recording instead of tapping stop; the AVI header must still
        // carry a frame count of at least 10.
        controller.pause().stop().destroy();
        Phone.idle(500);
        int frames = aviFrames();
        assertTrue("frames: " + frames, frames >= 10);
    }

    @Test
    public void recordTimerShowsOnlyWhileThePhoneRecords() throws Exception {
        // In photo mode the board switches to video first, and its mode reply ends the phone's recording.
        boardMode("1");
        openControlScreen();
        activity.findViewById(R.id.con_video).performClick();
        // The timer shows as soon as the tap is handled, before the board answers.
        assertEquals(View.VISIBLE, recordTimeVisibility());
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return board.received.contains("set 1 0001 0");
            }
        }));
        // After the board receives the switch to video mode, 500 ms lets its reply reach the phone
        // and hide the timer.
        Phone.idle(500);
        assertEquals(View.INVISIBLE, recordTimeVisibility());

        // Leaves only 100 free and available blocks on external storage, so the next record tap
        // finds too little room and the timer must stay hidden.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 100, 100);
        activity.findViewById(R.id.con_video).performClick();
        Phone.idle(500);
        assertEquals("no room to record", View.INVISIBLE, recordTimeVisibility());
    }

    /** The avih total frames of the newest recording. */
    private static int aviFrames() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // 52 bytes cover the RIFF header and the start of the avih main header: "AVI " at offset
        // 8, "avih" at 24 and the total-frames field at 48.
        byte[] head = new byte[52];
        RandomAccessFile in = new RandomAccessFile(newest(dir, "REC_", ".avi"), "r");
        in.readFully(head);
        in.close();
        assertEquals("AVI ", new String(head, 8, 4, "US-ASCII"));
        // RIFF fields are little-endian, so the four bytes at offset 48 are read in that order.
        return ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(48);
    }
}
