/*
 * Read-only view of one makeup pick: pattern, palette, color set, SKU, mode, sub type, selected
 * color and its source object.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.template;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

public interface TemplateItem {
    String getPatternId();

    String getPaletteId();

    String getColorId();

    String getSkuId();

    BeautyMode getBeautyMode();

    boolean isColorPicker();

    String getSelectedColor();

    Object getSource();

    ItemSubType getSubType();
}
