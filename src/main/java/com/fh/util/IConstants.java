/*
 * Constants shared across the app: bundle and preference key strings, handler message codes, FTP
 * login defaults, browse modes, file type codes and directory names. Implementing or referencing
 * the interface gives access to them, and every field, with or without final, is implicitly public
 * static final.
 */
package com.fh.util;

import android.os.Environment;

public interface IConstants {
    final String KEY_APP_VERSION = "app_version";
    final String KEY_SERVICE_CMD = "service_command";

    final String KEY_REAR_CAMERA_PLUG_STATE = "rear_camera_plug_state";
    final String KEY_CLOSE_DEV_WIFI = "close_dev_wifi";
    final String KEY_REJECT_CONNECTION = "reject_connection";
    final String KEY_DEVICE_CONNECTION_ERROR = "device_connection_error";

    final String WIFI_PREFIX = "wifi_camera_";
    final String FTP_LOGIN_INFO = "login_info";
    final String KEY_RES_ID = "key_res_id";
    final String TAKE_PHOTO_FLASH_SETTING = "take_photo_flash_setting";

    final int COME_FORM_DEV = 0x00;
    final int COME_FORM_LOCAL = 0x01;
    /**
     * COME_FORM_DEV and COME_FORM_LOCAL are the ints 0 and 1, but the camera types are the strings
     * "0" and "1", so they must be compared with equals rather than ==.
     */
    final String CAMERA_TYPE_FRONT = "0";
    final String CAMERA_TYPE_REAR = "1";

    final String DIR_DOWNLOAD = "Download";
    final String REC_PREFIX = "REC";
    final String JPG_PREFIX = "JPG";
    final String DEVICE_DIALOG_STATE = "device_dialog_state";
    final String ANDROID_VERSION = "android_version";
    /**
     * Read once, when the interface is first initialized, and not refreshed afterwards.
     */
    final String ROOT_PATH = Environment.getExternalStorageDirectory().getPath();
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes; the product fits in int before it is widened to long.
     */
    final long MIN_STORAGE_SPACE = 50 * 1024 * 1024;
    /**
     * Handler codes 0x100 to 0x109, with MSG_FTP_LOGOUT 266 (0x10A), MSG_VIDEO_MESSAGE 267
     * (0x10B), MSG_CANCEL_THREAD_POOL 0x10C and CURRENT_DOWNLOAD_PROGRESS 0x10D, form a run of
     * distinct values; MSG_CONNECT_SERVER (153) lies outside it.
     */
    final int MSG_CHANGE_TO_SUBDIR = 0X100;
    final int MSG_CHANGE_TO_PARENT_DIR = 0X101;
    final int MSG_UPDATE_UI = 0X102;
    final int MSG_DELETE_SUCCESS = 0X103;
    final int MSG_SHOW_MESSAGES = 0X104;
    final int MSG_DOWNLOAD = 0X105;
    final int MSG_UPLOAD = 0X106;
    final int MSG_DELETE = 0X107;
    final int MSG_CREATE = 0X108;
    final int MSG_RENAME = 0x109;
    final int MSG_CANCEL_THREAD_POOL = 0X10C;

    final String FRAGMENT_TAG_BROWSE_FILE = "browse_file_fragment";
    final String FRAGMENT_TAG_MENU = "menu_fragment";
    final String VIEW_FRONT = "front_view";

    final String LIST_FTP_OPERATION = "list_ftp_operation";
    final int CURRENT_DOWNLOAD_PROGRESS = 0X10D;
    final int NETWORK_STATE_MOBILE = 0x02;

