/*
 * Shows thumbnails of the pictures in an assets folder in a three-column grid, and sends home taps
 * to the host activity. LoadThumbnailsTask decodes each asset in the background and wraps the
 * bitmaps, their names and the host listener in an ImageAdapter. onDestroyView detaches and clears
 * that adapter. A task that finishes after the view is gone clears its own adapter.
 */
package com.draratro.picturethis.view.fragment;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draratro.picturethis.BitmapUtils;
import com.draratro.picturethis.ImageAdapter;
import com.draratro.picturethis.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a thumbnail of every picture in the assets folder sony-images/. The host activity must
 * implement Callback.
 */
public class SonyGalleryFragment extends Fragment {

    private static final String SONY_IMAGES = "sony-images";
    /**
     * Number of grid columns.
     */
    private static final int COLUMNS = 3;
    /**
     * Requested thumbnail width and height: a 1600x1200 asset gets sample size 4 (400x300), since
     * 8 would make the height 150, below 200.
     */
    private static final int THUMBNAIL_SIZE = 200;
    private Callback mListener;
    private RecyclerView recyclerView;
    private ImageAdapter imageAdapter;

    public static SonyGalleryFragment newInstance() {
        return new SonyGalleryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sony_gallery, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.sony_gallery);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), COLUMNS));
        view.findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onHomePage();
            }
        });
        // The AssetManager is read now, while attached, so the background work doesn't touch the
        // fragment's context.
        new LoadThumbnailsTask(getContext().getAssets()).execute();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is detached from the grid before it is cleared.
        recyclerView.setAdapter(null);
        recyclerView = null;
        if (imageAdapter != null) {
            imageAdapter.clear();
            imageAdapter = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callback) {
            mListener = (Callback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement SonyGalleryFragment.Callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface Callback {

        /**
         * Called with the file name, inside sony-images/, of the tapped picture.
         */
        void onChosenImage(String imageName);

        void onHomePage();
    }

    /**
     * Decodes a thumbnail of each asset; an asset that can't be decoded is left out.
     */
    private class LoadThumbnailsTask extends AsyncTask<Void, Void, ImageAdapter> {

        private final AssetManager assets;

        LoadThumbnailsTask(AssetManager assets) {
            this.assets = assets;
        }

        @Override
        protected ImageAdapter doInBackground(Void... voids) {
            List<Bitmap> bitmaps = new ArrayList<>();
            List<String> names = new ArrayList<>();
            try {
                // An IOException from listing or opening an asset ends the loop, but thumbnails
                // already decoded are kept; getResizedImage closes each stream.
                for (String name : assets.list(SONY_IMAGES)) {
                    Bitmap bitmap = BitmapUtils.getResizedImage(assets.open(SONY_IMAGES + "/" + name),
                            THUMBNAIL_SIZE, THUMBNAIL_SIZE);
                    // Bitmaps and names are added only together, so the same index refers to the
                    // same picture in both lists.
                    if (bitmap != null) {
                        bitmaps.add(bitmap);
                        names.add(name);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // mListener is read when decoding ends, on the background thread.
            return new ImageAdapter(bitmaps.toArray(new Bitmap[0]), names.toArray(new String[0]), mListener);
        }

        @Override
        protected void onPostExecute(ImageAdapter adapter) {
            // A null grid means the view was destroyed while decoding, so the adapter is cleared
            // instead of shown.
            if (recyclerView == null) {
                adapter.clear();
                return;
            }
            imageAdapter = adapter;
            recyclerView.setAdapter(adapter);
        }
    }
}
