package com.fh.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.allarix.rxdrone.MainApplication;
import com.allarix.rxdrone.R;
import com.fh.hdutil.FTPClientUtil;

/**
 * Uploads the firmware file over FTP on its own thread and posts the result to the UI handler as
 * message 260, whose obj is the text of R.string.upload_file_success or upload_file_failed.
 */
public class FtpHandlerThread extends HandlerThread {
    private static final String TAG = "FtpHandlerThread";
    private static final int MSG_UPLOAD_RESULT = 260;
    private static final String FIRMWARE_FILE = "JL_AC54.bfu";

    private final Context mContext;
    private Handler mUIHandler;
    private Handler mWorkHandler;
    /** The version switch of the settings: off, no firmware is uploaded. */
    private volatile boolean mVersion = true;

    public FtpHandlerThread(String name, Context context, MainApplication application) {
        super(name);
        mContext = context;
    }

    public void setUIHandler(Handler handler) {
        mUIHandler = handler;
    }

    public void setVersion(boolean version) {
        mVersion = version;
    }

    public void tryToUploadFile(final FTPLoginInfo info) {
        if (mWorkHandler == null) {
            mWorkHandler = new Handler(getLooper());
        }
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean success = mVersion
                        && FTPClientUtil.getInstance().uploadFile(info, FIRMWARE_FILE, "", mContext);
                Dbug.i(TAG, "upload " + FIRMWARE_FILE + " to " + info.getHost() + ": " + success);
                if (mUIHandler != null) {
                    mUIHandler.obtainMessage(MSG_UPLOAD_RESULT, mContext.getString(success
                            ? R.string.upload_file_success : R.string.upload_file_failed)).sendToTarget();
                }
            }
        });
    }
}
