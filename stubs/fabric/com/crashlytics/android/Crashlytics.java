/*
 * Stand-in for the Crashlytics kit, which no registry serves. Instead of sending crash reports to
 * Crashlytics' servers it logs each uncaught exception under the tag "Crashlytics" and then hands
 * it on to the handler that was there before, so the app still crashes as it would.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    private static boolean started;

    public void start(Context context) {
        if (started) {
            return;
        }
        started = true;
        final String app = context.getPackageName();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Log.e("Crashlytics", "Crash in " + app + " on thread " + thread.getName(), throwable);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
