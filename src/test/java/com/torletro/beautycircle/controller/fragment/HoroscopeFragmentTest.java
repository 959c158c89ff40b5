/*
 * Opens the horoscope page through its link and checks what it lists. Each test runs against a
 * local BeautyCircleServer at the production init URL and stops it afterwards. open() resolves the
 * link with helpers from LiveAudienceShowTest, asserts that the next started screen is
 * FreeSampleListActivity, and sets that screen up. The tests then poll, sleeping and advancing the
 * main looper's clock, until shows() finds the expected text in the window's view tree. The second
 * test adds twelve posts as a monthly horoscope and opens the page on one sign. It expects the
 * current month's abbreviation, a single listed post, and a tap that starts a screen carrying that
 * sign's post id.
 */
package com.torletro.beautycircle.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.controller.activity.FreeSampleListActivity;
import com.torletro.beautycircle.controller.activity.LiveAudienceShowTest;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.server.BeautyCircleServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HoroscopeFragmentTest {

    /** The horoscope page opens on its looks, listing the looks posted under the horoscope. */
    @Test
    public void horoscopeShowsTheLooks() throws Exception {
        BeautyCircleServer server = new BeautyCircleServer(
                org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.bc_server_production_init_url));
        try {
            server.addHoroscopeLook("Starry eyes", 5L);

            FreeSampleListActivity list = open("ybc://horoscope");

            View root = list.getWindow().getDecorView();
            // Up to 250 rounds of 20 ms, each also moving the looper clock 20 ms so that delayed
            // messages get run.
            for (int i = 0; i < 250 && !shows(root, "Starry eyes"); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertTrue(shows(root, "Starry eyes"));
        } finally {
            server.stop();
            NetworkService.initResponse = null;
        }
    }

    /** Opened on a sign (as a link opens it), the fortune tab lists this month's horoscope post of that sign; a tap opens it. */
    @Test
    public void fortuneShowsTheSignsMonthlyPost() throws Exception {
        BeautyCircleServer server = new BeautyCircleServer(
                org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.bc_server_production_init_url));
        try {
            // One post per sign, twelve in all, passed to addHoroscope in this order, so the sign
            // opened later is checked by its index in this array.
            Long[] signs = new Long[12];
            for (int i = 0; i < signs.length; i++) {
                signs[i] = server.addPost(8L, "Sign " + i);
            }
            // Starts one second before now, so the horoscope is already under way when the page
            // loads.
            server.addHoroscope("Monthly", System.currentTimeMillis() - 1000, signs);
            FreeSampleListActivity list = open("ybc://horoscope?sign=leo");

            // The month as the page is expected to show it: the US-locale three-letter
            // abbreviation in upper case, for example MAR in March.
            String month = new SimpleDateFormat("MMM", Locale.US).format(new Date()).toUpperCase(Locale.US);
            View root = list.getWindow().getDecorView();
            for (int i = 0; i < 250 && !shows(root, month); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertTrue(shows(root, month));
            RecyclerView posts = list.findViewById(R.id.bc_list_view);
            // Only the chosen sign's post is listed, although twelve were added.
            assertEquals(1, posts.getAdapter().getItemCount());
            posts.getChildAt(0).performClick();
            // Leo is the seventh sign from Aquarius on
            assertEquals((long) signs[6], shadowOf(list).getNextStartedActivity().getLongExtra("PostId", 0));
        } finally {
            server.stop();
            NetworkService.initResponse = null;
        }
    }

    /** The horoscope page as its link opens it. */
    private static FreeSampleListActivity open(String link) throws Exception {
        // follow() and next() come from another test class; setPackage keeps the link's resolution
        // to the app's own package.
        Intent page = LiveAudienceShowTest.next(LiveAudienceShowTest.follow(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setPackage(org.robolectric.RuntimeEnvironment.getApplication().getPackageName())));
        assertEquals(FreeSampleListActivity.class.getName(), page.getComponent().getClassName());
        return Robolectric.buildActivity(FreeSampleListActivity.class, page).setup().get();
    }

    /**
     * Depth-first search of the view tree for a shown TextView whose whole text equals the given
     * text; a partial match or a hidden view does not count.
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
