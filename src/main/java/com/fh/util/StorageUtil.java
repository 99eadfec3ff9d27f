package com.fh.util;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtil {

    /**
     * Bytes free for the app on the phone's external storage.
     */
    public static long getSdCardFreeBytes() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return statFs.getAvailableBytes();
    }
}
