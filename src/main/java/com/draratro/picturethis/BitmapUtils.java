package com.draratro.picturethis;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes pictures scaled down to about a requested size, so a large photo is never decoded whole.
 */
public class BitmapUtils {

    /**
     * Returns the picture at path decoded with the largest power-of-two sample size that keeps it
     * at least width x height, or null if the file can't be decoded.
     */
    public static Bitmap getResizedImage(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The same for a stream, which is read whole and closed; null if it can't be read or decoded.
     */
    public static Bitmap getResizedImage(InputStream inputStream, int width, int height) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageUtils.copy(inputStream, bytes);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        byte[] data = bytes.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Halves the picture while both sides stay at least the requested ones. A requested side of 0
     * or less asks for no scaling. Example: 4000x3000 for 1000x600 gives 4 (1000x750).
     */
    static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
        int inSampleSize = 1;
        if (width <= 0 || height <= 0) {
            return inSampleSize;
        }
        while (options.outWidth / (inSampleSize * 2) >= width
                && options.outHeight / (inSampleSize * 2) >= height) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
