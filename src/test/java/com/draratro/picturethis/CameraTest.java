/*
 * Robolectric tests of adding a picture through the camera. They cover the intro's add-image
 * dialog, the capture, preview, retry and accept flow, the flash toggle, the size choice for the
 * display, pinch zoom, pausing, leaving while a photo saves, and having no back camera. The Device
 * shadows give a back camera that hands asset JPEG bytes, and surface views whose surfaces are
 * created by Device.Display.show; every capture needs that call before the shutter is tapped.
 * GalleryTest reuses openAddImageDialog, choose and asset.
 */
package com.draratro.picturethis;

import static com.draratro.picturethis.Screens.await;
import static com.draratro.picturethis.Screens.current;
import static com.draratro.picturethis.Screens.start;
import static com.draratro.picturethis.Screens.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.hardware.Camera;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.draratro.picturethis.action.Action;
import com.draratro.picturethis.action.ActionResolver;
import com.draratro.picturethis.camera.NativeCameraFragment;
import com.draratro.picturethis.camera.PicturePreviewFragment;
import com.draratro.picturethis.view.BaseActivity;
import com.draratro.picturethis.view.fragment.IntroFragment;
import com.draratro.picturethis.view.fragment.PhotoFrameFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.BackCamera.class, Device.Display.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

    // Taps the current screen's add-image button and returns the most recent dialog shown, which
    // is the choice list.
    static AlertDialog openAddImageDialog(BaseActivity activity) {
        tap(current(activity), R.id.add_image);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void choose(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // No item view is passed, and the position also serves as the row id. The idle lets the
        // screen change made by the choice finish before current reads it.
        list.performItemClick(null, position, position);
        Screens.idle();
    }

    static byte[] asset(String name) throws IOException {
        // Reads a whole file from the app's sony-images assets, so tests can compare saved copies
        // byte for byte.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("sony-images/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void dialogListsTheChoicesAndCancelReturnsToIntro() {
        BaseActivity activity = start();
        Fragment intro = current(activity);
        AlertDialog dialog = openAddImageDialog(activity);
        ListView list = dialog.getListView();
        // There are three rows in order: new photo, camera roll and Sony photos. GalleryTest picks
        // rows 1 and 2 by these positions.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.take_new_photo), list.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.choose_from_camera), list.getAdapter().getItem(1));
        assertEquals(activity.getString(R.string.choose_sony_photos), list.getAdapter().getItem(2));
        // A phrase that names none of the choices resolves to the NULL action.
        assertSame(Action.NULL, ActionResolver.resolveAction(intro, "Draw a picture", activity));

        dialog.cancel();
        Fragment screen = current(activity);
        assertTrue(screen instanceof IntroFragment);
        // Cancelling brings back an intro screen, but as a new fragment instance, not the one the
        // dialog was opened from.
        assertNotEquals(intro, screen);
    }

    @Test
    public void takePhotoPreviewRetryAndAccept() throws Exception {
        // Registers camera 0 as back-facing. Without it the camera cannot open, as the last test
        // shows.
        Device.BackCamera.install();
        Device.BackCamera.picture = asset("red-circle.jpg");
        BaseActivity activity = start();
        choose(openAddImageDialog(activity), 0);
        NativeCameraFragment camera = (NativeCameraFragment) current(activity);
        // BackCamera.last is set only in startPreview, so this also proves that the preview
        // started.
        assertTrue(Device.BackCamera.last.isPreviewing());

        View flash = camera.getView().findViewById(R.id.flash);
        assertEquals(View.VISIBLE, flash.getVisibility());
        // Each tap of the flash button toggles between on and off, checked on the camera's own
        // parameters.
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, Device.BackCamera.last.parameters().getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Device.BackCamera.last.parameters().getFlashMode());

        PicturePreviewFragment preview = capture(activity, camera);
        // The preview fragment receives the saved file's path, and that file must hold exactly the
        // JPEG the camera handed. A copy with the same name is also expected in the public
        // Pictures folder, in a directory named after the app.
        File photo = new File((String) preview.getArguments().get("photo_path"));
        assertArrayEquals(Device.BackCamera.picture, Files.readAllBytes(photo.toPath()));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.app_name) + "/" + photo.getName());
        assertArrayEquals(Device.BackCamera.picture, Files.readAllBytes(copy.toPath()));
        ImageView shown = preview.getView().findViewById(R.id.picture_preview);
        // The preview image loads asynchronously, so the looper runs until a drawable appears.
        await(() -> shown.getDrawable() != null);

        // Retry leads back to a fresh camera screen, which needs its own surface before the next
        // capture.
        tap(preview, R.id.retry_button);
        preview = capture(activity, (NativeCameraFragment) current(activity));
        tap(preview, R.id.confirm_button);
        PhotoFrameFragment frame = (PhotoFrameFragment) current(activity);
        assertNotNull(frame);
        assertEquals(0, frame.getArguments().getInt("photo_orientation"));
    }

    private static PicturePreviewFragment capture(BaseActivity activity, NativeCameraFragment camera) {
        // The surface must exist at a size before capture, because Display.show is what delivers
        // surfaceCreated and surfaceChanged to the camera screen's callbacks.
        Device.Display.show(surface(camera), 640, 480);
        tap(camera, R.id.capture_button);
        await(() -> current(activity) instanceof PicturePreviewFragment);
        return (PicturePreviewFragment) current(activity);
    }

    private static SurfaceView surface(NativeCameraFragment camera) {
        return (SurfaceView) ((ViewGroup) camera.getView().findViewById(R.id.camera_preview)).getChildAt(0);
    }

    @Test
    public void cameraPicksSizesForTheScreenAndPinchZooms() {
        Device.BackCamera.install();
        // These are the Parameters the shadow holds for camera 0. The supported sizes and zoom
        // ratios are set on them before the app opens the camera, and the assertions below read
        // the app's choices from this object.
        Camera.Parameters parameters = Camera.open(0).getParameters();
        parameters.set("picture-size-values", "1600x1200,1920x1080,1280x720");
        parameters.set("preview-size-values", "320x240,640x480,1280x720");
        parameters.set("zoom-supported", "true");
        parameters.set("zoom-ratios", "100,150,200,300");
        parameters.set("max-zoom", "3");
        parameters.set("zoom", "0");
        // A second camera, id 1, is added with default info, yet the app is expected to open id 0.
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        BaseActivity activity = start();
        activity.onTakePhoto();
        SurfaceView surface = surface((NativeCameraFragment) current(activity));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The expected widths fit matching the 16:9 display: 1920x1080 is the only 16:9 picture
        // size, and 1280x720 is the only 16:9 preview size.
        Device.Display.show(surface, 1920, 1080);
        assertEquals(1920, parameters.getPictureSize().width);
        assertEquals(1280, parameters.getPreviewSize().width);

        // The expected indices fit scaling the current zoom ratio by the change in span between
        // the two moves. Going from 500 to 1000 doubles 100 to 200, which is index 2. Then 600 to
        // 450 takes 200 to 150, which is index 1.
        pinch(surface, 200, 500, 1000);
        assertEquals(2, parameters.getZoom());
        pinch(surface, 1000, 600, 450);
        assertEquals(1, parameters.getZoom());
    }

    /** Two fingers put down `from` apart, then moved apart to `begin` and to `to`. */
    private static void pinch(View view, int from, int begin, int to) {
        // The second pointer, index 1, goes down, both pointers move twice, and then the second
        // pointer lifts; the pointer index is packed into the action bits.
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        int[] spans = {from, begin, to, to};
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < actions.length; i++) {
            for (int finger = 0; finger < 2; finger++) {
                fingers[finger] = new MotionEvent.PointerProperties();
                fingers[finger].id = finger;
                coords[finger] = new MotionEvent.PointerCoords();
                // The fingers sit symmetrically about x 1000 on the line y 500, so their distance
                // equals the span; a span of 500 puts them at 750 and 1250.
                coords[finger].x = 1000 + (finger == 0 ? -spans[i] : spans[i]) / 2f;
                coords[finger].y = 500;
            }
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 20L, actions[i], 2, fingers, coords,
                    0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
    }

    @Test
    public void resumedCameraKeepsItsFlashAndLeavingWhileSavingStaysHome() throws Exception {
        Device.BackCamera.install();
        Device.BackCamera.picture = asset("red-circle.jpg");
        ActivityController<BaseActivity> app = Robolectric.buildActivity(BaseActivity.class).setup();
        BaseActivity activity = app.get();
        activity.onTakePhoto();
        NativeCameraFragment camera = (NativeCameraFragment) current(activity);
        Device.Display.show(surface(camera), 640, 480);
        tap(camera, R.id.flash);
        // A window over the app pauses it; the surface stays, so only the camera restarts.
        app.pause().resume();
        // After pause and resume, the reopened camera still has the flash on from the earlier tap.
        assertEquals(Camera.Parameters.FLASH_MODE_ON, Device.BackCamera.last.parameters().getFlashMode());

        // No background step runs before Back, so saving the capture finishes only after the user
        // is home. The screen stays on the intro, yet one picture still lands in the app's own
        // Pictures folder.
        Screens.leaveWhileWorking(activity, camera, R.id.capture_button, 0);
        assertTrue(current(activity) instanceof IntroFragment);
        assertEquals(1, activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);
    }

    @Test
    public void withoutBackCameraReturnsToIntro() {
        BaseActivity activity = start();
        // No camera is registered in this test, so choosing a new photo shows the camera error
        // toast and leaves the intro in place.
        choose(openAddImageDialog(activity), 0);
        assertTrue(current(activity) instanceof IntroFragment);
        assertEquals("Unable to open the camera", ShadowToast.getTextOfLatestToast());
    }
}
