/*
 * Shows a grid of preloaded bitmaps in a RecyclerView, each paired by index with a URI string, and
 * hands the URI of a tapped item to the gallery fragment's Callback. onCreateViewHolder inflates
 * one item layout per holder; onBindViewHolder fills the holder's image and URI for the position
 * and attaches a click listener. The item count comes from bitmaps, so imagesUri needs at least as
 * many entries. clear frees every bitmap once the grid is done with them.
 */
package com.draratro.picturethis;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.draratro.picturethis.view.fragment.SonyGalleryFragment;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.SonyImageViewHolder> {
    /**
     * Index i here pairs with imagesUri[i]; getItemCount reads this array's length.
     */
    private Bitmap[] bitmaps;
    private String[] imagesUri;
    private SonyGalleryFragment.Callback mListener;

    public ImageAdapter(Bitmap[] bitmaps, String[] imagesUri, SonyGalleryFragment.Callback mListener) {
        this.bitmaps = bitmaps;
        this.imagesUri = imagesUri;
        this.mListener = mListener;
    }

    @Override
    public SonyImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sony_image_item_layout, parent, false);
        return new SonyImageViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(SonyImageViewHolder holder, int position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Alpha 120 of 255 keeps the gray ripple partly see-through over the picture.
            int lightGray = Color.argb(120, 188, 188, 188);
            Drawable image = new BitmapDrawable(Resources.getSystem(), bitmaps[position]);
            // The bitmap is the ripple's content layer and no mask is given, so touches draw the
            // light gray ripple over the picture itself.
            RippleDrawable  rippleDrawable = new RippleDrawable(ColorStateList.valueOf(lightGray), image, null);
            holder.imageView.setImageDrawable(rippleDrawable);
        } else {
            holder.imageView.setImageBitmap(bitmaps[position]);
        }
        // Set on every bind, so a recycled holder always reports the URI of the position it now
        // shows.
        holder.imageUri = imagesUri[position];
        // Each bind installs a new click listener in place of the old one.
        holder.bind(mListener);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they only identify an item while the array order stays the same.
        return position;
    }

    @Override
    public int getItemCount() {
        return bitmaps.length;
    }

    /**
     * Must be the adapter's last use: afterwards bitmaps is null, and both getItemCount and
     * onBindViewHolder read it.
     */
    public void clear() {
        //Destroy and free all bitmaps in list
        for (int i = 0; i < bitmaps.length; i++) {
            bitmaps[i].recycle();
            bitmaps[i] = null;
        }
        bitmaps = null;
    }

    public class SonyImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        String imageUri;

        public SonyImageViewHolder(View itemView) {
            super(itemView);
            this.imageView = (ImageView) itemView.findViewById(R.id.sony_image);
        }

        public void bind(final SonyGalleryFragment.Callback listener) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // imageUri is read at click time, so the value from the latest bind is
                    // reported.
                    listener.onChosenImage(imageUri);
                }
            });
        }
    }
}
