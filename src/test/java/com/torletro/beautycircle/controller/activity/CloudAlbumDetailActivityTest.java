package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.renvivel.model.Model;
import com.torletro.beautycircle.model.network.Key;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.server.BeautyCircleServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CloudAlbumDetailActivityTest {

    /** A cloud album photo saved with a look opens with its edit button once the server gave its detail. */
    @Test
    public void photoWithALookOffersEdit() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        BeautyCircleServer server = new BeautyCircleServer("http://127.0.0.1:0/api/v7.7/init.action");
        try {
            String after = new File(caller.getCacheDir(), "after.jpg").toURI().toString();
            server.addCloudFile("IMG_1.jpg", after, "{\"lookGuid\":\"look-1\",\"makeupVer\":\"1\","
                    + "\"blush\":{\"patternGuids\":[\"p-1\"],\"colors\":[{\"rgb\":\"FF8080\",\"intensity\":40}]}}");
            try (InputStream in = new URL(server.getInitUrl()).openStream()) {
                NetworkService.initResponse = Model.fromJson(Key.Init.Response.class,
                        new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }

            Bundle extras = new Bundle();
            extras.putLong("UserId", 1L);
            extras.putString("fileName", "IMG_1.jpg");
            extras.putLong("version", 1L);
            extras.putLong("createdTime", System.currentTimeMillis());
            extras.putString("CloudFileType", "PHOTO");
            Intents.openCloudPhoto(caller, extras);
            Intent intent = shadowOf(caller).getNextStartedActivity();
            CloudAlbumDetailActivity page = Robolectric.buildActivity(CloudAlbumDetailActivity.class, intent).setup().get();

            View edit = page.findViewById(R.id.cloud_album_detail_edit);
            for (int i = 0; i < 250 && edit.getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertEquals(View.VISIBLE, edit.getVisibility());
            // The look's details list its blush under the section header.
            View root = page.getWindow().getDecorView();
            for (int i = 0; i < 250 && !PostListActivityTest.shows(root, page.getString(R.string.details_look)); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertTrue(PostListActivityTest.shows(root, page.getString(R.string.details_look)));
        } finally {
            server.stop();
            NetworkService.initResponse = null;
        }
    }
}
