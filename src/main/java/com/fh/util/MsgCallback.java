package com.fh.util;

import android.os.Message;

/**
 * Views hand their values to the screen through this: ManualView posts Common.MANUAL_VALUE and
 * MotionView Common.MOTION_VALUE.
 */
public interface MsgCallback {
    void onCallback(Message msg);
}
