/*
 * Builds an Event.BeautyBuzzInfo by hand and starts it through Intents.startEventActivity from a
 * plain activity. It then builds BeautyBuzzActivity from the captured intent and reads the URL its
 * webView last loaded.
 */
package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeautyBuzzActivityTest {

    /** A beauty buzz opened from its list shows the event's page in the web viewer. */
    @Test
    public void buzzPageLoadsTheEventsRedirectUrl() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Event.BeautyBuzzInfo buzz = new Event.BeautyBuzzInfo();
        buzz.id = 7L;
        buzz.description = "Spring looks";
        buzz.redirectUrl = Uri.parse("https://example.com/buzz/7");

        // Because the intent comes from the app's own helper, the test covers how the buzz fields
        // are packed into the intent as well as how the page reads them.
        Intents.startEventActivity(caller, buzz, null, false);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        BeautyBuzzActivity page = Robolectric.buildActivity(BeautyBuzzActivity.class, intent).setup().get();

        // The web view is expected to load redirectUrl unchanged, with nothing added or rewritten.
        assertEquals("https://example.com/buzz/7", shadowOf(page.webView).getLastLoadedUrl());
    }
}
