/*
 * Shows eye colour swatches through PaletteAdapter with a single COLOR cell type, so every
 * position gets the same layout. createItem delegates to newItem, which wraps each palette in a
 * ColorItem.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyecolor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

final class EyeColorPaletteAdapter extends PaletteAdapter {

    /**
     * Adds no state or behaviour beyond ActivatedItem.
     */
    public static class ColorItem extends ActivatedItem {

        public ColorItem(SkuUnit2.Palette data) {
            super(data);
        }
    }

    public static class ColorViewHolder extends ColorHolder {
        public ColorViewHolder(View itemView) {
            super(itemView);
        }
    }

    enum ViewType implements SelectableAdapter.ViewHolderFactory<ColorViewHolder> {
        COLOR {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // The inflater argument is ignored; the cell is inflated from the parent's context
                // without attaching.
                View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature, parent, false);
                return new ColorViewHolder(cell);
            }
        }
    }

    public EyeColorPaletteAdapter(Activity context) {
        super(context, Arrays.asList(ViewType.values()));
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one view type, so ordinal 0 matches the single entry passed to super.
        return ViewType.COLOR.ordinal();
    }

    public ColorItem newItem(SkuUnit2.Palette palette) {
        return new ColorItem(palette);
    }

    @Override
    public ActivatedItem createItem(SkuUnit2.Palette data) {
        return newItem(data);
    }
}
