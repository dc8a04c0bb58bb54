/*
 * Wraps the first back-facing camera that opens through the legacy Camera API and drives its
 * preview, capture, flash, focus, picture size and pinch zoom. The constructor opens the camera
 * and caches its capability lists. The host then forwards surface callbacks and calls
 * startCameraPreview; each preview start allows one takePicture. Touch events with two or more
 * pointers go to a ScaleGestureDetector, whose listener maps the pinch scale onto the camera's
 * zoom ratio table. Parameter changes other than the preview setup pass through setParameter,
 * which logs a rejected setting instead of throwing. release frees the camera and clears it to
 * null.
 */
package com.draratro.picturethis.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

public class CameraController {

    private Camera camera;
    /**
     * True only between a preview start and the next takePicture call.
     */
    private boolean safeToTakePicture = false;
    private SurfaceHolder surfaceHolder;
    /**
     * Width-to-height ratio that setPreferredPictureSize aims for.
     */
    private double preferredRatio = 1.77;

    /**
     * Read once in the constructor and never refreshed.
     */
    private final List<Camera.Size> supportedPreviewSizes;
    private final List<Camera.Size> supportedPictureSizes;
    private final List<String> supportedFlashModes;
    /**
     * Zoom ratios in hundredths, one per zoom index, so 100 is 1x and 250 is 2.5x.
     */
    private final List<Integer> zoomRatios;
    private final int maxZoomFactor;
    private final boolean isZoomSupported;
    private ScaleGestureDetector scaleGestureDetector;

    /**
     * Throws when no back-facing camera could be opened, including devices with none; callers
     * catching Exception also catch this NullPointerException.
     */
    public CameraController(Context c) throws Exception {
        Camera.CameraInfo camInfo =  new Camera.CameraInfo();
        camera = null;
        // The loop stops at the first back camera that opens, so no other one is left open.
        for(int i=0; camera == null && i< Camera.getNumberOfCameras(); i++){
            Camera.getCameraInfo(i, camInfo);
            if(camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK){
                try {
                    Log.d("CameraController", "Back Camera found: " + i);
                    camera = Camera.open(i);
                } catch (RuntimeException e){
                    Log.e("CameraController", "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
        }

        if(camera == null){
            throw new NullPointerException("Camera.Open() return null!!");
        }
        supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
        supportedPictureSizes = camera.getParameters().getSupportedPictureSizes();
        supportedFlashModes = camera.getParameters().getSupportedFlashModes();
        zoomRatios = camera.getParameters().getZoomRatios();
        maxZoomFactor = camera.getParameters().getMaxZoom();
        isZoomSupported = camera.getParameters().isZoomSupported();

        scaleGestureDetector = new ScaleGestureDetector(c, new ScaleListener());
    }

    public boolean isFlashSupported(){
        // getSupportedFlashModes returns null when the camera has no flash control.
        return supportedFlashModes != null;
    }

    /**
     * Zero, the unzoomed index, when no camera is open.
     */
    private int getCurrentZoomFactor() {
        if (camera != null) {
            return camera.getParameters().getZoom();
        }
        return 0;
    }

    public void handleTouchEvent(MotionEvent event) {

        // Only multi-pointer events reach the detector.
        if(event.getPointerCount() > 1){
            scaleGestureDetector.onTouchEvent(event);
        }
    }

    public CameraController setBlackAndWhite() {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setColorEffect(Camera.Parameters.EFFECT_MONO);
        setParameter(parameters);
        return this;
    }


    /**
     * Moves to the zoom index whose ratio lies nearest the current ratio times the pinch scale,
     * rounding up when zooming in and down when zooming out. With ratios [100, 120, 150, 200,
     * 300], index 1 and scale 1.5, the target is 1.2 × 1.5 = 1.8, and the upward search picks
     * index 3 (2.0). Scale 0.7 from index 3 gives 1.4, and the downward search picks index 1
     * (1.2).
     */
    private void scaleZoom(float scale_factor) {

        if (camera != null && isZoomSupported) {
            int current_value = getCurrentZoomFactor();
            float zoomRatio = zoomRatios.get(current_value)/100f * scale_factor;
            int value = current_value;

            // Targets at or below 1x snap to index 0, and those at or above the largest ratio snap
            // to maxZoomFactor.
            if (zoomRatio <= 1) {
                value = 0;
            } else if (zoomRatio >= zoomRatios.get(maxZoomFactor) / 100f) {
                value = maxZoomFactor;
            } else if (scale_factor > 1) {
                // Both searches rely on the ratios rising with the index.
                for (int i = current_value; i < zoomRatios.size(); i++) {
                    if (zoomRatios.get(i)/100f >= zoomRatio) {
                        value = i;
                        break;
                    }
                }
            } else {
                for (int i = current_value; i >= 0; i--) {
                    if (zoomRatios.get(i)/100f <= zoomRatio) {
                        value = i;
                        break;
                    }
                }
            }


            // value starts at the current index, so the zoom stays put if no entry matches.
            setZoom(value);
        }
    }

    private void setZoom(int value) {
        Camera.Parameters params = camera.getParameters();
        params.setZoom(value);
        setParameter(params);
    }


    /**
     * Chooses the supported size whose width/height lies closest to preferredRatio; a strict
     * less-than keeps the first one on ties. For example, 1920x1080 gives 1.7778, off by 0.0078,
     * and beats 1600x1200 at 1.3333, off by 0.4367. The list needs at least one size for bestSize
     * to be set.
     */
    private void setPreferredPictureSize() {
        Camera.Size bestSize = null;
        double minDif = Double.MAX_VALUE;
        for (Camera.Size size : supportedPictureSizes) {
            double cRatio = (double)size.width/size.height;
            if (Math.abs(cRatio - preferredRatio) < minDif) {
                bestSize = size;
                minDif = Math.abs(cRatio - preferredRatio);
            }
        }
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPictureSize(bestSize.width, bestSize.height);
            setParameter(parameters);
        }

    }

    public CameraController enableAutoFocus() {
        Camera.Parameters parameters = camera.getParameters();
        // Continuous picture focus; a device without it rejects the setting, and setParameter only
        // logs that.
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        setParameter(parameters);
        return this;
    }

    public CameraController disableAutoFocus() {

        return this;
    }


    public CameraController enableFlash() {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        setParameter(parameters);
        return this;
    }


    public CameraController disableFlash() {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        setParameter(parameters);
        return this;
    }


    public CameraController autoFlash() {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        setParameter(parameters);
        return this;
    }


    /**
     * The size should come from the supported list; an unsupported one is rejected by the camera
     * and only logged.
     */
    public CameraController setPictureSize(int width, int height) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPictureSize(width, height);
        setParameter(parameters);
        return this;
    }

    /**
     * A rejected parameter set leaves the camera's previous settings in place, and the caller gets
     * no notice.
     */
    private void setParameter(Camera.Parameters params) {
        try {
            camera.setParameters(params);
        } catch (RuntimeException exception) {
            Log.e(CameraController.this.getClass().getName(), exception.getMessage());
        }
    }

    /**
     * Take a picture only while the preview is running; the preview must be restarted before the next one
     */
    public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback cameraCallback) {
        if (camera != null) {
            // A tap while the flag is false, because a capture is pending or no preview is
            // running, is dropped silently.
            if (safeToTakePicture) {
                camera.takePicture(shutter, raw, cameraCallback);
                // Cleared right after the call. surfaceChanged or startCameraPreview sets it again,
                // once the preview has restarted.
                safeToTakePicture = false;
            }
        }
    }

