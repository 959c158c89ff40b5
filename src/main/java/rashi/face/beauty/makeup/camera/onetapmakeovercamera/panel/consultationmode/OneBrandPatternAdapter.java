/*
 * Provides RecyclerView adapters that show lists of pattern items, each row built from one
 * SkuUnit2.Pattern2. Each nested adapter passes its own ViewType enum values to the shared
 * constructor as view-holder factories, and its getItemViewType returns ordinals of that same
 * enum. Loading turns each pattern into a PatternItem on YmkDatabase.scheduler, then hands the
 * list to replaceItems on the main thread when the returned Single succeeds. The background work
 * runs only once the caller subscribes. Binding marks the row at the selected position as
 * selected.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.FragmentListAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

/**
 * Abstract base whose constructor is private, so only the adapters nested inside it can extend it.
 */
abstract class OneBrandPatternAdapter extends FragmentListAdapter<BasePatternAdapter.PatternItem, BasePatternAdapter.InplaceViewHolder> {

    private OneBrandPatternAdapter(@Nullable Fragment fragment, RecyclerView recyclerView, List<? extends SelectableAdapter.ViewHolderFactory<BasePatternAdapter.InplaceViewHolder>> viewHolderFactories) {
        super(fragment, recyclerView, viewHolderFactories);
    }

    /**
     * The result list is created when this method is called, not when the Single runs.
     * collectPatterns fills it on YmkDatabase.scheduler. observeOn comes before doOnSuccess so
     * that replaceItems, which changes what the RecyclerView shows, runs on the main thread and
     * not on the database scheduler.
     */
    public io.reactivex.Single<List<BasePatternAdapter.PatternItem>> loadPatterns(final List<SkuUnit2.Pattern2> patterns) {
        List<BasePatternAdapter.PatternItem> newItems = new ArrayList<>();
        return io.reactivex.Single.fromCallable(() -> collectPatterns(patterns, newItems))
                .subscribeOn(YmkDatabase.scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::submitItems);
    }

    /**
     * Each pattern goes through createItem, in input order. An empty input gives an empty list,
     * which is still passed to replaceItems.
     */
    private List<BasePatternAdapter.PatternItem> collectPatterns(List patterns, List newItems) throws Exception {
        for (SkuUnit2.Pattern2 pattern : (List<SkuUnit2.Pattern2>) patterns) {
            newItems.add(createItem(pattern));
        }
        return newItems;
    }

    /**
     * Wrapper that lets doOnSuccess take a method reference.
     */
    private void submitItems(List newItems) throws Exception {
        replaceItems(newItems);
    }

    @Override
    protected BasePatternAdapter.PatternItem createItem(SkuUnit2.Pattern2 pattern) {
        return new BasePatternAdapter.PatternItem(pattern);
    }

    @Override
    public void onBindViewHolder(BasePatternAdapter.InplaceViewHolder holder, int position) {
        // Runs the base bind first, then assigns the selected state for every row, not only the
        // selected one. A recycled holder that was selected before is therefore reset when it is
        // bound to another position.
        super.onBindViewHolder(holder, position);
        // The holder's in-place download trigger is the item's, set by BasePatternAdapter's bind.
        holder.itemView.setSelected(position == getSelectedPosition());
    }

    /**
     * Uses two row types: one for the item whose pattern GUID is Eyebrow_general, and one for
     * every other item.
     */
    static class LiveEyebrowPatternAdapter extends OneBrandPatternAdapter {

        LiveEyebrowPatternAdapter(@Nullable Fragment fragment, RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            // The GUID match ignores case. Any exception while reading the item or its GUID falls
            // back to the pattern row instead of failing the layout pass.
            try {
                return "Eyebrow_general".equalsIgnoreCase(getItem(position).getPattern().getPatternGuid()) ?
                        ViewType.ORIGINAL.ordinal() : ViewType.PATTERN.ordinal();
            } catch (Exception e) {
                return ViewType.PATTERN.ordinal();
            }
        }

        /**
         * Follows the same flow as the base version but uses this class's own private
         * collectPatterns and submitItems. Those methods hide the base's private ones rather than
         * override them.
         */
        @Override
        public final io.reactivex.Single<List<BasePatternAdapter.PatternItem>> loadPatterns(final List<SkuUnit2.Pattern2> skuItems) {
            List<BasePatternAdapter.PatternItem> newItems = new ArrayList<>();
            return io.reactivex.Single.fromCallable(() -> collectPatterns(skuItems, newItems))
                    .subscribeOn(YmkDatabase.scheduler)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(this::submitItems);
        }

        private List<BasePatternAdapter.PatternItem> collectPatterns(List skuItems, List newItems) throws Exception {
            for (SkuUnit2.Pattern2 skuItem : (List<SkuUnit2.Pattern2>) skuItems) {
                newItems.add(createItem(skuItem));
            }
            return newItems;
        }

        private void submitItems(List newItems) throws Exception {
            replaceItems(newItems);
        }

