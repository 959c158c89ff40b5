/*
 * Drives the app by real touch events on a fixed phone size: through the five bottom tabs, into a
 * Home feed post, through sign-up and the account screen to a signed-in Me page, and finally to
 * the Camera button. After each screen settles, check walks its view tree and collects every shown
 * control that has no size or lies off the screen. touch sends a down and an up at a control's
 * centre through the window, so a covered or misplaced control does not get the click. settle
 * gives background and looper work time between steps. Steps depend on earlier ones: the post page
 * needs the feed, and the Me page needs the account screen's result passed back to the sign-up
 * page.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.torletro.beautycircle.controller.activity.PostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;

/**
 * The way in from the first screen on a 360 x 740 dp phone, by touch: the five tabs, a Home post, the Me
 * tab's sign-in (sign-up page, account screen) to the signed-in Me page, and the Makeup page's Camera button.
 * On each screen every shown control has a size and lies on the screen, and each touch reaches its control.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
public class LauncherWalkTest {

    @Test
    public void eachScreenOnTheWayShowsItsControlsAndTakesTouches() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers a camera so the Camera button at the end opens the camera instead of the
        // no-camera toast.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            // Mia and her post "Coral lips" are what the Home feed and the post page are awaited
            // for below.
            standIns.social.addListedUser(9L, "Mia", "Expert", "YMK");
            standIns.social.addPost(9L, "Coral lips");
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
            // A condition that never holds runs settle for its full 5 s, so the launcher's
            // start-up work finishes before the first check.
            settle(() -> false);
            check(launcher, "launcher");

            // each tab shows its page
            ViewAnimator pages = launcher.findViewById(R.id.mainViewFlipper);
            // Each pair is a tab's id and the id of the page that the main flipper should show
            // after the tab is touched.
            int[][] tabs = {{R.id.bottom_bar_tab_discover, R.id.discoveryPageContainer},
                    {R.id.bottom_bar_tab_search, R.id.searchPageContainer},
                    {R.id.bottom_bar_tab_notifications, R.id.notificationsPageContainer},
                    {R.id.bottom_bar_tab_me, R.id.mePageContainer},
                    {R.id.bottom_bar_tab_add, R.id.addPageContainer}};
            for (int[] tab : tabs) {
                touch(launcher, tab[0]);
                assertEquals(name(launcher, tab[0]) + " shows its page", tab[1], pages.getCurrentView().getId());
                check(launcher, name(launcher, tab[0]));
            }

            // a Home post opens its page
            touch(launcher, R.id.bottom_bar_tab_discover);
            RecyclerView feed = launcher.findViewById(R.id.discoveryPageContainer).findViewById(R.id.bc_list_view);
            settle(() -> shown(feed, "Coral lips") != null);
            check(launcher, "Home with a post");
            touch(launcher, shown(feed, "Coral lips"));
            // The post row starts its page for a result, so the started intent is read from the
            // for-result queue.
            Intent post = shadowOf(launcher).getNextStartedActivityForResult().intent;
            assertEquals("the post row opens the post", PostActivity.class.getName(), post.getComponent().getClassName());
            Activity postPage = Robolectric.buildActivity(PostActivity.class, post).setup().get();
            // The post page counts as loaded once its author's name is shown.
            settle(() -> shown(postPage.getWindow().getDecorView(), "Mia") != null);
            check(postPage, "post page");

            // the Me tab's prompt, the sign-up page, the account screen: signed in
            touch(launcher, R.id.bottom_bar_tab_me);
            touch(launcher, R.id.register_now_btn);
            Activity signUpPage = start(shadowOf(launcher).getNextStartedActivity());
            check(signUpPage, "sign-up page");
            touch(signUpPage, R.id.bc_have_an_account);
            // The log-in starts the account screen for a result. That record is kept so the
            // account screen's result can be handed back to the sign-up page below.
            ShadowActivity.IntentForResult forAccount = shadowOf(signUpPage).getNextStartedActivityForResult();
            assertNotNull("the sign-up page's log-in opens the account screen", forAccount);
            Activity account = start(forAccount.intent);
            check(account, "account screen");
            EditText email = account.findViewById(R.id.account_email);
            touch(account, email);
            // Touching the field must give it focus. Typing is then done by setText, not by key
            // events.
            assertTrue("the e-mail field takes the typing", email.hasFocus());
            email.setText("ann@example.com");
            EditText password = account.findViewById(R.id.account_password);
            touch(account, password);
            assertTrue("the password field takes the typing", password.hasFocus());
            password.setText("secret1");
            touch(account, R.id.account_sign_in);
            // A successful sign-in finishes the account screen, so the walk waits for that.
            settle(account::isFinishing);
            assertTrue("the log-in button signs in", account.isFinishing());
            // Robolectric does not pass results between separately built activities, so the
            // account screen's result code and data are delivered to the sign-up page by hand.
            shadowOf(signUpPage).receiveResult(forAccount.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
            // The sign-up prompt on the Me page hides once the app sees the signed-in user.
            settle(() -> !launcher.findViewById(R.id.bc_promote_register_container).isShown());
            assertTrue("signed in, the Me page shows", launcher.findViewById(R.id.mePageContainer).isShown());
            check(launcher, "signed-in Me page");

            // the Makeup page's Camera button starts the camera
            touch(launcher, R.id.bottom_bar_tab_add);
            touch(launcher, R.id.launcher_camera_button);
            Intent camera = shadowOf(launcher).getNextStartedActivity();
            assertEquals("the Camera button opens the camera", CameraActivity.class.getName(), camera.getComponent().getClassName());
            Activity screen = start(camera);
            Intent splash = shadowOf(screen).getNextStartedActivity();
            // A camera opened before the app's set-up starts the splash. The splash finishes and
            // starts the camera again, and that second camera is the one checked.
            if (splash != null && SplashActivity.class.getName().equals(splash.getComponent().getClassName())) {
                // a camera opened before the app was set up goes through the splash, which starts it again
                Activity splashScreen = start(splash);
                settle(splashScreen::isFinishing);
                screen = start(shadowOf(splashScreen).getNextStartedActivity());
            }
            assertTrue("the camera screen shows", screen instanceof CameraActivity && !screen.isFinishing());
            check(screen, "camera screen");
        }
    }

    /**
     * Builds whatever activity the intent's component names, after first asserting that the touch
     * started something, then settles for the full 5 s.
     */
    private static Activity start(Intent intent) throws Exception {
        assertNotNull("the touch started a screen", intent);
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        settle(() -> false);
        return activity;
    }

    /** Runs the main looper (and the work it waits for) for a second, or until the condition holds (5 s at most). */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        // The loop always runs at least 50 rounds and at most 250, each a 20 ms sleep plus a
        // looper idle. A condition that holds from the start stops it after 1 s, and one that
        // never holds runs it the full 5 s.
        for (int i = 0; i < 250 && (i < 50 || !done.getAsBoolean()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** A finger down and up at the control's centre, given to the window as the screen gets it. */
    private static void touch(Activity activity, int id) throws InterruptedException {
        View view = activity.findViewById(id);
        // The failure message names the missing id by its resource name and the screen it was
        // looked up on.
        assertNotNull(name(activity, id) + " is on " + activity.getClass().getSimpleName(), view);
        touch(activity, view);
    }

    private static void touch(Activity activity, View view) throws InterruptedException {
        // A control that is hidden or has zero width or height fails here, before any touch is
        // sent.
        assertTrue(name(activity, view.getId()) + " is shown", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre in window coordinates. For example, a view at (100, 200) sized 80 x 40 is touched
        // at (140, 220).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        // Dispatching through the decor view lets the window's own hit testing pick the target, so
        // a control covered by another view does not get the touch.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows 50 ms after the down at the same point, which makes a tap rather
        // than a long press.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(() -> false);
    }

    /**
     * Each shown control (clickable, a text with words, an image with a picture) has a size and lies on the
     * screen; in a list or pager, those scrolled out of its area are not shown, and those in it show there.
     */
    private static void check(Activity activity, String screen) {
        View root = activity.getWindow().getDecorView();
        List<String> faults = new ArrayList<>();
        // The screen area is the decor view's own size. On this xxhdpi configuration that is 360 x
        // 740 dp, or 1080 x 2220 px once laid out.
        check(root, null, new Rect(0, 0, root.getWidth(), root.getHeight()), faults);
        assertTrue(screen + ": " + faults, faults.isEmpty());
    }

    /**
     * list is the visible area of the nearest enclosing scrolling view, or null outside any.
     * screen is the whole window, and faults collects one message per bad control.
     */
    private static void check(View view, Rect list, Rect screen, List<String> faults) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        Rect place = new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
        // Hidden views are skipped along with their whole subtree. So are views that lie wholly
        // outside a non-empty scroll area, which count as scrolled out of view.
        if (view.getVisibility() != View.VISIBLE
                || list != null && !list.isEmpty() && !place.isEmpty() && !Rect.intersects(place, list)) {
            return;
        }
        // a list with nothing in it, or an image (a text post's cover) with no picture, shows nothing
        boolean control = view.isClickable() && !(view instanceof ImageView) && !(view instanceof AdapterView
                && (((AdapterView<?>) view).getAdapter() == null || ((AdapterView<?>) view).getAdapter().isEmpty()))
                || view instanceof TextView && ((TextView) view).getText().toString().matches("(?s).*\\p{L}.*")
                || view instanceof ImageView && ((ImageView) view).getDrawable() != null;
        // A control with zero width or height is reported, and its placement is not checked as
        // well.
        if (control && (view.getWidth() == 0 || view.getHeight() == 0)) {
            faults.add(name(view) + " is " + view.getWidth() + "x" + view.getHeight() + " px at " + place.toShortString());
        } else if (control && (list == null ? !screen.contains(place) : !Rect.intersects(place, list))) {
            faults.add(name(view) + " at " + place.toShortString() + " is off the screen " + screen.toShortString());
        }
        // Each scrolling container narrows the area for its subtree to its own place clipped to
        // the enclosing area or the screen. For example, a pager at (0, 1800, 1080, 2600) on a
        // 1080 x 2220 screen gives (0, 1800, 1080, 2220).
        if (view instanceof RecyclerView || view instanceof AbsListView || view instanceof ScrollView
                || view instanceof HorizontalScrollView || view instanceof ViewPager) {
            Rect bounds = list == null ? screen : list;
            list = new Rect(place);
            if (!list.intersect(bounds)) {
                // A container placed wholly outside its bounds gets an empty area rather than
                // keeping its unclipped place.
                list.setEmpty();
            }
        }
        // The loop condition stops at once for a view that is not a ViewGroup, so leaf views have
        // no children to visit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            check(((ViewGroup) view).getChildAt(i), list, screen, faults);
        }
    }

    /** The shown text view that says the text, or null. */
    private static View shown(View view, String text) {
        // isShown also needs every ancestor to be visible, so text inside a hidden parent is not
        // matched.
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        View found = null;
        // Depth-first search in child order that stops at the first match, so the earliest
        // matching view in the tree is the one returned.
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = shown(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    private static String name(View view) {
        // A view with no id is named by its class alone; a TextView also gets its text in quotes.
        String id = view.getId() == View.NO_ID ? "" : name(view.getContext(), view.getId());
        return view.getClass().getSimpleName() + (id.isEmpty() ? "" : " " + id)
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "");
    }

    private static String name(android.content.Context context, int id) {
        try {
            return context.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            // getResourceEntryName throws for an id it cannot resolve, such as one set at run
            // time; such an id is shown in hex instead, for example id 26 as "#1a".
            return "#" + Integer.toHexString(id);
        }
    }
}
