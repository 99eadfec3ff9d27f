package com.fh.listener;

import android.graphics.Point;

/**
 * Stick callback. rockerPosition carries the scaled stick values (x, y), not screen coordinates.
 */
public interface RudderListener {
    void onSteeringWheelChanged(int action, Point rockerPosition);
}
