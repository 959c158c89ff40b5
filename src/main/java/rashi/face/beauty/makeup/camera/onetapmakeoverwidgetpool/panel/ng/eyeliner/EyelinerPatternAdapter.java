/*
 * Feeds the eyeliner pattern list: each Pattern2 becomes a PatternItem in the given order and
 * every row uses the single PATTERN view type. After the base class binds a row, the holder also
 * stores that row's pattern as its preview pattern, so a recycled holder never keeps the previous
 * row's pattern. clearNewIcons only asks every row to redraw.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyeliner;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2.Pattern2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter.ViewHolderFactory;

class EyelinerPatternAdapter
        extends BasePatternAdapter<EyelinerPatternAdapter.PatternItem, EyelinerPatternAdapter.PatternViewHolder> {

    EyelinerPatternAdapter(Fragment fragment, RecyclerView grid, List<Pattern2> patterns) {
        super(fragment, grid, Arrays.asList(ViewType.values()));
        // An empty pattern list yields an adapter with no rows.
        List<PatternItem> items = new ArrayList<>();
        for (Pattern2 t : patterns) {
            items.add(new PatternItem(t));
        }
        replaceItems(items);
    }

    @Override
    public void onBindViewHolder(final PatternViewHolder holder, final int position) {
        // Base binding runs first; the preview pattern is then overwritten on every bind,
        // including rebinds of recycled holders.
        super.onBindViewHolder(holder, position);

        PatternItem item = getItem(position);
        holder.onPreviewClick(item.getPattern());
    }

    /** The rows are drawn again, their new marks as the colour cache has them now. */
    void clearNewIcons() {
        notifyDataSetChanged();
    }

    @Override
    protected int getPatternViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same type, the same value getPatternViewType reports.
        return ViewType.PATTERN.ordinal();
    }

    static class PatternViewHolder extends InplaceViewHolder {
        PatternViewHolder(final View item) {
            super(item);
        }

        /** The pattern the row's preview button is for (the row's pattern since its last bind). */
        private Pattern2 previewPattern = Pattern2.EMPTY;

        /**
         * Only stores the pattern; it is called from onBindViewHolder, not from a click.
         */
        void onPreviewClick(Pattern2 pattern) {
            this.previewPattern = pattern;
        }

        Pattern2 getPreviewPattern() {
            return previewPattern;
        }
    }

    /**
     * Adds no state or behaviour to the base item.
     */
    static class PatternItem extends rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter.PatternItem {
        PatternItem(final Pattern2 pattern) {
            super(pattern);
        }
    }

    /**
     * The only holder factory, so PATTERN's ordinal 0 is the sole view type.
     */
    enum ViewType implements ViewHolderFactory<PatternViewHolder> {
        PATTERN() {
            @Override
            public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final Context context = parent.getContext();

                final View v = LayoutInflater.from(context).inflate(R.layout.item_pattern_feature, parent, false);
                return new PatternViewHolder(v);
            }
        }
    }
}
