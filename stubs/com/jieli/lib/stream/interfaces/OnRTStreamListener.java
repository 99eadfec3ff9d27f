// Stand-in for the JieLi stream SDK's real-time stream listener (stubs/, written for this project, not
// the vendor's code). Called on the player's delivery thread.
package com.jieli.lib.stream.interfaces;

public interface OnRTStreamListener {
    /** One JPEG frame; type is the board's frame type, rtsCH the camera (1 front, 2 rear). */
    void onVideo(byte[] data, int type, int rtsCH);

    /** 8 kHz 16-bit mono PCM, little-endian. */
    void onAudio(byte[] data);

    /** The JPEG thumbnail of a photo the board took. */
    void onPhoto(byte[] data);
}
