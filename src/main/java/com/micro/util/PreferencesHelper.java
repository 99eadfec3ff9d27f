package com.micro.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences where the board's details are kept ("device_version_msg", written by
 * CommunicationService) and the photo flash setting ("take_photo_flash_setting").
 */
public class PreferencesHelper {
    private static final String NAME = "device_preferences";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
