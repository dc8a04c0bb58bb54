/*
 * SurfaceView that the camera preview draws into; its holder sends surface events to the given
 * callback and keeps the screen on while the view is shown.
 */
package com.draratro.picturethis.camera;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.ref.SoftReference;

public class CameraPreview extends SurfaceView {
    /**
     * Instance initializers run after super(c) returns, so getHolder is called on a constructed
     * view.
     */
    private SoftReference<SurfaceHolder> surfaceHolderReference = new SoftReference<>(getHolder());

    public CameraPreview(Context c, SurfaceHolder.Callback callback) {
        super(c);
        this.surfaceHolderReference.get().addCallback(callback);
        this.surfaceHolderReference.get().setKeepScreenOn(true);
    }

    public SurfaceHolder getSurfaceHolder(){ return this.surfaceHolderReference.get();
    }
}
