/*
 * Provides eyebrow colour swatches by reusing BaseColorAdapter with two cell layouts: one for the
 * default "none" slot and one for each colour. The palettes are passed in at construction, and
 * createItem wraps each one in an ActivatedItem. isDefaultPosition from the base class decides
 * which cell a position gets.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyebrows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseColorAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

class EyebrowsPaletteAdapter extends BaseColorAdapter<PaletteAdapter.ActivatedItem, PaletteAdapter.ColorHolder> {

    EyebrowsPaletteAdapter(Activity context, List<SkuUnit2.Palette> data) {
        super(context, Arrays.asList(ViewType.values()));
        setPalettes(data);
    }

    @Override
    public int getItemViewType(int position) {
        // The returned int is an ordinal, so it must match the order of ViewType.values() passed
        // to super: NONE is 0 and COLOR is 1.
        return (isDefaultPosition(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    @Override
    public PaletteAdapter.ActivatedItem createItem(SkuUnit2.Palette data) {
        return new PaletteAdapter.ActivatedItem(data);
    }

    enum ViewType implements SelectableAdapter.ViewHolderFactory<PaletteAdapter.ColorHolder> {
        NONE {
            @Override
            public PaletteAdapter.ColorHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // The none cell uses the supplied inflater, while the colour cell below inflates
                // from the parent's context; neither attaches to the parent.
                return new PaletteAdapter.ColorHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },
        COLOR {
            @Override
            public PaletteAdapter.ColorHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature, parent, false);
                return new PaletteAdapter.ColorHolder(cell);
            }
        }
    }

}
