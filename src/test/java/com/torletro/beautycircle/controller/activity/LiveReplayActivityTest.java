package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.utility.LiveIntentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;

import daltarex.DaltaRex;
import ycl.daltarex.model.Live;
import ycl.daltarex.server.LiveShowServer;

@RunWith(RobolectricTestRunner.class)
public class LiveReplayActivityTest {

    /**
     * An ended show's replay opens on its player area, its messages list and its host's name. The
     * replay comes from a local socket that never answers, so the player stays buffering (a failing
     * source would make it retry without end). Paused, it ends the watch.
     */
    @Test
    public void replayShowsPlayerAndMessages() throws Exception {
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        LiveShowServer live = new LiveShowServer();
        DaltaRex.setUserToken(live.getInitUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Live.GetLiveInfoResponse show = new Live.GetLiveInfoResponse();
        show.liveId = 7L;
        show.status = "Ended";
        show.hostName = "Ann";
        show.replayUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/replay.mp4";
        LiveIntentUtils.replayIntentBuilder(caller).setLiveInfo(show).launch();
        Intent intent = shadowOf(caller).getNextStartedActivity();
        ActivityController<LiveReplayActivity> controller = Robolectric.buildActivity(LiveReplayActivity.class, intent).setup();
        LiveReplayActivity replay = controller.get();
        ShadowLooper.idleMainLooper();

        assertTrue(replay.findViewById(R.id.video_frame).isShown());
        assertTrue(replay.findViewById(R.id.chat_window_recycler).isShown());
        assertEquals("Ann", ((TextView) replay.findViewById(R.id.broadcaster_title)).getText().toString());
        // Shown, the replay counts its viewer (the start of its watch-time reports).
        for (int i = 0; i < 100 && live.getReplayViewers(7L) == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, live.getReplayViewers(7L));
        // Off screen, the replay reports the end of the watch (the viewer leaves).
        controller.pause();
        for (int i = 0; i < 100 && live.getReplayViewers(7L) == 1; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(0, live.getReplayViewers(7L));
        controller.stop().destroy();
        silent.close();
        live.stop();
        DaltaRex.setUserToken(null);
    }
}
