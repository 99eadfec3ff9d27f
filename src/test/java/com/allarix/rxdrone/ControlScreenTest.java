/*
 * Drives ManualCtrlActivity under Robolectric and checks the command lines the StandardBoard
 * records, and it also checks Protocol1 frame encoding directly. setUp starts DroneStandIn, closes
 * CommandHub, joins the camera network and launches the main screen. It waits until the hub is
 * active, then empties the board's record so each test sees only its own traffic. Tests open the
 * screen with open, press views with click, and use received to advance the main looper and then
 * poll the board's shared list. tearDown clears the gesture property and closes the hub so a later
 * test starts with no link.
 */
package com.allarix.rxdrone;

import static com.allarix.rxdrone.StandardBoardLinkTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.widget.ImageView;

import com.allarix.widget.MicroTrimView;
import com.allarix.widget.MjpegView;
import com.fh.util.Protocol1;
import com.jieli.lib.stream.tools.CommandHub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.DroneStandIn;
import standin.StandardBoard;

/** The standard control screen's flight frames, as the standard board receives them. */
@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest {

    /** Protocol1 frame with every channel centred and no flag. */
    private static final String LEVEL = "668080808000009900000000A5";

    /**
     * Shared singleton whose received list keeps growing across tests, which is why it is cleared
     * in setUp and inside tests before a match that must be new.
     */
    private final StandardBoard board = StandardBoard.get();
    /**
     * Set by open; stays null in tests that never open the screen, such as the Protocol1-only
     * test.
     */
    private ActivityController<ManualCtrlActivity> controller;
    private ManualCtrlActivity activity;

    @Before
    public void setUp() throws Exception {
        DroneStandIn.ensureStarted();
        // Closing before joining the network starts each test's hub from a closed state, so the
        // isActive wait below depends on this setup's own startup.
        CommandHub.getInstance().close();
        Phone.joinWifi("wifi_camera_1234", "192.168.1.1");
        StandardBoardLinkTest.startMain();
        // waitFor is StandardBoardLinkTest's poller, and assertTrue fails setUp outright if the
        // hub never becomes active within its limit.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return CommandHub.getInstance().isActive();
            }
        }));
        // Cleared only after the link is up, so connection traffic is dropped and a test's
        // assertions match only lines sent by its own steps.
        board.received.clear();
    }

    @After
    public void tearDown() {
        // The palm test sets this property, and clearing it keeps a gesture from leaking into
        // later tests.
        System.clearProperty("gesture");
        CommandHub.getInstance().close();
        Phone.idle(200); // the link's disconnect broadcast reaches this test's screens, not the next test's
    }

    /** Opens the screen; accelerometer: also give the phone one (before the screen starts it). */
    private Sensor open(boolean accelerometer) {
        Intent intent = new Intent(MainApplication.getApplication(), ManualCtrlActivity.class);
        intent.putExtra("online", true);
        // Only create runs here, so the accelerometer can be added to the shadow SensorManager
        // before start, when the screen picks up its sensors.
        controller = Robolectric.buildActivity(ManualCtrlActivity.class, intent).create();
        activity = controller.get();
        Sensor sensor = null;
        // With accelerometer false nothing is added and null is returned; the tilt test keeps the
        // returned sensor so its events target it.
        if (accelerometer) {
            sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
            shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        }
        controller.start().postCreate(null).resume().visible();
        return sensor;
    }

    private void click(int id) {
        // performClick runs the listener on the test thread at once, but anything the screen posts
        // or schedules still needs received to idle the looper.
        activity.findViewById(id).performClick();
    }

    /** Runs the screen for ms of its time, then waits for the board to have received line. */
    private boolean received(long ms, final String line) throws Exception {
        // idleFor moves Robolectric's main-looper clock forward by ms and runs the screen's
        // scheduled sends in that span; with 0 it runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // The board's record is polled rather than read once, so a line that arrives after the
        // looper has run still counts.
        return waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return board.received.contains(line);
            }
        });
    }

    @Test
    public void rockerSendsFramesAndOneKeyFlagIsClearedASecondLater() throws Exception {
        open(false);
        // con_rockercon toggles the controls: the first tap sends "set 3 068 1" and the second
        // tap, at the end of the test, sends "set 3 068 0".
        click(R.id.con_rockercon);
        assertTrue(received(100, "set 3 068 1"));
        assertTrue(received(100, "udp 3 0139 " + LEVEL));

        // Takeoff: flag1 bit 0, sent at once, then in the loop until it is cleared.
        click(R.id.con_takeoff);
        // With 0 ms of screen time, this "set" line shows the takeoff frame leaves at the click
        // itself, and the next check shows the loop repeating it over udp.
        assertTrue(received(0, "set 3 0139 668080808001019900000000A5"));
        assertTrue(received(100, "udp 3 0139 668080808001019900000000A5"));
        // Clearing before the 1000 ms run means the LEVEL match can only come from a frame sent
        // after the takeoff flag was cleared, not from one before takeoff.
        board.received.clear();
        assertTrue(received(1000, "udp 3 0139 " + LEVEL));

        // First speed tap: gear 1, bits 3..2 of flag2 = 01.
        click(R.id.con_speed);
        assertTrue(received(100, "udp 3 0139 668080808000009900000404A5"));

        click(R.id.con_rockercon);
        assertTrue(received(100, "set 3 068 0"));
    }

    @Test
    public void stopFlagIsBitFourOfFlag1AndOutlivesClearFlag1() {
        Protocol1 frame = new Protocol1();
        frame.stop(true);
        assertEquals("668080808010109900000000A5", Protocol1.toHex(frame.packaging()));
        // After a roll, clearFlag1 must leave the stop bit set, so the packed frame is identical
        // to the one before.
        frame.roll();
        frame.clearFlag1();
        assertEquals("668080808010109900000000A5", Protocol1.toHex(frame.packaging()));
        // Turning stop off alone brings the frame back to LEVEL, showing no other byte changed.
        frame.stop(false);
        assertEquals(LEVEL, Protocol1.toHex(frame.packaging()));
    }

    @Test
    public void tiltModeMovesTheFrameChannels() throws Exception {
        // The rotation is set before open so the screen reads landscape from the start.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Sensor accelerometer = open(true);
        click(R.id.con_rockercon);
        // Tilt mode is switched on only after the rocker control, so frames are already flowing
        // when the sensor event arrives.
        click(R.id.con_zhongli);
        // Landscape, right edge down by about 53 degrees.
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer)
                        .setValues(new float[] {0f, 7.85f, 5.9f}).build());

        // Channel1 166 (speed 0 keeps tilt within 90..166), channel2 127, data = 90 degrees.
        assertTrue(received(100, "udp 3 0139 66A67F808000D9995A00005AA5"));
    }

    @Test
    public void closedScreenLetsGoOfTheSensorAndBroadcasts() throws Exception {
        open(true);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        SensorEventListener motion = (SensorEventListener) activity.findViewById(R.id.motionView);
        assertTrue(shadowOf(sensors).hasListener(motion));

        // A full pause, stop and destroy is what must release the listener and the receivers
        // checked below.
        controller.pause().stop().destroy();

        assertFalse(shadowOf(sensors).hasListener(motion));
        // Comparing name prefixes also catches inner and anonymous receivers such as
        // ManualCtrlActivity$1, not only the activity class itself.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(receiver.getBroadcastReceiver().getClass().getName().startsWith(ManualCtrlActivity.class.getName()));
        }
    }

    @Test
    public void savedTrimComesBackAfterReopeningInRightHandMode() throws Exception {
        Phone.sounds();
        // commit writes synchronously and happens before open, so the screen reads saveparam and
        // right-hand mode on create.
        RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                .putBoolean("saveparam", true).putBoolean("right", true).commit();
        open(false);
        click(R.id.con_rockercon);
        MicroTrimView trim1 = (MicroTrimView) activity.findViewById(R.id.trim_1);
        // Three taps of addBtn bring trim_1 to 131, the value checked again after reopening.
        for (int i = 0; i < 3; i++) {
            trim1.findViewById(R.id.addBtn).performClick();
        }
        // Right-hand: trim1 is protocol trim 2; 131 moves channel 1 by 40% of the offset: 0x81.
        assertTrue(received(100, "udp 3 0139 668180808000019900000000A5"));

        click(R.id.con_back);
        controller.pause().stop().destroy();
        // The 0 ms run shows this line reaches the board by the time the screen is destroyed,
        // without extra screen time.
        assertTrue(received(0, "set 3 0129 0"));

        open(false);
        // A fresh activity with saveparam on must restore 131 from storage.
        assertEquals(131, ((MicroTrimView) activity.findViewById(R.id.trim_1)).getPosition());
    }

    @Test
    public void palmShownToTheCameraCountsDownThenTakesAPhoto() throws Exception {
        Phone.storage();
        // Whatever an earlier screen left: no gesture pending, pause over.
        MjpegView.setIsGesture(false);
        SystemClock.sleep(2100);
        open(false);
        final ImageView time = (ImageView) activity.findViewById(R.id.con_time);
        // The original drawable is kept so the countdown can be detected by identity: any other
        // drawable means the countdown is showing.
        final Drawable icon = time.getDrawable();
        System.setProperty("gesture", "palm");
        SystemClock.sleep(400); // frames are looked at every 300 ms
        Callable<Boolean> countdown = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return time.getDrawable() != icon;
            }
        };
        // The stream has to open first: up to 15 s on a busy machine.
        assertTrue("countdown shows", waitFor(countdown) || waitFor(countdown) || waitFor(countdown));
        // No photo command may go out while the countdown is still running.
        assertTrue(!board.received.contains("set 1 0013 1"));

        // 3200 ms of screen time runs the countdown to its end, and the same drawable instance
        // must be back afterwards.
        assertTrue(received(3200, "set 1 0013 1"));
        assertSame(icon, time.getDrawable());
    }
}
