package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.renvivel.model.network.account.UserInfo;
import com.torletro.beautycircle.utility.AccountManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

@RunWith(RobolectricTestRunner.class)
public class CustomerListActivityTest {

    @After
    public void signOut() {
        AccountManager.signOut();
    }

    @Test
    public void theAdvisorsCustomersAreListed() throws Exception {
        try (ConsultationServers servers = new ConsultationServers()) {
            servers.consultation.addBrand(7, "Lux", 0);
            servers.consultation.addAdvisor(42, "Ann", 7, true);
            servers.consultation.addCall(5, "Bob", 42, 1700000000000L);
            ConsultationServers.signIn("token-ann", 42, "Ann");

            Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), CustomerListActivity.class.getName());
            Activity activity = Robolectric.buildActivity(CustomerListActivity.class, intent).setup().get();

            assertTrue(ConsultationServers.waitFor(activity.getWindow().getDecorView(), "Bob"));

            // The customer's row opens the customer's history, whose header shows the customer's
            // info from the BeautyCircle server.
            servers.social.addListedUser(5, "Bob B.", "Normal", "YMK");
            View row = activity.findViewById(R.id.customer_name_text);
            while (!(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            row.performClick();
            Intent history = shadowOf(activity).getNextStartedActivity();
            Activity historyPage = Robolectric.buildActivity(CallingHistoryActivity.class, history).setup().get();
            assertTrue(ConsultationServers.waitFor(historyPage.getWindow().getDecorView(), "Bob B."));
        }
    }

    @Test
    public void withoutTheConsultationServerTheCustomerListShowsItsConnectionDialog() throws Exception {
        UserInfo advisor = new UserInfo();
        advisor.id = 42L;
        AccountManager.updateAccount("token-1", advisor, true);

        // As ActivityHelper.openCustomerList starts it: by class name, with no extras.
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), CustomerListActivity.class.getName());
        Activity activity = Robolectric.buildActivity(CustomerListActivity.class, intent).setup().get();
        // The list's request fails (no consultation server): its connection dialog (no-title style,
        // so only its OK button shows) comes up over the list.
        Dialog shown = null;
        for (int i = 0; i < 300 && shown == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            shown = ShadowDialog.getLatestDialog();
        }

        assertEquals(activity.getString(R.string.consultation_customer_list),
                ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertTrue(shown.isShowing());
        assertEquals(activity.getString(R.string.dialog_Ok),
                ((TextView) shown.findViewById(R.id.alertDialog_buttonPositive)).getText().toString());
    }
}
