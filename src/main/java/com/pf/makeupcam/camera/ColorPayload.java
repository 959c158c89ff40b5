/*
 * Immutable bundle of color entries with a strength, a softness and an enabled flag, created
 * through ColorPayloadBuilder. The static helpers turn parallel lists (names and colors, or names,
 * values and indexes) into ColorEntry lists to pass to setColors. refresh() only checks that a
 * color list was supplied.
 */
package com.pf.makeupcam.camera;

import com.pf.common.base.Preconditions2;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ColorPayload implements Refreshable {

    private final List<ColorEntry> colors;
    private final float strength;
    private final float softness;
    private final boolean enabled;

    @Override
    public void refresh() {
        // A builder that never called setColors leaves colors null; this check and getColors are
        // where that shows up.
        Preconditions2.checkNotNull(colors, "payload colors == null");
    }

    public List<ColorEntry> getColors() {
        // Read-only view over the list the builder supplied, not a copy, so later changes to that
        // list show through.
        return Collections.unmodifiableList(colors);
    }

    public float getStrength() {
        return strength;
    }

    public float getSoftness() {
        return softness;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private ColorPayload(final List<ColorEntry> colors, final float strength, final float softness, final boolean enabled) {
        this.colors = colors;
        this.strength = strength;
        this.softness = softness;
        this.enabled = enabled;
    }

    public static List<ColorEntry> fromNamesAndColors(List<String> namesList,
                                                      List<YMKPrimitiveData.ColorData> colorsList) {
        // If either list is empty or null, the result is an immutable empty list.
        if (CollectionUtils.isEmpty(namesList) || CollectionUtils.isEmpty(colorsList)) {
            return Collections.emptyList();
        }
        List<ColorEntry> list = new ArrayList<>();
        for (int i = 0; i < colorsList.size() ; i++) {
            ColorEntry colorEntry = new ColorEntry();
            // When there are fewer names than colors, the first name is reused. Example: names [a]
            // and colors [c0, c1] give entries a/c0 and a/c1; names beyond the number of colors
            // are ignored.
            colorEntry.name = i < namesList.size() ? namesList.get(i) : namesList.get(0);
            colorEntry.value = colorsList.get(i).getColor();
            colorEntry.index = colorsList.get(i).getIndex();
            list.add(colorEntry);
        }
        return list;
    }

    public static List<ColorEntry> fromNamesAndValues(List<String> namesList,
                                                      List<Integer> valuesList,
                                                      List<Integer> indexList) {
        // All three lists must be non-empty; one entry is made for each value.
        if (CollectionUtils.isEmpty(namesList) || CollectionUtils.isEmpty(valuesList) || CollectionUtils.isEmpty(indexList)) {
            return Collections.emptyList();
        }
        List<ColorEntry> list = new ArrayList<>();
        for (int i = 0; i < valuesList.size() ; i++) {
            ColorEntry colorEntry = new ColorEntry();
            colorEntry.name = i < namesList.size() ? namesList.get(i) : namesList.get(0);
            colorEntry.value = valuesList.get(i);
            // The index uses the same fallback as the name: values [v0, v1] with indexes [3] give
            // index 3 for both entries.
            colorEntry.index = i < indexList.size() ? indexList.get(i) : indexList.get(0);
            list.add(colorEntry);
        }
        return list;
    }

    public static class ColorPayloadBuilder {

        /**
         * Fields that are never set keep Java defaults: null colors, 0 strength and softness, and
         * enabled false.
         */
        private List<ColorEntry> colors;
        private float strength;
        private float softness;
        private boolean enabled;

        public ColorPayloadBuilder setColors(final List<ColorEntry> colors) {
            this.colors = colors;
            return this;
        }
        public ColorPayloadBuilder setStrength(final float strength) {
            this.strength = strength;
            return this;
        }
        public ColorPayloadBuilder setSoftness(final float softness) {
            this.softness = softness;
            return this;
        }
        public ColorPayloadBuilder setEnabled(final boolean enabled) {
            this.enabled = enabled;
            return this;
        }
        public ColorPayload build() {
            return new ColorPayload(colors, strength, softness, enabled);
        }
    }

    public static class ColorEntry {
        /**
         * Package-private fields filled by the two factory methods above; outside the package they
         * are reachable only through the getters.
         */
        String name;
        int value;
        int index;

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }

        public int getIndex() {
            return index;
        }
    }
}
