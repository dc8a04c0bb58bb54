package com.draratro.picturethis.view.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import com.draratro.picturethis.BitmapUtils;
import com.draratro.picturethis.ImageUtils;
import com.draratro.picturethis.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;

/**
 * Display a preview of the captured Asset as well as two confirmation buttons (confirm, decline).
 */
public class SonyPicturePreview extends Fragment {

    /**
     * Bundle key for the asset file name inside the sony-images asset folder.
     */
    private static final String PHOTO_NAME = "picture_asset";
    private Canvas canvas;
    private Bitmap bitmap;
    private View view;

    private Callback mListener;
    private String photoName;
    private ImageView imageView;

    public SonyPicturePreview() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static SonyPicturePreview newInstance(String assetImageName) {
        final SonyPicturePreview fragment = new SonyPicturePreview();
        final Bundle args = new Bundle();
        args.putString(PHOTO_NAME, assetImageName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            photoName = getArguments().getString(PHOTO_NAME);
        }

        // Handle problems when loading the photo
        if (photoName == null) {
            Toast.makeText(getContext(), "Unable to load the photo capture", Toast.LENGTH_LONG).show();
            mListener.onHomePage();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_picture_preview, container, false);

        imageView = (ImageView) view.findViewById(R.id.picture_preview);
        ViewTreeObserver observer = imageView.getViewTreeObserver();
        // Loading waits for layout so the measured width and height can size the decoded bitmap.
        // The listener removes itself after the first pass while added. execute() uses AsyncTask's
        // default executor.
        observer.addOnPreDrawListener (new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {

                if (isAdded()) {
                    imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                    new LoadBitmapTask(imageView, imageView.getMeasuredWidth(), imageView.getMeasuredHeight()).execute(photoName);
                }
                return true;
            }
        });


        ImageView homeButton = (ImageView) view.findViewById(R.id.home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onHomePage();
            }
        });

        ImageView retryButton = (ImageView) view.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onSonyPictureDecline();
            }
        });

        ImageView acceptButton = (ImageView) view.findViewById(R.id.confirm_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bitmap = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                imageView.draw(canvas);
                // What the host receives is a path to a byte-for-byte copy of the asset, written
                // to a private image file.
                new SaveImageFileTask().execute();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callback) {
            mListener = (Callback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement SonyPicturePreview.Callback");
        }
    }

    /**
     * Recycles both the displayed preview and the bitmap rendered on accept, then detaches
     * drawables through ImageUtils.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        canvas = null;
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        ImageUtils.unbindDrawables(view);
        imageView = null;
        view = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This callback is intended for this Fragment to notify the hosting Activity that the photo
     * preview step is complete.
     */
    public interface Callback {

        /**
         * Called when the user has confirmed his/her captured asset. Receiving end should take the user to a
         * screen to share that picture with friends.
         */
        void onSonyPictureAccepted(String photoPath);

        /**
         * Called when the user has declined his/her captured asset. Receiving end should take the user back
         * to the camera step to take a new shot.
         */
        void onSonyPictureDecline();

        /**
         * Called when the home button is tapped. Receiving end should take the user back to the app
         * home page.
         */
        void onHomePage();
    }

    /**
     * Decodes an asset from sony-images/ resized to the view. It returns null on IOException,
     * which leaves the view empty.
     */
    private class LoadBitmapTask extends AsyncTask<String, Void, Bitmap> {

        private int targetWidth;
        private int targetHeight;
        private SoftReference<ImageView> imageViewReference;
        /**
         * Read when the task is made: the user can leave the screen before the task runs.
         */
        private final Context context = getContext();

        public LoadBitmapTask(ImageView imageView, int targetWidth, int targetHeight) {
            this.imageViewReference = new SoftReference<>(imageView);
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            final String path = params[0];
            final String assetPath = "sony-images/" + path;

            Bitmap bitmap = null;

            try {
               bitmap = BitmapUtils.getResizedImage(context.getAssets().open(assetPath), targetWidth, targetHeight);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            if (bitmap != null) {
                imageViewReference.get().setImageBitmap(bitmap);
            }

            // The reference is dropped after the single use, so the task no longer holds the view.
            imageViewReference = null;
        }
    }

    /**
     * If opening the asset or creating the file fails, the path is null. If copying fails after
     * the file was created, that partly written file's path is still returned. Both streams are
     * closed either way.
     */
    private class SaveImageFileTask extends AsyncTask<Void, Void, String> {
        /**
         * Read when the task is made: the user can leave the screen before the task runs.
         */
        private final Context context = getContext();

        @Override
        protected String doInBackground(Void... voids) {

            final String path = "sony-images/" + photoName;
            File photo = null;

            try (InputStream is = context.getAssets().open(path)) {

                photo = ImageUtils.createPrivateImageFile(context);

                try (OutputStream os = new FileOutputStream(photo.getPath())) {
                    copyFile(is, os);
                }
            } catch (IOException e) {
                e.printStackTrace();
             }
            return (photo != null)? photo.getAbsolutePath() : null;
        }

        private void copyFile(InputStream in, OutputStream out) throws IOException {
            // Copies in 1 KB chunks until read() returns -1 at end of stream.
            final byte[] buffer = new byte[1024];
            int read;
            while ( (read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
        }

        @Override
        protected void onPostExecute(String path) {
            // The path, which may be null, reaches the host only while the fragment is still
            // added.
            if (isAdded()) {
                mListener.onSonyPictureAccepted(path);
            }
        }
    }
}
