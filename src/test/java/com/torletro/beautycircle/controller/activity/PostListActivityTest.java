package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.network.Key;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.server.BeautyCircleServer;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;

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
public class PostListActivityTest {

    /** The look salon (as a link opens it) lists the server's makeup brands in its header and its looks below. */
    @Test
    public void lookSalonListsTheMakeupBrandsAndTheLooks() throws Exception {
        BeautyCircleServer server = new BeautyCircleServer("http://127.0.0.1:0/api/v7.7/init.action");
        try {
            server.addListedUser(501L, "Rosy Cosmetics", "Brand", "YMK");
            server.addListedUser(502L, "Nail Studio", "Brand", "YCN");
            server.addPost(7L, "Smoky Night");
            server.addPost(7L, "Pink Day");
            UserInfo user = new UserInfo();
            user.id = 1L;
            AccountManager.updateAccount("token-1", user, false);
            try (InputStream in = new URL(server.getInitUrl()).openStream()) {
                NetworkService.initResponse = Model.fromJson(Key.Init.Response.class,
                        new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }

            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            Intents.openLookSalon(caller, null, true);
            Intent intent = shadowOf(caller).getNextStartedActivity();
            PostListActivity salon = Robolectric.buildActivity(PostListActivity.class, intent).setup().get();

            View root = salon.getWindow().getDecorView();
            for (int i = 0; i < 250 && !(shows(root, "Rosy Cosmetics") && shows(root, "Smoky Night")); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertTrue(shows(root, "Rosy Cosmetics"));
            assertTrue(shows(root, "Pink Day"));
            assertTrue(shows(root, "Smoky Night"));
        } finally {
            server.stop();
            AccountManager.signOut();
            NetworkService.initResponse = null;
        }
    }

    /** The brands list (the user list of type BRAND) shows the server's brands in its panel; a brand's follow button follows it. */
    @Test
    public void brandListShowsTheBrands() throws Exception {
        BeautyCircleServer server = new BeautyCircleServer("http://127.0.0.1:0/api/v7.7/init.action");
        try {
            server.addListedUser(601L, "Glow Lab", "Brand", "YMK");
            server.addUser("token-7", 7L);
            UserInfo user = new UserInfo();
            user.id = 7L;
            AccountManager.updateAccount("token-7", user, false);
            try (InputStream in = new URL(server.getInitUrl()).openStream()) {
                NetworkService.initResponse = Model.fromJson(Key.Init.Response.class,
                        new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostListActivity.class)
                    .putExtra("postListType", PostListActivity.PostListType.USER)
                    .putExtra("UserListType", NetworkUser.UserListType.BRAND);
            PostListActivity brands = Robolectric.buildActivity(PostListActivity.class, intent).setup().get();

            View root = brands.getWindow().getDecorView();
            for (int i = 0; i < 250 && !shows(root, "Glow Lab"); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertTrue(shows(root, "Glow Lab"));

            View follow = brands.findViewById(com.torletro.beautycircle.R.id.bc_publications_follow);
            follow.performClick();
            for (int i = 0; i < 250 && !follow.isSelected(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertTrue(follow.isSelected());
            assertEquals(java.util.Collections.singletonList(601L), server.getFollowedUsers(7L));
        } finally {
            server.stop();
            AccountManager.signOut();
            NetworkService.initResponse = null;
        }
    }

    /** The liked posts list (as the profile opens it) shows the posts the user liked. */
    @Test
    public void likedPostsShowThePostsTheUserLiked() throws Exception {
        BeautyCircleServer server = new BeautyCircleServer("http://127.0.0.1:0/api/v7.7/init.action");
        try {
            server.addUser("token-7", 7L);
            server.like("token-7", server.addPost(8L, "Coral Lips"));
            server.addPost(8L, "Not liked");
            try (InputStream in = new URL(server.getInitUrl()).openStream()) {
                NetworkService.initResponse = Model.fromJson(Key.Init.Response.class,
                        new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            UserInfo user = new UserInfo();
            user.id = 7L;
            AccountManager.updateAccount("token-7", user, false);

            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            Intents.goLikedPosts(caller, 7L);
            PostListActivity liked = Robolectric.buildActivity(PostListActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();

            View root = liked.getWindow().getDecorView();
            for (int i = 0; i < 250 && !shows(root, "Coral Lips"); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertTrue(shows(root, "Coral Lips"));
            assertFalse(shows(root, "Not liked"));
        } finally {
            server.stop();
            AccountManager.signOut();
            NetworkService.initResponse = null;
        }
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect()) && text.equals(((TextView) view).getText().toString())) {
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
