/*
 * Adapter for the mascara palette list. It follows the same pattern as the eyelash palette adapter
 * but uses plain colour holders, with no thumbnail or name handling. The constructor puts the
 * default item ahead of the items made from the palettes. getItemViewType sends the default
 * position to NONE and every other position to COLOR, and ViewType builds the holder.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyelashes;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.pf.common.utility.Lists2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseColorAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

class MascaraPaletteAdapter extends BaseColorAdapter<PaletteAdapter.ActivatedItem, PaletteAdapter.ColorHolder> {

    MascaraPaletteAdapter(@NonNull Activity activity, List<SkuUnit2.Palette> palettes) {
        super(activity, Arrays.asList(ViewType.values()));
        // The default item goes first, so the palette items start at the second position.
        replaceItems(Lists2.concat(Collections.singletonList(defaultItem), toItems(palettes)));
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal is the factory's index in ViewType.values(), the list handed to super.
        ViewType viewType = isDefaultPosition(position) ? ViewType.NONE : ViewType.COLOR;
        return viewType.ordinal();
    }

    @Override
    public PaletteAdapter.ActivatedItem createItem(SkuUnit2.Palette palette) {
        return new PaletteAdapter.ActivatedItem(palette);
    }

    /**
     * NONE inflates item_color_feature_none with the given inflater. COLOR inflates
     * item_color_feature with one taken from the parent's context.
     */
    enum ViewType implements SelectableAdapter.ViewHolderFactory<PaletteAdapter.ColorHolder> {
        NONE {
            @Override
            public PaletteAdapter.ColorHolder createViewHolder(@NonNull LayoutInflater layoutInflater, @NonNull ViewGroup parent) {
                return new PaletteAdapter.ColorHolder(layoutInflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        }, COLOR {
            @NonNull
            @Override
            public PaletteAdapter.ColorHolder createViewHolder(@NonNull LayoutInflater unused, @NonNull ViewGroup parent) {
                return new PaletteAdapter.ColorHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature, parent, false));
            }
        }
    }
}
