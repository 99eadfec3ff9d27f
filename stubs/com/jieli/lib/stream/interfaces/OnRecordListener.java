// Stand-in for the JieLi stream SDK's recording listener (stubs/, written for this project, not the
// vendor's code), reported by AVIStreamer.
package com.jieli.lib.stream.interfaces;

public interface OnRecordListener {
    void onStart(String recordFile);

    /** saveSuccess: the file was closed properly; lastFrame: the recording ended (not a file split). */
    void onCompletion(String recordFile, boolean saveSuccess, boolean lastFrame);

    void onError(int type, String recordFile);
}
