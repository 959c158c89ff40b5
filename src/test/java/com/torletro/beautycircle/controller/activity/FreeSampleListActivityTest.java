/*
 * Starts a BeautyCircleServer on the production init URL from resources and adds one brand event.
 * It opens the free sample list through Intents from a plain activity, then polls the view tree
 * until the event's sample count and the ongoing label show. The finally block stops the server
 * and resets NetworkService.initResponse, whatever the outcome.
 */
package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.server.BeautyCircleServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FreeSampleListActivityTest {

    /** The free samples list shows the server's free sample event, with how many samples it gives. */
    @Test
    public void freeSampleListShowsTheServersEvents() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        BeautyCircleServer server = new BeautyCircleServer(caller.getString(R.string.bc_server_production_init_url));
        try {
            long now = System.currentTimeMillis();
            // The event starts one minute before now and ends one day after (86 400 000 ms), so it
            // is current. The 50 is the sample count that the list shows as "50 samples".
            server.addBrandEvent("event", 50, now - 60_000L, now + 86_400_000L);
            // Clearing the static init response here and again in finally keeps init data from
            // carrying over between tests.
            NetworkService.initResponse = null;

            Intents.openEventList(caller, Intents.EventListType.FREE_SAMPLE, false, null, false);
            Intent intent = shadowOf(caller).getNextStartedActivity();
            FreeSampleListActivity list = Robolectric.buildActivity(FreeSampleListActivity.class, intent).setup().get();

            View root = list.getWindow().getDecorView();
            // Polls up to 250 rounds of 20 ms, sleeping for background work and advancing the main
            // looper by the same amount each round.
            for (int i = 0; i < 250 && !shows(root, "50 samples"); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertTrue(shows(root, "50 samples"));
            assertTrue(shows(root, list.getString(R.string.bc_free_sample_ongoing)));
        } finally {
            server.stop();
            NetworkService.initResponse = null;
        }
    }

    /**
     * Searches the tree depth-first for a shown TextView whose whole text equals the given string;
     * partial matches and hidden views don't count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