    /**
     * The three browse modes are 0x5A5B, 0x5A5C and 0x5A5D, consecutive and distinct, so one int
     * can hold the current mode.
     */
    final int BROWSE_RECORD_MODE = 0X5A5D;
    final int DEFAULT_FTP_PORT = 21;
    final String REMOTE_FILE_NAME = "remote_file_name";
    final String SELECTED_FILE_NAME = "selected_file_name";
    /**
     * Small codes share values across groups: SOS_FILE, FILE_IS_PIC, FILE_TYPE_PIC and
     * NETWORK_STATE_WIFI are all 1, so a value only has meaning together with the group it came
     * from.
     */
    final int SOS_FILE = 0X01;
    final String VIDEO = "video";
    final String SOS_PREFIX = "SOS";
    final String DIR_THUMB = ".thumbnail";
    final String THUMB = "thumb";
    final String IS_DOWNLOAD_THUMBNAIL = "is_download_thumbnail";
    final int FILE_IS_UNKNOWN = 0;
    final int BROWSE_LOCAL_MODE = 0X5A5C;
    final String RECORD = "record";
    final int FILE_IS_PIC = 1;
    final int MSG_VIDEO_MESSAGE = 267;
    final int MSG_CONNECT_SERVER = 153;
    /**
     * Declared without final yet still constant, since interface fields cannot be reassigned;
     * REC_FILE and WAITING_FOR_THUMB are both 0.
     */
    int REC_FILE = 0x00;
    int WAITING_FOR_THUMB = 0x00;
    int WAITING_FOR_DELETE = 0x01;
    final String SUB_THUMB = "Thumb";
    int DELAY_FILE = 0x02;
    int FILE_TYPE_PIC = 1;
    /**
     * socket disconnect reasons.
     **/
    final int NORMAL_SOCKET_DISCONNECT = 0X00001048;
    /**
     * service commands.
     **/

    final int SERVICE_CMD_CLEAR_DEVICE_STATUS = 0X03;
    final String KEY_DIR_TYPE = "key_dir_type";
    final String KEY_DIR_PATH = "key_dir_path";
    final String KEY_GENERIC_STATE = "generic_state";
    final String KEY_SPECIAL_STATE = "special_state";
    final String KEY_SDCARD_STATE = "sdcard_state";
    /**
     * Fixed login for the FTP server on DEFAULT_FTP_PORT (21); host, INSIDE_FTP_USER_NAME and the
     * password form one set.
     */
    final String INSIDE_FTP_HOST_NAME = "192.168.1.1";
    final String INSIDE_FTP_PASSWORD = "12345678";
    final String UPLOAD = "Upload";
    final int NETWORK_STATE_WIFI = 0x01;
    final int ALL_DIALOG_DISMISS = 0X03;
    final String DIR_REAR = "RMedia";
    int FILE_TYPE_UNKNOWN = 0;
    int FILE_TYPE_VIDEO = 2;
    final String VIEW_REAR = "rear_view";
    final String DEVICE_FILES_UI_TYPE = "device_files_ui_type";
    final int ARGS_SHOW_DIALOG = 0;
    final String FRAGMENT_TAG_DEVICE = "device_fragment";
    final int WAITING_FOR_DATA = 0x02;
    final int BROWSE_DEV_MODE = 0X5A5B;
    final String VERSION = "Version";
    final String INSIDE_FTP_USER_NAME = "FTPX";
    int MSG_FTP_LOGOUT = 266;
    final String FRAGMENT_TAG_INSTRUCTIONS = "instructions_fragment";
    final int ARGS_DISMISS_DIALOG = 1;
    final String DOWNLOAD = "download";
    final String FRAGMENT_TAG_SETTINGS = "settings_fragment";
    final String DOWNLOAD_LOCAL_PATH_NAME = "download_local_path_name";
    /**
     * 0x7D0 is 2000, and BROWSER_REQUEST_CODE is 0x7D1, 2001.
     */
    final int TIME_INTERVAL = 0X7D0;
    final String ANDROID_DIR = "android";
    final int BROWSER_REQUEST_CODE = 0X7D1;
    final String IMAGE = "image";
    final String FIRMWARE_DIR = "firmware";
    int ERROR_WIFI_PWD_ERROR = 0XEEE0;
    int SERVICE_CMD_CLOSE_SOCKET = 0X02;
    int COMPRESSION_RATIO = 8;
    int SERVICE_CMD_INIT_SOCKET = 0X01;
    final int FILE_IS_VIDEO = 2;
    final String KEY_ROOT_PATH_NAME = "key_root_path_name";

    public static final String KEY_FILE_NAME = "KEY_file_name";
    final String PRODUCT_TYPE = "product_type";
    final String KEY_REQUEST_UI_DESCRIPTION = "request_ui_description";
    final String CURRENT_WIFI_SSID = "current_wifi_ssid";
    final int PAGE_ITEM_MAX = 0XF;
    final int NETWORK_STATE_NONE = 0X3;
    final String KEY_FRAGMENT_TAG = "key_fragment_tag";
    final String DEVICE_VERSION_INFO_NAME = "vermatch.txt";
    final String DEVICE_VERSION_MSG = "device_version_msg";
}
