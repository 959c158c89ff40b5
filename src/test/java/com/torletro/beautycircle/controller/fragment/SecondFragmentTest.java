package com.torletro.beautycircle.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.BCRegisterActivity;
import com.torletro.beautycircle.controller.activity.PostListActivity;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.server.BeautyCircleServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

@RunWith(RobolectricTestRunner.class)
public class SecondFragmentTest {

    /** Signed out, the bottom bar's Me tab asks the user to sign in; its button opens the sign-up. */
    @Test
    public void signedOutMeTabAsksToSignIn() {
        LauncherActivity launcher = launch();
        launcher.findViewById(R.id.bottom_bar_tab_me).performClick();
        ShadowLooper.idleMainLooper();

        View prompt = launcher.findViewById(R.id.bc_promote_register_view);
        assertTrue(prompt.isShown());
        assertTrue(shows(prompt, launcher.getString(R.string.bc_promote_register_title_write_posts)));
        prompt.findViewById(R.id.bc_email_login).performClick();
        assertEquals(BCRegisterActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    /** A Home post's author leads to the author's page: their name, a follow button and their posts only. */
    @Test
    public void postAuthorOpensTheirPage() throws Exception {
        BeautyCircleServer server = new BeautyCircleServer(
                RuntimeEnvironment.getApplication().getString(R.string.bc_server_production_init_url));
        try {
            server.addListedUser(8L, "Mia", "Expert", "YMK");
            server.addPost(8L, "Coral lips");
            server.addPost(9L, "Smoky eyes");
            LauncherActivity launcher = launch();
            launcher.findViewById(R.id.bottom_bar_tab_discover).performClick();
            RecyclerView feed = launcher.findViewById(R.id.discoveryPageContainer).findViewById(R.id.bc_list_view);
            waitFor(() -> feed.getChildCount() == 2 && shows(feed, "Coral lips"));
            View row = shows(feed.getChildAt(0), "Coral lips") ? feed.getChildAt(0) : feed.getChildAt(1);
            assertEquals("Mia", ((TextView) row.findViewById(R.id.post_author)).getText().toString());

            row.findViewById(R.id.post_author).performClick();
            Intent page = shadowOf(launcher).getNextStartedActivity();
            assertEquals(PostListActivity.class.getName(), page.getComponent().getClassName());
            PostListActivity user = Robolectric.buildActivity(PostListActivity.class, page).setup().get();
            View root = user.getWindow().getDecorView();
            waitFor(() -> shows(root, "Coral lips") && shows(root, "Mia"));
            assertFalse(shows(root, "Smoky eyes"));
            assertTrue(shows(root, user.getString(R.string.bc_plus_follow)));
            assertFalse(user.findViewById(R.id.bc_me_edit_profile).isShown());
        } finally {
            server.stop();
            NetworkService.initResponse = null;
        }
    }

    static LauncherActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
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
