/*
 * Shows blush patterns as a list of thumbnails. The constructor wraps each pattern in a
 * PatternItem and loads them all at once through replaceItems. Every position uses the single
 * PATTERN view type, and binding runs the superclass step before loading the thumbnail.
 * indexOfGuid lets callers find a pattern's row by its GUID.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.blush;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

class BlushPatternAdapter extends BasePatternAdapter<BlushPatternAdapter.PatternItem, BlushPatternAdapter.PatternViewHolder> {

    public BlushPatternAdapter(final Fragment fragment,
                               final RecyclerView recyclerView,
                               final Iterable<SkuUnit2.Pattern2> patterns) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));

        final List<PatternItem> list = new ArrayList<>();
        for (final SkuUnit2.Pattern2 pattern : patterns) {
            list.add(new PatternItem(pattern));
        }
        replaceItems(list);
    }

    @Override
    public void onBindViewHolder(final PatternViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        // Superclass binding runs first; the thumbnail then comes from the item at the same
        // position.
        holder.bind(getItem(position).getPattern());
    }

    @Override
    protected int getPatternViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(final int position) {
        // Same type for every position, matching getPatternViewType.
        return ViewType.PATTERN.ordinal();
    }

    public static final class PatternItem extends BasePatternAdapter.PatternItem {
        PatternItem(final SkuUnit2.Pattern2 pattern) {
            super(pattern);
        }
    }

    /** The position of the pattern of the GUID, or -1. */
    int indexOfGuid(final String patternGuid) {
        // Linear scan over all items, comparing each pattern's GUID with equals.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).getPattern().getPatternGuid().equals(patternGuid)) {
                return i;
            }
        }
        return -1;
    }

    public static class PatternViewHolder extends BasePatternAdapter.InplaceViewHolder {
        PatternViewHolder(View itemView) {
            super(itemView);
        }

        /** Shows the pattern's thumbnail. */
        void bind(final SkuUnit2.Pattern2 pattern) {
            // The pattern's primitive data must be PatternData, or the cast throws.
            loadThumbnail(((YMKPrimitiveData.PatternData) pattern.getPrimitiveData()).getThumbnail());
        }
    }

    enum ViewType implements SelectableAdapter.ViewHolderFactory<PatternViewHolder> {
        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_feature, parent, false);
                return new PatternViewHolder(view);
            }
        },
    }
}
