package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;

@RunWith(RobolectricTestRunner.class)
public class PostListActivityTest {

    /** The look salon (as a link opens it) lists the server's makeup brands in its header and its looks below. */
    @Test
    public void lookSalonListsTheMakeupBrandsAndTheLooks() throws Exception {
        try (StandIns standIns = new StandIns()) {
            // Two users are listed under "Brand", one "YMK" and one "YCN"; the test checks only
            // the "YMK" one, "Rosy Cosmetics".
            standIns.social.addListedUser(501L, "Rosy Cosmetics", "Brand", "YMK");
            standIns.social.addListedUser(502L, "Nail Studio", "Brand", "YCN");
            standIns.social.addPost(7L, "Smoky Night");
            standIns.social.addPost(7L, "Pink Day");

            Activity link = Robolectric.buildActivity(DeepLinkActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("ybc://looksalon"))).setup().get();
            // DeepLinkActivity handles the link by starting PostListActivity; next returns that
            // started intent so the salon can be built from it.
            Intent intent = WriteProductReviewActivityTest.next(link, PostListActivity.class);
            PostListActivity salon = Robolectric.buildActivity(PostListActivity.class, intent).setup().get();

            View root = salon.getWindow().getDecorView();
            FeedTests.waitFor(() -> shows(root, "Rosy Cosmetics") && shows(root, "Smoky Night"));
            // Once the first look shows the list has loaded, so the second look is checked only
            // once.
            assertTrue(shows(root, "Pink Day"));
        }
    }

    /**
     * Depth-first search of the view tree for a TextView whose whole text equals text. A view
     * counts only if isShown is true and getGlobalVisibleRect returns true, meaning some part of
     * it is on screen, so hidden views and rows scrolled out of sight do not match. "Coral" does
     * not match "Coral lips". Views that are neither a TextView nor a group give false.
     */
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
