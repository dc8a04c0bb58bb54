package com.draratro.picturethis;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.draratro.picturethis.view.BaseActivity;

import org.robolectric.Robolectric;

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
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
