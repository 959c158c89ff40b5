package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.contentserver.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.accessory.EarringsPanel;

@RunWith(RobolectricTestRunner.class)
public class EditorEarringsPanelTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The menu's Earrings entry opens the earrings panel with its patterns; its "more" button opens
     * the earrings' download page, which lists the earrings on the content server.
     */
    @Test
    public void theEarringsPanelsMoreButtonOpensTheEarringsDownloads() throws Exception {
        ContentServer server = new ContentServer(0, folder.getRoot()).start();
        try {
            QuickLaunchPreferenceHelper.setPreviousServer(server.getDomain());
            server.addMakeupItem(CategoryType.getId(CategoryType.EARRINGS), "earrings",
                    "{\"id\":301,\"guid\":\"earrings_pearl\",\"name\":\"Pearl\",\"downloadurl\":\"" + server.getDomain() + "/pearl.zip\"}");
            EditViewActivity editor = DevicePhotos.openEditor();
            RecyclerView menu = editor.findViewById(R.id.makeupMenu);

            DevicePhotos.waitFor(() -> EditViewActivityTest.tap(menu, editor.getString(R.string.accessories_earrings)));
            DevicePhotos.waitFor(() -> {
                RecyclerView patterns = editor.findViewById(R.id.patternRecyclerView);
                return editor.getActivePanel() instanceof EarringsPanel && patterns != null && patterns.getAdapter() != null
                        && patterns.getAdapter().getItemCount() > 0 && editor.findViewById(R.id.moreButtonView).isShown();
            });
            RecyclerView patterns = editor.findViewById(R.id.patternRecyclerView);
            assertTrue(DevicePhotos.showsRows(patterns));
            DevicePhotos.waitFor(() -> !editor.getThrottle().isThrottling());
            editor.findViewById(R.id.moreButtonView).performClick();

            Intent downloads = shadowOf(editor).getNextStartedActivity();
            assertEquals(ExtraDownloadActivity.class.getName(), downloads.getComponent().getClassName());
            assertEquals(CategoryType.EARRINGS, downloads.getSerializableExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE"));
            ExtraDownloadActivity page = Robolectric.buildActivity(ExtraDownloadActivity.class, downloads).setup().get();
            ViewGroup items = page.findViewById(R.id.extra_download_items);
            DevicePhotos.waitFor(() -> items.getChildCount() > 0);
            View pearl = DevicePhotos.find(items, "Pearl");
            assertTrue(pearl != null);
            assertEquals(editor.getString(R.string.accessories_earrings), ((android.widget.TextView) page.findViewById(R.id.extra_download_title)).getText().toString());
        } finally {
            server.stop();
        }
    }
}
