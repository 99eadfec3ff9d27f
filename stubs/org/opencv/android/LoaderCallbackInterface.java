// Stand-in for OpenCV's Android loader callback interface (stubs/, written for this project; the OpenCV
// AARs on Maven Central no longer hold these classes).
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;

    void onManagerConnected(int status);
}
