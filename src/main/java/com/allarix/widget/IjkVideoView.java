package com.allarix.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.allarix.widget.media.IMediaController;
import com.allarix.widget.media.SurfaceRenderView;
import com.fh.util.Dbug;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays a stream URI through an IjkMediaPlayer onto its render view, and enables its media
 * controller once the stream is prepared.
 */
public class IjkVideoView extends FrameLayout {
    private static final String TAG = "IjkVideoView";

    private SurfaceRenderView mRenderView;
    private IjkMediaPlayer mMediaPlayer;
    private IMediaController mMediaController;
    private Uri mUri;
    private boolean mRealtime;
    private boolean mPrepared;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public IjkVideoView(Context context) {
        super(context);
        initVideoView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVideoView(context);
    }

    private void initVideoView(Context context) {
        mRenderView = new SurfaceRenderView(context);
        addView(mRenderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public SurfaceRenderView getRenderView() {
        return mRenderView;
    }

    /** Modes 0 (fit) and 3 (fill) look the same: the render view always fills this view. */
    public void setAspectRatio(int aspectRatio) {
    }

    /** Lays the render view out again. */
    public void requesLayout() {
        mRenderView.requestLayout();
    }

    /** A live stream: there is nothing to seek or buffer ahead. */
    public void setRealtime(boolean realtime) {
        mRealtime = realtime;
    }

    public void setVideoURI(Uri uri) {
        mUri = uri;
        openVideo();
    }

    private void openVideo() {
        if (mUri == null) {
            return;
        }
        release(false);
        Dbug.i(TAG, "open " + mUri + (mRealtime ? " (live)" : ""));
        final IjkMediaPlayer player = new IjkMediaPlayer();
        player.setOnPreparedListener(new IjkMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IjkMediaPlayer p) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (player != mMediaPlayer) {
                            return;
                        }
                        mPrepared = true;
                        if (mMediaController != null) {
                            mMediaController.setEnabled(true);
                        }
                    }
                });
            }
        });
        player.setDataSource(mUri.toString());
        player.prepareAsync();
        mMediaPlayer = player;
    }

    public void start() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mPrepared = false;
        }
    }

    /** Releases the player; clearTargetState also forgets the URI, so nothing reopens it. */
    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mPrepared = false;
        }
        if (clearTargetState) {
            mUri = null;
        }
    }

    /** This app offers no background playback. */
    public boolean isBackgroundPlayEnabled() {
        return false;
    }

    /** Without background playback the player stops with the view. */
    public void enterBackground() {
        stopPlayback();
    }

    /** No player runs in the background, so there is none to stop. */
    public void stopBackgroundPlay() {
    }

    public void setMediaController(IMediaController controller) {
        if (mMediaController != null) {
            mMediaController.hide();
        }
        mMediaController = controller;
        if (controller != null) {
            controller.setAnchorView(this);
            controller.setEnabled(mPrepared);
        }
    }
}
