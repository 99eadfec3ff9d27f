package com.allarix.widget.media;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

/**
 * The surface an IjkVideoView shows its picture on. The player decodes nothing, so there is no
 * video size to fit and the surface fills the view.
 */
public class SurfaceRenderView extends SurfaceView {

    public SurfaceRenderView(Context context) {
        super(context);
    }

    public View getView() {
        return this;
    }
}
