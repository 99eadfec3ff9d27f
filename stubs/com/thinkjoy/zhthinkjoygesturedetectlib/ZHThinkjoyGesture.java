// Stand-in for the thinkjoy hand-gesture detector (stubs/, written for this project; not the vendor's code).
// No served package detects hand gestures, so this one reports the gesture the JVM system property
// "gesture" says the camera sees: "palm" or "fist" (anything else: none), with its box in the middle of
// the frame.
package com.thinkjoy.zhthinkjoygesturedetectlib;

import android.content.Context;

import java.util.List;

public class ZHThinkjoyGesture {
    private static ZHThinkjoyGesture sInstance;
    private boolean mInited;

    private ZHThinkjoyGesture() {
    }

    public static synchronized ZHThinkjoyGesture getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ZHThinkjoyGesture();
        }
        return sInstance;
    }

    public synchronized void init() {
        mInited = true;
    }

    /**
     * Looks for a hand in an NV21 frame of w x h and adds what it finds to out.
     */
    public void gestureDetect(byte[] nv21, int mode, int w, int h, List<GestureInfo> out) {
        if (!mInited || nv21 == null || nv21.length < w * h * 3 / 2) {
            return;
        }
        String seen = System.getProperty("gesture", "");
        int type;
        if ("palm".equals(seen)) {
            type = GestureInfo.TYPE_PALM;
        } else if ("fist".equals(seen)) {
            type = GestureInfo.TYPE_FIST;
        } else {
            return;
        }
        GestureInfo info = new GestureInfo();
        info.type = type;
        info.gestureRectangle[0].set(w * 3 / 8, h / 4);
        info.gestureRectangle[1].set(w * 5 / 8, h * 3 / 4);
        out.add(info);
    }
}
