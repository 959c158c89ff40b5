/*
 * Checks that EffectManager turns live-preview effect URLs into named effects with a category and
 * a filter mode. Two URLs naming one effect must give the same object, and the display name can
 * carry the category in front.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.selfie;

import com.torletro.clgpuimage.IBeautyFilter2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class EffectManagerTest {

    @Test
    public void livePreviewFilesBecomeEffects() {
        EffectManager manager = EffectManager.getInstance();
        EffectManager.EffectData effect = null;
        // Finds the BlackWhite preview file among the live-preview URLs and makes it the current
        // effect.
        for (String url : EffectUtility.getLivePreviewUrls()) {
            if (url.endsWith("/BlackWhite.pdadj")) {
                effect = manager.setCurrentEffect(url);
            }
        }
        assertEquals("BlackWhite", effect.name);
        assertEquals("filter", effect.category.name);
        assertEquals(IBeautyFilter2.EffectMode.PORTRAIT_BLACK_WHITE, effect.filter.getEffectMode());
        // The live URL for group 1, index 11 names the same effect, so the manager returns the
        // existing object.
        assertSame(effect, manager.setCurrentEffect(EffectUtility.getLiveUrl(EffectUtility.EffectMode.Live, 1, 11)));

        EffectManager.EffectData orchid = manager.setCurrentEffect(EffectUtility.getLiveUrl(EffectUtility.EffectMode.Live, 3, 0));
        assertEquals("artistic", orchid.category.name);
        // An artistic effect carries no portrait effect mode.
        assertNull(orchid.filter.getEffectMode());
        assertEquals("Orchid", EffectManager.getDisplayName(orchid, false));
        // With true the category name is put in front of the effect's name.
        assertEquals("Artistic Orchid", EffectManager.getDisplayName(orchid, true));
    }
}
