package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;


import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;
import com.torletro.contentserver.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview.DownloadGridItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview.DownloadItemTag;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.accessory.EarringsPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.accessory.EyeWearPanel;

@RunWith(RobolectricTestRunner.class)
public class EditorEarringsPanelTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The menu's Earrings entry opens the earrings panel with its patterns over the photo; its "more" button, on the screen, opens
     * the earrings' download page, which lists the earrings on the content server and downloads a
     * pair; back in the editor, the open panel lists the pair, and its Close closes it. Opened again, its help button opens the
     * earrings' tutorial post that the server names.
     */
    @Test
    public void theEarringsPanelsMoreButtonOpensTheEarringsDownloads() throws Exception {
        ContentServer server = StandIns.content(folder.getRoot());
        try {
            addPearl(server);
            server.addButtonPost("tutorial_button_edit_earrings", 42L);
            EditViewActivity editor = openEarrings(DevicePhotos.openEditor());
            RecyclerView patterns = editor.findViewById(R.id.patternRecyclerView);
            assertTrue(DevicePhotos.showsRows(patterns));
            // the photo shows on the screen, and the earrings' preview lies over it
            View photo = editor.findViewById(R.id.panZoomViewer);
            View preview = editor.findViewById(R.id.accessoryView);
            int[] photoAt = new int[2];
            int[] previewAt = new int[2];
            photo.getLocationInWindow(photoAt);
            preview.getLocationInWindow(previewAt);
            assertTrue(onScreen(photo) && photoAt[1] == previewAt[1] && photo.getHeight() == preview.getHeight());
            ExtraDownloadActivity page = download(editor, CategoryType.EARRINGS, "Pearl");
            assertEquals(editor.getString(R.string.accessories_earrings), ((android.widget.TextView) page.findViewById(R.id.extra_download_title)).getText().toString());

            // back in the editor, the open panel lists the pair (None, Pearl); Close closes the panel (its SKU bar stops)
            // and the menu is on again
            page.finish();
            ActivityThread.currentActivityThread().getInstrumentation().callActivityOnResume(editor);
            DevicePhotos.waitFor(() -> !editor.getThrottle().isThrottling() && patterns.getAdapter().getItemCount() == 2);
            assertEquals(2, patterns.getAdapter().getItemCount());
            EarringsPanel panel = (EarringsPanel) editor.getActivePanel();
            // Pearl, tapped, is put on: the editing session holds it
            DevicePhotos.showsRows(patterns);
            patterns.getChildAt(1).performClick();
            assertEquals("earrings_pearl", earrings(panel));
            DevicePhotos.waitFor(() -> !editor.getThrottle().isThrottling());
            editor.findViewById(R.id.watermarkToolBarCloseBtn).performClick();
            DevicePhotos.waitFor(() -> !panel.isAdded() && editor.findViewById(R.id.makeupMenu).isShown());
            assertTrue(editor.getActivePanel() == null && !panel.isAdded() && editor.findViewById(R.id.makeupMenu).isShown());

            // opened again, now that the app has the server's tutorial posts (asked for as the first panel
            // opened), the panel shows its help button, which opens the earrings' tutorial post
            openEarrings(editor);
            DevicePhotos.waitFor(() -> !editor.getThrottle().isThrottling() && editor.findViewById(R.id.helpToBc).isShown());
            assertTrue(editor.findViewById(R.id.helpToBc).isShown());
            editor.findViewById(R.id.helpToBc).performClick();
            assertEquals("ybc://post/42", shadowOf(editor).getNextStartedActivity().getDataString());
        } finally {
            server.stop();
        }
    }

    /**
     * From the earrings panel's "more", two pairs downloaded on the earrings page and the second used there (the page's Use,
     * then its photo choice, if offered) opens the editor on the earrings panel, in the accessories' earrings mode (not
     * Looks), with that pair on.
     */
    @Test
    public void theEarringsPagesUseOpensTheEditorOnTheEarringsPanel() throws Exception {
        ContentServer server = StandIns.content(folder.getRoot());
        try {
            addPearl(server);
            addAccessory(server, CategoryType.EARRINGS, "earrings", 302, "earrings_hoop", "Hoop");
            ExtraDownloadActivity page = download(openEarrings(DevicePhotos.openEditor()), CategoryType.EARRINGS, "Pearl", "Hoop");
            page.findViewById(R.id.extraLargeThumbDownloadBtn).performClick();
            if (page.findViewById(R.id.useTemplateMenu).isShown()) {
                page.findViewById(R.id.selectPhotoBtn).performClick();
            }

            EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
            DevicePhotos.waitFor(() -> editor.getActivePanel() instanceof EarringsPanel && !editor.getThrottle().isThrottling());
            assertTrue(editor.getActivePanel() instanceof EarringsPanel);
            assertEquals(MakeupMode.ACCESSORY + "/" + BeautyMode.EARRINGS, StatusManager.getInstance().getMakeupMode() + "/" + StatusManager.getInstance().getBeautyMode());
            assertEquals("earrings_hoop", earrings((EarringsPanel) editor.getActivePanel()));
        } finally {
            server.stop();
        }
    }

    /**
     * On a new photo (no accessory on), the Accessories group's first entry, eyewear: two frames downloaded from its
     * "more", a tap on one puts it on (the panel's editing session holds it), and a tap on the other switches it.
     */
    @Test
    public void aTappedEyewearGoesOnANewPhotoAndAnotherSwitchesIt() throws Exception {
        ContentServer server = StandIns.content(folder.getRoot());
        try {
            addAccessory(server, CategoryType.EYE_WEAR, "eye_wear", 201, "eyewear_round", "Round");
            addAccessory(server, CategoryType.EYE_WEAR, "eye_wear", 202, "eyewear_aviator", "Aviator");
            EditViewActivity editor = openEyewear(DevicePhotos.openEditor());
            download(editor, CategoryType.EYE_WEAR, "Round", "Aviator").finish();
            ActivityThread.currentActivityThread().getInstrumentation().callActivityOnResume(editor);
            RecyclerView patterns = editor.findViewById(R.id.patternRecyclerView);
            DevicePhotos.waitFor(() -> !editor.getThrottle().isThrottling() && patterns.getAdapter().getItemCount() == 3);
            EyeWearPanel panel = (EyeWearPanel) editor.getActivePanel();
            String[] on = {""};
            for (int row = 1; row <= 2; row++) {
                DevicePhotos.showsRows(patterns);
                patterns.getChildAt(row).performClick();
                String before = on[0];
                DevicePhotos.waitFor(() -> panel.getEditSession().getEyewear() != null
                        && !before.equals(on[0] = panel.getEditSession().getEyewear().getPatternId()) && !on[0].isEmpty());
                assertTrue("eyewear on: " + on[0], on[0].equals("eyewear_round") || on[0].equals("eyewear_aviator"));
                assertTrue(!before.equals(on[0]));
                DevicePhotos.waitFor(() -> !editor.getThrottle().isThrottling());
            }
        } finally {
            server.stop();
        }
    }

    /** The pattern of the earrings the panel's editing session holds, once it holds a pair (10 s at most), else null. */
    private static String earrings(EarringsPanel panel) throws Exception {
        DevicePhotos.waitFor(() -> panel.getEditSession().getEarrings() != null && !panel.getEditSession().getEarrings().getPatternId().isEmpty());
        return panel.getEditSession().getEarrings() == null ? null : panel.getEditSession().getEarrings().getPatternId();
    }

    private static void addPearl(ContentServer server) throws Exception {
        addAccessory(server, CategoryType.EARRINGS, "earrings", 301, "earrings_pearl", "Pearl");
    }

    /** An accessory on the content server: its item in its category, its template zip (the tag's one pattern) at its download URL. */
    private static void addAccessory(ContentServer server, CategoryType category, String tag, int id, String guid, String name) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String image : new String[]{"mask.png", "thumb.png"}) {
                out.putNextEntry(new ZipEntry(image));
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            out.putNextEntry(new ZipEntry("makeup_template.xml"));
            out.write(("<makeup version=\"3.0\"><" + tag + "><patterns><pattern guid=\"" + guid + "\" thumbnail=\"thumb.png\">"
                    + "<pattern_mask><mask src=\"mask.png\"/></pattern_mask></pattern></patterns></" + tag + "></makeup>").getBytes(StandardCharsets.UTF_8));
        }
        server.addMakeupItem(CategoryType.getId(category), tag,
                "{\"id\":" + id + ",\"guid\":\"" + guid + "\",\"name\":\"" + name + "\",\"downloadurl\":\"" + server.putFile("/" + guid + ".zip", zip.toByteArray()) + "\"}");
    }

    /**
     * The open earrings panel's "more" (the editor paused under the page it opens): the earrings' download page, where
     * each pair's detail, its download button tapped, has downloaded it; the last one's detail open.
     */
    private static ExtraDownloadActivity download(EditViewActivity editor, CategoryType category, String... names) throws Exception {
        DevicePhotos.waitFor(() -> !editor.getThrottle().isThrottling());
        editor.findViewById(R.id.moreButtonView).performClick();
        Intent downloads = shadowOf(editor).getNextStartedActivity();
        assertEquals(ExtraDownloadActivity.class.getName(), downloads.getComponent().getClassName());
        assertEquals(category, downloads.getSerializableExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE"));
        ActivityThread.currentActivityThread().getInstrumentation().callActivityOnPause(editor);
        ExtraDownloadActivity page = Robolectric.buildActivity(ExtraDownloadActivity.class, downloads).setup().get();
        ViewGroup items = page.findViewById(R.id.extra_download_items);
        DevicePhotos.waitFor(() -> items.getChildCount() >= names.length);
        View cell = null;
        for (String name : names) {
            View pair = DevicePhotos.find(items, name);
            assertTrue(pair != null);
            while (!(pair.getTag() instanceof DownloadItemTag)) {
                pair = (View) pair.getParent();
            }
            View downloaded = cell = pair;
            cell.performClick();
            page.findViewById(R.id.extraLargeThumbDownloadBtn).performClick();
            DevicePhotos.waitFor(() -> ((DownloadItemTag) downloaded.getTag()).getState() == DownloadGridItem.DownloadState.Downloaded);
            assertEquals(DownloadGridItem.DownloadState.Downloaded, ((DownloadItemTag) cell.getTag()).getState());
        }
        cell.performClick();
        return page;
    }

    /**
     * The editor on a photo, its menu's Earrings entry tapped, once the panel lists patterns and its more button on the screen:
     * the Accessories group, tapped, opens its first entry (eyewear) and stays open, and once that panel is
     * closed its Earrings entry opens.
     */
    private static EditViewActivity openEarrings(EditViewActivity editor) throws Exception {
        RecyclerView menu = editor.findViewById(R.id.makeupMenu);
        openEyewear(editor);
        editor.findViewById(R.id.watermarkToolBarCloseBtn).performClick();
        DevicePhotos.waitFor(() -> editor.getActivePanel() == null && !editor.getThrottle().isThrottling());
        DevicePhotos.waitFor(() -> EditViewActivityTest.tap(menu, editor.getString(R.string.accessories_earrings)));
        for (int i = 0; i < 2 && !(editor.getActivePanel() instanceof EarringsPanel); i++) {
            DevicePhotos.waitFor(() -> editor.getActivePanel() instanceof EarringsPanel);
        }
        DevicePhotos.waitFor(() -> {
            RecyclerView patterns = editor.findViewById(R.id.patternRecyclerView);
            return editor.getActivePanel() instanceof EarringsPanel && patterns != null && patterns.getAdapter() != null
                    && patterns.getAdapter().getItemCount() > 0 && onScreen(editor.findViewById(R.id.moreButtonView));
        });
        return editor;
    }

    /** The editor on a photo, its menu's Accessories group tapped: once its first entry's panel (eyewear) lists patterns. */
    private static EditViewActivity openEyewear(EditViewActivity editor) throws Exception {
        RecyclerView menu = editor.findViewById(R.id.makeupMenu);
        DevicePhotos.waitFor(() -> EditViewActivityTest.tap(menu, editor.getString(R.string.makeup_mode_accessories)));
        // each panel's SKUs are downloaded first, which takes longer in a full run
        for (int i = 0; i < 3 && !(editor.getActivePanel() instanceof EyeWearPanel); i++) {
            DevicePhotos.waitFor(() -> editor.getActivePanel() instanceof EyeWearPanel);
        }
        DevicePhotos.waitFor(() -> {
            RecyclerView patterns = editor.findViewById(R.id.patternRecyclerView);
            return !editor.getThrottle().isThrottling() && patterns != null && patterns.getAdapter() != null && patterns.getAdapter().getItemCount() > 0;
        });
        return editor;
    }

    /** Whether the view shows, at least a pixel high, within the editor's window. */
    private static boolean onScreen(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return view.isShown() && view.getHeight() > 0 && at[1] >= 0 && at[1] + view.getHeight() <= view.getRootView().getHeight();
    }
}
