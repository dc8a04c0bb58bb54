package com.draratro.picturethis;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's camera and display as the tests play them: Robolectric's camera hands an empty JPEG
 * and its surfaces have no Surface, so these shadows hand a real picture and a surface.
 */
public final class Device {

    private Device() {
    }

    /** A back camera that hands the JPEG bytes of `picture`. */
    @Implements(Camera.class)
    public static class BackCamera extends ShadowCamera {
        public static byte[] picture;
        public static BackCamera last;

        public static void install() {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(0, info);
        }

        @Implementation
        @Override
        protected void startPreview() {
            super.startPreview();
            last = this;
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            shutter.onShutter();
            jpeg.onPictureTaken(picture, null);
        }

        public Camera.Parameters parameters() {
            return getParameters();
        }
    }

    /** A surface view whose holder has a surface, as on a phone's display. */
    @Implements(SurfaceView.class)
    public static class Display extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = ReflectionHelpers.callConstructor(Surface.class);

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        /** The display creates the view's surface at the given size. */
        public static void show(SurfaceView view, int width, int height) {
            FakeSurfaceHolder holder = (FakeSurfaceHolder) view.getHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        }
    }
}
