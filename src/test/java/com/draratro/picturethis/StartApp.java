/*
 * Launches the app against two local servers and saves a picture of its opening screen. Both
 * servers are opened in try-with-resources before the activity is built, so the app's first
 * requests already go to loopback, and both close when the test ends, pass or fail.
 */
package com.draratro.picturethis;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.draratro.picturethis.view.BaseActivity;
import com.draratro.picturethis.view.fragment.IntroFragment;
import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.FacebookServer;
import standin.TwitterServer;

/**
 * The app's start here: `mvn -q test -Dtest=StartApp` starts the stand-ins of stubs/, launches
 * BaseActivity from the launcher intent in Robolectric and saves its first screen as
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // start() sets twitter4j's System properties, so it must run before the activity is built;
        // the consumer key must match the one the app sends, or request_token answers 401.
        try (TwitterServer twitter = TwitterServer.start(app.getString(R.string.twitter_consumer_key),
                app.getString(R.string.twitter_callback_url));
             FacebookServer facebook = FacebookServer.start(new File(System.getProperty("standin.keystore")),
                     "standin".toCharArray())) {
            FacebookSdk.setFacebookDomain("localhost:" + facebook.port());
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // setup() takes the activity through create, start, resume and visible, so the first
            // fragment is attached by the time it is checked.
            BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, launch).setup().get();
            assertTrue(Screens.current(activity) instanceof IntroFragment);

            View screen = activity.getWindow().getDecorView();
            // With native graphics mode, draw() paints real pixels into this ARGB bitmap, which is
            // sized from the laid-out window.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            File file = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved the first screen to " + file.getAbsolutePath());
        }
    }
}
