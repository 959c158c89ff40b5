/*
 * Checks that effect template shape and parameter objects survive being stored as JSON strings in
 * an effect row and read back through EffectItem's parsers. The same objects are also passed
 * straight to YMKPrimitiveData.Effect, to check that its position, foundation mode and intensity
 * come out as they were set.
 */
package com.pf.ymk.template;

import static org.junit.Assert.assertEquals;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EffectTemplatesTest {

    @Test
    public void shapeAndParamsStoredAsJsonReadBackAsTheWriterReadsThem() {
        // Seven brow values are set; the last two come back as the brow head and tail locations.
        EffectTemplates.Shape shape = new EffectTemplates.Shape.ShapeBuilder().setIntensity(40).setRadius(3)
                .setBrowParams(2, -1000, 5, 6, 7, 8, 9).build();
        EffectTemplates.Params params = new EffectTemplates.Params.ParamBuilder().setPaletteGuid("palette")
                .setPosition("left").setFoundationIntensityMode("enhanced").build();
        // The shape and params go into the row as JSON strings, the same form the reader parses.
        EffectItem row = new EffectTemplates.EffectTemplateBuilder("id", "name", "pattern", "eye_brow")
                .setShape(shape.toJson().toString()).setParams(params.toJson().toString()).build();

        EffectItem.IntensityParams intensity = EffectItem.IntensityParams.parse(row.getIntensityJson());
        assertEquals(40, intensity.getIntensity());
        // The hidden intensity reads back as -1.
        assertEquals(-1, intensity.getHiddenIntensity());
        assertEquals(8, intensity.getBrowHeadLocation());
        assertEquals(9, intensity.getBrowTailLocation());
        // The palette GUID is carried by the extra JSON, not the intensity JSON.
        assertEquals("palette", EffectItem.EffectParams.parse(row.getExtraJson()).getPaletteGuid());

        YMKPrimitiveData.Effect effect = new YMKPrimitiveData.Effect(BeautyMode.EARRINGS, "pattern",
                Collections.emptyList(), shape, "palette", params);
        // The strings "left" and "enhanced" map to their enum values.
        assertEquals(YMKPrimitiveData.Effect.Position.LEFT, effect.getPosition());
        assertEquals(YMKPrimitiveData.FoundationIntensityMode.ENHANCED, effect.getFoundationIntensityMode());
        assertEquals(40, effect.getTemplateParams().getIntensity());
    }
}
