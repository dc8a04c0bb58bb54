package com.draratro.picturethis;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Picture files: the app's private ones and the copies it puts in the phone's pictures folder.
 */
public class ImageUtils {

    /**
     * Creates a new, uniquely named JPEG file in the app's own pictures folder.
     */
    public static File createPrivateImageFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir == null) {
            storageDir = context.getFilesDir();
        }
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            throw new IOException("Unable to create " + storageDir);
        }
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }

    /**
     * Copies the picture at path into the app's folder of the phone's public pictures folder,
     * under the same name, and tells the media scanner so galleries show it.
     */
    public static void copyImageToExternalDir(Context context, String path) {
        File source = new File(path);
        File directory = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));
        File copy = new File(directory, source.getName());
        try {
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IOException("Unable to create " + directory);
            }
            copy(new FileInputStream(source), new FileOutputStream(copy));
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(copy)));
        } catch (IOException e) {
            Log.e("ImageUtils", "Unable to copy " + path + ": " + e.getMessage());
        }
    }

    /**
     * Copies the whole stream and closes both.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Walks the hierarchy depth-first and clears every background's callback, then empties each
     * group but AdapterViews, whose removeAllViews throws.
     */
    public static void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
}
