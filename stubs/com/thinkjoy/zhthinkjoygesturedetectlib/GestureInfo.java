// Stand-in for the thinkjoy gesture library's result (stubs/, written for this project; not the vendor's
// code): the gesture found and its box as two corners in frame pixels.
package com.thinkjoy.zhthinkjoygesturedetectlib;

import android.graphics.Point;

public class GestureInfo {
    public static final int TYPE_FIST = 0;
    public static final int TYPE_PALM = 1;

    /** [0] top-left and [1] bottom-right corner, in frame pixels. */
    public Point[] gestureRectangle = new Point[]{new Point(), new Point()};
    public int type;
}
