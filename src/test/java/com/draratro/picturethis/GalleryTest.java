/*
 * Robolectric tests of picking a picture from the phone's camera roll or from the bundled Sony
 * images. They also cover the photo frame that turns and saves the picture, and the scaled
 * decoding in BitmapUtils. A content provider registered under the media store authority answers
 * the camera roll lookup with one file path. Screens.photo supplies a 200x100 JPEG that is red on
 * its left half and blue on its right, so a turn shows as swapped colours, which nearest reads
 * back.
 */
package com.draratro.picturethis;

import static com.draratro.picturethis.CameraTest.asset;
import static com.draratro.picturethis.CameraTest.choose;
import static com.draratro.picturethis.CameraTest.openAddImageDialog;
import static com.draratro.picturethis.Screens.await;
import static com.draratro.picturethis.Screens.current;
import static com.draratro.picturethis.Screens.start;
import static com.draratro.picturethis.Screens.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.draratro.picturethis.camera.NativeCameraFragment;
import com.draratro.picturethis.view.BaseActivity;
import com.draratro.picturethis.view.fragment.IntroFragment;
import com.draratro.picturethis.view.fragment.PhotoFrameFragment;
import com.draratro.picturethis.view.fragment.ShareImageFragment;
import com.draratro.picturethis.view.fragment.SonyGalleryFragment;
import com.draratro.picturethis.view.fragment.SonyPicturePreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.BackCamera.class, Device.Display.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    /** The phone's media store, as far as the gallery's answer needs it: one picture's file. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * This file path is returned as the single row of every query, whatever the URI, selection
         * or sort. Tests set it before the pick result arrives.
         */
        static String data;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor's columns are named as requested, and its one row holds one value, so it
            // suits a one-column projection such as the file path.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{data});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickFromCameraRollOpensTheFrameWithItsOrientation() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        File photo = Screens.photo();
        ExifInterface exif = new ExifInterface(photo.getPath());
        // saveAttributes rewrites the file's EXIF with a 180-degree turn, which the frame must
        // report.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
        exif.saveAttributes();
        MediaStoreProvider.data = photo.getPath();
        BaseActivity activity = start();
        Fragment intro = current(activity);
        choose(openAddImageDialog(activity), 1);
        // Choosing row 1 starts a pick activity for a result with request code 500; the test
        // answers it three times.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(500, pick.requestCode);

        // A cancelled pick only shows the nothing-picked toast.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.no_picture_picked), ShadowToast.getTextOfLatestToast());
        // A URI whose authority no provider serves gives the camera roll error toast, and the
        // intro stays the same fragment instance.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://nowhere/1")));
        assertEquals(activity.getString(R.string.camera_roll_error), ShadowToast.getTextOfLatestToast());
        assertSame(intro, current(activity));

        // A media URI is looked up in MediaStoreProvider, which returns the photo's path. The
        // frame receives that path and an orientation of 180.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Fragment frame = current(activity);
        assertTrue(frame instanceof PhotoFrameFragment);
        assertEquals(photo.getPath(), frame.getArguments().getString("photo_path"));
        assertEquals(180, frame.getArguments().getInt("photo_orientation"));

        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        assertEquals(0, activity.getCameraPhotoOrientation(activity, Uri.fromFile(photo), photo.getPath()));
        assertEquals(0, activity.getCameraPhotoOrientation(activity, Uri.fromFile(photo), "/no/such.jpg"));
    }

    @Test
    public void frameTurnsThePhotoSavesItFramedAndDeclineOpensTheCamera() throws Exception {
        Device.BackCamera.install();
        BaseActivity activity = start();
        // Hands the photo straight to the frame with a 180-degree turn. After turning, blue sits
        // on the left and red on the right.
        activity.onPhotoChosen(Screens.photo().getPath(), 180);
        Fragment frame = current(activity);
        ImageView shown = frame.getView().findViewById(R.id.picture_preview);
        await(() -> shown.getDrawable() != null);
        Bitmap turned = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(Color.BLUE, nearest(turned.getPixel(10, 50)));
        assertEquals(Color.RED, nearest(turned.getPixel(190, 50)));

        View framedView = frame.getView().findViewById(R.id.framed_picture);
        // The framed view's size is read before confirming, because the saved image is expected to
        // match it exactly.
        int width = framedView.getWidth();
        int height = framedView.getHeight();
        tap(frame, R.id.confirm_button);
        await(() -> current(activity) instanceof ShareImageFragment);
        Bitmap saved = BitmapFactory.decodeFile(current(activity).getArguments().getString("photo_path"));
        assertEquals(width, saved.getWidth());
        assertEquals(height, saved.getHeight());
        // Two pixels in from the left edge, at mid-height, the saved image shows the border
        // colour, checked on the red and blue channels with a tolerance of 12 for JPEG loss. At x
        // 40 it shows the turned photo's blue.
        int border = saved.getPixel(2, height / 2);
        assertEquals(0x8D, Color.red(border), 12);
        assertEquals(0x63, Color.blue(border), 12);
        assertEquals(Color.BLUE, nearest(saved.getPixel(40, height / 2)));

        // Retry on the frame opens the camera, which needs the back camera installed at the top of
        // this test.
        activity.onPhotoChosen(Screens.photo().getPath(), 0);
        tap(current(activity), R.id.retry_button);
        assertTrue(current(activity) instanceof NativeCameraFragment);
    }

    @Test
    public void largePhotosAreDecodedScaledDownToAboutTheAskedSize() throws Exception {
        File large = new File(RuntimeEnvironment.getApplication().getCacheDir(), "large.jpg");
        try (FileOutputStream out = new FileOutputStream(large)) {
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // The expected sizes fit halving once: 2000x1000 becomes 1000x500, still at least the
        // asked 300 on each side, while asking for 0x0 keeps the full 2000 width. Both the path
        // and the stream overloads are checked.
        assertEquals(1000, BitmapUtils.getResizedImage(large.getPath(), 300, 300).getWidth());
        assertEquals(500, BitmapUtils.getResizedImage(new FileInputStream(large), 300, 300).getHeight());
        assertEquals(2000, BitmapUtils.getResizedImage(large.getPath(), 0, 0).getWidth());
    }

    /** The pure colour a JPEG pixel stands for. */
    private static int nearest(int pixel) {
        // Green is ignored and ties count as blue. JPEG compression shifts exact colours, so the
        // only question is whether red or blue is stronger.
        return Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE;
    }

    @Test
    public void sonyGalleryPreviewRetryHomeAndAccept() throws Exception {
        BaseActivity activity = start();
        // Row 2 of the dialog opens the Sony gallery, whose grid holds one item per file in the
        // sony-images assets.
        choose(openAddImageDialog(activity), 2);
        String[] names = activity.getAssets().list("sony-images");
        RecyclerView grid = openGallery(activity);
        assertEquals(names.length, grid.getAdapter().getItemCount());

        // Item 1 opens its preview and retry leads back to the gallery. From a second preview of
        // item 1, the home button returns to the intro.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        SonyPicturePreview preview = (SonyPicturePreview) current(activity);
        ImageView shown = preview.getView().findViewById(R.id.picture_preview);
        await(() -> shown.getDrawable() != null);
        tap(preview, R.id.retry_button);
        openGallery(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        tap(current(activity), R.id.home);
        assertTrue(current(activity) instanceof IntroFragment);

        // onChosenImage opens the preview for the named asset directly. Accepting it copies the
        // asset byte for byte into the file the share screen receives.
        activity.onChosenImage(names[1]);
        Fragment accepted = current(activity);
        tap(accepted, R.id.confirm_button);
        await(() -> current(activity) instanceof ShareImageFragment);
        File copy = new File(current(activity).getArguments().getString("photo_path"));
        assertArrayEquals(asset(names[1]), Files.readAllBytes(copy.toPath()));
    }

    private static RecyclerView openGallery(BaseActivity activity) {
        Fragment gallery = current(activity);
        assertTrue(gallery instanceof SonyGalleryFragment);
        RecyclerView grid = gallery.getView().findViewById(R.id.sony_gallery);
        // Waits until the adapter is set and item 1 has a view holder, which means the grid has
        // laid out at least two items.
        await(() -> grid.getAdapter() != null && grid.findViewHolderForAdapterPosition(1) != null);
        return grid;
    }
}
