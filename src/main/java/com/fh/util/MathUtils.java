package com.fh.util;

import android.graphics.Point;

/**
 * Geometry for the sticks.
 */
public class MathUtils {

    /**
     * Distance between (x1, y1) and (x2, y2), truncated to whole pixels.
     */
    public static int getLength(int x1, int y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * The point at distance radius from center in the direction of touch. Each coordinate is
     * truncated toward the centre, so the result never lies outside the circle.
     */
    public static Point getBorderPoint(Point center, Point touch, int radius) {
        int dx = touch.x - center.x;
        int dy = touch.y - center.y;
        double length = Math.sqrt((double) dx * dx + (double) dy * dy);
        if (length == 0) {
            return new Point(center.x, center.y);
        }
        int x = center.x + (int) (dx * radius / length);
        int y = center.y + (int) (dy * radius / length);
        return new Point(x, y);
    }

    /**
     * Whether (x, y) lies inside the circle or on its edge.
     */
    public static boolean inCircle(int x, int y, Point center, int radius) {
        long dx = x - center.x;
        long dy = y - center.y;
        return dx * dx + dy * dy <= (long) radius * radius;
    }
}
