/*
 * Stand-in for Fabric's SDK entry point (io.fabric.sdk.android.Fabric), which no registry serves.
 * It is not the crash-reporting service: with() only starts the kits it is handed, here the
 * Crashlytics stand-in, so the app's own start-up code runs unchanged.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    private static Fabric singleton;

    private final Context context;

    private Fabric(Context context) {
        this.context = context;
    }

    public static Fabric with(Context context, Crashlytics... kits) {
        if (singleton == null) {
            singleton = new Fabric(context.getApplicationContext());
        }
        for (Crashlytics kit : kits) {
            kit.start(singleton.context);
        }
        return singleton;
    }
}
