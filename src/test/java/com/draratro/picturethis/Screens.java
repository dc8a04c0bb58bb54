package com.draratro.picturethis;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.draratro.picturethis.view.BaseActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the app as its user would: starts it, finds the current screen, waits for its work. */
public final class Screens {

    private Screens() {
    }

    public static BaseActivity start() {
        return Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    public static Fragment current(BaseActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static void tap(Fragment screen, int id) {
        View view = screen.getView().findViewById(id);
        view.performClick();
        idle();
    }

    /**
     * Taps `id`, whose work runs in the background, and goes back home before that work ends; the
     * first `stepsFirst` rounds of it, each handing on to the next, end before the user leaves.
     */
    public static void leaveWhileWorking(BaseActivity activity, Fragment screen, int id, int stepsFirst) {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        tap(screen, id);
        for (int i = 0; i < stepsFirst; i++) {
            background.runAll();
            idle();
        }
        activity.onBackPressed();
        await(() -> screen.getActivity() == null);
        background.runAll();
        idle();
    }

    /** A photo as the phone's gallery would hold it: a JPEG, red on its left half, blue on its right. */
    public static File photo() throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, 100, 100);
        canvas.drawColor(Color.RED);
        File file = File.createTempFile("gallery", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as background work finishes. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Frames come as the clock moves, so it is moved on with the looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
