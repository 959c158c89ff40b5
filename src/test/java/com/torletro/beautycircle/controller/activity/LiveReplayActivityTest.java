package com.torletro.beautycircle.controller.activity;

import static com.torletro.beautycircle.controller.activity.LiveAudienceShowTest.idleUntil;
import static com.torletro.beautycircle.controller.activity.LiveAudienceShowTest.launch;
import static com.torletro.beautycircle.controller.activity.LiveAudienceShowTest.startedBy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.torletro.beautycircle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;

@RunWith(RobolectricTestRunner.class)
public class LiveReplayActivityTest {

    /**
     * Signed in, an ended show, opened by its id on the live test panel (the one screen that opens replays),
     * opens its replay on its player area, its messages list and its host's name. The replay comes
     * from a local socket that never answers, so the player stays buffering (a failing source would
     * make it retry without end). Shown, it counts its viewer; paused, it ends the watch.
     */
    @Test
    public void replayShowsPlayerAndMessages() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (StandIns standIns = new StandIns(); ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            standIns.live.addLive(7L, "Ann", "Spring looks");
            standIns.live.endLive(7L, "http://127.0.0.1:" + silent.getLocalPort() + "/replay.mp4");
            standIns.social.addAccount("zoe@example.com", "secret1", 12L, "Zoe");
            assertTrue(AppSignIn.logIn(launch(), "zoe@example.com", "secret1"));
            LiveTestActivity panel = Robolectric.buildActivity(LiveTestActivity.class).setup().get();
            panel.findViewById(R.id.test_fullscreen).performClick();
            Dialog askId = ShadowDialog.getLatestDialog();
            ((EditText) askId.findViewById(R.id.inputEditText)).setText("7");
            Intent intent = startedBy(panel, () -> askId.findViewById(R.id.MessageDialogButton2).performClick());
            assertEquals(LiveReplayActivity.class.getName(), intent.getComponent().getClassName());
            ActivityController<LiveReplayActivity> controller = Robolectric.buildActivity(LiveReplayActivity.class, intent).setup();
            LiveReplayActivity replay = controller.get();
            idleUntil(() -> standIns.live.getReplayViewers(7L) == 1);

            assertTrue(replay.findViewById(R.id.video_frame).isShown());
            assertTrue(replay.findViewById(R.id.chat_window_recycler).isShown());
            assertEquals("Ann", ((TextView) replay.findViewById(R.id.broadcaster_title)).getText().toString());
            assertEquals(1, standIns.live.getReplayViewers(7L));
            // Off screen, the replay reports the end of the watch (the viewer leaves).
            controller.pause();
            idleUntil(() -> standIns.live.getReplayViewers(7L) == 0);
            assertEquals(0, standIns.live.getReplayViewers(7L));
            controller.stop().destroy();
        }
    }
}
