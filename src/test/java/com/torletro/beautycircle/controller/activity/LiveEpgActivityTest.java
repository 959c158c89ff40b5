package com.torletro.beautycircle.controller.activity;

import static com.torletro.beautycircle.controller.activity.LiveAudienceShowTest.follow;
import static com.torletro.beautycircle.controller.activity.LiveAudienceShowTest.idleUntil;
import static com.torletro.beautycircle.controller.activity.LiveAudienceShowTest.launch;
import static com.torletro.beautycircle.controller.activity.LiveAudienceShowTest.next;
import static com.torletro.beautycircle.controller.activity.LiveAudienceShowTest.openShow;
import static com.torletro.beautycircle.controller.activity.LiveAudienceShowTest.startedBy;
import static com.torletro.beautycircle.controller.activity.LiveAudienceShowTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.LiveAudienceShowTest.StreamAddress;
import com.torletro.beautycircle.utility.LiveConst;
import com.torletro.beautycircle.utility.LiveIntentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;

/** The live schedule (its link, ybc://liveepg) and the video wall, with the live service the app's init names. */
@RunWith(RobolectricTestRunner.class)
public class LiveEpgActivityTest {

    /**
     * Closing a show's room (opened by its link) opens the video wall, which plays the shows on air
     * (its preview counts a viewer); its back button leaves it. Closed, neither counts the viewer any
     * more, and when the stream's address stops no player retries it.
     */
    @Test
    public void closingARoomOpensTheVideoWall() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (StandIns standIns = new StandIns(); StreamAddress stream = new StreamAddress()) {
            standIns.live.addLive(1L, "Ann", "On air");
            standIns.live.setPullUrl(1L, stream.url("/live.m3u8"));
            launch();
            ActivityController<LiveAudienceActivity> room = openShow(1L);
            idleUntil(() -> standIns.live.getViewers(1L) == 1);
            Intent wall = startedBy(room.get(), () -> room.get().findViewById(R.id.live_close_container).performClick());
            room.pause().stop().destroy();
            assertEquals(LiveEpgActivity.class.getName(), wall.getComponent().getClassName());
            idleUntil(() -> standIns.live.getViewers(1L) == 0);
            ActivityController<LiveEpgActivity> screen = Robolectric.buildActivity(LiveEpgActivity.class, wall).setup();

            List<String> titles = new ArrayList<>();
            idleUntil(() -> titles(screen.get(), R.id.live_epg_recyclerview, R.id.live_video_wall_item_title, titles).contains("On air")
                    && standIns.live.getViewers(1L) == 1);
            assertTrue(titles.contains("On air"));
            assertEquals(1, standIns.live.getViewers(1L));
            // its back button leaves it
            screen.get().findViewById(R.id.live_epg_topbar_back).performClick();
            assertTrue(screen.get().isFinishing());
            screen.pause().stop().destroy();
            idleUntil(() -> standIns.live.getViewers(1L) == 0);
            assertEquals(0, standIns.live.getViewers(1L));
            assertEquals(0, stream.stopAndCount());
        }
    }

    /** The schedule (its link) lists today's show on air under the top banner image that the live service's init names for it. */
    @Test
    public void theScheduleShowsTheServiceBanner() throws Exception {
        try (StandIns standIns = new StandIns()) {
            String image = "http://127.0.0.1:1/schedule-top.png";
            standIns.live.addLive(1L, "Ann", "On air");
            standIns.live.addBanner("scheduleTopImg", image);
            LiveEpgActivity schedule = openSchedule();
            List<String> titles = new ArrayList<>();
            idleUntil(() -> titles(schedule, R.id.live_epg_recyclerview, R.id.program_title, titles).contains("On air")
                    && !ShadowLog.getLogsForTag("ImageView").isEmpty());

            assertEquals(List.of("On air"), titles);

            // The image view is given the banner's URL (a plain image view cannot fetch it: it says so).
            assertTrue(ShadowLog.getLogsForTag("ImageView").get(0).msg.endsWith(image));
        }
    }

    /**
     * The brand's link (its shows' live alarm opens it) lists the brand's shows: the one on air, and
     * the one that starts later with its start time (not marked live).
     */
    @Test
    public void theBrandLinkListsTheBrandsShows() throws Exception {
        try (StandIns standIns = new StandIns()) {
            long later = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(2);
            standIns.live.addLive(1L, "Bea", "On air");
            standIns.live.addLive(2L, "Bea", "Later", later);
            standIns.live.addLive(3L, "Cy", "Another brand's");
            standIns.live.addNotification(1L, 5L, "On air", System.currentTimeMillis(), 10, "On now");
            standIns.live.addNotification(2L, 5L, "Later", later, 10, "Soon");
            LiveEpgActivity schedule = openSchedule("ybc://liveepg?BRAND_USER_ID=5");
            List<String> titles = new ArrayList<>();
            idleUntil(() -> titles(schedule, R.id.live_epg_recyclerview, R.id.program_title, titles).size() == 2);

            assertEquals(List.of("On air", "Later"), titles);
            View onAir = row(schedule, "On air");
            View pending = row(schedule, "Later");
            assertTrue(onAir.findViewById(R.id.program_guide_item_live_icon).isShown());
            assertFalse(pending.findViewById(R.id.program_guide_item_live_icon).isShown());
            TextView start = pending.findViewById(R.id.program_schedule);
            assertTrue(start.isShown());
            assertEquals(DateUtils.formatDateTime(schedule, later, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH),
                    start.getText().toString());
        }
    }

    /** A brand link whose brand id is no number opens the whole schedule. */
    @Test
    public void aBrandLinkWithoutANumberOpensTheSchedule() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.live.addLive(1L, "Bea", "On air");
            LiveEpgActivity schedule = openSchedule("ybc://liveepg?BRAND_USER_ID=bea");
            List<String> titles = new ArrayList<>();
            idleUntil(() -> titles(schedule, R.id.live_epg_recyclerview, R.id.program_title, titles).contains("On air"));

            assertEquals(List.of("On air"), titles);
        }
    }

    /**
     * A signed-in user sets "Remind me" on a later show in the schedule and is told so; the schedule
     * shows it set when opened again, where a tap cancels it and says so.
     */
    @Test
    public void remindMeOnALaterShowIsKept() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            standIns.live.addLive(1L, "Bea", "On air");
            standIns.live.addLive(2L, "Bea", "Later", System.currentTimeMillis() + TimeUnit.HOURS.toMillis(2));
            assertTrue(AppSignIn.logIn(launch(), "ann@example.com", "secret1"));
            LiveEpgActivity schedule = openSchedule("ybc://liveepg");
            List<String> titles = new ArrayList<>();
            idleUntil(() -> titles(schedule, R.id.live_epg_recyclerview, R.id.program_title, titles).contains("Later"));
            View remind = row(schedule, "Later").findViewById(R.id.program_guide_item_remind_me);
            assertTrue(remind.isShown());
            assertFalse(remind.isSelected());
            remind.performClick();
            idleUntil(() -> remind.isSelected());
            assertTrue(remind.isSelected());
            Dialog told = ShadowDialog.getLatestDialog();
            assertEquals(List.of("Your reminder is set.", "We will let you know when this live show starts."),
                    texts(told.getWindow().getDecorView()).subList(0, 2));

            LiveEpgActivity again = openSchedule("ybc://liveepg");
            idleUntil(() -> titles(again, R.id.live_epg_recyclerview, R.id.program_title, titles).contains("Later")
                    && row(again, "Later").findViewById(R.id.program_guide_item_remind_me).isSelected());
            View set = row(again, "Later").findViewById(R.id.program_guide_item_remind_me);
            assertTrue(set.isSelected());
            set.performClick();
            idleUntil(() -> !set.isSelected());
            Dialog cancelled = ShadowDialog.getLatestDialog();
            assertEquals("You will no longer be reminded of this live show.", texts(cancelled.getWindow().getDecorView()).get(0));
        }
    }

    /** Signed out, "Remind me" asks to sign in; the sign-in page left without signing in, a new tap asks again. */
    @Test
    public void remindMeAsksAgainAfterTheSignInIsLeft() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.live.addLive(1L, "Bea", "On air");
            standIns.live.addLive(2L, "Bea", "Later", System.currentTimeMillis() + TimeUnit.HOURS.toMillis(2));
            launch();
            LiveEpgActivity schedule = openSchedule();
            List<String> titles = new ArrayList<>();
            idleUntil(() -> titles(schedule, R.id.live_epg_recyclerview, R.id.program_title, titles).contains("Later"));
            View remind = row(schedule, "Later").findViewById(R.id.program_guide_item_remind_me);
            Intent signIn = startedBy(schedule, remind::performClick);
            assertEquals(BCRegisterActivity.class.getName(), signIn.getComponent().getClassName());
            Robolectric.buildActivity(BCRegisterActivity.class, signIn).setup().get().onBackPressed();

            Intent again = startedBy(schedule, remind::performClick);
            assertEquals(BCRegisterActivity.class.getName(), again == null ? null : again.getComponent().getClassName());
        }
    }

    /** With no show today the schedule lists the past streams; a past stream opens its replay post (served by the social service). */
    @Test
    public void aPastStreamOpensItsReplayPost() throws Exception {
        try (StandIns standIns = new StandIns()) {
            long postId = standIns.social.addPost(5L, "Yesterday's replay");
            standIns.live.addLive(2L, "Bea", "Yesterday", System.currentTimeMillis() - 86_400_000L);
            standIns.live.endLive(2L, "http://127.0.0.1:1/replay.m3u8", postId);
            LiveEpgActivity past = openSchedule();
            List<String> titles = new ArrayList<>();
            idleUntil(() -> titles(past, R.id.past_streaming_vertical_recyclerview, R.id.program_title, titles).contains("Yesterday"));
            RecyclerView list = past.findViewById(R.id.past_streaming_vertical_recyclerview);
            Intent post = startedBy(past, () -> list.getChildAt(0).performClick());

            assertEquals(postId, post.getLongExtra("PostId", 0));
        }
    }

    /**
     * The schedule open, a private channel's schedule opened on it (it takes the new intent) is that
     * channel's: its training title, not the general schedule's.
     */
    @Test
    public void aChannelsScheduleOpenedOnTheScheduleIsThatChannels() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.live.addLive(1L, "Ann", "On air");
            Activity deepLink = follow(new Intent(Intent.ACTION_VIEW, Uri.parse("ybc://liveepg"))
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
            ActivityController<LiveEpgActivity> screen = Robolectric.buildActivity(LiveEpgActivity.class, next(deepLink)).setup();
            List<String> titles = new ArrayList<>();
            idleUntil(() -> titles(screen.get(), R.id.live_epg_recyclerview, R.id.program_title, titles).contains("On air"));
            TextView title = screen.get().findViewById(R.id.bc_top_bar_title);
            assertEquals(screen.get().getString(R.string.bc_live_show_schedule_title), title.getText().toString());

            Intent channel = startedBy(screen.get(), () -> LiveIntentUtils.openEpg(screen.get(), LiveConst.LiveEpgMode.Epg, 5L));
            screen.newIntent(channel);
            idleUntil(() -> screen.get().getString(R.string.bc_training_live_title).contentEquals(title.getText()));

            assertEquals(screen.get().getString(R.string.bc_training_live_title), title.getText().toString());
        }
    }

    /** With no service to reach, the schedule says the network failed. */
    @Test
    public void scheduleWithoutServerSaysNetworkError() throws Exception {
        LiveEpgActivity schedule = openSchedule();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(schedule.getString(R.string.bc_error_network_error), ShadowToast.getTextOfLatestToast());
    }

    /** The schedule as its link opens it. */
    private static LiveEpgActivity openSchedule() throws Exception {
        return openSchedule("ybc://liveepg");
    }

    private static LiveEpgActivity openSchedule(String link) throws Exception {
        Activity deepLink = follow(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        Intent schedule = next(deepLink);
        assertEquals(LiveEpgActivity.class.getName(), schedule.getComponent().getClassName());
        return Robolectric.buildActivity(LiveEpgActivity.class, schedule).setup().get();
    }

    /** The row of the schedule's list whose title is the title (laid out by titles). */
    private static View row(Activity screen, String title) {
        RecyclerView list = screen.findViewById(R.id.live_epg_recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.program_title);
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Lays the screen's list out in full and adds the texts of the titleId views in its rows to
     * titles (none while the list is not there); gives titles.
     */
    private static List<String> titles(Activity screen, int listId, int titleId, List<String> titles) {
        RecyclerView list = screen.findViewById(listId);
        titles.clear();
        if (list == null) {
            return titles;
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(titleId);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }
}
