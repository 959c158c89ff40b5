package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.app.Activity;
import android.content.Intent;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DownloadUseUtilsTest {

    /** A template handed to a page is used once: after it is recorded, the page has none. */
    @Test
    public void handedTemplateIsUsedOnce() {
        DownloadUseUtils.UseTemplate template = new DownloadUseUtils.UseTemplate("pattern-1", "palette-1", MakeupMode.MOUTH, BeautyMode.LIP_STICK);
        Activity activity = Robolectric.buildActivity(Activity.class,
                new Intent().putExtra(DownloadUseUtils.EXTRA_DOWNLOADED_TEMPLATE, template)).setup().get();

        DownloadUseUtils.UseTemplate handed = DownloadUseUtils.getUseTemplate(activity);
        assertEquals("pattern-1", handed.getPatternId());
        assertEquals("palette-1", handed.getPaletteId());

        DownloadUseUtils.recordDownloadUse(activity);
        assertNull(DownloadUseUtils.getUseTemplate(activity));
    }

    /** A colour mode names its item by the palette, a shape mode by the pattern. */
    @Test
    public void templateGuidFollowsTheMode() {
        assertEquals("palette-1", DownloadUseUtils.UseTemplate.buildTemplateGuid(BeautyMode.LIP_STICK, "pattern-1", "palette-1"));
        assertEquals("pattern-1", DownloadUseUtils.UseTemplate.buildTemplateGuid(BeautyMode.EYE_LINES, "pattern-1", "palette-1"));
    }
}
