package com.torletro.beautycircle.service.notification;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BeautyCircleLogger;
import com.renvivel.model.Model;
import com.torletro.beautycircle.model.network.Key;
import com.torletro.beautycircle.model.network.NetworkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import daltarex.DaltaRex;
import ycl.daltarex.server.LiveShowServer;

@RunWith(RobolectricTestRunner.class)
public class OnGoingLiveNotificationServiceTest {

    /** A show on air is announced by a banner, with its host's name, over the screen in front. */
    @Test
    public void ongoingLiveShowsItsBannerOnTheCurrentScreen() throws Exception {
        BaseActivity screen = Robolectric.buildActivity(BaseActivity.class).setup().get();
        LiveShowServer liveServer = new LiveShowServer();
        try {
            liveServer.addLive(42L, "Mia", "Spring looks");
            DaltaRex.setUserToken(liveServer.getInitUrl());
            NetworkService.initResponse = Model.fromJson(Key.Init.Response.class, "{}");
            BeautyCircleLogger.getInstance().edit().putBoolean("pref_force_enable", true).commit();

            new OnGoingLiveNotificationService().onHandleWork(OnGoingLiveNotificationService.createRetryIntent(screen, 0));

            View root = screen.getWindow().getDecorView();
            for (int i = 0; i < 250 && !shows(root, "Mia"); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertTrue(shows(root, "Mia"));
        } finally {
            BeautyCircleLogger.getInstance().edit().remove("pref_force_enable").commit();
            DaltaRex.setUserToken(null);
            liveServer.stop();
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
