package com.task;

/**
 * Result of a VideoCapture photo.
 */
public interface OnVideoCaptureListener {
    /** The photo was written to path (a JPEG file). */
    void onCompleted(String path);

    void onFailed();
}
