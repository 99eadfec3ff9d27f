package com.fh.util;

import android.app.Activity;

/**
 * Where the screens register themselves. Nothing reads the open screens back, so none are kept.
 */
public class MyApplication {
    private static MyApplication instance;

    private MyApplication() {
    }

    public static synchronized MyApplication getInstance() {
        if (instance == null) {
            instance = new MyApplication();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
    }
}
