/*
 * Camera screen. The fragment hosts a CameraPreview, opens a fresh CameraController on every
 * resume and releases it on pause and stop. Surface callbacks from the preview are forwarded to
 * the controller, pinch touches go to its zoom handling, and the flash and capture buttons go to
 * its flash setters and takePicture. A captured JPEG is passed to SavePhotoTask, which saves it
 * off the main thread and reports the path to the host activity through Callback; a failure to
 * open the camera is reported through Callback too. The host must implement Callback, or onAttach
 * throws.
 */
package com.draratro.picturethis.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.draratro.picturethis.ImageUtils;
import com.draratro.picturethis.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NativeCameraFragment extends Fragment implements  SurfaceHolder.Callback {

    private CameraController cameraController;
    private CameraPreview cameraPreview;
    private Callback mListener;

    private FloatingActionButton flashButton;
    /**
     * The state the flash button shows; it survives pause and resume, so onResume can apply it to
     * each new controller.
     */
    private boolean isFlashOn;
    /**
     * Taken once in onCreateView and passed to every controller created in onResume.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Built once and reused for every capture.
     */
    private Camera.PictureCallback pictureCallback;

    public static NativeCameraFragment newInstance(){
        return new NativeCameraFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pictureCallback = initPictureCallback();
    }

    private void initCameraController() throws Exception {
        // Throws when no back camera opens; onResume catches this and reports the failure.
        cameraController = new CameraController(this.getContext());
        // Every new camera starts with continuous autofocus and the flash off.
        cameraController.enableAutoFocus().disableFlash();
    }

    @NonNull
    private Camera.PictureCallback initPictureCallback() {
        return new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The callback arrives on the thread that opened the camera, here the main thread
                // via onResume, so writing the file is moved to a background task.
                new SavePhotoTask().execute(data);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_native_camera, container, false);

        // The fragment is the SurfaceHolder.Callback, so surface events reach its forwarding
        // methods below.
        cameraPreview = new CameraPreview(getActivity().getBaseContext(), NativeCameraFragment.this);
        cameraPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                handleSurfaceTouchEvent(motionEvent);
                // Consuming every touch keeps the later events of a gesture coming to this view.
                return true;
            }
        });
        // Saved for onResume, which runs after onCreateView.
        surfaceHolder = cameraPreview.getSurfaceHolder();
        FrameLayout preview = (FrameLayout) view.findViewById(R.id.camera_preview);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        cameraPreview.setLayoutParams(layoutParams);
        preview.addView(cameraPreview);

        flashButton = (FloatingActionButton) view.findViewById(R.id.flash);
        // A new view starts with the flash shown off, matching disableFlash in
        // initCameraController.
        flashButton.setImageResource(R.drawable.ic_flash_off);
        isFlashOn = false;
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flash state is tracked here; the controller is never queried for it. Without a
                // camera the tap does nothing.
                if (cameraController == null) {
                    return;
                }
                isFlashOn = !isFlashOn;
                if (isFlashOn) {
                    cameraController.enableFlash();
                    flashButton.setImageResource(R.drawable.ic_flash_on);
                } else {
                    cameraController.disableFlash();
                    flashButton.setImageResource(R.drawable.ic_flash_off);
                }
            }
        });

        FloatingActionButton captureButton = (FloatingActionButton) view.findViewById(R.id.capture_button);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraController != null) {
                    // No raw data is requested; only the JPEG callback does work.
                    cameraController.takePicture(new Camera.ShutterCallback() {
                        @Override
                        public void onShutter() {
                        }
                    }, null, pictureCallback);
                }
            }
        });

        return view;
    }

    /**
     * cameraController is null after a failed resume or after onDestroy.
     */
    private void handleSurfaceTouchEvent(MotionEvent motionEvent) {
        //Delegate the surface touch event to the camera controller
        if (motionEvent.getPointerCount() > 1 && cameraController != null) {
            cameraController.handleTouchEvent(motionEvent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // A controller from an earlier resume is released first, so the camera is free for the
            // new open.
            releaseCameraAndPreview();
            initCameraController();
            // Each controller is new, so it needs the holder before the surface callbacks set the
            // preview size.
            cameraController.startCameraPreview(surfaceHolder);
            // The new camera takes the flash setting that the button shows.
            if (isFlashOn) {
                cameraController.enableFlash();
            }

            //Check the flash supported in the device
            if(cameraController.isFlashSupported()){
                flashButton.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the button's space in the layout.
                flashButton.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The released controller of an earlier resume is dropped, so no button reaches it.
            cameraController = null;
            Toast.makeText(getContext(), "Unable to open the camera", Toast.LENGTH_SHORT).show();
            // mListener is set in onAttach, which comes before any resume.
            mListener.onCameraFailed("Unable to open the camera");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // onStop calls this again; the second call is harmless because release does nothing once
        // the camera is null.
        releaseCameraAndPreview();
    }

    @Override
    public void onStop() {
        super.onStop();
        releaseCameraAndPreview();
    }

    private void releaseCameraAndPreview() {

        if (cameraController != null) {
            cameraController.release();
        }
        if (cameraPreview != null) {
            // Only frees the cached drawing; the view and its surface stay.
            cameraPreview.destroyDrawingCache();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(getClass().getName(), "CameraController destroyed!!");
        // Cleared so that surface callbacks and button taps after destruction skip the controller.
        cameraController = null;
        cameraPreview = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callback) {
            mListener = (Callback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement NativeCameraFragment.Callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a save that finishes after detach does not reach the old host.
        mListener = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (cameraController != null) {
            cameraController.surfaceCreated(surfaceHolder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (cameraController != null) {
            cameraController.surfaceChanged(holder, format, width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (cameraController != null) {
            cameraController.surfaceDestroyed(surfaceHolder);
        }
    }

    /**
     * Implemented by the host activity. onPictureTaken receives the absolute path of the privately
     * saved file.
     */
    public interface Callback {
        void onCameraFailed(String message);

        void onPictureTaken(String photoPath);
    }

    /**
     * Writes the JPEG to a private file, copies it to the external directory, and returns the
     * private path. Returns null if the file could not be created or written.
     */
    class SavePhotoTask extends AsyncTask<byte[], Void, String> {
        /**
         * Read when the picture is taken: the user can leave the screen before the task runs.
         */
        private final Context context = NativeCameraFragment.this.getContext();

        @Override
        protected String doInBackground(byte[]... jpeg) {
            // Only jpeg[0] is written; any further arrays are ignored.
            File photo = null;
            try {
                photo = ImageUtils.createPrivateImageFile(context);
                try (FileOutputStream fos = new FileOutputStream(photo.getPath())) {
                    fos.write(jpeg[0]);
                }
            } catch (IOException e) {
                // A failure to create or to write the file yields null, so the copy below only
                // runs after a complete write.
                e.printStackTrace();
                photo = null;
            }

            if (photo != null) {
                // The result of the copy is not checked; the private path is returned either way.
                ImageUtils.copyImageToExternalDir(context , photo.getAbsolutePath());
            }
            
            return photo != null? photo.getAbsolutePath() : null;
        }

        @Override
        protected void onPostExecute(String photoPath){
            // Null means saving failed, and the host is not notified; nor is it once the user has
            // left the screen.
            if(photoPath != null && mListener != null) {
                mListener.onPictureTaken(photoPath);
            }
        }
    }
}
