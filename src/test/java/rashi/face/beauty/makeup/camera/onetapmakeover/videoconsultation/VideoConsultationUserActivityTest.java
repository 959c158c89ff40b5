package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.OneOnOneRemindService;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.Reminder;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

/** The brand wall, opened by the app's consultation reminder (Reminder). */
// The consultation tests' own sandbox: a sign-in from the launcher keeps the content server's
// service URLs in static state, which the tests of the shared sandbox would otherwise find.
@Config(instrumentedPackages = "rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation")
@RunWith(RobolectricTestRunner.class)
public class VideoConsultationUserActivityTest {

    /** The app's start from the launcher icon. */
    static Activity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
    }

    /** The user starts the app and signs in, with the account put on the BeautyCircle stand-in. */
    static void logIn(StandIns servers, String email, long userId, String name) throws InterruptedException {
        servers.social.addAccount(email, "secret1", userId, name);
        assertTrue(AppSignIn.logIn(launch(), email, "secret1"));
    }

    @Test
    public void theBrandWallShowsTheServersBrands() throws Exception {
        try (StandIns servers = new StandIns()) {
            servers.consultation.addBrand(7, "Lux", 0);
            servers.consultation.addBrand(8, "Mira", 0);
            servers.consultation.addAdvisor(42, "Ann", 7, true);
            servers.consultation.addReview("Great tips");
            logIn(servers, "carl@example.com", 6L, "Carl");

            Activity activity = Reminder.open();

            assertTrue(activity instanceof VideoConsultationUserActivity);
            View root = activity.getWindow().getDecorView();
            assertTrue(Reminder.waitFor(root, "Mira"));
            assertTrue(Reminder.waitFor(root, "Lux"));
            // Both brands' cards are on the screen, each with its name and its call button.
            assertEquals("Lux", ((TextView) activity.findViewById(R.id.mainBrandName)).getText().toString());
            assertEquals("Mira", ((TextView) activity.findViewById(R.id.secondaryBrandName)).getText().toString());
            for (int id : new int[]{R.id.btnBrandCallMain, R.id.mainCallNow, R.id.btnBrandCallSecondary, R.id.secondaryCallNow}) {
                View view = activity.findViewById(id);
                assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
                int[] at = new int[2];
                view.getLocationInWindow(at);
                assertTrue(at[0] >= 0 && at[0] + view.getWidth() <= root.getWidth());
            }
            assertTrue(Reminder.waitFor(root, activity.getString(R.string.customer_review, "Great tips")));
        }
    }

    /** Signed in, a customer who has called no advisor and has no ratings gets neither a checkout cart nor a rating under the brand wall. */
    @Test
    public void aCustomerWithNoCallsGetsNoCartOrRating() throws Exception {
        try (StandIns servers = new StandIns()) {
            servers.consultation.addBrand(7, "Lux", 0);
            servers.consultation.addBrand(8, "Mira", 0);
            servers.consultation.addAdvisor(42, "Ann", 7, true);
            logIn(servers, "carl@example.com", 6L, "Carl");

            Activity activity = Reminder.open();

            assertTrue(Reminder.waitFor(activity.getWindow().getDecorView(), "Mira"));
            assertFalse(activity.findViewById(R.id.checkoutCartArea).isShown());
            assertFalse(activity.findViewById(R.id.ratingScoreArea).isShown());
        }
    }

    /** Signed out, with one brand, the reminder opens that brand's call page. */
    @Test
    public void aSignedOutVisitorGetsTheSingleBrandsCallPage() throws Exception {
        try (StandIns servers = new StandIns()) {
            servers.consultation.addBrand(7, "Lux", 0);
            servers.consultation.addAdvisor(42, "Ann", 7, true);
            servers.consultation.setServerText("call.page.title", "Talk to Lux");
            launch();

            Activity activity = Reminder.open();

            assertTrue(Reminder.waitFor(activity.getWindow().getDecorView(), "Talk to Lux"));
            assertTrue(activity.findViewById(R.id.btnCall).isShown());
        }
    }

    /** A reminder kept for a brand the server no longer has fails alone: the reminders' sync raises no error. */
    @Test
    public void theRemindersSyncOfABrandTheServerNoLongerHasRaisesNoError() throws Exception {
        List<Throwable> raised = new CopyOnWriteArrayList<>();
        try (StandIns servers = new StandIns()) {
            servers.consultation.addBrand(7, "Lux", 0);
            launch();
            QuickLaunchPreferenceHelper.setRemindBrandIds(Collections.singleton("9"));
            RxJavaPlugins.setErrorHandler(raised::add);

            OneOnOneRemindService.syncRegistrations();

            assertNull(Reminder.waitFor(() -> raised.isEmpty() ? null : raised.get(0)));
        } finally {
            RxJavaPlugins.setErrorHandler(null);
        }
    }
}
