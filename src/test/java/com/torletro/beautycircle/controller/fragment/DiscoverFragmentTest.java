package com.torletro.beautycircle.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DiscoverFragmentTest {

    /**
     * The feed tab, shown as the launcher shows it (the home fragment class, then selectPage), opens
     * on its trending list and, with no server, says the network failed.
     */
    @Test
    public void feedWithoutServerSaysNetworkError() throws Exception {
        BaseArcMenuActivity host = Robolectric.buildActivity(BaseArcMenuActivity.class).setup().get();
        FrameLayout page = new FrameLayout(host);
        page.setId(R.id.fragment_main_panel);
        host.setContentView(page);
        DiscoverFragment feed = (DiscoverFragment) com.torletro.beautycircle.BcLib.getHomeFragmentClass().newInstance();
        host.getSupportFragmentManager().beginTransaction().add(R.id.fragment_main_panel, feed).commitNow();
        feed.selectPage(MainActivity.TabPage.DISCOVERY.getIndex());
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        assertTrue(host.findViewById(R.id.bc_list_view).isShown());
        assertTrue(host.findViewById(R.id.bc_home_trending_text).isShown());
        assertEquals(host.getString(R.string.bc_error_network_error), ShadowToast.getTextOfLatestToast());
    }
}
