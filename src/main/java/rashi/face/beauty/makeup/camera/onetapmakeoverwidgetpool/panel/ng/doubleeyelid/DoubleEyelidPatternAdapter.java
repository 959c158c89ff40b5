/*
 * Supplies the pattern list for the double-eyelid panel: a none row at position 0, followed by
 * available patterns. Pattern ids come from the default source, and for premium users also from
 * the collection and premium sources. They are filtered for availability on the database
 * scheduler, and the list is replaced on the main thread once that finishes or fails. The panel
 * reads the selection back through getSelectedPatternId and finds rows by id through
 * indexOfPattern.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.doubleeyelid;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.rx.RxConsumers;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPInfo;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

final class DoubleEyelidPatternAdapter extends BasePatternAdapter<DoubleEyelidPatternAdapter.PatternItem, DoubleEyelidPatternAdapter.PatternViewHolder> {
    DoubleEyelidPatternAdapter(Fragment fragment, @NonNull RecyclerView recyclerView) {
        // Every ViewType constant is registered as a view-holder factory before the patterns load.
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));

        loadPatterns();
    }

    private void loadPatterns() {
        final List<String> patternIds = PanelDataCenter.getPatternIds(BeautyMode.DOUBLE_EYELID, YMKPrimitiveData.SourceType.DEFAULT);

        if (IAPInfo.getInstance().isPremium()) {
            patternIds.addAll(PanelDataCenter.getPatternIds(BeautyMode.DOUBLE_EYELID, YMKPrimitiveData.SourceType.MAKEUP_COLLECTION));
            patternIds.addAll(PanelDataCenter.getPatternIds(BeautyMode.DOUBLE_EYELID, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM));
        }

        final List<PatternItem> patternItems = new ArrayList<>();
        // The none row must come first, because getItemViewType treats position 0 as none.
        patternItems.add(new PatternItem.NonePatternItem());

        // Shows the none row at once, before the background filtering adds the rest.
        replaceItems(patternItems);

        // Available patterns are collected in the background, then the list is shown again on the main thread
        Single.fromCallable( () -> collectPatternItems(patternIds, patternItems))
                .subscribeOn(YmkDatabase.scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally( () -> refreshItems(patternItems) )
                .subscribe(RxConsumers.ignore());
    }

    private void refreshItems( final List<PatternItem> patternItems ) throws Exception {
        replaceItems(patternItems);
    }

    /**
     * Walks the ids in order and appends each available one, wrapped with the default SKU, to the
     * same list loadPatterns shows. That list is then returned.
     */
    private static List<PatternItem> collectPatternItems(final List<String> patternIds, final List<PatternItem> patternItems) throws Exception {
        for (int i = 0; i < patternIds.size(); i++) {
            if (PanelDataCenter.isPatternAvailable(patternIds.get(i))) {
                patternItems.add(new PatternItem.SkuPatternItem(new SkuUnit2.Pattern2(SkuManager2.DEFAULT_SKU, patternIds.get(i))));
            }
        }

        return patternItems;
    }

    /**
     * Returns the id of the last selected position in iteration order, or null when nothing is
     * selected; with single selection this is the one selected row.
     */
    String getSelectedPatternId() {
        String primary = null;
        for (final Integer integer : getSelectedPositions()) {
            primary = getItem(integer).getPatternId();
        }
        return primary;
    }

    /** The position of the pattern of the id ("" is the none item), or -1. */
    int indexOfPattern(final String patternId) {
        // Linear scan that returns the first matching row; a null id matches nothing and gives -1.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).getPatternId().equals(patternId)) {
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
    public void onBindViewHolder(@NonNull final PatternViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        // Each bound row takes its item's trigger, which here is always NO_OP.
        holder.setTrigger(getItem(position).getTrigger());
    }

    @Override
    public int getItemViewType(final int position) {
        // Position 0 is the none row and every other position is a pattern row, matching the order
        // built in loadPatterns.
        return (position == 0 ? ViewType.NONE : ViewType.PATTERN).ordinal();
    }

    static final class PatternViewHolder extends InplaceViewHolder {
        PatternViewHolder(final View itemView) {
            super(itemView);
        }
    }

    /**
     * Each constant inflates its own row layout from the parent's context and ignores the inflater
     * it is passed.
     */
    enum ViewType implements SelectableAdapter.ViewHolderFactory<PatternViewHolder> {
        NONE {
            @Override
            public PatternViewHolder createViewHolder(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_none, parent, false);
                return new PatternViewHolder(view);
            }
        },

        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_feature, parent, false);
                return new PatternViewHolder(view);
            }
        }
    }

    /**
     * Wraps a Pattern2; its id and trigger are what the adapter and the panel read.
     */
    static class PatternItem extends BasePatternAdapter.PatternItem {
        private PatternItem(final SkuUnit2.Pattern2 pattern) {
            super(pattern);
        }

        /** The pattern's id; "" for the none item. */
        String getPatternId() {
            return getPattern().getPatternGuid();
        }

        /** The row's in-place download button: the panel's patterns are installed ones, so none. */
        InplaceDownloadTrigger getTrigger() {
            return InplaceDownloadTrigger.NO_OP;
        }

        static final class NonePatternItem extends PatternItem {
            NonePatternItem() {
                // Built on Pattern2.NONE, whose guid the panel treats as the empty none id.
                super(SkuUnit2.Pattern2.NONE);
            }
        }

        /**
         * Rows for the available patterns found by collectPatternItems.
         */
        static final class SkuPatternItem extends PatternItem {
            SkuPatternItem(final SkuUnit2.Pattern2 pattern) {
                super(pattern);
            }
        }
    }
}
