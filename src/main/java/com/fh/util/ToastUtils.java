package com.fh.util;

import android.widget.Toast;

import com.allarix.rxdrone.MainApplication;

public class ToastUtils {

    /**
     * Shows msg as a short toast on the application context, so any screen can call it.
     */
    public static void show(String msg) {
        Toast.makeText(MainApplication.getApplication(), msg, Toast.LENGTH_SHORT).show();
    }
}
