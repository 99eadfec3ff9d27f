/*
 * Drives ManualView in a 640 by 220 Robolectric activity and checks the Channel bytes it sends for
 * stick touches. setUp lays the view out, gives it window focus and then installs a MsgCallback.
 * From then on, every message the view sends is appended to sent in order. The helpers build
 * MotionEvents for a stick and read the bytes back as 0..255. The tests mostly assert on the
 * newest entry, except the drawn-line test, which checks the whole sequence.
 */
package com.allarix.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.allarix.rxdrone.R;
import com.fh.listener.RudderListener;
import com.fh.util.MsgCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The sticks: a drag on the right stick and a drawn line reach the screen as Channel bytes. */
@RunWith(RobolectricTestRunner.class)
public class ManualViewTest {

    private ManualView manualView;
    private View rightRudder;
    /**
     * Filled by the MsgCallback installed in setUp with each message's Bundle, oldest first, and
     * never cleared within a test.
     */
    private final List<Bundle> sent = new ArrayList<Bundle>();

    private void layout() {
        // Exact specs of the same 640 by 220 as the LayoutParams, so the measured size does not
        // depend on the activity window.
        manualView.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(220, View.MeasureSpec.EXACTLY));
        manualView.layout(0, 0, 640, 220);
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manualView = new ManualView(activity);
        activity.setContentView(manualView, new ViewGroup.LayoutParams(640, 220));
        layout();
        // The sticks find their centre and travel when the window gets focus.
        manualView.dispatchWindowFocusChanged(true);
        manualView.setMsgCallback(new MsgCallback() {
            @Override
            public void onCallback(Message msg) {
                // An assertion failing here throws from inside the view's send path, so a message
                // with any other what fails the test.
                assertEquals(0x20006, msg.what);
                sent.add(msg.getData());
            }
        });
        rightRudder = manualView.findViewById(R.id.rightRudder);
    }

    private void touch(int action, float x, float y) {
        touch(rightRudder, action, x, y);
    }

    /**
     * Static overload that takes the target view, so the same helper drives the left stick and the
     * standalone LeftRockerBgView.
     */
    private static void touch(View rudder, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with metaState 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        rudder.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once dispatch is done; it is not used
        // afterwards.
        event.recycle();
    }

    private static int unsigned(Bundle b, String key) {
        // Bundle.getByte is signed, so masking turns a stored -90 back into 166.
        return b.getByte(key) & 0xff;
    }

    @Test
    public void dragPastTheEdgeHoldsTheKnobOnTheEdgeTowardTheTouch() {
        // 200 px wheel, 50 px knob: centre (100, 100), travel 100 - 40 = 60 px.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 160, 100);
        Bundle last = sent.get(sent.size() - 1);
        // 60 px right is the full travel, so Channel1 reaches its top of 166 while Channel2 stays
        // at centre 128.
        assertEquals(166, unsigned(last, "Channel1"));
        assertEquals(128, unsigned(last, "Channel2"));

        // 500 px up and to the right: pulled back to (136, 52) on the edge, speed 0 maps 90..166.
        touch(MotionEvent.ACTION_MOVE, 100 + 300, 100 - 400);
        last = sent.get(sent.size() - 1);
        // The offset (300, -400) is 500 px long, scaled to 60 px it becomes (36, -48). Then 128 +
        // 36/60 of 38 is 150.8, kept as 150, and 128 + 48/60 of 38 is 158.4, kept as 158.
        assertEquals(150, unsigned(last, "Channel1"));
        assertEquals(158, unsigned(last, "Channel2"));
    }

    @Test
    public void heldThrottleStaysAtTheBottomWhenLetGo() {
        manualView.setHold(true);
        View leftRudder = manualView.findViewById(R.id.leftRudder);
        // y 160 is 60 px below the centre, the full travel downward.
        touch(leftRudder, MotionEvent.ACTION_DOWN, 100, 160);
        touch(leftRudder, MotionEvent.ACTION_MOVE, 100, 160);
        assertEquals(0, unsigned(sent.get(sent.size() - 1), "Channel4"));
        // Even after release Channel4 is still expected at 0 rather than any re-centred value.
        touch(leftRudder, MotionEvent.ACTION_UP, 100, 160);
        assertEquals(0, unsigned(sent.get(sent.size() - 1), "Channel4"));
    }

    @Test
    public void stickMadeInCodeSteersLikeOneFromTheLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LeftRockerBgView rudder = new LeftRockerBgView(activity);
        activity.setContentView(rudder, new ViewGroup.LayoutParams(200, 200));
        rudder.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        rudder.layout(0, 0, 200, 200);
        // Same focus step as setUp, without which the centre and travel used below are not set.
        rudder.dispatchWindowFocusChanged(true);
        final List<Point> points = new ArrayList<Point>();
        rudder.setRudderListener(new RudderListener() {
            @Override
            public void onSteeringWheelChanged(int action, Point point) {
                points.add(point);
            }
        });
        touch(rudder, MotionEvent.ACTION_DOWN, 100, 100);
        touch(rudder, MotionEvent.ACTION_MOVE, 160, 100);
        // The same 60 px drag gives the same (166, 128) as the right stick in the layout.
        assertEquals(new Point(166, 128), points.get(points.size() - 1));
    }

    @Test
    public void drawnLineIsFlownByTheStickThenItRecentres() {
        manualView.setRightRoker(true);
        manualView.setDrawLineEnable(true);
        // Measured and laid out again after the two switches.
        layout();
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 130, 100);
        touch(MotionEvent.ACTION_MOVE, 160, 100);
        touch(MotionEvent.ACTION_UP, 160, 100);
        assertEquals("drawing moves no stick", 0, sent.size());

        // Runs the main looper's queued work over 200 ms of simulated time; only then do the
        // line's values arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        List<Integer> channel1 = new ArrayList<Integer>();
        for (Bundle b : sent) {
            channel1.add(unsigned(b, "Channel1"));
        }
        // down, the two points of the line, then release to the centre.
        assertEquals("[128, 147, 166, 128]", channel1.toString());
    }
}
