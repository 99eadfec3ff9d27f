package com.fh.util;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's open screens. Entries are weak, so a finished screen is not held.
 */
public class MyApplication {
    private static MyApplication instance;
    private final List<WeakReference<Activity>> activityList = new ArrayList<WeakReference<Activity>>();

    private MyApplication() {
    }

    public static synchronized MyApplication getInstance() {
        if (instance == null) {
            instance = new MyApplication();
        }
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activityList.add(new WeakReference<Activity>(activity));
    }
}
