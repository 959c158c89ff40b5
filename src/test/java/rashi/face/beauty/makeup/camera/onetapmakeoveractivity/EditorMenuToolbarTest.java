package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.pf.ymk.model.BeautyMode;
import com.torletro.contentserver.ContentServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.dao.SkuMetadataDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.lookspanel.LooksImageAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyecolor.EyeColorPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyeliner.EyelinerPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.facecontour.FaceContourPaletteAdapter;

@RunWith(RobolectricTestRunner.class)
public class EditorMenuToolbarTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theMenuOpensTheWigPanelWithItsPatterns() throws Exception {
        EditViewActivity editor = DevicePhotos.openEditor();

        // the menu's Hair style entry (its group opened) opens the wig panel
        DevicePhotos.openFeature(editor, R.string.makeup_mode_hair, R.string.beautifier_hair_style);
        DevicePhotos.waitFor(() -> {
            RecyclerView patterns = editor.findViewById(R.id.patternGridView);
            return patterns != null && patterns.getAdapter() != null && patterns.getAdapter().getItemCount() > 1;
        });

        RecyclerView patterns = editor.findViewById(R.id.patternGridView);
        assertTrue(patterns.isShown());
        assertTrue(patterns.getAdapter().getItemCount() > 1);
    }

    /** The menu's Looks entry, from the lipstick panel the editor opens with, shows the looks list in the panel's place. */
    @Test
    public void theMenusLooksEntryShowsTheLooksInPlaceOfThePanel() throws Exception {
        EditViewActivity editor = DevicePhotos.openEditor();
        RecyclerView menu = editor.findViewById(R.id.makeupMenu);
        DevicePhotos.waitFor(() -> EditViewActivityTest.tap(menu, editor.getString(R.string.makeup_mode_looks)));
        DevicePhotos.waitFor(() -> editor.findViewById(R.id.looks_recycler_view).isShown() && editor.findViewById(R.id.colorGridView) == null);

        assertTrue(editor.findViewById(R.id.looks_recycler_view).isShown());
        assertTrue("the lipstick panel's colours are gone", editor.findViewById(R.id.colorGridView) == null);
    }

    /** The looks list, read again (as a removed favourite or a download does), keeps the original look selected. */
    @Test
    public void theLooksListKeepsTheOriginalLookSelectedWhenReadAgain() throws Exception {
        EditViewActivity editor = DevicePhotos.openEditor();
        RecyclerView menu = editor.findViewById(R.id.makeupMenu);
        DevicePhotos.waitFor(() -> EditViewActivityTest.tap(menu, editor.getString(R.string.makeup_mode_looks)));
        RecyclerView list = editor.findViewById(R.id.looks_recycler_view);
        LooksImageAdapter looks = (LooksImageAdapter) list.getAdapter();
        DevicePhotos.waitFor(() -> list.isShown() && looks.getItemCount() > 0);
        // the original look, first in the list, selected as a tap on it does
        looks.activateLook(0);

        looks.applyLists(looks.loadLookLists(false).blockingGet());
        assertEquals(0, looks.getSelectedIndex());
    }

    @Test
    public void theMenuOpensTheColourPanelsWithTheirColours() throws Exception {
        // lipstick, foundation, blush, eyeliner, eye colour (its patterns) and eyebrows: each panel lays its list out as rows
        // lipstick: the panel the editor opens with
        int[][] entries = {{0, 0, R.id.colorGridView},
                {R.string.makeup_mode_face, R.string.beautifier_skin_whiten, R.id.colorGridView}, {R.string.makeup_mode_face, R.string.beautifier_complexion, R.id.colorGridView},
                {R.string.makeup_mode_eye, R.string.beautifier_eye_lines, R.id.colorGridView}, {R.string.makeup_mode_eye, R.string.beautifier_eye_contact, R.id.patternGridView},
                {R.string.makeup_mode_eye, R.string.beautifier_eye_brow, R.id.colorGridView}};
        for (int[] entry : entries) {
            EditViewActivity editor = DevicePhotos.openEditor();
            if (entry[0] != 0) {
                DevicePhotos.openFeature(editor, entry[0], entry[1]);
            }
            // (the entry's panel is in once the menu takes taps again)
            DevicePhotos.waitFor(() -> {
                RecyclerView list = editor.findViewById(entry[2]);
                return StatusManager.getInstance().isLegacyEnabled() && list != null && list.getAdapter() != null && DevicePhotos.showsRows(list);
            });

            RecyclerView list = editor.findViewById(entry[2]);
            assertTrue(String.valueOf(entry[1]), list.isShown() && DevicePhotos.showsRows(list));
            editor.finish();
        }
    }

    /**
     * With no SKU stored, the lipstick panel runs the SKU download. Opened through the pick-photo link of
     * the content server's second lipstick SKU (plum), the panel lists a SKU's colour (in its content
     * file) after "None", and a tap puts it in the session; the SKU bar's series then offers the other
     * SKU, whose colour, listed once picked, is put on by a tap.
     */
    @Test
    public void thePickPhotoLinksLipstickPanelPutsOnItsSkusColourAndTheSkuBarsOther() throws Exception {
        ContentServer server = StandIns.content(folder.getRoot());
        try {
            addLipstick(server, "red", "C02030");
            addLipstick(server, "plum", "602040");
            EditViewActivity editor = DevicePhotos.openEditor("ymk://action/pickphoto/lipstick?SkuGuid=sku_plum");
            DevicePhotos.waitFor(() -> {
                RecyclerView colors = editor.findViewById(R.id.colorGridView);
                return colors != null && colors.getAdapter() != null && colors.getAdapter().getItemCount() == 2;
            });
            // the photo lies right under the watermark toolbar: the top toolbar shows none of its views and takes no room
            View bar = (View) editor.findViewById(R.id.watermarkRecyclerView).getParent();
            int[] barAt = new int[2];
            int[] photoAt = new int[2];
            bar.getLocationInWindow(barAt);
            editor.findViewById(R.id.panZoomViewer).getLocationInWindow(photoAt);
            assertEquals(barAt[1] + bar.getHeight(), photoAt[1]);
            // the SKU tool shows the SKU's image (its room image)
            ImageView tool = editor.findViewById(R.id.toolViewImage);
            DevicePhotos.waitFor(() -> tool.getDrawable() != null && tool.getDrawable().getIntrinsicWidth() == 22);
            assertEquals(22, tool.getDrawable().getIntrinsicWidth());
            EditingSessionPanel panel = (EditingSessionPanel) editor.getActivePanel();
            // (in a full run the panel may list its first SKU's colour first: the SKU list is read when it opens)
            String first = tapLastColour(editor, panel, null);
            assertTrue(first, "lip_plum".equals(first) || "lip_red".equals(first));
            // its swatch shows the SKU's colour (read from the SKU's content file)
            int colour = "lip_plum".equals(first) ? 0xFF602040 : 0xFFC02030;
            DevicePhotos.waitFor(() -> swatch(((RecyclerView) editor.findViewById(R.id.colorGridView)).getChildAt(1)) == colour);
            assertEquals(Integer.toHexString(colour), Integer.toHexString(swatch(((RecyclerView) editor.findViewById(R.id.colorGridView)).getChildAt(1))));
            String other = "lip_plum".equals(first) ? "red" : "plum";

            // the SKU bar's brand tool opens the series (taps are let through 400 ms after the last one)
            DevicePhotos.waitFor(() -> !editor.getThrottle().isThrottling());
            editor.findViewById(R.id.toolView).performClick();
            RecyclerView series = editor.findViewById(R.id.skuSeriesGridView);
            // the series lists its SKUs once their files are in, which takes longer in a full run
            for (int i = 0; i < 5 && DevicePhotos.find(series, other) == null; i++) {
                DevicePhotos.waitFor(() -> series.isShown() && DevicePhotos.showsRows(series) && DevicePhotos.find(series, other) != null
                        && !editor.getThrottle().isThrottling());
            }
            // the SKU's row (the view under the text that takes the click; a row being bound again has none yet)
            View[] sku = {null};
            DevicePhotos.waitFor(() -> {
                View row = DevicePhotos.find(series, other);
                while (row != null && !row.hasOnClickListeners()) {
                    row = row.getParent() instanceof View ? (View) row.getParent() : null;
                }
                return (sku[0] = row) != null;
            });
            sku[0].performClick();
            assertEquals("lip_" + other, tapLastColour(editor, panel, "lip_" + other));
        } finally {
            server.stop();
        }
    }

    /** Taps the lipstick panel's last colour until the session's lip colour is the palette's (any, for null); the session's palette. */
    private static String tapLastColour(EditViewActivity editor, EditingSessionPanel panel, String palette) throws Exception {
        RecyclerView colors = editor.findViewById(R.id.colorGridView);
        // taps are let through once the panel is no longer busy (its SKU's files are in, which takes longer in a
        // full run), and 400 ms after the last tap
        int[] polls = {0};
        java.util.function.BooleanSupplier on = () -> palette == null ? paletteOn(panel) != null : palette.equals(paletteOn(panel));
        for (int i = 0; i < 15 && !on.getAsBoolean(); i++) {
            DevicePhotos.waitFor(() -> DevicePhotos.showsRows(colors) && ++polls[0] % 10 == 0
                    && colors.getChildAt(colors.getChildCount() - 1).performClick() && on.getAsBoolean());
        }
        return paletteOn(panel);
    }

    /** The colour the row's swatch paints (one colour: MultiColorView's oneColor). */
    private static int swatch(View row) {
        return org.robolectric.util.ReflectionHelpers.getField(row.findViewById(R.id.colorItemColor), "oneColor");
    }

    private static String paletteOn(EditingSessionPanel panel) {
        MakeupState.MakeupItem applied = panel.getEditSession().getSettingFor(BeautyMode.LIP_STICK);
        return applied == null ? null : applied.getPaletteId();
    }

    /** A lipstick SKU on the server, sku_<name>, with one palette lip_<name> of the colour. */
    private static void addLipstick(ContentServer server, String name, String colour) throws Exception {
        addSku(server, "lipstick", name, "<lipstick><palettes><palette guid=\"lip_" + name
                + "\" color_intensities=\"60\"><colors><color>" + colour + "</color></colors></palette></palettes></lipstick>", "lip_" + name);
    }

    /** A SKU of the type on the server, sku_<name>, with its items and the makeup its content file holds. */
    static void addSku(ContentServer server, String type, String name, String makeup, String... items) throws Exception {
        byte[] content = zip("makeup_template.xml", "<makeup version=\"3.0\">" + makeup + "</makeup>");
        // its room images: the SKU's image, 40 px (the SKU tool crops a 9 px border off)
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image);
        byte[] images = zip("room.png", image.toByteArray());
        server.addSku("{\"skuGUID\":\"sku_" + name + "\",\"type\":\"" + type + "\",\"skuName\":\"" + name + "\",\"statusCode\":0,\"lastModified\":5,"
                + "\"startDate\":0,\"endDate\":4102444800000,\"items\":[{\"itemGUID\":\"" + String.join("\"},{\"itemGUID\":\"", items) + "\"}],"
                + "\"content_zip\":\"" + server.putFile("/sku_" + name + "/content.zip", content) + "\",\"content_zip_md5\":\"" + md5(content) + "\","
                + "\"sku_images_room_zip\":\"" + server.putFile("/sku_" + name + "/room.zip", images) + "\",\"sku_images_room_zip_md5\":\"" + md5(images) + "\","
                + "\"sku_images_dfp_zip\":\"" + server.putFile("/sku_" + name + "/dfp.zip", images) + "\",\"sku_images_dfp_zip_md5\":\"" + md5(images) + "\"}");
    }

    /** A zip of the entries: names each followed by its content (a text or bytes). */
    static byte[] zip(Object... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write(entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1] : ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8));
            }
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
        // a downloaded SKU's template brings an eyeliner, eye colour and eyebrow pattern (a mask file) made for a palette
        ContentServer server = StandIns.content(folder.getRoot());
        try {
            String[] tags = {"eye_line", "eye_contact", "eye_brow"};
            for (String tag : tags) {
                addPatternSku(server, tag, "60", "<color>402010</color>", null);
            }
            // and an eye shadow, eyelashes and face contour SKU whose palette has two colours (the face contour's
            // pattern is made for a second palette too)
            String[] paletteTags = {"eye_shadow", "eye_lash", "face_contour_pattern"};
            for (String tag : paletteTags) {
                addPatternSku(server, tag, "60,60", "<color>C08060</color><color>604030</color>", tag.startsWith("face") ? "<color>E0A080</color><color>402010</color>" : null);
            }
            // each panel opened from the menu's Eye group
            int[] entries = {R.string.beautifier_eye_lines, R.string.beautifier_eye_contact, R.string.beautifier_eye_brow};
            Class<?>[] panels = {EyelinerPanel.class, EyeColorPanel.class, EyebrowsPanel.class};
            for (int i = 0; i < entries.length; i++) {
                EditViewActivity editor = DevicePhotos.openEditor();
                DevicePhotos.openFeature(editor, R.string.makeup_mode_eye, entries[i]);
                Class<?> panelClass = panels[i];
                DevicePhotos.waitFor(() -> panelClass.isInstance(editor.getActivePanel()));
                EditingSessionPanel panel = (EditingSessionPanel) editor.getActivePanel();
                String tag = tags[i];
                BeautyMode mode = panel.getBeautyMode();
                // the pattern list's last row is the SKU's pattern (picked with its SKU); a tap on it, then on the SKU's colour
                // (the colour list's last row, where the panel has one) puts it on with the palette made for it
                int[] polls = {0};
                DevicePhotos.waitFor(() -> {
                    RecyclerView patterns = editor.findViewById(R.id.patternGridView);
                    RecyclerView colors = editor.findViewById(R.id.colorGridView);
                    if (patterns == null || patterns.getAdapter() == null || !DevicePhotos.showsRows(patterns) || ++polls[0] % 10 != 0 || editor.getThrottle().isThrottling()) {
                        return false;
                    }
                    (polls[0] % 20 == 0 && colors != null && DevicePhotos.showsRows(colors) ? colors.getChildAt(colors.getChildCount() - 1)
                            : patterns.getChildAt(patterns.getChildCount() - 1)).performClick();
                    return panel.getEditSession().getSettingFor(mode) != null && (tag + "_pattern").equals(panel.getEditSession().getSettingFor(mode).getPatternId());
                });

                MakeupState.MakeupItem applied = panel.getEditSession().getSettingFor(mode);
                assertEquals(mode.toString(), tag + "_pattern/" + tag + "_palette", applied == null ? null : applied.getPatternId() + "/" + applied.getPaletteId());
                if (panel instanceof EyeColorPanel) {
                    // closed and opened again, the panel holds the eye colour put on
                    DevicePhotos.waitFor(() -> !editor.getThrottle().isThrottling() && editor.isEditingEnabled());
                    editor.findViewById(R.id.watermarkToolBarCloseBtn).performClick();
                    DevicePhotos.waitFor(() -> editor.getActivePanel() == null);
                    DevicePhotos.openFeature(editor, R.string.makeup_mode_eye, entries[i]);
                    DevicePhotos.waitFor(() -> editor.getActivePanel() instanceof EyeColorPanel && editor.getActivePanel() != panel);
                    assertEquals(tag + "_pattern/" + tag + "_palette", ids(((EditingSessionPanel) editor.getActivePanel()).getEditSession().getSettingFor(mode)));
                }
                editor.finish();
            }
            // the eye shadow and eyelashes panels list their SKU's palette as the last row: a tap on it puts it on
            int[] paletteEntries = {R.string.beautifier_eye_shadow, R.string.beautifier_eye_lashes};
            int[] lists = {R.id.paletteRecyclerView, R.id.itemGridView};
            for (int i = 0; i < paletteEntries.length; i++) {
                EditViewActivity editor = DevicePhotos.openEditor();
                DevicePhotos.openFeature(editor, R.string.makeup_mode_eye, paletteEntries[i]);
                BeautyMode mode = i == 0 ? BeautyMode.EYE_SHADOW : BeautyMode.EYE_LASHES;
                DevicePhotos.waitFor(() -> editor.getActivePanel() instanceof EditingSessionPanel && ((EditingSessionPanel) editor.getActivePanel()).getBeautyMode() == mode);
                EditingSessionPanel panel = (EditingSessionPanel) editor.getActivePanel();
                String palette = paletteTags[i] + "_palette";
                int list = lists[i];
                int[] polls = {0};
                DevicePhotos.waitFor(() -> {
                    RecyclerView palettes = editor.findViewById(list);
                    if (palettes == null || palettes.getAdapter() == null || palettes.getAdapter().getItemCount() < 2 || !DevicePhotos.showsRows(palettes)
                            || ++polls[0] % 10 != 0 || editor.getThrottle().isThrottling()) {
                        return false;
                    }
                    palettes.getChildAt(palettes.getChildCount() - 1).performClick();
                    return panel.getEditSession().getSettingFor(mode) != null && palette.equals(panel.getEditSession().getSettingFor(mode).getPaletteId());
                });

                MakeupState.MakeupItem applied = panel.getEditSession().getSettingFor(mode);
                assertEquals(mode.toString(), palette, applied == null ? null : applied.getPaletteId());
                if (mode == BeautyMode.EYE_SHADOW) {
                    // its product row names the palette in plain text: the SKU's name, the palette having no name of its own
                    android.widget.TextView name = editor.findViewById(R.id.product_item_name);
                    DevicePhotos.waitFor(name::isShown);
                    assertEquals("eye_shadow", name.getText().toString());
                }
                editor.finish();
            }
            // the face contour panel (the menu's Face group) lists its SKU's pattern after "None"; a tap on it puts it on
            // (highlight and contour) with the palette made for it, and the panel's Close closes it
            EditViewActivity editor = DevicePhotos.openEditor();
            DevicePhotos.openFeature(editor, R.string.makeup_mode_face, R.string.beautifier_face_contour);
            DevicePhotos.waitFor(() -> {
                RecyclerView patterns = editor.findViewById(R.id.patternRecyclerView);
                return patterns != null && patterns.getAdapter() != null && patterns.getAdapter().getItemCount() == 2 && DevicePhotos.showsRows(patterns);
            });
            RecyclerView patterns = editor.findViewById(R.id.patternRecyclerView);
            assertTrue(patterns.isShown() && DevicePhotos.showsRows(patterns));
            assertEquals(2, patterns.getAdapter().getItemCount());
            EditingSessionPanel panel = (EditingSessionPanel) editor.getActivePanel();
            String contour = "face_contour_pattern_pattern/face_contour_pattern_palette";
            int[] polls = {0};
            DevicePhotos.waitFor(() -> {
                if (++polls[0] % 10 == 0 && !editor.getThrottle().isThrottling() && DevicePhotos.showsRows(patterns)) {
                    patterns.getChildAt(patterns.getChildCount() - 1).performClick();
                }
                return contour.equals(ids(panel.getEditSession().getHighlight())) && contour.equals(ids(panel.getEditSession().getShading()));
            });
            assertEquals(contour + " " + contour, ids(panel.getEditSession().getHighlight()) + " " + ids(panel.getEditSession().getShading()));
            // the Colour tab lists the palettes after "None"; a tap on the other palette puts it on with the pattern (highlight and contour)
            DevicePhotos.waitFor(() -> !editor.getThrottle().isThrottling());
            editor.findViewById(R.id.room_tab_color).performClick();
            RecyclerView palettes = editor.findViewById(R.id.perfectStylePaletteRecyclerView);
            DevicePhotos.waitFor(() -> palettes.isShown() && palettes.getChildCount() == 3);
            FaceContourPaletteAdapter rows = (FaceContourPaletteAdapter) palettes.getAdapter();
            int row = contour.endsWith(rows.getItem(1).getPalette().getGuid()) ? 2 : 1;
            String other = rows.getItem(row).getPalette().getGuid();
            assertTrue(other, other.startsWith("face_contour_pattern_palette") && !contour.endsWith(other));
            DevicePhotos.waitFor(() -> {
                if (++polls[0] % 10 == 0 && !editor.getThrottle().isThrottling() && palettes.isShown()) {
                    palettes.getChildAt(row).performClick();
                }
                return other.equals(panel.getEditSession().getHighlight().getPaletteId()) && other.equals(panel.getEditSession().getShading().getPaletteId());
            });
            DevicePhotos.waitFor(() -> !editor.getThrottle().isThrottling());
            String look = "face_contour_pattern_pattern/" + other;
            assertEquals(look + " " + look, ids(panel.getEditSession().getHighlight()) + " " + ids(panel.getEditSession().getShading()));
            // the pick closes the list: the tabs are back
            assertTrue(!palettes.isShown() && editor.findViewById(R.id.tabContainerView).isShown());
            // the SKU bar's tool ("Perfect Style") opens the brand menu: the app's own entry and the SKU's brand; the brand, then
            // its SKU in the series, puts the panel on that SKU (the tool names its brand) and closes the menu
            android.widget.TextView tool = editor.findViewById(R.id.toolViewText);
            assertEquals(editor.getString(R.string.common_perfect_style), tool.getText().toString());
            RecyclerView brands = editor.findViewById(R.id.skuVendorMenu);
            tapOnce(editor, editor.findViewById(R.id.toolView), () -> brands.isShown() && DevicePhotos.showsRows(brands));
            assertTrue(DevicePhotos.find(brands, editor.getString(R.string.common_perfect_style)) != null);
            RecyclerView series = editor.findViewById(R.id.skuSeriesGridView);
            tapOnce(editor, DevicePhotos.find(brands, "face_contour_pattern brand"), () -> DevicePhotos.showsRows(series) && DevicePhotos.find(series, "face_contour_pattern") != null);
            tapOnce(editor, DevicePhotos.find(series, "face_contour_pattern"), () -> !brands.isShown());
            assertEquals("face_contour_pattern brand", tool.getText().toString());
            // its Colour tab lists the SKU's palette rows after "None"
            RecyclerView skuPalettes = editor.findViewById(R.id.paletteRecyclerView);
            tapOnce(editor, editor.findViewById(R.id.room_tab_color), () -> skuPalettes.isShown() && DevicePhotos.showsRows(skuPalettes) && skuPalettes.getChildCount() >= 3);
            // the menu's "Perfect Style" puts the panel back on the app's own, and its Close closes the menu
            tapOnce(editor, editor.findViewById(R.id.toolView), () -> brands.isShown() && DevicePhotos.showsRows(brands));
            tapOnce(editor, DevicePhotos.find(brands, editor.getString(R.string.common_perfect_style)),
                    () -> editor.getString(R.string.common_perfect_style).equals(tool.getText().toString()));
            tapOnce(editor, editor.findViewById(R.id.skuCloseBtnContainer), () -> !brands.isShown());
            DevicePhotos.waitFor(() -> !editor.getThrottle().isThrottling());
            editor.findViewById(R.id.watermarkToolBarCloseBtn).performClick();
            DevicePhotos.waitFor(() -> editor.getActivePanel() == null && !panel.isAdded());
            assertTrue(editor.getActivePanel() == null && !panel.isAdded());
            editor.finish();
            forget(tags);
            forget(paletteTags);
        } finally {
            server.stop();
        }
    }

    /** A palette picked in the eyelashes panel is stored as a SKU's, not as the original look (which turns the colour picker off). */
    @Test
    public void theEyelashesPanelStoresAPickedPaletteAsASkus() throws Exception {
        ContentServer server = StandIns.content(folder.getRoot());
        try {
            addPatternSku(server, "eye_lash", "60,60", "<color>C08060</color><color>604030</color>", null);
            EditViewActivity editor = DevicePhotos.openEditor();
            DevicePhotos.openFeature(editor, R.string.makeup_mode_eye, R.string.beautifier_eye_lashes);
            DevicePhotos.waitFor(() -> editor.getActivePanel() instanceof EditingSessionPanel
                    && ((EditingSessionPanel) editor.getActivePanel()).getBeautyMode() == BeautyMode.EYE_LASHES);
            EditingSessionPanel panel = (EditingSessionPanel) editor.getActivePanel();
            int[] polls = {0};
            DevicePhotos.waitFor(() -> {
                RecyclerView palettes = editor.findViewById(R.id.itemGridView);
                if (palettes == null || palettes.getAdapter() == null || palettes.getAdapter().getItemCount() < 2 || !DevicePhotos.showsRows(palettes)
                        || ++polls[0] % 10 != 0 || editor.getThrottle().isThrottling()) {
                    return false;
                }
                palettes.getChildAt(palettes.getChildCount() - 1).performClick();
                return panel.getEditSession().getEyelashes() != null && "eye_lash_palette".equals(panel.getEditSession().getEyelashes().getPaletteId());
            });

            assertEquals("eye_lash_palette", panel.getEditSession().getEyelashes().getPaletteId());
            assertTrue(SkuInfo.isSku(panel.getEditSession().getEyelashes().getSkuInfo()));
            editor.finish();
            forget("eye_lash");
        } finally {
            server.stop();
        }
    }

    /** Taps the view (the one under it that takes the click, once the editor takes taps again) and waits for the result. */
    private static void tapOnce(EditViewActivity editor, View view, java.util.function.BooleanSupplier then) throws Exception {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        DevicePhotos.waitFor(() -> !editor.getThrottle().isThrottling());
        view.performClick();
        DevicePhotos.waitFor(then);
        assertTrue(then.getAsBoolean());
    }

    private static String ids(MakeupState.MakeupItem item) {
        return item == null ? null : item.getPatternId() + "/" + item.getPaletteId();
    }

    /**
     * A SKU of the feature (sku_<tag>) on the server, whose template has a pattern (a mask file) made for its palette of the
     * colours, and for a second palette (<tag>_palette2) of the other colours unless they are null.
     */
    private static void addPatternSku(ContentServer server, String tag, String intensities, String colours, String otherColours) throws Exception {
        ByteArrayOutputStream mask = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, mask);
        byte[] content = zip("makeup_template.xml", "<makeup version=\"3.0\"><" + tag + "><patterns><pattern guid=\"" + tag + "_pattern\"><pattern_mask><mask src=\"mask.png\"/></pattern_mask>"
                + "<palettes><palette_guid color_intensities=\"" + intensities + "\">" + tag + "_palette</palette_guid>"
                + (otherColours == null ? "" : "<palette_guid color_intensities=\"" + intensities + "\">" + tag + "_palette2</palette_guid>") + "</palettes></pattern></patterns>"
                + "<palettes><palette guid=\"" + tag + "_palette\" color_intensities=\"" + intensities + "\"><colors>" + colours + "</colors></palette>"
                + (otherColours == null ? "" : "<palette guid=\"" + tag + "_palette2\" color_intensities=\"" + intensities + "\"><colors>" + otherColours + "</colors></palette>")
                + "</palettes></" + tag + "></makeup>",
                "mask.png", mask.toByteArray());
        byte[] images = zip("room.txt", "room");
        server.addSku("{\"skuGUID\":\"sku_" + tag + "\",\"type\":\"" + tag + "\",\"skuName\":\"" + tag + "\",\"vendor\":\"" + tag + " brand\",\"statusCode\":0,\"lastModified\":5,"
                + "\"startDate\":0,\"endDate\":4102444800000,\"items\":[{\"itemGUID\":\"" + tag + "_palette\"}],\"subItems\":[{\"subitemGUID\":\"" + tag + "_pattern\"}],"
                + "\"content_zip\":\"" + server.putFile("/sku_" + tag + "/content.zip", content) + "\",\"content_zip_md5\":\"" + md5(content) + "\","
                + "\"sku_images_room_zip\":\"" + server.putFile("/sku_" + tag + "/room.zip", images) + "\",\"sku_images_room_zip_md5\":\"" + md5(images) + "\","
                + "\"sku_images_dfp_zip\":\"" + server.putFile("/sku_" + tag + "/dfp.zip", images) + "\",\"sku_images_dfp_zip_md5\":\"" + md5(images) + "\"}");
    }

    /**
     * The registry of patterns and palettes and the SKU database are the app's static state: the SKUs' are forgotten
     * for the next tests (which download their SKUs when none is stored).
     */
    private static void forget(String... tags) {
        for (String tag : tags) {
            PanelDataCenter.remove(tag + "_pattern");
            PanelDataCenter.remove(tag + "_palette");
            PanelDataCenter.remove(tag + "_palette2");
            SkuMetadataDao.deleteByGuid(YmkDatabase.getWritableDb(), "sku_" + tag);
        }
    }
}
