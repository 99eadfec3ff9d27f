// Stand-in for the JieLi DV-control SDK's topic names (stubs/, written for this project, not the
// vendor's code): the "topic" of requests and notifications on the device link.
package com.jieli.lib.dv.control.utils;

public class Topic {
    public static final String KEEP_ALIVE = "CTP_KEEP_ALIVE";
    public static final String APP_ACCESS = "APP_ACCESS";
    public static final String VIDEO_CTRL = "VIDEO_CTRL";
    public static final String VIDEO_FINISH = "VIDEO_FINISH";
    public static final String PHOTO_CTRL = "PHOTO_CTRL";
    public static final String FORWARD_MEDIA_FILES_LIST = "FORWARD_MEDIA_FILES_LIST";
    public static final String BEHIND_MEDIA_FILES_LIST = "BEHIND_MEDIA_FILES_LIST";
    public static final String TIME_WATERMARK = "TIME_WATERMARK";
    public static final String OPEN_RT_STREAM = "OPEN_RT_STREAM";
    public static final String OPEN_PULL_RT_STREAM = "OPEN_PULL_RT_STREAM";
    public static final String CLOSE_RT_STREAM = "CLOSE_RT_STREAM";
    public static final String CLOSE_PULL_RT_STREAM = "CLOSE_PULL_RT_STREAM";
    public static final String PROJECTION_STATUS = "PROJECTION_STATUS";
    public static final String VIDEO_CYC_SAVEFILE = "VIDEO_CYC_SAVEFILE";
    public static final String EMERGENCY_VIDEO_STATE = "EMERGENCY_VIDEO_STATE";
    public static final String FLIGHT_FLIP = "FLIGHT_FLIP";
}
