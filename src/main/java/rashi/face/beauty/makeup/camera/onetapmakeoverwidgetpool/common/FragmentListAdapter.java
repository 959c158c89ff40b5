/*
 * Adds a single default pattern item and pattern-row lookups to the pattern adapter, and works out
 * which palettes to offer for the first pattern row. A row counts as default only when it holds
 * the exact item instance built in the constructor. getPalettesForSelection reads from the
 * database the palettes linked to that row's pattern and falls back to the SKU's own palettes when
 * it finds none.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PanelRecordStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;

public abstract class FragmentListAdapter<ITEM extends BasePatternAdapter.PatternItem, VH extends BasePatternAdapter.InplaceViewHolder> extends BasePatternAdapter<ITEM, VH> {
    /**
     * Built once from Pattern2.EMPTY through createItem, which runs during construction, before
     * any subclass field is set.
     */
    public final ITEM defaultItem;

    public FragmentListAdapter(final Fragment context,
                               final RecyclerView recyclerView,
                               final List<? extends SelectableAdapter.ViewHolderFactory<VH>> viewHolderFactories) {
        super(context, recyclerView, viewHolderFactories);
        this.defaultItem = createItem(SkuUnit2.Pattern2.EMPTY);
    }

    public boolean isDefaultItem(ITEM item) {
        return defaultItem == item;
    }

    /**
     * Checks for -1 and for positions past the end before reading the item, so an empty selection
     * or an old index gives false instead of a failing list lookup.
     */
    public boolean isDefaultPosition(int position) {
        return (position != -1) && (position < this.getListItemCount()) && this.isDefaultItem(getItem(position));
    }

    public boolean isNonDefaultSelected() {
        final int selected = getFirstSelectedPosition();
        return (selected != -1) && !isDefaultPosition(selected);
    }

    protected abstract ITEM createItem(SkuUnit2.Pattern2 pattern2);

    /** Whether the row at the position is a pattern row (of the getPatternViewType() view type). */
    public boolean isCustomItem(int position) {
        return position >= 0 && position < getListItemCount() && getItemViewType(position) == getPatternViewType();
    }

    /**
     * Returns the first position whose view type equals getPatternViewType(), or -1.
     */
    private int findCustomItemPosition() {
        for(int i = 0; i < getListItemCount(); i++) {
            if (getItemViewType(i) == getPatternViewType()) {
                return i;
            }
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    public List<SkuUnit2.Palette> getPalettesForSelection(SkuUnit2 skuUnit2) {
        // Without a pattern row there is no pattern to match palettes against, so the result is an
        // empty list rather than the SKU's palettes.
        final int customItemPosition = findCustomItemPosition();

        if (customItemPosition == -1) {
            return Collections.emptyList();
        }

        //for manual selection, generate the list of associate palette keys
        List<SkuUnit2.Palette> customPalettes = new ArrayList<>();
        // The row's pattern data is cast to PatternData to read its GUID; each GUID returned
        // becomes a Palette of the SKU's type.
        List<String> associatePaletteKeys = PanelRecordStore.getPaletteGuids(YmkDatabase.getReadableDb(), ((YMKPrimitiveData.PatternData) getItem(customItemPosition).getPattern().getData()).getPatternGuid(), null);
        if (!CollectionUtils.isEmpty(associatePaletteKeys)) {
            for(String paletteKey : associatePaletteKeys) {
                customPalettes.add(new SkuUnit2.Palette(skuUnit2.getType(), paletteKey));
            }
        }

        // When the database links no palettes to the pattern, the SKU's own palette list is
        // offered instead.
        return customPalettes.isEmpty() ? skuUnit2.getPalettes() : customPalettes;
    }
}
