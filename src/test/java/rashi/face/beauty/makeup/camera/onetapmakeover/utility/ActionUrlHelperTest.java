/*
 * Exercises ActionUrlHelper over the life of a link. A web URI is wrapped as an action URI, and
 * action URLs are recognised and launched from an Activity. Links with a newer version, or with no
 * screen that handles them, are rejected. A pick-photo link is rewritten into a makeup-cam link,
 * and query parameters are appended. Started activities are read back from the Robolectric shadow
 * of a plain Activity.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.unit.IntentUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LiveCameraActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActionUrlHelperTest {

    /** A web link is wrapped into an open-URL action, and opening that action views the web page. */
    @Test
    public void wrappedWebLinkOpensThePage() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The web URI already has two query parameters, and both must come back unchanged when the
        // action is opened.
        Uri action = ActionUrlHelper.toActionUri(Uri.parse("https://shop.example/p?id=1&c=2"));
        assertTrue(ActionUrlHelper.isActionUrl(action.toString()));
        assertTrue(IntentUtils.isValidIntent(new Intent(Intent.ACTION_VIEW, action), "test"));

        // A SourceType parameter is appended to the action URL before launch, yet the page that
        // starts still gets the original web address without it.
        ActionUrlHelper.startActivityByActionUrl(ActionUrlHelper.appendQuery(action.toString(), "SourceType=test"), activity, new Intent());

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://shop.example/p?id=1&c=2", started.getDataString());
    }

    /** A link made for a newer makeup version asks for an upgrade; one no screen takes is not found. */
    @Test
    public void newerOrUnhandledLinksFail() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        try {
            // A version of 2.0 leads to IllegalVersionException before anything is started.
            ActionUrlHelper.startActivityByActionUrl("ymk://action_getShareLook/?version=2.0&guid=g", activity, new Intent());
            fail();
        } catch (ActionUrlHelper.IllegalVersionException expected) {
        }
        try {
            // The same link at version 1.0 does not fail on its version, but no activity resolves
            // it, so ActivityNotFoundException is thrown.
            ActionUrlHelper.startActivityByActionUrl("ymk://action_getShareLook/?version=1.0&guid=g", activity, new Intent());
            fail();
        } catch (ActivityNotFoundException expected) {
        }
        // Neither failed call left a started activity behind.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(IntentUtils.isValidIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/")), "test"));
    }

    /** A pick-photo link chosen for the camera goes to the screen that takes makeup-cam links, with the caller's extras. */
    @Test
    public void takePhotoRoutesToTheMakeupCamScreen() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ComponentName camera = new ComponentName(activity.getPackageName(), LiveCameraActivity.class.getName());

        // The pickphoto path becomes action_makeupcam with the same makeup type and query, and the
        // SourceType extra on the given intent is carried over.
        ActionUrlHelper.launchTakePhoto(activity, Uri.parse("ymk://action/pickphoto/lipstick?PaletteGuid=p1"),
                new Intent().putExtra("SourceType", "banner"));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("ymk://action_makeupcam/lipstick?PaletteGuid=p1", started.getDataString());
        assertEquals(camera, started.getComponent());
        assertEquals("banner", started.getStringExtra("SourceType"));
        assertEquals(ActionUrlHelper.ActionType.CAMERA, ActionUrlHelper.parseActionType(started.getDataString()));
        // Text that is not a link gives PARSE_FAILED instead of an exception.
        assertEquals(ActionUrlHelper.ActionType.PARSE_FAILED, ActionUrlHelper.parseActionType("not a link"));
    }

    @Test
    public void appendQueryKeepsFragmentAndSeparators() {
        // The new parameter goes after the existing query with "&" and before the "#f" fragment.
        assertEquals("a://b/c?x=1&y=2#f", ActionUrlHelper.appendQuery("a://b/c?x=1#f", "y=2"));
        // A "?" followed by nothing takes the parameter with no "&". A URL with no "?" has one
        // added.
        assertEquals("a://b/c?y=2", ActionUrlHelper.appendQuery("a://b/c?", "y=2"));
        assertEquals("a://b/c?y=2", ActionUrlHelper.appendQuery("a://b/c", "y=2"));
    }
}