    /**
     * Attaches the preview surface, then chooses the picture size. An IOException from
     * setPreviewDisplay skips the size choice.
     */
    public void surfaceCreated(SurfaceHolder holder) {

        try {
            if (camera !=null) {
                camera.setPreviewDisplay(holder);
            }
            this.setPreferredPictureSize();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the preview but keeps the camera open; only release frees it.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            this.surfaceHolder = null;
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        // Checks the holder stored by startCameraPreview, not the argument, so startCameraPreview
        // must run before this.
        if (this.surfaceHolder.getSurface() == null) {
            return;
        }
        try {
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                // Null when no size is within the aspect tolerance, which leaves the camera's
                // preview size unchanged.
                Camera.Size pre_size = getOptimalPreviewSize(supportedPreviewSizes, width, height);
                if (pre_size != null) {
                    parameters.setPreviewSize(pre_size.width, pre_size.height);
                }
                // No rotation is applied to the preview.
                camera.setDisplayOrientation(0);
                // Called directly rather than through setParameter, so a rejected size throws, is
                // caught below, and skips startPreview.
                camera.setParameters(parameters);
                camera.startPreview();
                // Pictures are allowed once the preview is running.
                safeToTakePicture = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Among sizes whose aspect ratio is within 0.1 of the surface's, returns the one whose pixel
     * count is nearest the surface's, or null if none qualify. For a 1920x1080 surface (1.778),
     * 640x480 (1.333) is skipped; 1280x720 is off by 1,152,000 pixels and 1920x1080 by 0, so
     * 1920x1080 wins.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;

        int targetSize = w * h;
        Camera.Size bestSize = null;
        int minDiff = Integer.MAX_VALUE;

        for (Camera.Size size : sizes) {
            int fileSize = size.width * size.height;
            double cRatio = (double)size.width/size.height;
            int currentDiff = Math.abs(targetSize - fileSize);
            // The ratio filter comes before the area test, and the strict less-than keeps the
            // first size on ties.
            if (Math.abs(targetRatio - cRatio) > ASPECT_TOLERANCE) continue;
              if (currentDiff < minDiff) {
                 bestSize = size;
                minDiff = currentDiff;
            }
        }
        return bestSize;
    }


    /**
     * Stores the holder for surfaceChanged, then starts the preview and allows a capture. Any
     * failure is printed and leaves the flag as it was.
     */
    public void startCameraPreview(SurfaceHolder holder) {

        try {
            this.surfaceHolder = holder;
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            safeToTakePicture = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After this, the null-checked methods do nothing, and a second call is harmless.
     */
    public void release() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            surfaceHolder = null;
            camera = null;

        }


    }

    /**
     * Returning true from onScale makes each scale factor relative to the previous event, so
     * scaleZoom steps from the current zoom each time.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            if (camera != null && isZoomSupported) {
                scaleZoom(detector.getScaleFactor() );
            }

            return true;
        }


    }

}
