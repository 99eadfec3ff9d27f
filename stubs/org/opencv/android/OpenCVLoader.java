// Stand-in for OpenCV's Android OpenCVLoader (stubs/, written for this project; the OpenCV AARs on Maven
// Central no longer hold these classes). initDebug reports whether the OpenCV native library loads.
package org.opencv.android;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java4");
            return true;
        } catch (UnsatisfiedLinkError e) {
            // try the older library name
        }
        try {
            System.loadLibrary("opencv_java3");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
