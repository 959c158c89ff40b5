package com.torletro.beautycircle.controller.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.FreeSampleListActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.server.BeautyCircleServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HoroscopeFragmentTest {

    /** The horoscope page opens on its looks, listing the looks posted under the horoscope. */
    @Test
    public void horoscopeShowsTheLooks() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        BeautyCircleServer server = new BeautyCircleServer(caller.getString(R.string.bc_server_production_init_url));
        try {
            server.addHoroscopeLook("Starry eyes", 5L);
            NetworkService.initResponse = null;

            Intents.openHoroscope(caller, null, false);
            Intent intent = shadowOf(caller).getNextStartedActivity();
            FreeSampleListActivity list = Robolectric.buildActivity(FreeSampleListActivity.class, intent).setup().get();

            View root = list.getWindow().getDecorView();
            for (int i = 0; i < 250 && !shows(root, "Starry eyes"); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertTrue(shows(root, "Starry eyes"));
        } finally {
            server.stop();
            NetworkService.initResponse = null;
        }
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
