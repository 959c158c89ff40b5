/*
 * Backs the foundation colour list: each palette becomes an ActivatedItem, and each position is
 * laid out with the NONE or COLOR holder, depending on whether it is the default position. When
 * binding, only the first selected position is drawn as activated, and not if it is the current
 * active position. setActivePosition sets or clears that active position. Holders use a
 * foundation-specific colour for the serial number.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.foundation;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseColorAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

class FaceFoundationAdapter extends BaseColorAdapter<PaletteAdapter.ActivatedItem, FaceFoundationAdapter.FoundationHolder> {

    /**
     * A value of -1 matches no adapter position, so the selected item is never hidden from
     * highlighting.
     */
    private int activePosition = -1;

    FaceFoundationAdapter(Activity activity) {
        // The enum constants are passed in declaration order, and getItemViewType returns their
        // ordinals, so reordering the constants changes the view type numbers.
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a default position yields NONE.ordinal() = 0 and any other position yields
        // COLOR.ordinal() = 1.
        return (isDefaultPosition(position) ? FaceFoundationAdapter.ViewType.NONE : FaceFoundationAdapter.ViewType.COLOR).ordinal();
    }

    @Override
    public PaletteAdapter.ActivatedItem createItem(SkuUnit2.Palette palette) {
        return new PaletteAdapter.ActivatedItem(palette);
    }

    @Override
    public void onBindViewHolder(FoundationHolder holder, int position) {
        // The activated flag is set after the base binding, so this line decides the final state.
        super.onBindViewHolder(holder, position);
        // the selected item is highlighted unless it is the active position
        holder.itemView.setActivated(position == getFirstSelectedPosition() && position != activePosition);
    }

    final void setActivePosition(int position, boolean activated) {
        // Passing activated = false clears the active position whatever position is given. For
        // example, setActivePosition(3, true) stops position 3 from being highlighted even while
        // it is the first selected position.
        activePosition = !activated ? -1 : position;
    }

    enum ViewType implements SelectableAdapter.ViewHolderFactory<FoundationHolder> {
        NONE {
            @Override
            public FoundationHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new FoundationHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },
        COLOR {
            @Override
            public FoundationHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new FoundationHolder(inflater.inflate(R.layout.item_color_feature, parent, false));
            }
        }
    }

    public static class FoundationHolder extends PaletteAdapter.ColorHolder {
        public FoundationHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected int getDefaultSerialColor() {
            return itemView.getContext().getResources().getColor(R.color.text_color_foundation_color_number);
        }
    }
}
