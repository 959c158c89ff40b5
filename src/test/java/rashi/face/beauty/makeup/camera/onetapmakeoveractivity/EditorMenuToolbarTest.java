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

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKDbTransaction;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.blush.BlushPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyecolor.EyeColorPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyeliner.EyelinerPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.foundation.FoundationPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.hairdye.HairDyePanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.lipstick.LipstickPanel;

@RunWith(RobolectricTestRunner.class)
public class EditorMenuToolbarTest {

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

    @Test
    public void theColourPanelsWriteTheTappedPaletteOfADownloadedLookIntoTheSession() throws Exception {
        // a downloaded look's template brings lip colour, hair colour, blush and foundation palettes
        File folder = new File(DownloadFolderHelper.getDownloadFolder(), "makeup/look_colours");
        folder.mkdirs();
        Files.write(new File(folder, "makeup_template.xml").toPath(), ("<makeup version=\"3.0\">"
                + "<lipstick><palettes><palette guid=\"lip_red\" color_intensities=\"60\"><colors><color>C02030</color></colors></palette></palettes></lipstick>"
                + "<hair_dye><palettes><palette guid=\"hair_copper\" color_intensities=\"60\"><colors><color>A04020</color></colors></palette></palettes></hair_dye>"
                + "<blush><palettes><palette guid=\"blush_pink\" color_intensities=\"60\"><colors><color>E08090</color></colors></palette></palettes></blush>"
                + "<skin_toner><palettes><palette guid=\"tone_beige\" color_intensities=\"50\"><colors><color>D0A070</color></colors></palette>"
                + "<palette guid=\"tone_ivory\" color_intensities=\"50\"><colors><color>F0D0B0</color></colors></palette></palettes></skin_toner>"
                + "</makeup>").getBytes("UTF-8"));
        assertNull(PanelDataCenter.addMakeupTemplate(folder.getPath() + File.separator, "makeup_template.xml",
                YMKPrimitiveData.SourceType.DOWNLOAD, YMKDbTransaction.Source.ADD_DOWNLOAD_TEMPLATE).getError());
        // the palette of each panel's last row (the blush panel puts its palette on at once)
        Class<?>[] panels = {LipstickPanel.class, HairDyePanel.class, BlushPanel.class, FoundationPanel.class};
        String[] palettes = {"lip_red", "hair_copper", "blush_pink", "tone_beige"};
        for (int i = 0; i < panels.length; i++) {
            EditViewActivity editor = DevicePhotos.openEditor();
            EditingSessionPanel panel = (EditingSessionPanel) panels[i].newInstance();
            BeautyMode mode = panel.getBeautyMode();
            // as the makeup menu opens a feature's panel
            StatusManager.getInstance().setBeautyMode(mode);
            editor.replacePanel(panel).commitAllowingStateLoss();
            DevicePhotos.waitFor(() -> {
                RecyclerView colors = editor.findViewById(R.id.colorGridView);
                return colors != null && colors.getAdapter() != null && colors.getAdapter().getItemCount() == (mode == BeautyMode.HAIR_DYE ? 1 : mode == BeautyMode.SKIN_TONER ? 3 : 2);
            });
            RecyclerView colors = editor.findViewById(R.id.colorGridView);

            // taps are let through once the panel is no longer busy, and 400 ms after the last tap
            int[] polls = {0};
            DevicePhotos.waitFor(() -> DevicePhotos.showsRows(colors) && ++polls[0] % 10 == 0
                    && colors.getChildAt(colors.getChildCount() - 1).performClick() && panel.getEditSession().getSettingFor(mode) != null);

            MakeupState.MakeupItem applied = panel.getEditSession().getSettingFor(mode);
            assertEquals(mode.toString(), palettes[i], applied == null ? null : applied.getPaletteId());
            editor.finish();
        }
        // the registry of palettes is the app's static state: the look's palettes are forgotten for the next tests
        for (String guid : new String[]{"lip_red", "hair_copper", "blush_pink", "tone_beige", "tone_ivory"}) {
            PanelDataCenter.remove(guid);
        }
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
