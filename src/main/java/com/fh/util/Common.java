/*
 * Shared int codes, key strings and a recording folder path, plus static helpers that turn seconds
 * into a clock string and scale a value by a ratio.
 */
package com.fh.util;

public class Common {
    public static final int CTRL_SET_VALUE = 131079;//校准设置
    public static final int STOP_VIDEO = 131073;//隐藏
    public static final int MANUAL_VALUE = 131078;//手动
    public static final int MOTION_VALUE = 131077;//体感操作
    public static final String TRANSINFO = "transInfo";
    public static final String CTRLSETTING = "ctrlSetting";
    public static final String REC_PATH = "/SKY_OF/";

        //把秒转换成时:分:秒的形式
        public static String intToTime(long seconds){
            String str = "";
            // 3725 seconds splits into 1 hour, 2 minutes and 5 seconds, giving "01:02:05"; hours
            // are not wrapped at 24.
            long hour = seconds / 3600;
            long miniute = (seconds % 3600) / 60;
            long second = (seconds % 3600) % 60;
            str = String.format("%02d:%02d:%02d",hour,miniute,second);
            return str;
        }
    private static boolean manualmode;

    public static boolean isManualmode() {
        return manualmode;
    }

    public static int getValue(float t,float val,int baseValue){
        // getValue(2f, 1f, 100) gives 50; the float result is truncated toward zero.
        return (int) (val / t * baseValue);
    }
}
