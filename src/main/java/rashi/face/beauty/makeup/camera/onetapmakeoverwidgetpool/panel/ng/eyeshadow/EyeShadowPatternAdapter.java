/*
 * Feeds eye-shadow pattern items into the shared pattern-list adapter, using one view type with a
 * pattern-edit row layout. Each bind hands the row a download trigger taken from its item. Items
 * here never report a pending download, so that trigger is always the no-op one. The string form
 * lists the items by SKU key and, when something is selected, adds the first selected item.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyeshadow;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Joiner;

import java.util.Arrays;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

final class EyeShadowPatternAdapter extends BasePatternAdapter<EyeShadowPatternAdapter.PatternItem, EyeShadowPatternAdapter.PatternViewHolder> {

    EyeShadowPatternAdapter(final Fragment instance, final RecyclerView pattern_panel) {
        // Passes every ViewType value, which is only PATTERN, so the base adapter has a factory
        // for that row type.
        super(instance, pattern_panel, Arrays.asList(ViewType.values()));
    }

    @Override
    public void onBindViewHolder(final PatternViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        // After the base bind, each row receives its item's trigger, which for this adapter is
        // always NO_OP.
        holder.setTrigger(getItem(position).getTrigger());
    }

    @Override
    protected int getPatternViewType() {
        // PATTERN is the sole constant, so the value returned is 0.
        return EyeShadowPatternAdapter.ViewType.PATTERN.ordinal();
    }

    @Override
    public String toString() {
        // Items print through PatternItem.toString. With a selection and two items, the result
        // reads like "{ activated=<key>, mItems=<key1>, <key2> }".
        return hasSelection() 
			? "{ activated=" + getFirstSelectedItem() + ", mItems=" + Joiner.on(", ").join(listItems) + " }" 
			: "{ mItems=" + Joiner.on(", ").join(listItems) + " }";
    }

    enum ViewType implements SelectableAdapter.ViewHolderFactory<EyeShadowPatternAdapter.PatternViewHolder> {
        PATTERN {			
			@Override
			public PatternViewHolder createViewHolder(final LayoutInflater layoutInflater, final ViewGroup parent) {
				final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_edit, parent, false);
				return new PatternViewHolder(view);
			}
        }
    }

    public final static class PatternItem extends BasePatternAdapter.PatternItem {

        PatternItem(final SkuUnit2.Pattern2 pattern2) {
            super(pattern2);
        }

        @Override
        public String toString() {
            // The SKU key is the item's text inside the adapter's toString.
            return getSkuKey();
        }

        @Override
        public boolean isPendingDownload() {
            // Returns false for every pattern held by this adapter.
            return false;
        }

        /** No item here is pending download, so none gets the in-place download trigger. */
        BasePatternAdapter.InplaceDownloadTrigger getTrigger() {
            return BasePatternAdapter.InplaceDownloadTrigger.NO_OP;
        }
    }

    static class PatternViewHolder extends BasePatternAdapter.InplaceViewHolder {
        PatternViewHolder(final View view_holder) {
			// Adds no behaviour of its own to the in-place holder.
			super(view_holder); 
		}
    }
}
