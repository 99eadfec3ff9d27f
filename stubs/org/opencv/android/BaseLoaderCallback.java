// Stand-in for OpenCV's Android BaseLoaderCallback (stubs/, written for this project; the OpenCV AARs on
// Maven Central no longer hold these classes). Any status other than SUCCESS means OpenCV is not usable.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    private static final String TAG = "OpenCVLoader/BaseLoaderCallback";

    public BaseLoaderCallback(Context appContext) {
    }

    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Log.e(TAG, "OpenCV loading failed, status " + status);
        }
    }
}
