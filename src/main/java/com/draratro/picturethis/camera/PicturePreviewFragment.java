/*
 * Shows a just-taken photo decoded to fit its preview, and passes the home, retry and confirm taps
 * to the host activity. The photo path travels in the arguments from newInstance to onCreate. Once
 * the preview has been measured, LoadBitmapTask decodes the file through BitmapUtils in the
 * background and shows the result. Confirming also asks the host, cast to BaseActivity, for the
 * photo's orientation. onDestroyView recycles the shown bitmap and nulls the views, which tells a
 * late task to recycle its bitmap instead of showing it.
 */
package com.draratro.picturethis.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.draratro.picturethis.BitmapUtils;
import com.draratro.picturethis.ImageUtils;
import com.draratro.picturethis.R;
import com.draratro.picturethis.view.BaseActivity;

import java.io.File;

/**
 * Shows the photo just taken with home, retry and confirm buttons. The host activity must
 * implement Callback.
 */
public class PicturePreviewFragment extends Fragment {

    /**
     * Argument key for the photo path, read back in onCreate.
     */
    private static final String PHOTO_PATH = "photo_path";
    /**
     * Set in onAttach and cleared in onDetach, so the click handlers rely on the fragment being
     * attached.
     */
    private Callback mListener;
    private String photoPath;
    /**
     * Nulled in onDestroyView, which is how LoadBitmapTask knows there is nothing left to show its
     * bitmap in.
     */
    private ImageView imageView;
    private View view;

    public static PicturePreviewFragment newInstance(String photoPath) {
        final PicturePreviewFragment fragment = new PicturePreviewFragment();
        final Bundle args = new Bundle();
        args.putString(PHOTO_PATH, photoPath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are only set by newInstance, so a fragment built another way has none here.
        photoPath = getArguments().getString(PHOTO_PATH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_picture_preview, container, false);
        imageView = (ImageView) view.findViewById(R.id.picture_preview);
        // Decoding waits for layout so the picture is fitted to the measured view.
        imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Until the fragment is added the listener stays registered and tries again on the
                // next pre-draw; returning true lets each draw go ahead.
                if (isAdded()) {
                    imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                    // A 4000x3000 photo for a 1080x1440 view gives sample size 2 (2000x1500),
                    // since 4 would make the height 750, below 1440. A size of 0 decodes the photo
                    // whole.
                    new LoadBitmapTask().execute(imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
                }
                return true;
            }
        });
        view.findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onHomePage();
            }
        });
        view.findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onPictureDecline();
            }
        });
        view.findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The orientation is worked out only at confirm time, from the file's Uri and
                // path, and this cast needs the host to extend BaseActivity.
                int orientation = ((BaseActivity) getActivity()).getCameraPhotoOrientation(
                        getContext(), Uri.fromFile(new File(photoPath)), photoPath);
                mListener.onPictureAccepted(photoPath, orientation);
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // getDrawable is null before the task finishes, and instanceof is then false, so nothing
        // is recycled.
        if (imageView.getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        // Clears background callbacks and removes all child views from the root.
        ImageUtils.unbindDrawables(view);
        // Must come after the recycling above, since a pending LoadBitmapTask checks this field.
        imageView = null;
        view = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, before any tap could reach a missing listener.
        if (context instanceof Callback) {
            mListener = (Callback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement PicturePreviewFragment.Callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface Callback {

        /**
         * Called when the photo is confirmed, with its path and its orientation in degrees.
         */
        void onPictureAccepted(String photoPath, int photoOrientation);

        /**
         * Called when the photo is declined: the user takes another one.
         */
        void onPictureDecline();

        void onHomePage();
    }

    /**
     * Decodes the photo fitted to the given width and height; shown only while the view exists.
     */
    private class LoadBitmapTask extends AsyncTask<Integer, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Integer... size) {
            // size holds the measured width, then the height; null comes back if the file can't be
            // decoded.
            return BitmapUtils.getResizedImage(photoPath, size[0], size[1]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap just clears the image; with no view, a decoded bitmap is recycled so
            // its memory isn't kept.
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            } else if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }
}
