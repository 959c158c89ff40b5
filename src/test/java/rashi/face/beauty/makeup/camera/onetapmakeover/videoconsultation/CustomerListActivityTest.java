package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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
public class CustomerListActivityTest {

    /** The advisor menu's customer list: the advisor's customers, each opening its history. */
    @Test
    public void theAdvisorsCustomersAreListed() throws Exception {
        try (StandIns servers = new StandIns()) {
            servers.consultation.addBrand(7, "Lux", 0);
            servers.consultation.addAdvisor(42, "Ann", 7, true);
            servers.consultation.addCall(5, "Bob", 42, 1700000000000L);
            servers.social.addAccount("bob@example.com", "secret1", 5L, "Bob B.");
            VideoConsultationUserActivityTest.logIn(servers, "ann@example.com", 42L, "Ann");
            Activity menu = Reminder.open();
            assertTrue(Reminder.waitFor(menu.getWindow().getDecorView(), menu.getString(R.string.online)));

            // The menu shows its customer list button once the server lists a customer of the advisor.
            assertTrue(Reminder.waitFor(menu.getWindow().getDecorView(), menu.getString(R.string.consultation_customer_list)));
            assertTrue(menu.findViewById(R.id.btnCustomerList).getHeight() > 0);
            menu.findViewById(R.id.btnCustomerList).performClick();
            Activity activity = Reminder.next(menu);

            assertTrue(activity instanceof CustomerListActivity);
            assertTrue(Reminder.waitFor(activity.getWindow().getDecorView(), "Bob"));

            // The customer's row opens the customer's history, whose header shows the customer's
            // name as the BeautyCircle server has the account.
            View row = activity.findViewById(R.id.customer_name_text);
            while (!(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            row.performClick();
            Activity historyPage = Reminder.next(activity);
            assertTrue(historyPage instanceof CallingHistoryActivity);
            assertTrue(Reminder.waitFor(historyPage.getWindow().getDecorView(), "Bob B."));
        }
    }
}
