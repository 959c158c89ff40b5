package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.utility.LiveConst;
import com.torletro.beautycircle.utility.LiveIntentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveEpgActivityTest {

    /** The live show programme opens on the video wall; its back button leaves it. */
    @Test
    public void programmeShowsTheWallAndGoesBack() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        LiveIntentUtils.openEpg(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        LiveEpgActivity programme = Robolectric.buildActivity(LiveEpgActivity.class, intent).setup().get();

        assertTrue(programme.findViewById(R.id.live_epg_recyclerview).isShown());
        programme.findViewById(R.id.live_epg_topbar_back).performClick();
        assertTrue(programme.isFinishing());
    }

    /** The day's schedule cannot be fetched with no server: the screen says the network failed. */
    @Test
    public void scheduleWithoutServerSaysNetworkError() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        LiveIntentUtils.openEpg(caller, LiveConst.LiveEpgMode.Epg);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        LiveEpgActivity programme = Robolectric.buildActivity(LiveEpgActivity.class, intent).setup().get();
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(programme.getString(R.string.bc_error_network_error), ShadowToast.getTextOfLatestToast());
    }
}