        /**
         * Declaration order fixes the ordinals: ORIGINAL is 0 and PATTERN is 1. The constructor
         * receives values() in the same order, so reordering the constants changes both the
         * factory list and the view types together.
         */
        enum ViewType implements SelectableAdapter.ViewHolderFactory<BasePatternAdapter.InplaceViewHolder> {
            ORIGINAL() {
                @Override
                public BasePatternAdapter.InplaceViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    // Inflated with attachToRoot false, leaving the RecyclerView to attach the
                    // row. When ConsultationModeUnit.hasLuxuryPage() is true, the accessibility
                    // variant of the layout is used instead.
                    return new BasePatternAdapter.InplaceViewHolder(layoutInflater.inflate(ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_pattern_original_accessibility : R.layout.item_pattern_original, parent, false));
                }
            },
            PATTERN() {
                @Override
                public BasePatternAdapter.InplaceViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return new BasePatternAdapter.InplaceViewHolder(layoutInflater.inflate(ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_pattern_accessibility : R.layout.item_pattern_eyebrow, parent, false));
                }
            }
        }

    }

    /**
     * Has a single view type: every position maps to PATTERN, so getItemViewType never reads the
     * item.
     */
    protected static class LivePatternAdapter extends OneBrandPatternAdapter {

        LivePatternAdapter(@Nullable Fragment fragment, RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements SelectableAdapter.ViewHolderFactory<BasePatternAdapter.InplaceViewHolder> {
            PATTERN() {
                @Override
                public BasePatternAdapter.InplaceViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                    return new BasePatternAdapter.InplaceViewHolder(layoutInflater.inflate(ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_pattern_accessibility : R.layout.item_pattern, viewGroup, false));
                }
            }
        }

    }

    /**
     * Keeps defaultItem first, shown with its own NONE row layout, followed by the loaded
     * patterns.
     */
    static class LiveEyeColorPatternAdapter extends OneBrandPatternAdapter {

        LiveEyeColorPatternAdapter(@Nullable Fragment fragment, RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        }

        @Override
        public final io.reactivex.Single<List<BasePatternAdapter.PatternItem>> loadPatterns(final List<SkuUnit2.Pattern2> skuItems) {
            List<BasePatternAdapter.PatternItem> newItems = new ArrayList<>();
            // defaultItem is shown at once through setItems, before any pattern loads. The loaded
            // patterns are appended after it in the same list, so it stays first.
            newItems.add(defaultItem);
            // Runs at call time, before any subscription, so the default row appears even if the
            // Single is never subscribed.
            replaceItems(newItems);
            return io.reactivex.Single.fromCallable(() -> collectPatterns(skuItems, newItems))
                    .subscribeOn(YmkDatabase.scheduler)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(this::submitItems);
        }

        /**
         * Unlike the other adapters, builds each PatternItem directly rather than through
         * createItem. Being static, it can only append to the given list, which already holds
         * defaultItem.
         */
        private static List<BasePatternAdapter.PatternItem> collectPatterns(List skuItems, List newItems) throws Exception {
            for (SkuUnit2.Pattern2 skuItem : (List<SkuUnit2.Pattern2>) skuItems) {
                newItems.add(new BasePatternAdapter.PatternItem(skuItem));
            }
            return newItems;
        }

        private void submitItems(List newItems) throws Exception {
            replaceItems(newItems);
        }

        private static int noneViewType() {
            return ViewType.NONE.ordinal();
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            // Example: after three patterns load, the list has four items. If isDefaultPosition(0)
            // is true, position 0 gets ordinal 0 (NONE) and positions 1 to 3 get ordinal 1
            // (PATTERN).
            return isDefaultPosition(position) ? noneViewType() : getPatternViewType();
        }

        enum ViewType implements SelectableAdapter.ViewHolderFactory<BasePatternAdapter.InplaceViewHolder> {
            NONE() {
                @Override
                public BasePatternAdapter.InplaceViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return new BasePatternAdapter.InplaceViewHolder(layoutInflater.inflate(ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
                }
            },
            PATTERN() {
                @Override
                public BasePatternAdapter.InplaceViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return new BasePatternAdapter.InplaceViewHolder(layoutInflater.inflate(ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_pattern_eye_color_pattern_accessibility_consultation : R.layout.item_pattern_eye_color_pattern_consultation, parent, false));
                }
            }
        }

    }

    /**
     * Has a single row type like the plain pattern adapter, with its own pair of layouts.
     */
    protected static class LiveContourPatternAdapter extends OneBrandPatternAdapter {

        LiveContourPatternAdapter(@Nullable Fragment fragment, RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements SelectableAdapter.ViewHolderFactory<BasePatternAdapter.InplaceViewHolder> {
            PATTERN() {
                @Override
                public BasePatternAdapter.InplaceViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return new BasePatternAdapter.InplaceViewHolder(layoutInflater.inflate(ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_contour_pattern_accessibility : R.layout.item_contour_pattern, parent, false));
                }
            }
        }

    }

}
