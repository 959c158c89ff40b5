/*
 * Tests the lookups between makeup model types: SKU type strings to BeautyMode, sub types to event
 * features, type strings to MakeupMode, the theme button colour, lipstick pattern GUIDs, and
 * copying ColorData with a changed intensity.
 */
package com.pf.ymk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelLookupTest {

    @Test
    public void skuTypesAndSubTypesFindTheirFeatures() {
        // BeautyMode matches SKU type names through the feature type's string.
        assertEquals(BeautyMode.LIP_STICK, BeautyMode.valueOfSkuType("lipstick"));
        // The feature type's string form is the SKU type name for that mode.
        assertEquals(BeautyMode.EYE_SHADOW, BeautyMode.valueOfSkuType(SkuBeautyMode.FeatureType.EYE_SHADOW.toString()));
        // A type string that matches nothing gives UNDEFINED rather than null.
        assertEquals(BeautyMode.UNDEFINED, BeautyMode.valueOfSkuType(""));
        // A sub type's own event feature wins over the mode's.
        assertEquals(YMKFeatures.EventFeature.Eyelashes,
                YMKFeatures.getEventFeature(BeautyMode.EYE_LASHES, ItemSubType.findByQueryKey(BeautyMode.EYE_LASHES, "mascara")));
        // With ItemSubType.NONE there is no sub type feature, so the mode's own feature is used.
        assertEquals(YMKFeatures.EventFeature.Blush, YMKFeatures.getEventFeature(BeautyMode.BLUSH, ItemSubType.NONE));
        assertEquals(MakeupMode.LOOKS, MakeupMode.fromType("Look"));
        // A null type is also mapped to UNDEFINED instead of throwing.
        assertEquals(MakeupMode.UNDEFINED, MakeupMode.fromType(null));
    }

    @Test
    public void themeButtonColorIsTheFetchedColorCode() {
        // The colour code is held statically, so setting it back to null leaves later tests
        // without a colour.
        ColorCodeHolder.setColorCode("yellow");
        assertEquals("yellow", ThemeSettings.getButtonColor());
        ColorCodeHolder.setColorCode(null);
        // With no colour code the button colour is the empty string rather than null.
        assertEquals("", ThemeSettings.getButtonColor());
    }

    @Test
    public void lipstickTexturesFollowThePatternGuid() {
        // The holographic lipstick's key serves as its pattern GUID, and it counts as a shimmer
        // pattern as well.
        String holographic = YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getKey();
        assertTrue(YMKPrimitiveData.isHolographic(holographic));
        assertTrue(YMKPrimitiveData.isShimmerPattern(holographic));
        assertFalse(YMKPrimitiveData.isTextured("unknown-guid"));
        // An index outside the enum gives NONE.
        assertEquals(YMKPrimitiveData.LipstickType.NONE, YMKPrimitiveData.LipstickType.fromIndex(99));
    }

    @Test
    public void colorCopiesKeepEverythingButWhatTheyChange() {
        YMKPrimitiveData.ColorData color = new YMKPrimitiveData.ColorData(0xFF102030, 40, 0, 0xFFFFFFFF, 20, 5, 0, 0, 2, "salon");
        // Copies the colour with intensity 70 in place of 40.
        YMKPrimitiveData.ColorData copy = new YMKPrimitiveData.ColorData(color, 70);
        assertEquals(70, copy.getIntensity());
        // The red byte of 0xFF102030 is 0x10.
        assertEquals(0x10, copy.getRed());
        assertTrue(copy.isShimmer());
        assertEquals(com.torletro.youcammakeup.jniproxy.UIHairDyeMode.HAIR_DYE_SALON_MODE, copy.getHairDyeMode());
        // The copy differs from the original only in intensity, and that alone makes isSameColor
        // false.
        assertFalse(copy.isSameColor(color));
    }
}
