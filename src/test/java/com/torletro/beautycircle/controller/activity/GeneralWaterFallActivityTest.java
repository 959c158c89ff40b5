package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.torletro.beautycircle.model.network.Key;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.server.BeautyCircleServer;
import com.renvivel.model.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GeneralWaterFallActivityTest {

    /** The following-circles list (list mode 1) shows the circles the user follows. */
    @Test
    public void followingCirclesListShowsTheFollowedCircles() throws Exception {
        BeautyCircleServer server = new BeautyCircleServer("http://127.0.0.1:0/api/v7.7/init.action");
        try {
            server.addFollowedCircle(77L, 9001L, "Smoky Eyes");
            try (InputStream in = new URL(server.getInitUrl()).openStream()) {
                NetworkService.initResponse = Model.fromJson(Key.Init.Response.class,
                        new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeneralWaterFallActivity.class)
                    .putExtra("Title", "Following")
                    .putExtra("ListMode", 1)
                    .putExtra("Params", "{\"userId\":77}");
            GeneralWaterFallActivity list = Robolectric.buildActivity(GeneralWaterFallActivity.class, intent).setup().get();

            View root = list.getWindow().getDecorView();
            for (int i = 0; i < 250 && !PostListActivityTest.shows(root, "Smoky Eyes"); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertTrue(PostListActivityTest.shows(root, "Smoky Eyes"));
        } finally {
            server.stop();
            NetworkService.initResponse = null;
        }
    }
}
