package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EventPostsActivityTest {

    /** An event page with no server reachable ends on the list's empty view saying the network is off. */
    @Test
    public void eventPageWithoutServerShowsNetworkOff() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Intents.openEventPage(caller, 5L, "en_US", false, "banner", null, "5", "contest");
        Intent intent = shadowOf(caller).getNextStartedActivity();
        EventPostsActivity page = Robolectric.buildActivity(EventPostsActivity.class, intent).setup().get();

        View empty = page.findViewById(R.id.empty_layout);
        for (int i = 0; i < 200 && empty.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(page.getString(R.string.bc_error_network_off), ((TextView) ((ViewGroup) empty).getChildAt(0)).getText().toString());
    }
}
