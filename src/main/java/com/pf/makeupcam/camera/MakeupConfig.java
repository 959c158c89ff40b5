/*
 * Bundles a highlight setting, a contour setting and a strength value into an immutable
 * configuration made by the Builder, whose strength defaults to 50. refresh accepts the
 * configuration when at least one of the two settings is present. Each ItemSetting names a makeup
 * item, selects a mask by mask index and a color by color index, and its color list is the one
 * field that can be replaced after construction.
 */
package com.pf.makeupcam.camera;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

public final class MakeupConfig implements Refreshable {

    private final ItemSetting highlight;
    private final ItemSetting contour;
    private final int strength;

    @Override
    public void refresh() {
        // Either setting alone passes; only both being null throws, so a contour-only or
        // highlight-only config is valid.
        if (highlight == null && contour == null) {
            throw new NullPointerException("highlight and contour setting are null");
        }
    }

    MakeupConfig(ItemSetting highlight, ItemSetting contour, int strength) {
        this.highlight = highlight;
        this.contour = contour;
        this.strength = strength;
    }

    public ItemSetting getHighlight() {
        return highlight;
    }

    public ItemSetting getContour() {
        return contour;
    }

    public int getStrength() {
        return strength;
    }

    public static class Builder {

        private ItemSetting highlight;
        private ItemSetting contour;

        /**
         * Used when setStrength is never called.
         */
        private int strength = 50;

        public Builder setHighlight(ItemSetting setting) {
            this.highlight = setting;
            return this;
        }

        public Builder setContour(ItemSetting setting) {
            this.contour = setting;
            return this;
        }

        public Builder setStrength(int strength) {
            this.strength = strength;
            return this;
        }

        /**
         * Settings may be null here; the check happens later in refresh, not in build.
         */
        public MakeupConfig build() {
            return new MakeupConfig(this.highlight, this.contour, this.strength);
        }
    }

    public static class ItemSetting {

        private final String name;
        private final String category;
        private final int maskIndex;
        private final int colorIndex;
        private final ItemSubType subType;
        private final boolean enabled;

        /**
         * Not final: setColors swaps in another list, and the list is kept by reference rather
         * than copied, so changes to it show through getColors.
         */
        private List<YMKPrimitiveData.ColorData> colors;

        public ItemSetting(String name, String category, List<YMKPrimitiveData.ColorData> colors,
                           ItemSubType subType, int maskIndex, int colorIndex, boolean enabled) {
            this.name = name;
            this.category = category;
            this.colors = colors;
            this.subType = subType;
            this.maskIndex = maskIndex;
            this.colorIndex = colorIndex;
            this.enabled = enabled;
        }

        public String getName() {
            return name;
        }

        public String getCategory() {
            return category;
        }

        public List<YMKPrimitiveData.ColorData> getColors() {
            return colors;
        }

        public ItemSubType getSubType() {
            return subType;
        }

        public int getMaskIndex() {
            return maskIndex;
        }

        /**
         * A colorIndex outside the color list is allowed; readers such as MakeupBitmaps treat it
         * as no color and return 0.
         */
        public int getColorIndex() {
            return colorIndex;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setColors(List<YMKPrimitiveData.ColorData> colors) {
            this.colors = colors;
        }
    }
}
