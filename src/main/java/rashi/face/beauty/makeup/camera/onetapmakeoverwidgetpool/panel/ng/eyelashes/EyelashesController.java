/*
 * Drives the eyelash makeup panel: one grid shows a pattern list when isSkuReady() is true and a
 * palette list otherwise, and taps on it become applied looks. Lists load asynchronously. Each
 * future is attached to a task tied to the host's task guard, whose success handler rebuilds the
 * adapter, puts it on gridView, then restores, resets or applies the selection. Pattern choices go
 * through applyPatternItem and applyPatternPlan, and palette choices through selectPalettePattern.
 * Both end in the host's applySku, which gets the caller's finish callback. Many methods branch on
 * isSkuReady() to pick the adapter, so one call serves both modes.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyelashes;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.base.Preconditions2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PanelRecordStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.SessionState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.MoreButtonController;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SectionedAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

import w.BarrierView;

class EyelashesController extends SkuPanelBase {
    /**
     * Replaced on every pattern load by initPatternAdapter, so holders of an older instance stop
     * seeing new selections.
     */
    private EyelashesPatternAdapter patternAdapter;
    /**
     * Starts as an empty placeholder and is replaced by initPaletteAdapter once palettes load.
     */
    private EyelashesPaletteAdapter paletteAdapter;

    /**
     * The "more" button; shown after patterns load and hidden whenever a palette adapter is built.
     */
    private MoreButtonController beautyModeSwitcher;

    /**
     * Final and set in the constructor before initSwitcher, because adapter binding and deletion
     * handling both go through it.
     */
    private final SkuUnit skuUnit;

    /**
     * Runs when the look is applied to the panel. Entering the panel clears the modified flag.
     * Otherwise the data model is only refreshed when a palette is being restored.
     */
    @Override
    protected void onApplied(final boolean enterPanel, final SkuUnit2.SeriesCallback onDone) {
        if (enterPanel)
            getHost().setModified(false);

        getHost().refreshViews();

        // Adapts the series callback to this class's Callback, so every load path can report
        // completion the same way.
        final Callback finishCallback = onDone::onSuccess;

        if (getHost().shouldRestorePalette() && isSkuReady()) {
            SkuUnit2.Palette palette = getHost().getCurrentPalette();
            // Falls back to getPalette() when the host's current palette is invalid, so a restore
            // always selects some palette.
            selectPalette(!palette.isValid() ? getPalette() : palette);
            // Restoring always updates the data model; the UI flag stays false and the scroll bar
            // flag true.
            applyEntries(enterPanel, true, false, true, finishCallback);
        } else {
            // Passing enterPanel as updateDataModel means a plain refresh, outside panel entry,
            // only reloads the list and resets or clears its selection.
            applyEntries(enterPanel, enterPanel, false, true, finishCallback);
        }
    }

    /**
     * Switches the SKU manager to another session state. Once the switch completes, it reuses or
     * reloads the lists depending on whether the selected SKU changed. Errors are only logged.
     */
    final void switchToState(final SessionState sessionState, final Callback onDone) {
        // Captured before the switch so applyOrReload can tell whether the switch replaced the
        // selected SKU.
        final String styleGUID = getSkuManager().getSelectedSku().getSkuGuid();
        // The subscription is handed to the host so it is disposed with the host.
        getHost().addDisposable(getSkuManager().switchState(sessionState)
                .subscribe(() -> applyOrReload(styleGUID, sessionState, onDone), LogErrorConsumer.INSTANCE));
    }

    private void applyOrReload(final String styleGUID, final SessionState sessionState, final Callback onDone) throws Exception {
        // Same guid before and after the switch means the loaded lists still fit and only the
        // selection needs syncing.
        final boolean skip = getSkuManager().getSelectedSku().getSkuGuid().equals(styleGUID);
        if (skip) {
            applyOrFinish(sessionState, onDone);
        } else {
            applyNewState(sessionState, onDone);
        }
    }

    /**
     * Same-SKU path. An invalid session selects the first item without applying it. A valid one
     * re-shows the stored pattern or palette with the UI flag set and finishes at once.
     */
    private void applyOrFinish(final SessionState sessionState, final FinishCallback onFinished) {
        if (!isSessionValid(sessionState)) {
            isSkuReady();
            selectPatternIndex(0, false, onFinished);
            return;
        }

        refreshPrimitive(true);
        onFinished.onFinished();
    }

    /**
     * Different-SKU path. An invalid session reloads the list and selects its first item. A valid
     * one reloads and syncs the data model and UI, without moving the scroll bar.
     */
    private void applyNewState(final SessionState sessionState, final Callback onDone) {
        if (!isSessionValid(sessionState)) {
            loadPatterns(onDone);
            return;
        }
        applyEntries(false, true, true, false, onDone);
    }

    /**
     * In palette mode the first palette cell counts as the enabled position; any other position,
     * or no selection (-1), gives false.
     */
    @Override
    protected boolean isSkuEnabled() {
        return paletteAdapter.getFirstSelectedPosition() == 0;
    }

    private boolean isPatternAtFirst() {
        return patternAdapter.getFirstSelectedPosition() == 0;
    }

    /**
     * Asks the pattern adapter in pattern mode and the palette adapter otherwise, matching
     * whichever list is on the grid.
     */
    final boolean isAtFirstItem() {
        return isSkuReady() ? isPatternAtFirst() : isSkuEnabled();
    }

    /**
     * Builds both adapters as placeholders so selection queries work before any load finishes.
     * Then it builds the SKU unit and the more button, which needs the host view to be non-null.
     */
    EyelashesController(final EyelashesPanel host, final View contentView) {
        super(
            host,
            contentView,
            R.id.eyelashContainer,
            ItemSubType.EYELASHES,
            true
        );

        paletteAdapter = new EyelashesPaletteAdapter(host.getActivity(), Collections.emptyList());
        patternAdapter = new EyelashesPatternAdapter(host, gridView);

        // When the item shown as current is deleted, it re-applies whatever the pattern adapter
        // still has selected, without scrolling. applyPatternItem finishes at once if nothing is
        // selected.
        skuUnit = new SkuUnit(getSkuManager().getPanel()) {
            @Override
            protected void onItemDeleted(final boolean isCurrentItem, final String guid) {
                if (isCurrentItem) {
                    Log.d("OnItemDeleted", "activatedPosition: " + patternAdapter.getFirstSelectedPosition() + " totalSize: " + patternAdapter.getItemCount());
                    applyPatternItem((BasePatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem(), false, Callback.NOOP);
                }
            }

        };

        initSwitcher();
    }

    /**
     * Syncs the grid's selection with the stored primitive data: the pattern data in pattern mode,
     * the palette colour descriptor otherwise.
     */
    void refreshPrimitive(final boolean updateUI) {
        if (isSkuReady()) {
            showPattern((YMKPrimitiveData.PatternData) getPattern().getData(), updateUI);
        } else {
            showPalette((YMKPrimitiveData.ColorDescriptor) getPalette().getData());
        }
    }

    /**
     * Loads the list for the current mode and then runs onDone. The pattern path uses every flag;
     * the palette path only uses enterPanel and updateDataModel.
     */
    void applyEntries(final boolean enterPanel, final boolean updateDataModel, final boolean updateUI, final boolean updateScrollBar, final Callback onDone) {
        if (isSkuReady()) {
            loadPatternsAndFinish(enterPanel, updateDataModel, updateUI, updateScrollBar, onDone);
        } else {
            loadPalette(enterPanel, updateDataModel, onDone);
        }
    }

    /**
     * Always rebuilds the pattern adapter first, so the loaded items go into a fresh adapter bound
     * to the touch gate.
     */
    private void loadPatternsAndFinish(final boolean enterPanel, final boolean updateDataModel, final boolean updateUI, final boolean updateScrollBar, final FinishCallback onDone) {
        initPatternAdapter(getHost());
        // The pattern list goes through buildItems on the direct executor. The result is delivered
        // to a task guarded by the host, so it is tied to the host's lifecycle.
        FutureUtils.attach(
                Futures.transformAsync(
                        loadPatterns(),
                        this::toPatternFuture,
                        MoreExecutors.directExecutor()),
                new CloseableTask(getHost().getTaskGuard()) {
                    @Override
                    public void onSuccess(Object result) {
                        onPatternsLoaded((List) result);
                    }

                    public void onPatternsLoaded(final List<EyelashesPatternAdapter.PatternItem> patterns) {
                        // Items are replaced before the adapter is set on the grid, so the grid
                        // never shows the old list in the new adapter.
                        patternAdapter.replaceItems(patterns);
                        gridView.setAdapter(patternAdapter);

                        // Three outcomes: sync the data model and maybe apply, select index 0, or
                        // clear the selection. Only the first may call applySku; the other two
                        // finish at once.
                        if (updateDataModel) {
                            applyCurrentState(enterPanel, updateUI, updateScrollBar, onDone);
                        } else if (getHost().shouldSelectFirst()) {
                            resetPatternIndex();
                            onDone.onFinished();
                        } else {
                            resetPatternSelection();
                            onDone.onFinished();
                        }
                        // Shown after every pattern load, undoing the GONE set when a palette
                        // adapter is built.
                        beautyModeSwitcher.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Wraps the synchronously built items in an already-completed future so they can feed
     * transformAsync.
     */
    private ListenableFuture toPatternFuture(final List items) throws Exception {
        return Futures.immediateFuture(patternAdapter.buildItems(items));
    }

    /**
     * Reloads the list for the current mode and selects its first entry without applying a SKU.
     * The false flag makes finishSelection call onDone directly.
     */
    private void loadPatterns(final FinishCallback onDone) {
        if (isSkuReady()) {
            initPatternAdapter(getHost());
            FutureUtils.attach(
                    Futures.transformAsync(loadPatterns(), this::toReloadedPatternFuture, MoreExecutors.directExecutor()),
                    new CloseableTask(getHost().getTaskGuard()) {
                        @Override
                        public void onSuccess(Object result) {
                            onPatternsLoaded((List) result);
                        }

                        public void onPatternsLoaded(final List<EyelashesPatternAdapter.PatternItem> patterns) {
                            patternAdapter.replaceItems(patterns);
                            gridView.setAdapter(patternAdapter);
                            isSkuReady();
                            // Selecting index 0 goes through selectPatternIndex, which also clears
                            // the host's SKU and palette info and resets the manager's selection.
                            selectPatternIndex(0, false, onDone);
                            beautyModeSwitcher.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            FutureUtils.attach(
                    loadPalettes(),
                    new CloseableTask(getHost().getTaskGuard()) {
                        @Override
                        public void onSuccess(Object result) {
                            onPalettesLoaded((List) result);
                        }

                        public void onPalettesLoaded(final List<SkuUnit2.Palette> palettes) {
                            // Building the palette adapter also hides the more button.
                            initPaletteAdapter(getHost().getActivity(), palettes);
                            gridView.setAdapter(paletteAdapter);
                            isSkuReady();
                            selectPatternIndex(0, false, onDone);
                        }
                    });
        }
    }

    private ListenableFuture toReloadedPatternFuture(final List items) throws Exception {
        return Futures.immediateFuture(patternAdapter.buildItems(items));
    }

    /**
     * Palette counterpart of loadPatternsAndFinish. With updateDataModel, the stored palette is
     * shown and may be applied on panel entry; otherwise the first cell is selected or the
     * selection cleared.
     */
    private void loadPalette(final boolean enterPanel, final boolean updateDataModel, final FinishCallback onDataModelFinished) {
        FutureUtils.attach(
                loadPalettes(),
                new CloseableTask(getHost().getTaskGuard()) {
                    @Override
                    public void onSuccess(Object result) {
                        onPalettesLoaded((List) result);
                    }

                    public void onPalettesLoaded(final List<SkuUnit2.Palette> palettes) {
                        initPaletteAdapter(getHost().getActivity(), palettes);
                        gridView.setAdapter(paletteAdapter);
                        if (updateDataModel) {
                            applyPaletteState(enterPanel, onDataModelFinished);
                        } else if (getHost().shouldSelectFirst()) {
                            resetPaletteIndex();
                            onDataModelFinished.onFinished();
                        } else {
                            resetPaletteSelection();
                            onDataModelFinished.onFinished();
                        }
                    }
                });
    }

    /**
     * Shows the stored pattern first, so the branches below see the selection it made. On panel
     * entry an existing selection is applied; without one, index 0 is selected. Outside panel
     * entry it finishes at once.
     */
    private void applyCurrentState(final boolean enterPanel, final boolean updateUI, final boolean updateScrollBar, final FinishCallback onFinished) {
        showPattern((YMKPrimitiveData.PatternData) getPattern().getData(), updateUI);

        if (enterPanel && hasPatternSelection()) {
            applyPatternItem((BasePatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem(), updateScrollBar, onFinished);
        } else if (enterPanel && !hasPatternSelection()) {
            // The flag is inverted: selectPatternIndex applies the SKU only when its flag is true,
            // so with updateScrollBar true (as onApplied passes) item 0 is selected but not
            // applied.
            selectPatternIndex(0, !updateScrollBar, onFinished);
        } else {
            onFinished.onFinished();
        }
    }

    /**
     * Mirrors applyCurrentState for palettes, after showPalette has synced the selection with the
     * stored descriptor.
     */
    private void applyPaletteState(final boolean enterPanel, final FinishCallback onFinished) {
        showPalette((YMKPrimitiveData.ColorDescriptor) getPalette().getData());

        if (enterPanel && hasPaletteSelection()) {
            selectPalettePattern((SectionedAdapter.SectionedItem) paletteAdapter.getFirstSelectedItem(), onFinished);
        } else if (enterPanel && !hasPaletteSelection()) {
            // Applies the first palette only when the host does not ask to select the first item;
            // otherwise it just selects and finishes.
            selectPatternIndex(0, !getHost().shouldSelectFirst(), onFinished);
        } else {
            onFinished.onFinished();
        }
    }

    /**
     * Binds the more button to the host's view; checkNotNull fails if that view does not exist
     * yet.
     */
    private void initSwitcher() {
        beautyModeSwitcher = new MoreButtonController(
                Preconditions2.checkNotNull(getHost().getView()),
                BeautyMode.EYE_LASHES
        );

        beautyModeSwitcher.setClickListener(view -> onEyelashesSelected(view));
    }

    // Opens the "more" page of the eyelash category
    private void onEyelashesSelected(final View v) {
        // Leaves selection mode and drops the touch barrier before opening the download page, so
        // the grid does not stay blocked while the page is shown.
        patternAdapter.exitSelectionMode();
        getHost().releaseBarrier();
        getHost().setMoreButtonClicked(true);
        skuUnit.openDownloadPage(CategoryType.EYE_LASHES, getHost().getString(R.string.beautifier_eye_lashes));
    }

    /**
     * Builds a fresh pattern adapter each time and replaces it with the one returned by
     * bindTouchGate. Listeners are bound afterwards so they land on the final instance.
     */
    private void initPatternAdapter(final Fragment fragment) {
        patternAdapter = new EyelashesPatternAdapter(fragment, gridView);
        patternAdapter = skuUnit.bindTouchGate(patternAdapter, new SkuUnit.TouchGate() {
            @Override
            public boolean isActive() {
                // The gate only counts as active while the SKU manager reports the panel visible.
                return getSkuManager().isPanelVisible();
            }

            @Override
            public void addListener(final BarrierView.BarrierTouchListener listener) {
                // Barriers are placed over gridView through the host, which also releases them.
                getHost().setBarrier(gridView, listener);
            }

            @Override
            public void release() {
                getHost().releaseBarrier();
            }
        });
        bindPatternListeners();
    }

    /**
     * The adapter returned by bindPaletteAdapter replaces the raw one, and listeners are bound to
     * that returned instance.
     */
    private void initPaletteAdapter(final Activity activity, final List<SkuUnit2.Palette> items) {
        paletteAdapter = new EyelashesPaletteAdapter(activity, items);
        paletteAdapter = skuUnit.bindPaletteAdapter(paletteAdapter, ItemSubType.EYELASHES);
        beautyModeSwitcher.setVisibility(View.GONE);
        bindPaletteListeners();
    }

    private void bindPatternListeners() {
        // Every view type first gets the select-and-apply handler; the NONE type is then given the
        // picker handler.
        patternAdapter.setAllClickListeners(holder -> onPatternSelected(holder));
        patternAdapter.setClickListener(EyelashesPatternAdapter.ViewType.NONE.ordinal(), holder -> onPatternPicked(holder));
    }

    /**
     * Re-tapping the selected cell does nothing. A different cell is tracked, selected, clears the
     * modified flag and applies that pattern without scrolling. Always returns true.
     */
    private boolean onPatternSelected(final SelectableAdapter.SelectableViewHolder holder) {
        if (patternAdapter.getFirstSelectedPosition() != holder.getAdapterPosition()) {
            EyelashesPanel.trackSelection();
            patternAdapter.selectSingle(holder.getAdapterPosition());
            getHost().setModified(false);
            applyPatternItem((BasePatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem(), false, Callback.NOOP);
        }

        return true;
    }

    /**
     * For the NONE cell: selects it through selectPatternIndex with the flag true, which resets
     * the host's SKU info and applies the resulting state.
     */
    private boolean onPatternPicked(final SelectableAdapter.SelectableViewHolder holder) {
        if (patternAdapter.getFirstSelectedPosition() != holder.getAdapterPosition()) {
            EyelashesPanel.trackSelection();
            selectPatternIndex(holder.getAdapterPosition(), true, Callback.NOOP);
        }

        return true;
    }

    private void bindPaletteListeners() {
        // NONE cells take the index-select path; PATTERN cells select a palette and apply its
        // pattern.
        paletteAdapter.setClickListener(EyelashesPaletteAdapter.ViewType.NONE.ordinal(), holder -> onPaletteTapped(holder));
        paletteAdapter.setClickListener(EyelashesPaletteAdapter.ViewType.PATTERN.ordinal(), holder -> onPaletteSelected(holder));
    }

    /**
     * In palette mode selectPatternIndex selects the palette cell, resets the SKU info and
     * applies, because the flag is true.
     */
    private boolean onPaletteTapped(final SelectableAdapter.SelectableViewHolder holder) {
        if (paletteAdapter.getFirstSelectedPosition() != holder.getAdapterPosition()) {
            EyelashesPanel.trackSelection();
            selectPatternIndex(holder.getAdapterPosition(), true, Callback.NOOP);
        }

        return true;
    }

    /**
     * Like onPatternSelected, but for palette cells. The chosen palette's first pattern is applied
     * through selectPalettePattern.
     */
    private boolean onPaletteSelected(final SelectableAdapter.SelectableViewHolder holder) {
        if (paletteAdapter.getFirstSelectedPosition() != holder.getAdapterPosition()) {
            EyelashesPanel.trackSelection();

            paletteAdapter.selectSingle(holder.getAdapterPosition());
            getHost().setModified(false);
            selectPalettePattern((SectionedAdapter.SectionedItem) paletteAdapter.getFirstSelectedItem(), Callback.NOOP);
        }

        return true;
    }

    /**
     * Applies a pattern cell. Nothing selected, or a pattern already current, finishes at once.
     * Otherwise the pattern is recorded and applied now, after the series loads, or after the
     * host's pending task.
     */
    private void applyPatternItem(final BasePatternAdapter.PatternItem item, final boolean updateScrollBar, final FinishCallback onDone) {
        // Checked before item is read: with no selection the caller's getFirstSelectedItem result
        // is not used.
        if (patternAdapter.getFirstSelectedPosition() == -1) {
            onDone.onFinished();
            return;
        }

        // An invalid current palette means selection state has to be prepared before a pattern is
        // chosen.
        if (!getHost().getCurrentPalette().isValid())
            getHost().prepareSelection();

        final String selectedGUID = item.getPattern().getGuid();

        // Avoids re-applying the pattern the host already shows, so repeated taps or reloads do
        // not re-render.
        if (selectedGUID.equals(getHost().getCurrentPatternGuid())) {
            onDone.onFinished();
            return;
        }

        final SkuUnit2.Pattern2 styleSelection = item.getPattern();
        selectPattern(styleSelection);

        // Series loading is followed by the same apply on success and on failure, so onDone is
        // reached either way.
        if (!getHost().isSeriesReady()) {
            getHost().loadSeries(new SkuUnit2.SeriesCallback() {
                @Override
                public void onSuccess() {
                    applyPatternPlan(styleSelection, updateScrollBar, onDone);
                }

                @Override
                public void onFailure() {
                    applyPatternPlan(styleSelection, updateScrollBar, onDone);
                }

            });
        } else if (getHost().hasPendingTask()) {
            // If the host has a task pending, the apply is queued behind it instead of running at
            // once.
            getHost().postTask(() -> selectPatternDelayed(styleSelection, updateScrollBar, onDone));
        } else {
            applyPatternPlan(styleSelection, updateScrollBar, onDone);
        }
    }

    private void selectPatternDelayed(final SkuUnit2.Pattern2 style, final boolean updateScrollBar, final FinishCallback onDone) {
        applyPatternPlan(style, updateScrollBar, onDone);
    }

    /**
     * Starts editing if needed, stores the pattern, and keeps the current palette if valid, else
     * falls back to getPalette(). Then it updates intensity and applies the SKU, which calls
     * onDone.
     */
    private void applyPatternPlan(final SkuUnit2.Pattern2 style, final boolean updateScrollBar, final FinishCallback onDone) {
        if (!getHost().isEditingStarted())
            getHost().startEditing();

        getHost().setCurrentPattern(style);

        SkuUnit2.Palette palette = getHost().getCurrentPalette().isValid() ? getHost().getCurrentPalette() : getPalette();
        this.selectPalette(palette);

        getHost().updateIntensity(getSkuManager(), updateScrollBar);
        getHost().applySku(getSkuManager(), true, true, onDone);
    }

    /**
     * Applies a palette cell. It finishes early when nothing is selected, when the palette has no
     * patterns, or when its first pattern is already current. Otherwise it selects the palette and
     * its pattern and applies them.
     */
    private void selectPalettePattern(final SectionedAdapter.SectionedItem item, final FinishCallback onDone) {
        if (paletteAdapter.getFirstSelectedPosition() == -1) {
            onDone.onFinished();
            return;
        }

        getHost().prepareSelection();

        final SkuUnit2.Palette palette = item.getPalette();
        if (!hasPatterns((YMKPrimitiveData.ColorDescriptor) palette.getData())) {
            onDone.onFinished();
            return;
        }

        SQLiteDatabase db = YmkDatabase.getReadableDb();
        // Looks up the palette's pattern guids with no source type filter. Only the first guid is
        // compared against the current pattern.
        List<String> guids = PanelRecordStore.getPatternGuids(
                db,
                ((YMKPrimitiveData.ColorDescriptor) palette.getData()).getGuid(),
                (YMKPrimitiveData.SourceType) null);

        final String patternGUID = CollectionUtils.isEmpty(guids)
                ? null
                : guids.get(0);

        // A null guid never matches, so a palette whose lookup returns an empty list still gets
        // applied.
        if (patternGUID != null && patternGUID.equals(getHost().getCurrentPatternGuid())) {
            onDone.onFinished();
            return;
        }

        selectPalette(palette);
        selectPattern(getSelectedPattern());

        // Intensity is updated without moving the scroll bar, unlike applyPatternPlan, which
        // passes its flag through.
        getHost().updateIntensity(getSkuManager(), false);
        getHost().applySku(getSkuManager(), true, true, onDone);
    }

    /**
     * Selects the grid cell for the stored pattern data. NONE selects the first cell. SIMPLE is
     * resolved to the host's current pattern guid. A pattern that PanelDataCenter says is
     * unavailable clears the selection.
     */
    private void showPattern(final YMKPrimitiveData.PatternData pattern, final boolean updateUI) {
        Log.d("EyelashesController", "pattern is: " + pattern);

        if (pattern == YMKPrimitiveData.PatternData.NONE) {
            resetPatternIndex();
            return;
        }

        String patternGUID = pattern.getGuid();
        boolean isSimpleType = patternGUID.equals(YMKPrimitiveData.PatternData.SIMPLE.getGuid());

        if (isSimpleType) {
            patternGUID = getHost().getCurrentPatternGuid();
        }

        if (!PanelDataCenter.isPatternAvailable(patternGUID)) {
            resetPatternSelection();
            return;
        }

        int index = patternAdapter.indexOf(patternGUID);

        // Pattern not in the list, no UI update, pattern mode: an empty adapter is left untouched,
        // otherwise the selection is cleared before selectSingle below runs with -1.
        if (index == -1 && !updateUI && isSkuReady()) {
            if (patternAdapter.getItemCount() == 0) {
                return;
            }
            resetPatternSelection();
        }

        patternAdapter.selectSingle(index);

        // Scrolling only happens for a found cell, so a -1 index never reaches scrollToPosition.
        if (index != -1)
            RecyclerViewScrollUtils.scrollToPosition(gridView, index);

        getHost().refreshSelection();
    }

    /**
     * Selects the palette cell matching the descriptor's guid. NONE selects the first cell. A
     * palette without patterns returns early, after hasPatterns has logged it.
     */
    private void showPalette(final YMKPrimitiveData.ColorDescriptor palette) {
        if (palette == YMKPrimitiveData.ColorDescriptor.NONE) {
            resetPaletteIndex();
            return;
        }

        if (!hasPatterns(palette)) {
            return;
        }

        SQLiteDatabase db = YmkDatabase.getReadableDb();
        List<String> guids = PanelRecordStore.getPatternGuids(
                db,
                palette.getGuid(),
                (YMKPrimitiveData.SourceType) null);
        // The first pattern guid is only logged here; selection below uses the palette guid.
        String patternGUID = CollectionUtils.isEmpty(guids)
                ? null
                : guids.get(0);

        Log.d("EyelashesController", "patternGUID: " + patternGUID);

        String paletteGUID = palette.getGuid();
        int index = paletteAdapter.indexOfPalette(paletteGUID);

        paletteAdapter.selectSingle(index);

        if (index != -1)
            RecyclerViewScrollUtils.scrollToPosition(gridView, index);

        getHost().refreshSelection();
    }

    /**
     * Selects a cell by index and resets the SKU state, applying it only when the flag is true. In
     * pattern mode with the series not ready, both steps wait for the series load, whatever its
     * outcome.
     */
    void selectPatternIndex(final int index, final boolean updateScrollBar, final FinishCallback onDone) {
        if (isSkuReady()) {
            if (!getHost().isSeriesReady()) {
                getHost().loadSeries(new SkuUnit2.SeriesCallback() {
                    @Override
                    public void onSuccess() {
                        patternAdapter.selectSingle(index);
                        finishSelection(updateScrollBar, onDone);
                    }

                    @Override
                    public void onFailure() {
                        patternAdapter.selectSingle(index);
                        finishSelection(updateScrollBar, onDone);
                    }
                });

            } else {
                patternAdapter.selectSingle(index);
                finishSelection(updateScrollBar, onDone);
            }
        } else {
            paletteAdapter.selectSingle(index);
            finishSelection(updateScrollBar, onDone);
        }

        // Runs at once, even when selection waits on an async series load, so the grid may scroll
        // before the cell is selected.
        RecyclerViewScrollUtils.scrollToPosition(gridView, index);
    }

    /**
     * Clears the host's SKU and palette info and the manager's selection, then refreshes the apply
     * button. With the flag true it applies the SKU, which receives onDone; otherwise onDone runs
     * directly.
     */
    private void finishSelection(
            final boolean updateScrollBar,
            final FinishCallback onDone) {
        getHost().clearSkuInfo();
        getHost().clearPaletteInfo();
        getSkuManager().resetSelection();
        getHost().updateApplyButton();

        if (updateScrollBar)
            getHost().applySku(getSkuManager(), true, true, onDone);
        else
            onDone.onFinished();
    }

    /**
     * Reports whether the adapter for the current mode has a selected cell.
     */
    final boolean hasSelectedItem() {
        if (isSkuReady())
            return hasPatternSelection();
        else
            return hasPaletteSelection();
    }

    private boolean hasPatternSelection() {
        return patternAdapter.hasSelection();
    }

    private boolean hasPaletteSelection() {
        return paletteAdapter.hasSelection();
    }

    /**
     * Clears the selection of whichever adapter the current mode uses.
     */
    final void resetSelection() {
        if (isSkuReady()) {
            resetPatternSelection();
        } else {
            resetPaletteSelection();
        }
    }

    private void resetPatternSelection() {
        patternAdapter.clearSelection();
    }

    private void resetPaletteSelection() {
        paletteAdapter.clearSelection();
    }

    /**
     * Returns the pattern at position 1, or EMPTY when there are fewer than two items. With 3
     * items that is the second item; with 1 item it is EMPTY.
     */
    final SkuUnit2.Pattern2 getSecondaryPatternType() {
        return patternAdapter.getItemCount() > 1
                ? ((EyelashesPatternAdapter.PatternItem) patternAdapter.getItem(1)).getPattern()
                : SkuUnit2.Pattern.EMPTY;
    }

    final SkuUnit2.Pattern2 getSelectedPatternType() {
        return hasPatternSelection()
                ? ((EyelashesPatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem()).getPattern()
                : SkuUnit2.Pattern.EMPTY;
    }

    /**
     * Picks position 1 by default and position 0 only when there is exactly one item. With 4 items
     * it selects item 1; with 1 item it selects item 0. It then records that pattern as selected.
     */
    final void selectDefaultPattern() {
        final int position = patternAdapter.getItemCount() == 1 ? 0 : 1;
        patternAdapter.selectSingle(position);
        final SkuUnit2.Pattern2 style = ((EyelashesPatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem()).getPattern();
        selectPattern(style);
    }

    /**
     * Selects the first palette cell without applying anything.
     */
    final void resetPaletteIndex() {
        paletteAdapter.selectSingle(0);
    }

    /**
     * Selects the first pattern cell without applying anything.
     */
    final void resetPatternIndex() {
        patternAdapter.selectSingle(0);
    }

    /**
     * Looks up the palette's pattern guids in the readable database; an empty result logs a wtf
     * with a stack trace and returns false.
     */
    private static boolean hasPatterns(final YMKPrimitiveData.ColorDescriptor palette) {
        SQLiteDatabase db = YmkDatabase.getReadableDb();
        List<String> guids = PanelRecordStore.getPatternGuids(
                db,
                palette.getGuid(),
                (YMKPrimitiveData.SourceType) null);

        final boolean hasGUID = !CollectionUtils.isEmpty(guids);

        if (!hasGUID) {
            Log.wtf("EyelashesController", "palette has no any pattern", new Throwable());
        }

        return hasGUID;
    }

    /**
     * Finish callback with a shared no-op instance, for callers that need no completion work.
     */
    interface Callback extends FinishCallback {
        // Finish callback that does nothing
        static final Callback NOOP = () -> Callback.noop();

        /**
         * Body of NOOP: does nothing, so passing it finishes a chain with no further effect.
         */
        static void noop() {
        }
    }
}
