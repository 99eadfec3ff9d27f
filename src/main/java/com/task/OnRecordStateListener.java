package com.task;

/**
 * States of a VideoRecord recording.
 */
public interface OnRecordStateListener {
    /** The recorder takes frames from now on. */
    void onPrepared();

    /** The recording is closed; outputPath is the finished video file. */
    void onStop(String outputPath);

    void onError(String msg);
}
