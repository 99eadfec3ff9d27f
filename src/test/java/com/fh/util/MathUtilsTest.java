package com.fh.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stick geometry: a touch outside the wheel is pulled back to its edge, toward the touch. */
@RunWith(RobolectricTestRunner.class)
public class MathUtilsTest {

    @Test
    public void borderPointLiesOnTheEdgeTowardTheTouch() {
        Point center = new Point(120, 120);
        Point touch = new Point(120 + 300, 120 - 400); // up and to the right, 500 away
        assertEquals(500, MathUtils.getLength(center.x, center.y, touch.x, touch.y));
        assertFalse(MathUtils.inCircle(touch.x, touch.y, center, 100));

        Point border = MathUtils.getBorderPoint(center, touch, 100);
        assertEquals(new Point(180, 40), border);
        assertTrue(MathUtils.inCircle(border.x, border.y, center, 100));
        // The opposite touch lands on the mirrored edge point.
        assertEquals(new Point(60, 200), MathUtils.getBorderPoint(center, new Point(120 - 300, 120 + 400), 100));
    }
}
