// Stand-in for the camera-board SDK's real-time stream listener (stubs/, written for this project, not the
// vendor's code): what RealtimeStream reports about the stream it receives.
package com.jieli.lib.dv.control.player;

public interface OnRealTimeListener {
    /** One whole video frame: type 2 = H.264 (Annex-B), 3 = JPEG; crc is the CRC-32 of data. */
    void onVideo(int type, int seq, byte[] data, long crc, long timestamp);

    /** One audio block: type 1 = 16-bit PCM. */
    void onAudio(int type, int seq, byte[] data, long crc, long timestamp);

    /** 5 = the stream stopped arriving (no packet within the socket timeout). */
    void onStateChanged(int state);

    void onError(int code, String msg);
}
