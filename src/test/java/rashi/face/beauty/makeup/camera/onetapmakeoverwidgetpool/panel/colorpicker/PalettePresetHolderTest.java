/*
 * Tests the shared PalettePresetHolder singleton, which keys color presets by a palette id and a
 * pattern id. Saving twice under the same pair keeps the first preset. setPattern copies a preset
 * of the palette, colors and makeup params included, under the new pattern id, and when several
 * patterns exist it copies the latest one saved. The After method clears the singleton so one
 * test's presets do not leak into the next.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;

@RunWith(RobolectricTestRunner.class)
public class PalettePresetHolderTest {

    /**
     * getInstance gives the same object to every test, hence the cleanup in clear.
     */
    private final PalettePresetHolder holder = PalettePresetHolder.getInstance();

    @After
    public void clear() {
        holder.clear();
    }

    @Test
    public void aPresetIsKeptOncePerPaletteAndPatternAndSetPatternFilesItUnderTheRestoredPattern() {
        final PatternRecord.MakeupParams params = PatternRecord.EMPTY;
        holder.savePalette(new PalettePresetHolder.Palette.PaletteBuilder()
                .setMode(BeautyMode.EYE_BROW).setMajorId("palette").setMinorId("pattern1")
                .setColors(Arrays.asList(new YMKPrimitiveData.ColorData(new YMKPrimitiveData.Color(0xFF102030), 40)))
                .setMakeupParams(params).build());
        // This second save for palette/pattern1 carries other colors and no mode, and the check
        // below shows it does not replace the first.
        holder.savePalette(new PalettePresetHolder.Palette.PaletteBuilder()
                .setMajorId("palette").setMinorId("pattern1")
                .setColors(Arrays.asList(new YMKPrimitiveData.ColorData(new YMKPrimitiveData.Color(0xFFFFFFFF), 90))).build());

        assertEquals(40, holder.getColors("palette", "pattern1").get(0).getIntensity());
        assertFalse(holder.hasPalette("palette", "pattern2"));

        holder.setPattern("palette", "pattern2");

        assertTrue(holder.hasPalette("palette", "pattern2"));
        assertEquals(0xFF102030, holder.getColors("palette", "pattern2").get(0).getColor());
        assertSame(params, holder.getPalette("palette", "pattern2").getMakeupParams());
        // pattern1 and the copied pattern2 make two presets under the palette.
        assertEquals(2, holder.getPalettes("palette").size());
    }

    @Test
    public void setPatternFilesTheLatestSavedPresetOfTheGroup() {
        holder.savePalette(new PalettePresetHolder.Palette.PaletteBuilder().setMajorId("palette").setMinorId("pattern1")
                .setColors(Arrays.asList(new YMKPrimitiveData.ColorData(new YMKPrimitiveData.Color(0xFF102030), 40))).build());
        holder.savePalette(new PalettePresetHolder.Palette.PaletteBuilder().setMajorId("palette").setMinorId("pattern2")
                .setColors(Arrays.asList(new YMKPrimitiveData.ColorData(new YMKPrimitiveData.Color(0xFF405060), 40))).build());

        // pattern2 was saved after pattern1, so pattern3 gets its 0xFF405060 color.
        holder.setPattern("palette", "pattern3");

        assertEquals(0xFF405060, holder.getColors("palette", "pattern3").get(0).getColor());
    }
}
