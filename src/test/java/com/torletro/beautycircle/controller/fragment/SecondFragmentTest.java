/*
 * Robolectric tests of the bottom bar's Me, Home (discover) and Search tabs and the pages they
 * open. Most tests first seed accounts, posts, listed users and follows into the StandIns social
 * store, then launch the app. They share static helpers: launch starts LauncherActivity, waitFor
 * polls a condition while running main-thread work, shows searches a view tree for an on-screen
 * TextView with exactly the given text, and rowOf picks the list child that shows it. A page
 * another page started is built from the intent that getNextStartedActivity returns. The one test
 * that switches Home to Following sets it back to Trending before it ends.
 */
package com.torletro.beautycircle.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.BCRegisterActivity;
import com.torletro.beautycircle.controller.activity.DeepLinkActivity;
import com.torletro.beautycircle.controller.activity.PostListActivity;
import com.torletro.beautycircle.controller.activity.UserProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

@RunWith(RobolectricTestRunner.class)
public class SecondFragmentTest {

    /** Signed out, the bottom bar's Me tab asks the user to sign in; its button opens the sign-up page. */
    @Test
    public void signedOutMeTabAsksToSignIn() {
        LauncherActivity launcher = launch();
        launcher.findViewById(R.id.bottom_bar_tab_me).performClick();
        // Runs the posted tab switch so the Me page has its signed-out state before isShown is
        // checked.
        ShadowLooper.idleMainLooper();

        View prompt = launcher.findViewById(R.id.bc_promote_register_view);
        assertTrue(prompt.isShown());
        // shows only matches text that is on screen, so the title must be visible in the prompt,
        // not just inflated.
        assertTrue(shows(prompt, launcher.getString(R.string.bc_promote_register_title_write_posts)));
        launcher.findViewById(R.id.register_now_btn).performClick();
        assertEquals(BCRegisterActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Signed in, the Me tab lists the user's own posts, and on its Likes tab the post they liked
     * from Home; its Edit profile button opens the account page.
     */
    @Test
    public void meTabListsOwnPostsAndLikes() throws Exception {
        // try-with-resources closes StandIns when the test ends, whether it passes or fails.
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            standIns.social.addPost(7L, "My first look");
            long liked = standIns.social.addPost(9L, "Smoky eyes");
            LauncherActivity launcher = launch();
            // logIn returns whether the sign-in worked, and asserting it stops the test before any
            // signed-in check could mislead.
            assertTrue(AppSignIn.logIn(launcher, "ann@example.com", "secret1"));
            launcher.findViewById(R.id.bottom_bar_tab_discover).performClick();
            // The list is looked up inside the discovery page's container, so rows found here
            // belong to Home's feed and not to another tab's list of the same id.
            RecyclerView feed = launcher.findViewById(R.id.discoveryPageContainer).findViewById(R.id.bc_list_view);
            waitFor(() -> shows(feed, "Smoky eyes"));
            // rowOf only sees rows laid out now, so the waitFor above must first see the post on
            // screen; the heart is then tapped in that row.
            rowOf(feed, "Smoky eyes").findViewById(R.id.issue_btn_like).performClick();
            waitFor(() -> rowOf(feed, "Smoky eyes").findViewById(R.id.like_ico).isSelected());
            // the heart shows before the like's request is answered; the Likes tab lists what the server holds
            waitFor(() -> standIns.social.getLikeCount(liked) == 1);

            launcher.findViewById(R.id.bottom_bar_tab_me).performClick();
            // getRootView gives the window's root, so shows can find both the user's name and the
            // post list, not only views inside the tab strip.
            View me = launcher.findViewById(R.id.bc_me_tabs).getRootView();
            waitFor(() -> shows(me, "My first look") && shows(me, "Ann"));
            // The Posts tab holds Ann's own post, not the post she liked.
            assertFalse(shows(me, "Smoky eyes"));
            // Index 1 of the strip is the Likes tab; see tab for how the strip's children are
            // reached.
            tab(launcher, 1).performClick();
            // The Likes list must both show the liked post and drop Ann's own, so the list has
            // been replaced rather than added to.
            waitFor(() -> shows(me, "Smoky eyes") && !shows(me, "My first look"));

            launcher.findViewById(R.id.bc_me_edit_profile).performClick();
            Intent account = shadowOf(launcher).getNextStartedActivity();
            assertEquals(UserProfileActivity.class.getName(), account.getComponent().getClassName());
            // Built from the started intent, so the account page gets the same extras that the
            // Edit profile button set.
            UserProfileActivity page = Robolectric.buildActivity(UserProfileActivity.class, account).setup().get();
            waitFor(() -> "Ann".equals(((TextView) page.findViewById(R.id.profile_username_item)).getText().toString()));
        }
    }

    /** A Home post's author leads to the author's page (their posts only), where the user follows them; Home's Following then lists their posts. */
    @Test
    public void postAuthorOpensTheirPageWhereTheUserFollowsThem() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            standIns.social.addListedUser(8L, "Mia", "Expert", "YMK");
            standIns.social.addPost(8L, "Glossy lids");
            standIns.social.addPost(8L, "Coral lips");
            standIns.social.addPost(9L, "Smoky eyes");
            LauncherActivity launcher = launch();
            assertTrue(AppSignIn.logIn(launcher, "ann@example.com", "secret1"));
            launcher.findViewById(R.id.bottom_bar_tab_discover).performClick();
            RecyclerView feed = launcher.findViewById(R.id.discoveryPageContainer).findViewById(R.id.bc_list_view);
            waitFor(() -> shows(feed, "Coral lips"));
            // back to Trending, which the app keeps for Home while its process lives (the next tests' start)
            launcher.findViewById(R.id.bc_home_trending).performClick();
            View row = rowOf(feed, "Coral lips");
            assertEquals("Mia", ((TextView) row.findViewById(R.id.post_author)).getText().toString());

            // The author's name, not the row itself, leads to the author's page.
            row.findViewById(R.id.post_author).performClick();
            Intent page = shadowOf(launcher).getNextStartedActivity();
            assertEquals(PostListActivity.class.getName(), page.getComponent().getClassName());
            PostListActivity user = Robolectric.buildActivity(PostListActivity.class, page).setup().get();
            View root = user.getWindow().getDecorView();
            // "+Follow" shows the page's author is not followed yet; the wait also covers the page
            // loading its posts.
            waitFor(() -> shows(root, "Coral lips") && shows(root, user.getString(R.string.bc_plus_follow)));
            // "Smoky eyes" is user 9's post, so the author's page lists user 8's posts only.
            assertFalse(shows(root, "Smoky eyes"));
            assertFalse(user.findViewById(R.id.bc_me_edit_profile).isShown());

            user.findViewById(R.id.bc_me_follow).performClick();
            waitFor(() -> shows(root, user.getString(R.string.bc_following)));
            // Equality with a one-item list checks the server holds exactly one follow for user 7,
            // of user 8.
            waitFor(() -> Collections.singletonList(8L).equals(standIns.social.getFollowedUsers(7L)));

            // Home's Following lists the followed user's posts, each title showing as the user scrolls down to it
            launcher.findViewById(R.id.bc_home_following).performClick();
            // Mia's name shows as the rows' author, and user 9's post, who is not followed, must
            // not appear.
            waitFor(() -> shows(feed, "Mia") && !shows(feed, "Smoky eyes"));
            for (String title : new String[]{"Coral lips", "Glossy lids"}) {
                // Each pass scrolls 20 px until the title is on screen. waitFor's 500 tries limit
                // the scrolling to 10,000 px per title, and the scroll position carries over from
                // one title to the next.
                waitFor(() -> {
                    if (shows(feed, title)) {
                        return true;
                    }
                    feed.scrollBy(0, 20);
                    return false;
                });
            }
            // back to Trending, which the app keeps for Home while its process lives (the next tests' start)
            launcher.findViewById(R.id.bc_home_trending).performClick();
        }
    }

    /** A profile link's Follower tab lists the user's followers; her own page's Following tab lists whom she follows. */
    @Test
    public void profileLinkAndOwnPageListFollowersAndFollowing() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            standIns.social.addListedUser(8L, "Mia", "Expert", "YMK");
            standIns.social.addListedUser(9L, "Rosy", "Brand", "YMK");
            // Ann (7) and Rosy (9) both follow Mia (8), so Mia's Follower tab lists both, while
            // Ann's Following lists only Mia.
            standIns.social.follow(7L, 8L);
            standIns.social.follow(9L, 8L);
            LauncherActivity launcher = launch();
            // The deep link opens user 8's page on the Follower tab; DeepLinkActivity passes it on
            // by starting another activity.
            Activity link = Robolectric.buildActivity(DeepLinkActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("ybc://profile/8?tab=Follower"))).setup().get();
            // The one-item array lets the lambda keep the intent. getNextStartedActivity removes
            // what it returns, so once found the intent is stored and is not asked for again.
            Intent[] page = new Intent[1];
            waitFor(() -> page[0] != null || (page[0] = shadowOf(link).getNextStartedActivity()) != null);
            PostListActivity mia = Robolectric.buildActivity(PostListActivity.class, page[0]).setup().get();
            RecyclerView followers = mia.findViewById(R.id.bc_list_view);
            waitFor(() -> shows(followers, "Ann") && shows(followers, "Rosy"));
            // The follower list above is checked before signing in; the Me tab below needs Ann
            // signed in.
            assertTrue(AppSignIn.logIn(launcher, "ann@example.com", "secret1"));

            launcher.findViewById(R.id.bottom_bar_tab_me).performClick();
            // Index 4 of the strip is the Following tab.
            tab(launcher, 4).performClick();
            View me = launcher.findViewById(R.id.bc_me_tabs).getRootView();
            waitFor(() -> shows(me, "Mia") && !shows(me, "Rosy"));
            // No "+Follow" label shows, since each listed user is one Ann already follows.
            assertFalse(shows(me, launcher.getString(R.string.bc_plus_follow)));
        }
    }

    /** The Search tab's recommended users open their list, where a user is followed and leads to their page. */
    @Test
    public void searchTabRecommendedUsersLeadToTheirPages() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            standIns.social.addListedUser(8L, "Mia", "Expert", "YMK");
            standIns.social.addListedUser(9L, "Rosy", "Brand", "YMK");
            LauncherActivity launcher = launch();
            assertTrue(AppSignIn.logIn(launcher, "ann@example.com", "secret1"));
            launcher.findViewById(R.id.bottom_bar_tab_search).performClick();
            View recommended = launcher.findViewById(R.id.bc_view_search_recommend_outter);
            // The recommend entry shows only once the page has loaded, so the test waits for it to
            // be visible before tapping.
            waitFor(recommended::isShown);

            recommended.performClick();
            Intent list = shadowOf(launcher).getNextStartedActivity();
            PostListActivity users = Robolectric.buildActivity(PostListActivity.class, list).setup().get();
            RecyclerView rows = users.findViewById(R.id.bc_list_view);
            waitFor(() -> shows(rows, "Mia") && shows(rows, "Rosy"));
            rowOf(rows, "Rosy").findViewById(R.id.follow).performClick();
            waitFor(() -> standIns.social.getFollowedUsers(7L).contains(9L));
            // The row is looked up again on each poll, as the list can rebind its rows after the
            // follow.
            waitFor(() -> shows(rowOf(rows, "Rosy"), users.getString(R.string.bc_following)));

            rowOf(rows, "Mia").performClick();
            Intent page = shadowOf(users).getNextStartedActivity();
            // The default 0 makes this pass only if the row put UserId=8 into the intent.
            assertEquals(8L, page.getLongExtra("UserId", 0));
        }
    }

    /**
     * The first child of bc_me_tabs holds the strip, and the strip's first child holds the tab
     * views, counted from 0. A different nesting would throw ClassCastException or
     * NullPointerException.
     */
    private static View tab(LauncherActivity launcher, int index) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) launcher.findViewById(R.id.bc_me_tabs)).getChildAt(0);
        return ((ViewGroup) strip.getChildAt(0)).getChildAt(index);
    }

    static LauncherActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
    }

    /**
     * Only direct children that are laid out now are checked, so rows scrolled out of view are not
     * found. The first match is returned, and AssertionError is thrown if none matches.
     */
    static View rowOf(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /**
     * Tests the condition before each sleep, so a condition that already holds returns at once.
     * Otherwise it makes up to 500 tries 20 ms apart, about 10 seconds; the sleep gives background
     * threads time and idleMainLooper runs posted UI work. The final assertTrue checks once more,
     * so a wait that timed out fails here.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Depth-first search of the tree. A TextView counts only if it and its ancestors are visible
     * (isShown), part of it is on screen (getGlobalVisibleRect), and its text equals the argument
     * exactly. So "Ann" does not match "Ann B", and Button labels count, as Button is a TextView.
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
