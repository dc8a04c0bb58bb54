package com.draratro.picturethis.view.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the photo, turned by its orientation, inside a frame. Confirming saves the framed picture
 * as shown to a new private image file. The host activity must implement Callback.
 */
public class PhotoFrameFragment extends Fragment {

    private static final String PHOTO_PATH = "photo_path";
    private static final String PHOTO_ORIENTATION = "photo_orientation";
    private Callback mListener;
    private String photoPath;
    private int photoOrientation;
    private View view;
    private ImageView imageView;

    public static PhotoFrameFragment newInstance(String photoPath, int photoOrientation) {
        final PhotoFrameFragment fragment = new PhotoFrameFragment();
        final Bundle args = new Bundle();
        args.putString(PHOTO_PATH, photoPath);
        args.putInt(PHOTO_ORIENTATION, photoOrientation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photoPath = getArguments().getString(PHOTO_PATH);
        photoOrientation = getArguments().getInt(PHOTO_ORIENTATION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_photo_frame, container, false);
        imageView = (ImageView) view.findViewById(R.id.picture_preview);
        imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (isAdded()) {
                    imageView.getViewTreeObserver().removeOnPreDrawListener(this);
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
                mListener.onPictureFrameDecline();
            }
        });
        view.findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View framedPicture = view.findViewById(R.id.framed_picture);
                Bitmap bitmap = Bitmap.createBitmap(framedPicture.getWidth(), framedPicture.getHeight(),
                        Bitmap.Config.ARGB_8888);
                framedPicture.draw(new Canvas(bitmap));
                new SaveImageFileTask().execute(bitmap);
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (imageView.getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        ImageUtils.unbindDrawables(view);
        imageView = null;
        view = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callback) {
            mListener = (Callback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement PhotoFrameFragment.Callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface Callback {

        /**
         * Called with the path of the saved framed picture: the user goes on to share it.
         */
        void onPictureFrameAccepted(String photoPath);

        /**
         * Called when the framed picture is declined: the user takes another photo.
         */
        void onPictureFrameDecline();

        void onHomePage();
    }

    /**
     * Decodes the photo fitted to the view and turns it by its orientation.
     */
    private class LoadBitmapTask extends AsyncTask<Integer, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Integer... size) {
            // A photo turned by 90 or 270 degrees is decoded for the swapped sides.
            boolean sideways = photoOrientation % 180 != 0;
            Bitmap bitmap = BitmapUtils.getResizedImage(photoPath, sideways ? size[1] : size[0],
                    sideways ? size[0] : size[1]);
            if (bitmap == null || photoOrientation == 0) {
                return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(photoOrientation);
            Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            return turned;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            } else if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Writes the framed picture as a JPEG to a new private image file; the host gets its path
     * while the fragment is still added. Nothing is handed on if the file can't be written.
     */
    private class SaveImageFileTask extends AsyncTask<Bitmap, Void, String> {
        /**
         * Read when the task is made: the user can leave the screen before the task runs.
         */
        private final Context context = getContext();

        @Override
        protected String doInBackground(Bitmap... bitmaps) {
            try {
                File photo = ImageUtils.createPrivateImageFile(context);
                try (FileOutputStream out = new FileOutputStream(photo)) {
                    bitmaps[0].compress(Bitmap.CompressFormat.JPEG, 95, out);
                }
                return photo.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                bitmaps[0].recycle();
            }
        }

        @Override
        protected void onPostExecute(String path) {
            if (path != null && isAdded()) {
                mListener.onPictureFrameAccepted(path);
            }
        }
    }
}
