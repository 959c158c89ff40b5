package com.torletro.beautycircle.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.PfSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

@RunWith(RobolectricTestRunner.class)
public class PfPageSearchFragmentTest {

    /** The bottom bar's Search tab shows the search page, whose search button opens the post search. */
    @Test
    public void searchTabOpensPostSearch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        launcher.findViewById(R.id.bottom_bar_tab_search).performClick();
        ShadowLooper.idleMainLooper();

        View page = launcher.findViewById(R.id.searchPageContainer);
        assertTrue(page.isShown());
        page.findViewById(R.id.search_top_button).performClick();
        Intent search = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PfSearchActivity.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getBooleanExtra("IsTag", false));
    }
}
