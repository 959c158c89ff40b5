package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.utility.LiveIntentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
