/*
 * Hosts every screen of the app as a fragment in R.id.container and moves between them in answer
 * to the fragments' callbacks. Each swap puts the new screen under the single tag FRAGMENT_TAG, so
 * findFragmentByTag finds the screen on show, which onCreate and onBackPressed rely on. The main
 * path runs intro, camera, picture preview, photo frame, then share; a picture picked from the
 * system gallery skips straight to the photo frame, and the in-app gallery leads through its own
 * preview to share. Declines step back to the camera or gallery, while home, cancel, camera
 * failure and Back return to the intro. On the first launch the tutorial activity opens over the
 * intro.
 */
package com.draratro.picturethis.view;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.draratro.picturethis.R;
import com.draratro.picturethis.camera.NativeCameraFragment;
import com.draratro.picturethis.camera.PicturePreviewFragment;
import com.draratro.picturethis.preferences.PictureThisPreferences;
import com.draratro.picturethis.view.fragment.AddImageDialogFragment;
import com.draratro.picturethis.view.fragment.IntroFragment;
import com.draratro.picturethis.view.fragment.PhotoFrameFragment;
import com.draratro.picturethis.view.fragment.ShareImageFragment;
import com.draratro.picturethis.view.fragment.SonyGalleryFragment;
import com.draratro.picturethis.view.fragment.SonyPicturePreview;

import io.fabric.sdk.android.Fabric;

import java.io.File;

