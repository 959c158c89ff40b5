/*
 * Supplies the pattern lists of the consultation-mode panels as RecyclerView adapters. The
 * abstract base converts SkuUnit2 pattern records into PatternItem rows off the main thread and
 * swaps them in on the main thread. Its bind step marks the selected row. The nested adapters
 * differ only in their view-holder factories and in how a position maps to a view type. The plain
 * and contour lists use one type, the eyebrow list gives the general eyebrow entry its own layout,
 * and the eye-color list keeps a leading none entry ahead of the loaded patterns. Each factory
 * picks an accessibility layout when ConsultationModeUnit.hasLuxuryPage() is true at the moment a
 * holder is created.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter.InplaceViewHolder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter.PatternItem;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.FragmentListAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter.ViewHolderFactory;

abstract class MultiBrandPatternAdapter extends FragmentListAdapter<PatternItem, InplaceViewHolder> {

    public MultiBrandPatternAdapter(Fragment fragment, RecyclerView recyclerView, List<? extends ViewHolderFactory<InplaceViewHolder>> factories) {
        super(fragment, recyclerView, factories);
    }

    /**
     * One PatternItem is built per pattern through createItem inside the deferred callable. The
     * list goes to setItems only in the success callback, so a half-built list is never shown. An
     * empty input ends with an empty list being set.
     */
    public io.reactivex.Single<List<PatternItem>> loadPatterns(List<SkuUnit2.Pattern2> items) {
        final List<PatternItem> patternItems = new ArrayList<>();
        return io.reactivex.Single.fromCallable(() -> {
            for (final SkuUnit2.Pattern2 item : items) {
                patternItems.add(createItem(item));
            }
            return patternItems;
        }).subscribeOn(YmkDatabase.scheduler).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSuccess(loaded -> {
            replaceItems(patternItems);
        });
    }

    @Override
    protected PatternItem createItem(SkuUnit2.Pattern2 item) {
        return new PatternItem(item);
    }

    @Override
    public void onBindViewHolder(final InplaceViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        final PatternItem item = getItem(position);
        // The holder's in-place download trigger is the item's, set by BasePatternAdapter's bind.
        // Selection is read from the position at bind time, so a row's selected state changes only
        // when it is bound again.
        holder.itemView.setSelected(position == getSelectedPosition());
    }

    static class LivePatternAdapter extends MultiBrandPatternAdapter {

        /**
         * The factory list given to super is ViewType.values() in declaration order, so each
         * constant's ordinal equals its index in that list, and that ordinal is the value returned
         * as the view type.
         */
        enum ViewType implements ViewHolderFactory<InplaceViewHolder> {
            PATTERN {
                @Override
                public InplaceViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    // hasLuxuryPage() is read each time a holder is created, so holders that
                    // already exist keep the layout chosen when they were inflated.
                    final int layoutId = ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_pattern_accessibility : R.layout.item_pattern;
                    return new InplaceViewHolder(inflater.inflate(layoutId, parent, false));
                }
            }
        }

        LivePatternAdapter(Fragment fragment, RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        /**
         * Every position maps to the single PATTERN type, so this returns the same value as
         * getPatternViewType.
         */
        @Override
        public int getItemViewType(final int position) {
            return ViewType.PATTERN.ordinal();
        }
    }

    protected static class LiveContourPatternAdapter extends MultiBrandPatternAdapter {

        /**
         * Same single-type arrangement as LivePatternAdapter, but with contour layouts.
         */
        enum ViewType implements ViewHolderFactory<InplaceViewHolder> {
            PATTERN {
                @Override
                public InplaceViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final int layoutId = ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_contour_pattern_accessibility : R.layout.item_contour_pattern;
                    return new InplaceViewHolder(inflater.inflate(layoutId, parent, false));
                }

            }
        }

        LiveContourPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(final int position) {
            return ViewType.PATTERN.ordinal();
        }
    }

    static class LiveEyebrowPatternAdapter extends MultiBrandPatternAdapter {

        /**
         * ORIGINAL is declared first, so its ordinal is 0 and PATTERN's is 1; reordering the
         * constants changes the view-type ids.
         */
        enum ViewType implements ViewHolderFactory<InplaceViewHolder> {
            ORIGINAL {
                @Override
                public InplaceViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final int layoutId = ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_pattern_original_accessibility : R.layout.item_pattern_original;
                    return new InplaceViewHolder(inflater.inflate(layoutId, parent, false));
                }

            },
            PATTERN {
                @Override
                public InplaceViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    // In the accessibility case this reuses the generic pattern layout rather than
                    // an eyebrow-specific one.
                    final int layoutId = ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_pattern_accessibility : R.layout.item_pattern_eyebrow;
                    return new InplaceViewHolder(inflater.inflate(layoutId, parent, false));
                }
            }
        }

        LiveEyebrowPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            try {
                // Only the row whose pattern guid equals "Eyebrow_general", ignoring case, gets
                // the ORIGINAL layout; a guid of "EYEBROW_GENERAL" matches as well.
                final boolean isOriginal = "Eyebrow_general".equalsIgnoreCase(getItem(position).getPattern().getPatternGuid());
                final ViewType viewType = isOriginal ? ViewType.ORIGINAL : ViewType.PATTERN;
                return viewType.ordinal();
            } catch (Exception e) {
                return ViewType.PATTERN.ordinal();
            }
        }
    }

    static class LiveEyeColorPatternAdapter extends MultiBrandPatternAdapter {

        /**
         * NONE is declared first (ordinal 0) and PATTERN second (ordinal 1), so the none row and
         * the pattern rows get separate layouts.
         */
        enum ViewType implements ViewHolderFactory<InplaceViewHolder> {
            NONE {
                @Override
                public InplaceViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final int layoutId = ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_color_none_accessibility : R.layout.item_color_none;
                    return new InplaceViewHolder(inflater.inflate(layoutId, parent, false));
                }
            },
            PATTERN {
                @Override
                public InplaceViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final int layoutId = ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_pattern_eye_color_pattern_accessibility_consultation : R.layout.item_pattern_eye_color_pattern_consultation;
                    return new InplaceViewHolder(inflater.inflate(layoutId, parent, false));
                }
            }
        }

        LiveEyeColorPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        }

        private static int noneViewType() {
            return ViewType.NONE.ordinal();
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(final int position) {
            // NONE applies only where isDefaultPosition reports the none entry. Every other position uses
            // the default PATTERN type.
            return isDefaultPosition(position) ? noneViewType() : getPatternViewType();
        }

        @Override
        public final io.reactivex.Single<List<PatternItem>> loadPatterns(final List<SkuUnit2.Pattern2> items) {
            final List<PatternItem> patternItems = new ArrayList<>();
            // The default item goes to index 0 and is handed to replaceItems immediately, before
            // any subscription, so the none entry appears while the patterns are still loading.
            patternItems.add(defaultItem);
            replaceItems(patternItems);
            return io.reactivex.Single.fromCallable(() -> {
                for (final SkuUnit2.Pattern2 item : items) {
                    // Loaded patterns are appended after the default item; with two patterns the
                    // list becomes default, pattern 1, pattern 2.
                    patternItems.add(new PatternItem(item));
                }
                return patternItems;
            }).subscribeOn(YmkDatabase.scheduler).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSuccess(loaded -> {
                replaceItems(patternItems);
            });
        }
    }
}
