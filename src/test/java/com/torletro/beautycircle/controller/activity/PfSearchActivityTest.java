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
public class PfSearchActivityTest {

    /** A search with no server reachable ends on the list's empty view saying the network is off. */
    @Test
    public void searchWithoutServerShowsNetworkOff() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Intents.startSearchActivity(caller, false, "lipstick", false, "search");
        Intent intent = shadowOf(caller).getNextStartedActivity();
        PfSearchActivity search = Robolectric.buildActivity(PfSearchActivity.class, intent).setup().get();

        View empty = search.findViewById(R.id.empty_layout);
        for (int i = 0; i < 200 && empty.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(search.getString(R.string.bc_error_network_off), ((TextView) ((ViewGroup) empty).getChildAt(0)).getText().toString());
    }
}
