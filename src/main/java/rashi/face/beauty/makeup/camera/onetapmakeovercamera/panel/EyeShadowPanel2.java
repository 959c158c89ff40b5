package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ColorPayload;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The eye shadow effect's payload: every color of the palette, named by the palette, at the
 * palette's color slots.
 */
public final class EyeShadowPanel2 {
    private EyeShadowPanel2() {
    }

    /**
     * The colors sit at the given slots; without slots each color keeps its own index. The pattern
     * is set on the effect itself (setAllPatternIds), not in the payload.
     */
    public static ColorPayload createPayload(String patternGuid, String paletteGuid,
                                             List<YMKPrimitiveData.ColorData> colors, List<Integer> colorIndices) {
        final List<String> names = Collections.singletonList(paletteGuid);
        final List<ColorPayload.ColorEntry> entries;
        if (CollectionUtils.isEmpty(colorIndices)) {
            entries = ColorPayload.fromNamesAndColors(names, colors);
        } else {
            final List<Integer> values = new ArrayList<>();
            for (YMKPrimitiveData.ColorData color : colors) {
                values.add(color.getColor());
            }
            entries = ColorPayload.fromNamesAndValues(names, values, colorIndices);
        }
        return new ColorPayload.ColorPayloadBuilder().setColors(entries).setEnabled(true).build();
    }
}
