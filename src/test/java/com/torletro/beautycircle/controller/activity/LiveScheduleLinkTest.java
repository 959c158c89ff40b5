package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;

/** The live schedule, opened by its link, lists the live service's shows: the app's own init names the service. */
@RunWith(RobolectricTestRunner.class)
public class LiveScheduleLinkTest {

    @Test
    public void theScheduleLinkListsTheShowOnAir() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.live.addLive(1L, "Ann", "On air");
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ybc://liveepg"))
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
            Activity deepLink = Robolectric.buildActivity(Class.forName(handler.activityInfo.name).asSubclass(Activity.class), link).setup().get();
            // the link is followed once the app's init is loaded
            Intent schedule = null;
            for (int i = 0; i < 250 && (schedule = shadowOf(deepLink).getNextStartedActivity()) == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertEquals(LiveEpgActivity.class.getName(), schedule.getComponent().getClassName());
            LiveEpgActivity screen = Robolectric.buildActivity(LiveEpgActivity.class, schedule).setup().get();

            String title = null;
            for (int i = 0; i < 250 && title == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                RecyclerView list = screen.findViewById(R.id.live_epg_recyclerview);
                if (list == null) {
                    continue; // the schedule's list is added once today's shows are in
                }
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 4000);
                for (int row = 0; row < list.getChildCount() && title == null; row++) {
                    TextView text = list.getChildAt(row).findViewById(R.id.program_title);
                    title = text != null ? text.getText().toString() : null;
                }
            }
            assertEquals("On air", title);
        }
    }
}
