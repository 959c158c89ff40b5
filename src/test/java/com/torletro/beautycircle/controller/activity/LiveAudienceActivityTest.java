package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.utility.LiveIntentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ycl.daltarex.model.Live;

@RunWith(RobolectricTestRunner.class)
public class LiveAudienceActivityTest {

    /**
     * A started show opens its live room; with the social server unreachable the room's panel stays
     * empty, since the player is built only once the server's endpoints are loaded.
     */
    @Test
    public void liveRoomWaitsForTheServer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Live.GetLiveInfoResponse show = new Live.GetLiveInfoResponse();
        show.liveId = 8L;
        show.status = "Started";
        show.pullUrl = "file:///nonexistent/live.m3u8";
        LiveIntentUtils.liveIntentBuilder(caller).setLiveInfo(show).launch();
        Intent intent = shadowOf(caller).getNextStartedActivity();
        LiveAudienceActivity room = Robolectric.buildActivity(LiveAudienceActivity.class, intent).setup().get();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        ViewGroup panel = room.findViewById(R.id.draggable_panel_container);
        assertTrue(panel.isShown());
        assertEquals(0, panel.getChildCount());
    }
}
