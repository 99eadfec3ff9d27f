package com.fh.hdutil;

import android.content.Context;
import android.os.Handler;

import com.fh.util.Dbug;
import com.fh.util.FTPLoginInfo;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads a firmware file that ships in the app's assets to the board's FTP server. The board is
 * reached at System property "device.host" when it is set.
 */
public class FTPClientUtil {
    private static final String TAG = "FTPClientUtil";
    /** The HD board's address on its own Wi-Fi network. */
    private static final String DEVICE_IP = "192.168.80.1";
    private static final int FTP_PORT = 21;
    private static final String FTP_USER = "FTPX";
    private static final String FTP_PASSWORD = "12345678";
    private static final int TIMEOUT_MS = 10 * 1000;

    private static FTPClientUtil instance;

    public static synchronized FTPClientUtil getInstance() {
        if (instance == null) {
            instance = new FTPClientUtil();
        }
        return instance;
    }

    /**
     * Uploads the asset named file to the HD board. Blocks until done; the caller posts the result
     * to its handler from the returned value.
     */
    public boolean uploadFile(String file, String dir, Handler handler, Context context) {
        return uploadFile(new FTPLoginInfo(DEVICE_IP, FTP_PORT, FTP_USER, FTP_PASSWORD), file, dir, context);
    }

    /**
     * Uploads the asset named file to the server info names. The callers pass "" for dir: the file
     * goes to the login directory.
     */
    public boolean uploadFile(FTPLoginInfo info, String file, String dir, Context context) {
        String host = System.getProperty("device.host", info.getHost());
        FTPClient ftp = new FTPClient();
        ftp.setConnectTimeout(TIMEOUT_MS);
        ftp.setDefaultTimeout(TIMEOUT_MS);
        InputStream in = null;
        try {
            ftp.connect(host, info.getPort());
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                Dbug.e(TAG, "connect refused: " + ftp.getReplyString());
                return false;
            }
            if (!ftp.login(info.getUser(), info.getPwd())) {
                Dbug.e(TAG, "login failed: " + ftp.getReplyString());
                return false;
            }
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            ftp.enterLocalPassiveMode();
            in = context.getAssets().open(file);
            boolean stored = ftp.storeFile(file, in);
            if (!stored) {
                Dbug.e(TAG, "upload refused: " + ftp.getReplyString());
            }
            ftp.logout();
            return stored;
        } catch (IOException e) {
            Dbug.e(TAG, "upload failed: " + e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (ftp.isConnected()) {
                try {
                    ftp.disconnect();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
