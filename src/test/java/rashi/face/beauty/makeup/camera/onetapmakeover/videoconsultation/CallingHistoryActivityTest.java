package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torletro.beautycircle.utility.doserver.DoNetworkCall;
import com.torletro.beautycircle.utility.doserver.DoNetworkUser;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.history.HistoryHeaderItem;

@RunWith(RobolectricTestRunner.class)
public class CallingHistoryActivityTest {

    @Test
    public void aUsersCallsWithTheAdvisorAreListedFromTheServer() throws Exception {
        try (ConsultationServers servers = new ConsultationServers()) {
            servers.consultation.addBrand(7, "Lux", 0);
            servers.consultation.addAdvisor(42, "Ann", 7, true);
            servers.consultation.addCall(5, "Bob", 42, 1700000000000L);
            ConsultationServers.signIn("token-bob", 5, "Bob");

            // As the recent calls list opens it for an advisor.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallingHistoryActivity.class)
                    .putExtra("BAInfo", URLEncoder.encode(new Gson().toJson(DoNetworkUser.BAInfo.create(true, 42, "", "Ann")), "UTF-8"));
            Activity activity = Robolectric.buildActivity(CallingHistoryActivity.class, intent).setup().get();

            View root = activity.getWindow().getDecorView();
            assertTrue(ConsultationServers.waitFor(root, "Ann"));
            assertTrue(ConsultationServers.waitFor(root, new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(new Date(1700000000000L))));
        }
    }

    @Test
    public void afterAGuestCallItsHistoryAndTheRegisterPanelShow() throws Exception {
        // The extras of VideoConsultationUIControl.openCallingHistory after a guest's call.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallingHistoryActivity.class)
                .putExtra("BAInfo", URLEncoder.encode(new Gson().toJson(DoNetworkUser.BAInfo.create(true, 42, "", "Amy")), "UTF-8"))
                .putExtra("GuestCallHistory", URLEncoder.encode(new Gson().toJson(DoNetworkCall.CallHistory.createHistory(1700000000000L, null)), "UTF-8"))
                .putExtra("GuestAccessToken", "guest-token")
                .putExtra("GuestCallId", "call-1")
                .putExtra("BackActivity", "CALL_END");
        Activity activity = Robolectric.buildActivity(CallingHistoryActivity.class, intent).setup().get();
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        assertEquals(activity.getString(R.string.call_history_register_desc_callback),
                ((TextView) activity.findViewById(R.id.textview_register_desc_callback)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.bc_flexible_recyclerview);
        // The guest's call is listed under its date.
        FlexibleAdapter<?> rows = (FlexibleAdapter<?>) list.getAdapter();
        boolean listed = false;
        for (int i = 0; i < rows.getItemCount(); i++) {
            listed |= rows.getItem(i) instanceof HistoryHeaderItem;
        }
        assertTrue(listed);
    }
}
