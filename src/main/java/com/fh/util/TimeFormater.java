package com.fh.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormater {

    /**
     * Local time as yyyyMMdd_HHmmss, e.g. 20241231_235959, for file names.
     */
    public static String formatYMD_HMS(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        return format.format(new Date(millis));
    }
}
