/*
 * Starts the for-result splash screen with no intent and waits up to 250 rounds of 20 ms (5 s) for
 * it to finish on its own. It then checks that the screen set RESULT_OK and started no other
 * activity.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityForResultTest {

    /** Once the app is set up it answers OK to its caller instead of going on to the launcher. */
    @Test
    public void answersOkWhenSetUp() throws Exception {
        SplashActivityForResult splash = Robolectric.buildActivity(SplashActivityForResult.class).setup().get();
        for (int i = 0; i < 250 && !splash.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
        // A null next-started intent means the splash went back to its caller without launching
        // anything.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
