/*
 * Adapter for the eyelash pattern list. buildItems puts the default item ahead of one PatternItem
 * per pattern. Every onBindViewHolder overload routes to bindPattern, which runs the base binding
 * and then loads the item's thumbnail. getItemViewType gives the NONE layout only to the default
 * position, and only when the item there has a pattern that supports the original; every other
 * case gets PATTERN. indexOf maps a pattern GUID back to a position.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyelashes;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.EditingSessionAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.FragmentListAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

class EyelashesPatternAdapter extends FragmentListAdapter {

    /**
     * Delegates to createItem, so overriding createItem changes the items made here as well.
     */
    protected BasePatternAdapter.PatternItem makeItem(SkuUnit2.Pattern2 pattern) {
        return createItem(pattern);
    }

    EyelashesPatternAdapter(@NonNull Fragment fragment, RecyclerView parent) {
        super(fragment, parent, Arrays.asList(ViewType.values()));
    }

    /**
     * Both ViewType factories return a PatternHolder, so the cast succeeds for every holder this
     * adapter creates. The same cast appears in each overload.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPattern((EyelashesPatternAdapter.PatternHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(BasePatternAdapter.InplaceViewHolder holder, int position) {
        bindPattern((EyelashesPatternAdapter.PatternHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(EditingSessionAdapter.ItemViewHolder holder, int position) {
        bindPattern((EyelashesPatternAdapter.PatternHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(SelectableAdapter.SelectableViewHolder holder, int position) {
        bindPattern((EyelashesPatternAdapter.PatternHolder) holder, position);
    }

    /**
     * Builds a fresh list with the default item first and the patterns after it, in input order.
     * An empty input yields a list holding only the default item.
     */
    List<PatternItem> buildItems(List<SkuUnit2.Pattern2> patterns) {
        List results;
        results = new ArrayList<>();
        results.add(defaultItem);
        for (SkuUnit2.Pattern2 pattern : patterns) {
            results.add(createItem(pattern));
        }
        return results;
    }

    protected PatternItem createItem(SkuUnit2.Pattern2 pattern) {
        return new PatternItem(pattern);
    }

    public void bindPattern(PatternHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Thumbnail loading follows the base binding, and each item is treated as a PatternItem.
        holder.loadThumbnail(((PatternItem) getItem(position)).getThumbnail());
    }

    /** The position of the item whose pattern has the GUID, or -1. */
    int indexOf(String patternGuid) {
        // A linear scan that returns the first match, so with duplicate GUIDs the earliest
        // position wins. TextUtils.equals treats two nulls as equal, so a null GUID matches an
        // item whose pattern GUID is null.
        for (int i = 0; i < getListItemCount(); i++) {
            if (android.text.TextUtils.equals(((PatternItem) getItem(i)).getPattern().getGuid(), patternGuid)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected int getPatternViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // When the item is null or its pattern does not support the original, the answer is
        // PATTERN even at the default position. Non-default positions get PATTERN either way.
        if (getItem(position) != null && ((PatternItem) getItem(position)).getPattern().isOriginalSupported()) {
            ViewType viewType = isDefaultPosition(position) ? ViewType.NONE : ViewType.PATTERN;
            return viewType.ordinal();
        }
        return ViewType.PATTERN.ordinal();
    }

    /**
     * NONE inflates item_pattern_original_feature and PATTERN inflates item_pattern_feature. Both
     * ignore the inflater they are given and use one built from the parent's context.
     */
    enum ViewType implements SelectableAdapter.ViewHolderFactory<EyelashesPatternAdapter.PatternHolder> {
        NONE {
            @NonNull
            @Override
            public EyelashesPatternAdapter.PatternHolder createViewHolder(
                    @NonNull LayoutInflater unused,
                    @NonNull ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_pattern_original_feature, parent, false);
                return new EyelashesPatternAdapter.PatternHolder(view);
            }
        }, PATTERN {
            @Override
            public EyelashesPatternAdapter.PatternHolder createViewHolder(@NonNull LayoutInflater unused, @NonNull ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_feature, parent, false);
                return new EyelashesPatternAdapter.PatternHolder(view);
            }
        }
    }

    static class PatternHolder extends BasePatternAdapter.InplaceViewHolder {
        PatternHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Can be built without a pattern, or built around a Pattern2 passed to the base item.
     */
    static class PatternItem extends BasePatternAdapter.PatternItem {

        PatternItem() {
        }

        PatternItem(SkuUnit2.Pattern2 pattern) {
            super(pattern);
        }
    }

}
