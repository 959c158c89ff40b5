package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

// The consultation tests' own sandbox: a sign-in from the launcher keeps the content server's
// service URLs in static state, which the tests of the shared sandbox would otherwise find.
@Config(instrumentedPackages = "rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation")
@RunWith(RobolectricTestRunner.class)
public class VideoConsultationUserActivityTest {

    /** The user signs in from the launcher, with the account put on the BeautyCircle stand-in. */
    static void logIn(StandIns servers, String email, long userId, String name) throws InterruptedException {
        servers.social.addAccount(email, "secret1", userId, name);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertTrue(AppSignIn.logIn(Robolectric.buildActivity(LauncherActivity.class, launch).setup().get(), email, "secret1"));
    }

    @Test
    public void withoutTheConsultationServerTheBrandListShowsTheError() throws Exception {
        Activity activity = Robolectric.buildActivity(VideoConsultationUserActivity.class).setup().get();
        String error = activity.getString(R.string.consultation_error);
        String shown = "";
        for (int i = 0; i < 300 && !error.equals(shown); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            Dialog latest = ShadowDialog.getLatestDialog();
            TextView message = latest == null ? null : latest.findViewById(R.id.alertDialog_text);
            shown = message == null ? "" : message.getText().toString();
        }
        assertEquals(error, shown);
    }

    @Test
    public void theBrandWallShowsTheServersBrands() throws Exception {
        try (StandIns servers = new StandIns()) {
            servers.consultation.addBrand(7, "Lux", 0);
            servers.consultation.addBrand(8, "Mira", 0);
            servers.consultation.addAdvisor(42, "Ann", 7, true);
            servers.consultation.addReview("Great tips");
            logIn(servers, "carl@example.com", 6L, "Carl");

            Activity activity = Robolectric.buildActivity(VideoConsultationUserActivity.class).setup().get();

            View root = activity.getWindow().getDecorView();
            assertTrue(ConsultationServers.waitFor(root, "Mira"));
            assertTrue(ConsultationServers.waitFor(root, "Lux"));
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
            assertTrue(ConsultationServers.waitFor(root, activity.getString(R.string.customer_review, "Great tips")));
        }
    }

    @Test
    public void aSignedOutVisitorGetsTheSingleBrandsCallPage() throws Exception {
        try (ConsultationServers servers = new ConsultationServers()) {
            servers.consultation.addBrand(7, "Lux", 0);
            servers.consultation.addAdvisor(42, "Ann", 7, true);
            servers.consultation.setServerText("call.page.title", "Talk to Lux");

            Activity activity = Robolectric.buildActivity(VideoConsultationUserActivity.class).setup().get();

            assertTrue(ConsultationServers.waitFor(activity.getWindow().getDecorView(), "Talk to Lux"));
            assertTrue(activity.findViewById(R.id.btnCall).isShown());
        }
    }

    @Test
    public void aUserWhoCalledSeesTheAdvisorAmongTheRecentCalls() throws Exception {
        try (StandIns servers = new StandIns()) {
            servers.consultation.addBrand(7, "Lux", 0);
            servers.consultation.addAdvisor(42, "Ann", 7, true);
            servers.consultation.addCall(5, "Bob", 42, 1700000000000L);
            logIn(servers, "bob@example.com", 5L, "Bob");

            Activity activity = Robolectric.buildActivity(VideoConsultationUserActivity.class).setup().get();

            assertTrue(ConsultationServers.waitFor(activity.getWindow().getDecorView(), "Ann"));
        }
    }
}
