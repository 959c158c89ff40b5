/*
 * Feeds the eyeliner colour grid: the list always begins with the inherited default item, followed
 * by one ActivatedItem per palette in the given order. getItemViewType picks the view type from
 * the position, so the default row inflates the "none" layout and every other row the colour
 * layout, and the ordinal it returns matches the factory order registered in the constructor.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyeliner;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.Lists2;

import java.util.Arrays;
import java.util.Collections;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2.Palette;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseColorAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter.ActivatedItem;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter.ColorHolder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter.ViewHolderFactory;

class EyelinerPaletteAdapter extends BaseColorAdapter<ActivatedItem, ColorHolder> {

    EyelinerPaletteAdapter(Activity activity, Iterable<Palette> palettes) {
        super(activity, Arrays.asList(ViewType.values()));
        // The default item is concatenated in front, so 3 palettes give 4 rows with the palettes
        // at rows 1 to 3.
        replaceItems(Lists2.concat(Collections.singletonList(defaultItem), toItems(palettes)));
    }

    @Override
    public int getItemViewType(int position) {
        // Returns an ordinal, which matches the order of ViewType.values() passed to the base
        // class.
        return (isDefaultPosition(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    @Override
    public ActivatedItem createItem(Palette palette) {
        return new ActivatedItem(palette);
    }

    /**
     * Each constant is the holder factory for its own view type.
     */
    enum ViewType implements ViewHolderFactory<ColorHolder> {
        NONE() {
            @Override
            public ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return new ColorHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },
        COLOR() {
            @Override
            public ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final Context context = parent.getContext();

                // Inflates through the parent's context rather than the supplied inflater, unlike
                // NONE.
                final View v = LayoutInflater.from(context).inflate(R.layout.item_color_feature, parent, false);
                return new ColorHolder(v);
            }
        }
    }
}
