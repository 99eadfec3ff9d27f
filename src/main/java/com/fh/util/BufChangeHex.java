package com.fh.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BufChangeHex {
    private static final String TAG = "BufChangeHex";

    /**
     * Writes data to dir/name, replacing any file of that name. The folder must exist. Returns
     * false when nothing could be written.
     */
    public static boolean byte2File(byte[] data, String dir, String name) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(dir, name));
            fos.write(data);
            fos.flush();
            return true;
        } catch (IOException e) {
            Dbug.e(TAG, "byte2File " + name + " : " + e.getMessage());
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
