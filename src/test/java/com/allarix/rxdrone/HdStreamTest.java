/*
 * Runs HDManualCtrlActivity against HdBoard's stream and checks the preview, the camera switch and
 * the files the app writes. setUp resets the gesture property and the static detectReady flag and
 * connects home. It records the board's line count, opens the screen and waits for both stream
 * views to play. Tests find written files through the media-scanner broadcasts Robolectric
 * records, and read them with ImageIO and jcodec. tearDown destroys the screen, then home, and
 * disconnects.
 */
package com.allarix.rxdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import com.allarix.widget.RectView;
import com.fh.util.ClientManager;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import standin.HdBoard;

/** The HD control screen on the stand-in's stream: preview, camera switch, photo, recording, gestures. */
@RunWith(RobolectricTestRunner.class)
public class HdStreamTest {
    private ActivityController<MainActivity> home;
    /**
     * Index into HdBoard's received list when this test's screen starts; boardGot counts only
     * lines from here on.
     */
    private int sentBefore;
    private ActivityController<HDManualCtrlActivity> controller;
    private HDManualCtrlActivity hd;

    @Before
    public void setUp() throws Exception {
        standin.DroneStandIn.ensureStarted();
        System.clearProperty("gesture");
        // detectReady is static, so a palm test that ended mid-countdown could leave it false; the
        // palm test here requires it to start true.
        HDManualCtrlActivity.detectReady = true;
        Phone.storage();
        home = HdLinkTest.startHomeOnHdBoard();
        sentBefore = HdBoard.get().received.size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HDManualCtrlActivity.class)
                .putExtra("online", true);
        controller = Robolectric.buildActivity(HDManualCtrlActivity.class, intent).setup();
        hd = controller.get();
        waitUntil("both players playing", new Check() {
            public boolean ok() {
                return hd.mStreamView.isPlaying() && hd.mStreamView1.isPlaying();
            }
        });
        // The screen ignores a tap up to 1.5 s after the last one, an earlier test's too.
        Phone.idle(1500);
    }

    @After
    public void tearDown() {
        System.clearProperty("gesture");
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (home != null) {
            home.pause().stop().destroy();
        }
        ClientManager.getClient().disconnect();
    }

    /**
     * A condition for waitUntil, written as anonymous classes in each test.
     */
    interface Check {
        boolean ok();
    }

    private static void waitUntil(String what, Check check) {
        // Up to 150 rounds of Phone.idle(100), about 15 s, and the final assertTrue re-runs the
        // check so a late success still passes.
        for (int i = 0; i < 150 && !check.ok(); i++) {
            Phone.idle(100);
        }
        assertTrue(what, check.ok());
    }

    /** How many requests holding text the board got since this test's screen started. */
    private int boardGot(String text) {
        return HdLinkTest.countFrom(sentBefore, text);
    }

    /** The file of ext the app last asked the media scanner to add, or null. */
    private static File scanned(String ext) {
        File found = null;
        // Walks every recorded broadcast and keeps the last match, so the newest file with that
        // ending wins.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.MEDIA_SCANNER_SCAN_FILE".equals(i.getAction())
                    && i.getData().getPath().endsWith(ext)) {
                found = new File(i.getData().getPath());
            }
        }
        return found;
    }

    private static File waitForScanned(final String ext) {
        waitUntil(ext + " file handed to the media scanner", new Check() {
            public boolean ok() {
                return scanned(ext) != null;
            }
        });
        // Called again after the wait, which returns the newest file even if several were
        // broadcast.
        return scanned(ext);
    }

    private static void assertFrontPicture(File jpeg) throws Exception {
        BufferedImage img = ImageIO.read(jpeg);
        assertNotNull("not a JPEG: " + jpeg, img);
        assertEquals(640, img.getWidth());
        // One pixel near the top-left corner is enough: red above 200 and green below 60; the hex
        // value goes into the failure message.
        int rgb = img.getRGB(20, 20);
        // The front camera's picture starts with a red band.
        assertTrue(Integer.toHexString(rgb), ((rgb >> 16) & 0xFF) > 200 && ((rgb >> 8) & 0xFF) < 60);
    }

    @Test
    public void previewOpensStreamAndCameraSwitchTogglesRearAndFront() {
        // The stream opened during setUp is counted from sentBefore, so the check needs no further
        // waiting.
        assertTrue(boardGot("\"OPEN_RT_STREAM\"") > 0);
        hd.findViewById(R.id.con_vr).performClick();
        assertEquals(View.VISIBLE, hd.mStreamView.getRenderView().getView().getVisibility());
        hd.findViewById(R.id.con_palm).performClick();
        assertEquals(View.INVISIBLE, hd.findViewById(R.id.rect_view).getVisibility());

        // Switching to rear must close the front stream, request the pull stream and set camera
        // type 2; the second tap below brings back type 1.
        hd.findViewById(R.id.hd_con_vga).performClick();
        waitUntil("rear stream requested", new Check() {
            public boolean ok() {
                return boardGot("\"OPEN_PULL_RT_STREAM\"") > 0;
            }
        });
        assertTrue(boardGot("\"CLOSE_RT_STREAM\"") > 0);
        assertEquals(2, MainApplication.getApplication().getDeviceSettingInfo().getCameraType());
        waitUntil("players playing the rear stream", new Check() {
            public boolean ok() {
                return hd.mStreamView.isPlaying() && hd.mStreamView1.isPlaying();
            }
        });

        Phone.idle(1000);
        // Opens are counted after the rear stream settles, so the second tap is detected by the
        // count rising above this number.
        final int opens = boardGot("\"OPEN_RT_STREAM\"");
        hd.findViewById(R.id.hd_con_vga).performClick();
        waitUntil("front stream requested again", new Check() {
            public boolean ok() {
                return boardGot("\"OPEN_RT_STREAM\"") > opens && hd.mStreamView.isPlaying();
            }
        });
        assertEquals(1, MainApplication.getApplication().getDeviceSettingInfo().getCameraType());
    }

    @Test
    public void photoTapLeavesJpegOfTheStandInPicture() throws Exception {
        hd.findViewById(R.id.con_takephoto).performClick();
        assertFrontPicture(waitForScanned(".jpg"));
        Phone.idle(200);
        assertEquals(hd.getString(R.string.take_photo_success), ShadowToast.getTextOfLatestToast());

        // Back on the screen while the thumbnail shows: it is taken down before it is recycled.
        ImageView thumbnail = (ImageView) hd.findViewById(R.id.gesture_thum);
        assertNotNull(thumbnail.getDrawable());
        // The pause and resume happen while the thumbnail is still shown, and the bitmap left in
        // it must then be absent or not yet recycled.
        controller.pause().resume();
        Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        assertTrue(shown == null || !shown.isRecycled());
    }

    @Test
    public void recordingLeavesMp4HoldingTheFramesAndTheSound() throws Exception {
        hd.findViewById(R.id.con_video).performClick();
        // About 6 s of recording between the two taps, which the checks below use as their lower
        // bounds: more than 4 s of sound and at least 30 frames.
        Phone.idle(6000);
        hd.findViewById(R.id.con_video).performClick();
        File mp4 = waitForScanned(".mp4");
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4));
        assertEquals(1, demuxer.getAudioTracks().size());
        DemuxerTrackMeta sound = demuxer.getAudioTracks().get(0).getMeta();
        assertEquals(8000, sound.getAudioCodecMeta().getSampleRate());
        assertTrue("sound: " + sound.getTotalDuration() + " s", sound.getTotalDuration() > 4);
        DemuxerTrack track = demuxer.getVideoTrack();
        // The decoder is built from the track's codec-private data so the first frame can be
        // decoded without any other headers.
        H264Decoder decoder = H264Decoder.createH264DecoderFromCodecPrivate(track.getMeta().getCodecPrivate());
        Packet first = track.nextFrame();
        // decodeFrame writes into a 640 by 480 YUV420 buffer, and the cropped width must match the
        // front picture's 640.
        Picture pic = decoder.decodeFrame(first.getData(), Picture.create(640, 480, ColorSpace.YUV420).getData());
        assertEquals(640, pic.getCroppedWidth());
        int frames = 1;
        while (track.nextFrame() != null) {
            frames++;
        }
        assertTrue("frames: " + frames, frames >= 30);
    }

    @Test
    public void palmShownToCameraCountsDownThenTakesPhoto() throws Exception {
        System.setProperty("gesture", "palm");
        waitUntil("countdown started", new Check() {
            public boolean ok() {
                // detectReady turning false marks the countdown start after the palm is seen.
                return !HDManualCtrlActivity.detectReady;
            }
        });
        // 3100 ms of screen time finishes the countdown, after which detectReady is true again and
        // a photo has been written.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(HDManualCtrlActivity.detectReady);
        assertFrontPicture(waitForScanned(".jpg"));
    }

    @Test
    public void handSwitchStartsAndStopsTheLabelledBox() {
        System.setProperty("gesture", "fist");
        final RectView rect = (RectView) hd.findViewById(R.id.rect_view);
        ((Switch) hd.findViewById(R.id.switch_hand)).setChecked(true);
        waitUntil("labelled box", new Check() {
            public boolean ok() {
                // The box's label must come from the fist gesture once the hand switch is on.
                return "FIST".equals(rect.text);
            }
        });
        ((Switch) hd.findViewById(R.id.switch_hand)).setChecked(false);
        System.clearProperty("gesture");
        Phone.idle(500);
        // After the switch is off and the gesture cleared, the label is wiped and must stay null
        // for a second, so the box is no longer updated.
        rect.text = null;
        Phone.idle(1000);
        assertEquals(null, rect.text);
    }
}
