package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.renvivel.model.network.account.UserInfo;
import com.torletro.beautycircle.controller.activity.BCRegisterActivity;
import com.torletro.beautycircle.utility.AccountManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

@RunWith(RobolectricTestRunner.class)
public class BAChatMenuActivityTest {

    @After
    public void signOut() {
        // The account is kept in AccountManager's memory across tests.
        AccountManager.signOut();
    }

    @Test
    public void withoutTheConsultationServerTheAdvisorIsOfferedARetry() throws Exception {
        UserInfo advisor = new UserInfo();
        advisor.id = 42L;
        advisor.displayName = "Ann";
        AccountManager.updateAccount("token-1", advisor, true);

        Activity activity = Robolectric.buildActivity(BAChatMenuActivity.class).setup().get();
        String retry = activity.getString(R.string.consultation_retry);
        String shown = "";
        for (int i = 0; i < 300 && !retry.equals(shown); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            Dialog latest = ShadowDialog.getLatestDialog();
            TextView message = latest == null ? null : latest.findViewById(R.id.alertDialog_text);
            shown = message == null ? "" : message.getText().toString();
        }

        assertEquals("Hi, Ann", ((TextView) activity.findViewById(R.id.greeting)).getText().toString());
        assertEquals(retry, shown);
    }

    @Test
    public void anOnlineAdvisorSeesTheBrandAndIsShownOnline() throws Exception {
        try (ConsultationServers servers = new ConsultationServers()) {
            servers.consultation.addBrand(7, "Lux", 0);
            servers.consultation.addAdvisor(42, "Ann", 7, true);
            servers.consultation.addUser("token-ann", 42);
            ConsultationServers.signIn("token-ann", 42, "Ann");

            Activity activity = Robolectric.buildActivity(BAChatMenuActivity.class).setup().get();

            View root = activity.getWindow().getDecorView();
            assertTrue(ConsultationServers.waitFor(root, activity.getString(R.string.beauty_adviser_and_brand_name, "Lux")));
            assertTrue(ConsultationServers.waitFor(root, activity.getString(R.string.online)));
        }
    }

    @Test
    public void signedOutAdvisorIsAskedToSignIn() {
        Activity activity = Robolectric.buildActivity(BAChatMenuActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BCRegisterActivity.class.getName(), next.getComponent().getClassName());
    }
}
