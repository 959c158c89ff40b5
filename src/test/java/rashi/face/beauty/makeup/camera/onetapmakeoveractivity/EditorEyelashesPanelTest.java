package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;

@RunWith(RobolectricTestRunner.class)
public class EditorEyelashesPanelTest {

    @Test
    public void theEyelashesPanelOpensInTheEditorWithItsTabsReady() throws Exception {
        EditViewActivity editor = DevicePhotos.openEditor();

        // the menu's Eyelashes entry (its Eye group opened) opens the panel
        DevicePhotos.openFeature(editor, R.string.makeup_mode_eye, R.string.beautifier_eye_lashes);
        // the tabs are enabled once both SKU lists (eyelashes, mascara) are prepared
        DevicePhotos.waitFor(() -> {
            View mascaraTab = editor.findViewById(R.id.room_tab_mascara);
            return mascaraTab != null && mascaraTab.isEnabled();
        });

        assertTrue(editor.findViewById(R.id.room_tab_mascara).isEnabled());
        assertTrue(editor.findViewById(R.id.room_tab_eyelashes).isShown());
    }

    /**
     * A notification campaign put on the content server, due now, is shown as a notification once the editor has opened (the app asks the server when it starts).
     * The app fetches campaigns once per process, when NetworkManager2 is first created (its holder's final instance, which no reset can
     * take back), so this test runs in a sandbox of its own (its instrumented package keys it), as a fresh start of the app.
     */
    @Test
    @Config(instrumentedPackages = "rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager")
    public void theServersDueCampaignIsShownAsANotification() throws Exception {
        try (StandIns standIns = new StandIns()) {
            String now = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date());
            standIns.content.setNotifyHours(0, 24);
            standIns.content.addCampaign("{\"campaignID\":\"c1\",\"campaignVersion\":\"1.0\",\"lastModified\":5,\"endDate\":\"2999/01/01 00:00\","
                    + "\"rules\":[{\"ruleType\":\"LocalDateTime\",\"localDateTime\":\"" + now + "\"}],"
                    + "\"actions\":[{\"actionType\":\"Message\",\"message\":{\"title\":\"New looks\",\"body\":\"Try them\",\"url\":\"ymk://action/launcher\"}}]}");
            EditViewActivity editor = DevicePhotos.openEditor();
            NotificationManager manager = editor.getSystemService(NotificationManager.class);
            DevicePhotos.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());

            assertEquals("New looks", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle().toString());
        }
    }
}
