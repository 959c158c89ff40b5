/*
 * Lists SKU sets as rows, each item wrapping one SkuSetData and keyed by its set id, and finds a
 * set's row by that id with a linear scan.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common;

import android.app.Activity;
import android.view.View;

import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuSetUnit;

import java.util.List;

/**
 * Adapter for adapting SkuSet
 */
public abstract class SkuSetAdapter<ITEM extends SkuSetAdapter.SkuSetItem, VH extends SkuSetAdapter.SkuSetViewHolder> extends BaseRecyclerAdapter<ITEM, VH> {
    public SkuSetAdapter(final Activity context,
                         final List<? extends SelectableAdapter.ViewHolderFactory<VH>> viewHolderFactories) {
        super(context, viewHolderFactories);
    }

    /**
     * @return index for specific SkuSetData, otherwise return -1
     */
    public int indexOfSkuSet(SkuSetUnit.SkuSetData skuSetData) {
        // Compares ids with equals and returns the first matching row, so later rows with the same
        // key are never reached; an empty list or no match gives -1.
        for (int i = 0; i < listItems.size(); i++) {
            if (listItems.get(i).getSkuKey().equals(skuSetData.getSkuSet().getSkuSetId())) {
                return i;
            }
        }
        return -1;
    }


    public static class SkuSetItem implements ListItem {
        public static final SkuSetItem EMPTY = new SkuSetItem();// place holder for null specific content.
        private final SkuSetUnit.SkuSetData skuSetData;

        /**
         * Wraps SkuSetData.EMPTY, as EMPTY does, so code that reads the item never gets null data.
         */
        public SkuSetItem() {
            skuSetData = SkuSetUnit.SkuSetData.EMPTY;
        }

        public SkuSetItem(SkuSetUnit.SkuSetData skuSetData) {
            this.skuSetData = skuSetData;
        }

        /**
         * indexOfSkuSet matches this key against a SkuSetData's set id.
         */
        public String getSkuKey() {
            return skuSetData.getSkuSet().getSkuSetId();
        }

        public SkuSetUnit.SkuSetData getSkuSetData() {
            return this.skuSetData;
        }
    }

    public static class SkuSetViewHolder extends SelectableAdapter.SelectableViewHolder {

        public SkuSetViewHolder(View itemView) {
            super(itemView);
        }
    }
}
