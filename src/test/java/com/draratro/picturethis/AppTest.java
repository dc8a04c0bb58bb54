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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startShowsIntroAndTutorialOnFirstLaunchOnly() {
        BaseActivity first = start();
        assertTrue(current(first) instanceof IntroFragment);
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        BaseActivity second = start();
        assertTrue(current(second) instanceof IntroFragment);
        assertNull(shadowOf(second).getNextStartedActivity());
    }
}
