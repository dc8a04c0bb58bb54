/*
 * Robolectric tests of launch and navigation in BaseActivity. Each test builds the activity with
 * Screens.start and reads the fragment in its container with Screens.current. It then checks the
 * intents the activity started, the toast it showed and whether it is finishing. Where no button
 * is tapped, the activity's own handlers, such as onOpenSonyGallery and onBackPressed, are called
 * directly.
 */
package com.draratro.picturethis;

import static com.draratro.picturethis.Screens.current;
import static com.draratro.picturethis.Screens.start;
import static com.draratro.picturethis.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.draratro.picturethis.view.BaseActivity;
import com.draratro.picturethis.view.TutorialActivity;
import com.draratro.picturethis.view.fragment.IntroFragment;
import com.draratro.picturethis.view.fragment.SonyGalleryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startShowsIntroAndTutorialOnFirstLaunchOnly() {
        // The first start in a test is a first launch, so it queues the tutorial intent; the
        // second start in the same test is expected to queue none.
        BaseActivity first = start();
        assertTrue(current(first) instanceof IntroFragment);
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        BaseActivity second = start();
        assertTrue(current(second) instanceof IntroFragment);
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void tutorialOpensFromIntroAndCloses() {
        BaseActivity activity = start();
        // Pops the tutorial intent of the first launch, so the next pop is the one the tap starts.
        shadowOf(activity).getNextStartedActivity();
        tap(current(activity), R.id.open_tutorial);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());

        // The tutorial is built from the captured intent, as the system would launch it.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        tutorial.findViewById(R.id.close_tutorial).performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void backWarnsThenQuitsOnIntroAndReturnsToIntroElsewhere() {
        BaseActivity activity = start();
        activity.onOpenSonyGallery();
        assertTrue(current(activity) instanceof SonyGalleryFragment);
        // Back from the gallery returns to the intro without finishing. Only on the intro does
        // Back first warn with a toast, and it quits on the second press.
        activity.onBackPressed();
        assertTrue(current(activity) instanceof IntroFragment);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertEquals("Press Back again to quit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
