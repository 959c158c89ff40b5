/*
 * Checks the three ways ActivityHelper opens a page: the web viewer, the single-top web viewer
 * with a back intent, and an outside browser.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivityHelperTest {

    @Test
    public void openUrlShowsThePageInTheWebViewerOrABrowser() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(activity);

        ActivityHelper.openUrl(activity, "https://example.test/store");
        // getNextStartedActivity returns started intents in order and consumes each one, so every
        // check reads the intent from the call just before it.
        Intent viewer = shadow.getNextStartedActivity();
        assertEquals(ActivityHelper.WEB_VIEWER_CLASS_NAME, viewer.getComponent().getClassName());
        assertEquals("https://example.test/store", viewer.getStringExtra("RedirectUrl"));
        // The default passed is true, so reading false proves the extra was explicitly set to
        // false rather than left out.
        assertFalse(viewer.getBooleanExtra("HideTopBar", true));

        Intent back = new Intent("back");
        ActivityHelper.openWebView(activity, "https://example.test/menu", "Menu", "", true, "", back, true, 0L);
        Intent singleTop = shadow.getNextStartedActivity();
        assertEquals(ActivityHelper.SINGLE_TOP_WEB_VIEWER_CLASS_NAME, singleTop.getComponent().getClassName());
        assertEquals("Menu", singleTop.getStringExtra("Title"));
        // The back intent travels as a parcelable extra under a key read from a string resource;
        // its action shows it is the same intent that was passed in.
        assertEquals("back", ((Intent) singleTop.getParcelableExtra(activity.getString(R.string.BACK_TARGET_INTENT))).getAction());

        ActivityHelper.openUrl(activity, "https://example.test/contact", true);
        Intent browser = shadow.getNextStartedActivity();
        // With the extra true argument, openUrl starts an implicit ACTION_VIEW with no component,
        // leaving the choice of app to the system.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.test/contact", browser.getDataString());
        assertSame(null, browser.getComponent());
    }
}
