package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.torletro.contentserver.ContentServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKDbTransaction;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyecolor.EyeColorPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyeliner.EyelinerPanel;

@RunWith(RobolectricTestRunner.class)
public class EditorMenuToolbarTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theMenuOpensTheWigPanelWithItsPatterns() throws Exception {
        EditViewActivity editor = DevicePhotos.openEditor();
        RecyclerView menu = editor.findViewById(R.id.makeupMenu);

        // the menu's Hair style entry (scrolled to) opens the wig panel
        DevicePhotos.waitFor(() -> click(menu, editor.getString(R.string.beautifier_hair_style)));
        DevicePhotos.waitFor(() -> {
            RecyclerView patterns = editor.findViewById(R.id.patternGridView);
            return patterns != null && patterns.getAdapter() != null && patterns.getAdapter().getItemCount() > 1;
        });

        RecyclerView patterns = editor.findViewById(R.id.patternGridView);
        assertTrue(patterns.isShown());
        assertTrue(patterns.getAdapter().getItemCount() > 1);
    }

    @Test
    public void theMenuOpensTheColourPanelsWithTheirColours() throws Exception {
        // lipstick, foundation, blush, eyeliner, eye colour (its patterns) and eyebrows: each panel lays its list out as rows
        int[][] entries = {{R.string.beautifier_lip_stick, R.id.colorGridView}, {R.string.beautifier_skin_whiten, R.id.colorGridView},
                {R.string.beautifier_complexion, R.id.colorGridView}, {R.string.beautifier_eye_lines, R.id.colorGridView},
                {R.string.beautifier_eye_contact, R.id.patternGridView}, {R.string.beautifier_eye_brow, R.id.colorGridView}};
        for (int[] entry : entries) {
            EditViewActivity editor = DevicePhotos.openEditor();
            RecyclerView menu = editor.findViewById(R.id.makeupMenu);
            DevicePhotos.waitFor(() -> click(menu, editor.getString(entry[0])));
            DevicePhotos.waitFor(() -> {
                RecyclerView list = editor.findViewById(entry[1]);
                return list != null && list.getAdapter() != null && DevicePhotos.showsRows(list);
            });

            RecyclerView list = editor.findViewById(entry[1]);
            assertTrue(editor.getString(entry[0]), list.isShown() && DevicePhotos.showsRows(list));
            editor.finish();
        }
    }

    /**
     * With no SKU stored, the lipstick panel runs the SKU download: the content server's lipstick SKU
     * (its colour in its content file) is listed after "None", and a tap puts its colour in the
     * session.
     */
    @Test
    public void theLipstickPanelListsTheDownloadedSkusColourAndPutsItOn() throws Exception {
        ContentServer server = new ContentServer(0, folder.getRoot()).start();
        try {
            QuickLaunchPreferenceHelper.setPreviousServer(server.getDomain());
            byte[] content = zip("makeup_template.xml", "<makeup version=\"3.0\"><lipstick><palettes><palette guid=\"lip_red\" color_intensities=\"60\">"
                    + "<colors><color>C02030</color></colors></palette></palettes></lipstick></makeup>");
            byte[] images = zip("room.txt", "room");
            server.addSku("{\"skuGUID\":\"sku_red\",\"type\":\"lipstick\",\"skuName\":\"Red\",\"statusCode\":0,\"lastModified\":5,"
                    + "\"startDate\":0,\"endDate\":4102444800000,\"items\":[{\"itemGUID\":\"lip_red\"}],"
                    + "\"content_zip\":\"" + server.putFile("/sku_red/content.zip", content) + "\",\"content_zip_md5\":\"" + md5(content) + "\","
                    + "\"sku_images_room_zip\":\"" + server.putFile("/sku_red/room.zip", images) + "\",\"sku_images_room_zip_md5\":\"" + md5(images) + "\","
                    + "\"sku_images_dfp_zip\":\"" + server.putFile("/sku_red/dfp.zip", images) + "\",\"sku_images_dfp_zip_md5\":\"" + md5(images) + "\"}");
            EditViewActivity editor = DevicePhotos.openEditor();
            RecyclerView menu = editor.findViewById(R.id.makeupMenu);
            DevicePhotos.waitFor(() -> click(menu, editor.getString(R.string.beautifier_lip_stick)));
            DevicePhotos.waitFor(() -> {
                RecyclerView colors = editor.findViewById(R.id.colorGridView);
                return colors != null && colors.getAdapter() != null && colors.getAdapter().getItemCount() == 2;
            });
            RecyclerView colors = editor.findViewById(R.id.colorGridView);
            EditingSessionPanel panel = (EditingSessionPanel) editor.getActivePanel();

            // taps are let through once the panel is no longer busy (its SKU's files are in, which takes longer in a
            // full run), and 400 ms after the last tap
            int[] polls = {0};
            for (int i = 0; i < 15 && panel.getEditSession().getSettingFor(BeautyMode.LIP_STICK) == null; i++) {
                DevicePhotos.waitFor(() -> DevicePhotos.showsRows(colors) && ++polls[0] % 10 == 0
                        && colors.getChildAt(colors.getChildCount() - 1).performClick() && panel.getEditSession().getSettingFor(BeautyMode.LIP_STICK) != null);
            }

            MakeupState.MakeupItem applied = panel.getEditSession().getSettingFor(BeautyMode.LIP_STICK);
            assertEquals("lip_red", applied == null ? null : applied.getPaletteId());
        } finally {
            server.stop();
        }
    }

    static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void thePatternPanelsWriteThePickedPatternOfADownloadedLookWithItsPaletteIntoTheSession() throws Exception {
        // a downloaded look's template brings an eyeliner, eye colour and eyebrow pattern (a mask file) made for a palette
        File folder = new File(DownloadFolderHelper.getDownloadFolder(), "makeup/look_patterns");
        folder.mkdirs();
        try (FileOutputStream mask = new FileOutputStream(new File(folder, "mask.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, mask);
        }
        String[] tags = {"eye_line", "eye_contact", "eye_brow"};
        StringBuilder template = new StringBuilder("<makeup version=\"3.0\">");
        for (String tag : tags) {
            template.append("<" + tag + "><patterns><pattern guid=\"" + tag + "_pattern\"><pattern_mask><mask src=\"mask.png\"/></pattern_mask>"
                    + "<palettes><palette_guid color_intensities=\"60\">" + tag + "_palette</palette_guid></palettes></pattern></patterns>"
                    + "<palettes><palette guid=\"" + tag + "_palette\" color_intensities=\"60\"><colors><color>402010</color></colors></palette></palettes></" + tag + ">");
        }
        Files.write(new File(folder, "makeup_template.xml").toPath(), (template + "</makeup>").getBytes("UTF-8"));
        assertNull(PanelDataCenter.addMakeupTemplate(folder.getPath() + File.separator, "makeup_template.xml",
                YMKPrimitiveData.SourceType.DOWNLOAD, YMKDbTransaction.Source.ADD_DOWNLOAD_TEMPLATE).getError());
        Class<?>[] panels = {EyelinerPanel.class, EyeColorPanel.class, EyebrowsPanel.class};
        for (int i = 0; i < panels.length; i++) {
            EditViewActivity editor = DevicePhotos.openEditor();
            EditingSessionPanel panel = (EditingSessionPanel) panels[i].newInstance();
            BeautyMode mode = panel.getBeautyMode();
            String tag = tags[i];
            StatusManager.getInstance().setBeautyMode(mode);
            editor.replacePanel(panel).commitAllowingStateLoss();
            // the pattern list's last row is the look's pattern; a tap puts it on with the palette made for it
            int[] polls = {0};
            DevicePhotos.waitFor(() -> {
                RecyclerView patterns = editor.findViewById(R.id.patternGridView);
                return patterns != null && patterns.getAdapter() != null && DevicePhotos.showsRows(patterns) && ++polls[0] % 10 == 0
                        && patterns.getChildAt(patterns.getChildCount() - 1).performClick()
                        && panel.getEditSession().getSettingFor(mode) != null && (tag + "_pattern").equals(panel.getEditSession().getSettingFor(mode).getPatternId());
            });

            MakeupState.MakeupItem applied = panel.getEditSession().getSettingFor(mode);
            assertEquals(mode.toString(), tags[i] + "_pattern/" + tags[i] + "_palette", applied == null ? null : applied.getPatternId() + "/" + applied.getPaletteId());
            editor.finish();
        }
        // the registry of patterns and palettes is the app's static state: the look's are forgotten for the next tests
        for (String tag : tags) {
            PanelDataCenter.remove(tag + "_pattern");
            PanelDataCenter.remove(tag + "_palette");
        }
    }

    /** Taps the menu entry showing the text (its clickable row), else scrolls the menu on; whether it tapped. */
    private static boolean click(RecyclerView menu, String text) {
        DevicePhotos.showsRows(menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View title = find(menu.getChildAt(i), text);
            if (title != null) {
                View row = title;
                while (!row.hasOnClickListeners()) {
                    row = (View) row.getParent();
                }
                return row.performClick();
            }
        }
        menu.scrollBy(menu.getWidth() / 2, 0);
        return false;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
