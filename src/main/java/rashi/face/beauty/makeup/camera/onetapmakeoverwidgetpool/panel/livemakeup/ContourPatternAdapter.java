/*
 * Lists contour patterns in a fragment-hosted RecyclerView. setPatterns wraps each SKU pattern in
 * a PatternItem and hands the whole new list to replaceItems. Each bound row loads its item's
 * thumbnail after the base binding. Every row uses the single PATTERN view type.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.FragmentListAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

public class ContourPatternAdapter extends FragmentListAdapter<BasePatternAdapter.PatternItem, BasePatternAdapter.InplaceViewHolder> {

    ContourPatternAdapter(final Fragment hostFragment, final RecyclerView parent) {
        super(hostFragment, parent, Arrays.asList(ViewType.values()));
    }

    @Override
    protected int getPatternViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(final int rawPosition) {
        // Every position maps to PATTERN, the only constant in ViewType.
        final ViewType vt = ViewType.PATTERN;
        return vt.ordinal();
    }

    @Override
    protected BasePatternAdapter.PatternItem createItem(final SkuUnit2.Pattern2 data) {
        return null;
    }

    public final void setPatterns(final Iterable<SkuUnit2.Pattern2> patterns) {
        final List<BasePatternAdapter.PatternItem> list = new ArrayList<>();
        // Builds a fresh list in iteration order. An empty iterable passes an empty list to
        // replaceItems.
        for (final SkuUnit2.Pattern2 pattern : patterns) {
            list.add(new BasePatternAdapter.PatternItem(pattern));
        }
        replaceItems(list);
    }

    @Override
    public void onBindViewHolder(final BasePatternAdapter.InplaceViewHolder holder, final int position) {
        // The base binding runs first, then the thumbnail for the item at the same position is
        // loaded into the holder.
        super.onBindViewHolder(holder, position);

        holder.loadThumbnail(getItem(position).getThumbnail());
    }

    enum ViewType implements SelectableAdapter.ViewHolderFactory<BasePatternAdapter.InplaceViewHolder> {
        PATTERN {
            @Override
            public BasePatternAdapter.InplaceViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup viewGroup) {
                // Rows inflate item_contour_pattern without attaching to the parent, as
                // RecyclerView requires.
                return new BasePatternAdapter.InplaceViewHolder(inflater.inflate(R.layout.item_contour_pattern, viewGroup, false));
            }
        }
    }

}