public class BaseActivity extends AppCompatActivity implements IntroFragment.Callback,
        AddImageDialogFragment.Callback, NativeCameraFragment.Callback, PicturePreviewFragment.Callback, PhotoFrameFragment.Callback, ShareImageFragment.Callback,
        SonyGalleryFragment.Callback, SonyPicturePreview.Callback {

    public static final String INTRO_BACKSTACK = "INTRO_BACKSTACK";
    /**
     * The one tag every screen fragment is added under; onCreate, onBackPressed and the inflate
     * methods look up the current screen by it.
     */
    private static final String FRAGMENT_TAG = "fragment_tag";
    /**
     * Back presses counted on the intro screen; the second quits. Reset to 0 only when Back is
     * pressed on another screen.
     */
    private int quitCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting starts before any screen is built.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_intro);
        // A fragment already under the tag means the system restored the screen, for example after
        // rotation, so the intro is added only on a fresh start.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            inflateIntroFragment();
        }
        // The flag is cleared before the tutorial opens, so a recreated activity does not open it
        // again.
        if (PictureThisPreferences.isFirstLaunch(this)) {
            PictureThisPreferences.setIsFirstLaunch(this, false);
            openTutorial();
        }
    }

    /**
     * No explicit remove here, unlike the other swaps; replace clears the container either way.
     */
    private void inflateIntroFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        IntroFragment introFragment = new IntroFragment();

        fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                .replace(R.id.container, introFragment, FRAGMENT_TAG);
        fragmentTransaction.commit();
    }

    /**
     * Returns 180 only for an EXIF orientation of ROTATE_180; every other value, such as ROTATE_90
     * or ROTATE_270, gives 0, and any exception, such as an unreadable file, is caught and printed
     * and also gives 0.
     */
    public int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath) {
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(
                    imageUri, null);
            File imageFile = new File(imagePath);

            ExifInterface exif = new ExifInterface(
                    imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Only upside-down images are rotated
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                default:
                    break;
            }

            Log.i("RotateImage", "Exif orientation: " + orientation);
            Log.i("RotateImage", "Rotate value: " + rotate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Must equal the code used in onChoosePhotoFromGallery; both declare it locally as 500.
        int IMG_FROM_CAMERA_ROLL_ACTIVITY_REQUEST_CODE = 500;
        if (requestCode == IMG_FROM_CAMERA_ROLL_ACTIVITY_REQUEST_CODE) {
            try {
                // A cancelled picker or a missing intent shows the no_picture_picked toast and
                // leaves the current screen.
                if (resultCode == RESULT_OK && data != null) {
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    // The path comes from the MediaStore DATA column. A null cursor or an empty
                    // result throws inside the try, which shows the error toast; the cursor is
                    // closed either way.
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    String picturePath;
                    try {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        picturePath = cursor.getString(columnIndex);
                    } finally {
                        cursor.close();
                    }
                    // The picked file goes straight to the photo frame with its rotation, skipping
                    // the camera preview.
                    int rotate = getCameraPhotoOrientation(this, selectedImage, picturePath);
                    onPhotoChosen(picturePath, rotate);
                } else {
                    Toast.makeText(this, R.string.no_picture_picked, Toast.LENGTH_LONG)
                            .show();
                }
            } catch (Exception e) {
                // On an exception here the error toast shows instead of moving on to the photo
                // frame.
                Toast.makeText(this, R.string.camera_roll_error, Toast.LENGTH_LONG).show();
                Log.e(getClass().getName(), e.getMessage());
            }

        } else {
            // Other request codes go to the superclass, which delivers results of activities a
            // fragment started, such as the sign-in screen, to that fragment.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onOpenTutorial() {
        openTutorial();
    }

    /**
     * The tutorial is a separate activity started over this one, so the current fragment stays
     * beneath it.
     */
    private void openTutorial() {
        Intent intent = new Intent(this, TutorialActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onTakePhoto() {
        inflateCameraFragment();
    }

    /**
     * Gallery picks reuse the same acceptance path as the camera preview.
     */
    public void onPhotoChosen(String photoPath, int photoOrientation) {
        onPictureAccepted(photoPath, photoOrientation);
    }


    @Override
    public void onOpenSonyGallery() {
        // System.gc() only asks the VM for a collection before the next screen loads; the swap
        // does not depend on it.
        System.gc();
        inflateSonyGalleryFragment();

    }

    @Override
    public void onChoosePhotoFromGallery() {
        // Opens the system picker on external images; the chosen URI comes back in
        // onActivityResult under code 500.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        int IMG_FROM_CAMERA_ROLL_ACTIVITY_REQUEST_CODE = 500;
        startActivityForResult(intent, IMG_FROM_CAMERA_ROLL_ACTIVITY_REQUEST_CODE);
    }

    private void inflateSonyGalleryFragment() {
        SonyGalleryFragment sonyGalleryFragment = SonyGalleryFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).replace(R.id.container, sonyGalleryFragment,
                FRAGMENT_TAG).commit();
    }


    /**
     * Each call builds a new camera fragment; the old screen is removed by tag, then replace adds
     * the new one under the same tag, without animations.
     */
    private void inflateCameraFragment() {
        NativeCameraFragment cameraFragment = NativeCameraFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment previousFragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (previousFragment != null) {
            fragmentTransaction.remove(previousFragment);
        }
        fragmentTransaction.replace(R.id.container, cameraFragment, FRAGMENT_TAG).commit();
    }

    @Override
    public void onPictureTaken(String photoPath) {
            // The preview receives only the file path; accepting or declining comes back through
            // onPictureAccepted or onPictureDecline.
            PicturePreviewFragment picturePreviewFragment = PicturePreviewFragment.newInstance
                    (photoPath);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment previousFragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (previousFragment != null) {
            fragmentTransaction.remove(previousFragment);
        }
        fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                .replace(R.id.container, picturePreviewFragment, FRAGMENT_TAG).commit();
    }

    @Override
    public void onCameraFailed(String errorMessage) {
        // The intro replaces the failed camera first, then the message is shown over it.
        inflateIntroFragment();
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPictureAccepted(String photoPath, int photoOrientation) {
        inflatePictureFrame(photoPath,photoOrientation);
    }

    private void inflatePictureFrame(String photoPath, int photoOrientation) {
        Log.e(getClass().getName(), "PhotoFrameFragment inflating...");
        PhotoFrameFragment photoFrameFragment = PhotoFrameFragment.newInstance(photoPath, photoOrientation);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment previousFragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (previousFragment != null) {
            fragmentTransaction.remove(previousFragment);
        }
        // commitAllowingStateLoss, unlike commit in the other swaps, does not throw when the
        // activity state was already saved, as can happen on the onActivityResult path; the swap
        // may then be lost on restore.
        fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                .replace(R.id.container, photoFrameFragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }


    @Override
    public void onPictureDecline() {
        System.gc();
        // A declined camera picture reopens a fresh camera rather than the intro.
        inflateCameraFragment();
    }

    @Override
    public void onPictureFrameAccepted(String photoPath) {
        System.gc();
        inflateShareImageFragment(photoPath);
    }

    private void inflateShareImageFragment(String photoPath) {
        ShareImageFragment shareImageFragment = ShareImageFragment.newInstance(photoPath);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment previousFragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (previousFragment != null) {
            fragmentTransaction.remove(previousFragment);
        }
        fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                .replace(R.id.container, shareImageFragment, FRAGMENT_TAG).commit();
    }


    @Override
    public void onPictureFrameDecline() {
        System.gc();
        // A declined frame also reopens the camera, even when the picture came from a gallery
        // pick.
        inflateCameraFragment();
    }

    @Override
    public void onSonyPictureAccepted(String photoPath) {
        System.gc();
        inflateShareImageFragment(photoPath);
    }

    @Override
    public void onSonyPictureDecline() {
        System.gc();
        // A declined in-app gallery picture returns to that gallery, not to the camera.
        inflateSonyGalleryFragment();
    }

    @Override
    public void onHomePage() {
        System.gc();
        inflateIntroFragment();
    }

    @Override
    public void onChosenImage(String imageName) {
        System.gc();
        // The in-app gallery hands over an image name, not a file path, and its preview receives
        // it unchanged.
        inflateSonyPicturePreview(imageName);
    }

    private void inflateSonyPicturePreview(String imageTitle) {
        SonyPicturePreview sonyPicturePreview = SonyPicturePreview.newInstance(imageTitle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment previousFragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (previousFragment != null) {
            fragmentTransaction.remove(previousFragment);
        }
        fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                .replace(R.id.container, sonyPicturePreview, FRAGMENT_TAG).commit();
    }

    /**
     * Example: on the intro the first Back makes quitCount 1 and shows the toast, the second makes
     * it 2 and finishAffinity closes the activities of this task. Elsewhere Back resets the count
     * and shows the intro, since no transaction here goes on the back stack.
     */
    @Override
    public void onBackPressed() {
        Fragment previousFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (previousFragment instanceof IntroFragment) {
            quitCount++;
            if (quitCount < 2) {
                Toast.makeText(this, "Press Back again to quit", Toast.LENGTH_SHORT).show();
            } else {
                finishAffinity();
            }
        } else {
            quitCount = 0;
            inflateIntroFragment();
        }
    }

    @Override
    public void onCancelled() {
        // Returns to the intro without touching quitCount.
        System.gc();
        inflateIntroFragment();
    }
}
