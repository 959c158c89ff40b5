/*
 * Lists blush palettes as selectable color swatches, one ActivatedItem per palette, with the
 * default position drawn as a separate none entry. View types are ViewType ordinals, and the
 * superclass receives the constants in declaration order, so each ordinal equals its factory's
 * index in that list.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.blush;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.Lists2;

import java.util.Arrays;
import java.util.Collections;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseColorAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

class BlushPaletteAdapter extends BaseColorAdapter<PaletteAdapter.ActivatedItem, PaletteAdapter.ColorHolder> {

    BlushPaletteAdapter(final Activity activity, final Iterable<SkuUnit2.Palette> palettes) {
        super(activity, Arrays.asList(ViewType.values()));
        setPalettes(palettes);
    }

    @Override
    public PaletteAdapter.ActivatedItem createItem(final SkuUnit2.Palette palette) {
        return new PaletteAdapter.ActivatedItem(palette);
    }

    @Override
    public int getItemViewType(final int position) {
        // Only the position the superclass reports as default uses the NONE layout; all others use
        // COLOR.
        return (isDefaultPosition(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    enum ViewType implements SelectableAdapter.ViewHolderFactory<PaletteAdapter.ColorHolder> {
        NONE {
            @Override
            public PaletteAdapter.ColorHolder createViewHolder(final LayoutInflater layoutInflater, final ViewGroup viewGroup) {
                return new PaletteAdapter.ColorHolder(layoutInflater.inflate(R.layout.item_color_feature_none_ex, viewGroup, false));
            }
        },
        COLOR {
            @Override
            public PaletteAdapter.ColorHolder createViewHolder(final LayoutInflater layoutInflater, final ViewGroup viewGroup) {
                // Both layouts inflate with attachToRoot false, leaving the parent to attach the
                // row.
                final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_color_feature_ex, viewGroup, false);
                return new PaletteAdapter.ColorHolder(view);
            }
        },
    }

}
