package com.fh.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class AppUtils {

    /**
     * The app's folder for dir in the phone's DCIM folder, one sub-folder per camera:
     * DCIM/&lt;dir&gt;/front or DCIM/&lt;dir&gt;/rear. It is created when missing; null when it
     * cannot be.
     */
    public static String getAppStoragePath(Context context, String dir, boolean rear) {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File folder = new File(new File(dcim, dir), rear ? "rear" : "front");
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }
        return folder.getPath();
    }
}
