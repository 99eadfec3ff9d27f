package com.fh.util;

import android.content.Context;
import android.media.MediaActionSound;
import android.os.AsyncTask;

/**
 * Plays the camera shutter sound off the UI thread.
 */
public class ShootSoundTask extends AsyncTask<Void, Void, Void> {
    private static MediaActionSound sShutter;
    private final Context mContext;

    public ShootSoundTask(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        synchronized (ShootSoundTask.class) {
            // One player for the app: the sound is loaded once and plays while later tasks run.
            if (sShutter == null) {
                sShutter = new MediaActionSound();
                sShutter.load(MediaActionSound.SHUTTER_CLICK);
            }
            sShutter.play(MediaActionSound.SHUTTER_CLICK);
        }
        return null;
    }
}
