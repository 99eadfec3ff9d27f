package com.allarix.widget.media;

import android.view.View;
import android.widget.MediaController;

/**
 * The controls of an IjkVideoView: it attaches them to itself and enables them once the stream
 * is ready to play.
 */
public interface IMediaController {
    void hide();

    boolean isShowing();

    void setAnchorView(View view);

    void setEnabled(boolean enabled);

    void setMediaPlayer(MediaController.MediaPlayerControl player);

    void show(int timeout);

    void show();

    void showOnce(View view);
}
