/*
 * Uses StandIns to serve one brand, one online advisor and three rated calls, logs in as that
 * advisor and opens the reminder, expecting BAChatMenuActivity. It checks the brand label, online
 * status, greeting and average rating. It then presses the online switch twice, each time waiting
 * for both the label and the server's record of the advisor to follow.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.Reminder;

// The consultation tests' own sandbox (see VideoConsultationUserActivityTest).
@Config(instrumentedPackages = "rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation")
@RunWith(RobolectricTestRunner.class)
public class BAChatMenuActivityTest {

    /** An advisor signed in on the app: the consultation reminder opens the advisor menu, with the customers' average rating. */
    @Test
    public void anOnlineAdvisorSeesTheBrandAndGoesOfflineAndOnline() throws Exception {
        // The servers are closed at the end of the block, even when an assertion fails.
        try (StandIns servers = new StandIns()) {
            servers.consultation.addBrand(7, "Lux", 0);
            servers.consultation.addAdvisor(42, "Ann", 7, true);
            // Three calls rated 5, 4 and 3 give the average of 4.0 that is checked below.
            for (int rate = 5; rate >= 3; rate--) {
                servers.consultation.addCall(5, "Bob", 42, 1700000000000L, 60, rate);
            }
            VideoConsultationUserActivityTest.logIn(servers, "ann@example.com", 42L, "Ann");

            Activity activity = Reminder.open();

            assertTrue(activity instanceof BAChatMenuActivity);
            View root = activity.getWindow().getDecorView();
            assertTrue(Reminder.waitFor(root, activity.getString(R.string.beauty_adviser_and_brand_name, "Lux")));
            assertTrue(Reminder.waitFor(root, activity.getString(R.string.online)));
            assertEquals("Hi, Ann", ((TextView) activity.findViewById(R.id.greeting)).getText().toString());
            assertTrue(activity.findViewById(R.id.chat_menu_rating_container).isShown());
            assertEquals("4.0", ((TextView) activity.findViewById(R.id.chat_menu_rating_text)).getText().toString());

            // Going offline tells the server (customers can no longer call); then online again.
            activity.findViewById(R.id.btnSwitchOnlineStatus).performClick();
            assertTrue(Reminder.waitFor(root, activity.getString(R.string.offline)));
            // The lambda yields TRUE only once the server no longer lists the advisor as online,
            // and null until then.
            assertTrue(Reminder.waitFor(() -> servers.consultation.isOnline(42) ? null : Boolean.TRUE));
            activity.findViewById(R.id.btnSwitchOnlineStatus).performClick();
            assertTrue(Reminder.waitFor(root, activity.getString(R.string.online)));
            // This time the lambda yields TRUE only once the server lists the advisor as online
            // again.
            assertTrue(Reminder.waitFor(() -> servers.consultation.isOnline(42) ? Boolean.TRUE : null));
        }
    }
}
