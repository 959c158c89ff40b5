package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.renvivel.model.Model;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.network.Key;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.server.BeautyCircleServer;
import com.torletro.beautycircle.utility.LiveConst;
import com.torletro.beautycircle.utility.LiveIntentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import daltarex.DaltaRex;
import ycl.daltarex.server.LiveShowServer;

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

    /**
     * With the live service up, the wall shows the show on air, the schedule today's show and the
     * past streams the show that has ended.
     */
    @Test
    public void listsShowTheServiceShows() throws Exception {
        LiveShowServer live = new LiveShowServer();
        live.addLive(1L, "Ann", "On air");
        live.addLive(2L, "Bea", "Yesterday");
        live.endLive(2L, "http://127.0.0.1:1/replay.m3u8");
        DaltaRex.setUserToken(live.getInitUrl());
        try {
            assertTrue(titles(null, R.id.live_epg_recyclerview, R.id.live_video_wall_item_title).contains("On air"));
            assertEquals(List.of("On air"), titles(LiveConst.LiveEpgMode.Epg, R.id.live_epg_recyclerview, R.id.program_title));
            assertEquals(List.of("Yesterday"), titles(LiveConst.LiveEpgMode.PastStreaming, R.id.past_streaming_vertical_recyclerview, R.id.program_title));
        } finally {
            live.stop();
            DaltaRex.setUserToken(null);
        }
    }

    /** The schedule's top banner shows the image the live service's init names for it. */
    @Test
    public void scheduleShowsTheServiceBanner() throws Exception {
        LiveShowServer live = new LiveShowServer();
        BeautyCircleServer social = new BeautyCircleServer("http://127.0.0.1:0/api/v7.7/init.action");
        Uri image = Uri.parse("http://127.0.0.1:1/schedule-top.png");
        live.addLive(1L, "Ann", "On air");
        live.addBanner("scheduleTopImg", image.toString());
        DaltaRex.setUserToken(live.getInitUrl());
        try (InputStream in = new URL(social.getInitUrl()).openStream()) {
            NetworkService.initResponse = Model.fromJson(Key.Init.Response.class, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            LiveIntentUtils.openEpg(caller, LiveConst.LiveEpgMode.Epg);
            LiveEpgActivity programme = Robolectric.buildActivity(LiveEpgActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
            for (int i = 0; i < 200 && (programme.findViewById(R.id.live_epg_banner_image) == null
                    || ShadowLog.getLogsForTag("ImageView").isEmpty()); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
                View list = programme.findViewById(R.id.live_epg_recyclerview);
                if (list == null) {
                    continue;
                }
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 2000);
            }

            // The image view is given the banner's URL (a plain image view cannot fetch it: it says so).
            assertTrue(ShadowLog.getLogsForTag("ImageView").get(0).msg.endsWith(image.toString()));
        } finally {
            live.stop();
            social.stop();
            NetworkService.initResponse = null;
            DaltaRex.setUserToken(null);
        }
    }

    /** A past stream's row opens its replay post (served by the social service). */
    @Test
    public void pastStreamOpensItsReplayPost() throws Exception {
        LiveShowServer live = new LiveShowServer();
        BeautyCircleServer social = new BeautyCircleServer("http://127.0.0.1:0/api/v7.7/init.action");
        long postId = social.addPost(5L, "Yesterday's replay");
        live.addLive(2L, "Bea", "Yesterday");
        live.endLive(2L, "http://127.0.0.1:1/replay.m3u8", postId);
        DaltaRex.setUserToken(live.getInitUrl());
        try (InputStream in = new URL(social.getInitUrl()).openStream()) {
            NetworkService.initResponse = Model.fromJson(Key.Init.Response.class, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            LiveIntentUtils.openEpg(caller, LiveConst.LiveEpgMode.PastStreaming);
            LiveEpgActivity programme = Robolectric.buildActivity(LiveEpgActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
            RecyclerView list = null;
            for (int i = 0; i < 200 && (list == null || list.getChildCount() == 0); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
                list = programme.findViewById(R.id.past_streaming_vertical_recyclerview);
                if (list != null) {
                    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
                    list.layout(0, 0, 1080, 2000);
                }
            }
            list.getChildAt(0).performClick();
            Intent post = null;
            for (int i = 0; i < 200 && (post = shadowOf(programme).getNextStartedActivity()) == null; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }

            assertEquals(postId, post.getLongExtra("PostId", 0));
        } finally {
            live.stop();
            social.stop();
            NetworkService.initResponse = null;
            DaltaRex.setUserToken(null);
        }
    }

    /**
     * Opens the screen in the mode and gives the texts of the titleId views in the rows of its
     * list, laid out in full; the screen is closed then (the wall's show plays in its row).
     */
    private static List<String> titles(LiveConst.LiveEpgMode mode, int listId, int titleId) throws InterruptedException {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        LiveIntentUtils.openEpg(caller, mode);
        ActivityController<LiveEpgActivity> screen = Robolectric.buildActivity(LiveEpgActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        RecyclerView list = screen.get().findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(titleId);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        screen.pause().stop().destroy();
        return titles;
    }
}
