package com.allarix.widget.media;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

/**
 * The surface an IjkVideoView shows its picture on. Aspect ratio modes: 0 fit the video into the
 * view, 3 fill the view. The player decodes nothing, so there is no video size to fit and the
 * surface fills the view in both modes.
 */
public class SurfaceRenderView extends SurfaceView {
    private int mAspectRatio;

    public SurfaceRenderView(Context context) {
        super(context);
    }

    public View getView() {
        return this;
    }

    public void setAspectRatio(int aspectRatio) {
        mAspectRatio = aspectRatio;
    }
}
