/*
 * Item view for a multi-color palette. It inflates its layout and builds a ColorSwatchPanel over
 * the first five swatch ids, with labels, no arrows and the shine drawable marking the selection.
 * setColors binds the colors into that panel. The new icon shows only while highlighted, and the
 * close icon stays hidden.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.pf.ymk.model.YMKPrimitiveData.ColorData;

import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.ColorSwatchPanel;

public final class MultiColorPaletteView extends CheckableItemView {
    /**
     * Loaded once when the class initializes, from the Globals resources, and shared by all
     * instances.
     */
    private static final Drawable shineIcon = Globals.getInstance().getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
    private final ColorSwatchPanel palette;
    private final View newIcon;

    public MultiColorPaletteView(final Context context) {
        super(context);
        inflate(context, R.layout.item_palette_color_camera_multi_color, this);

        palette = new ColorSwatchPanel.Builder(this)
                .setSwatchIds(ColorSwatchPanel.COLOR_CHOOSER_IDS.subList(0, 5))
                .setArrowIds(Collections.<Integer>emptyList())
                .enableLabels()
                .setSelectedDrawable(shineIcon)
                .build();

        newIcon = findViewById(R.id.panel_beautify_template_new_icon);
        // INVISIBLE hides the close icon but keeps its layout space.
        findViewById(R.id.panel_beautify_template_close_icon).setVisibility(View.INVISIBLE);
    }

    @Override
    public void setColors(final List<ColorData> colors) {
        palette.bindColors(colors);
    }

    @Override
    public void setHighlighted(final boolean isHighlighted) {
        final int vis;
        if (isHighlighted) {
            vis = View.VISIBLE;
        } else {
            // INVISIBLE rather than GONE, so the item keeps its size when the icon hides.
            vis = View.INVISIBLE;
        }

        newIcon.setVisibility(vis);
    }
}
