/*
 * Runs the mascara palette grid of the eyelashes panel: it loads palettes asynchronously, rebuilds
 * the adapter and its click listeners on each load, and turns a grid selection into a palette and
 * pattern applied through the host panel. Row 0 of the grid is the "none" entry, so isSkuEnabled
 * is true when that row is selected and hasActiveSelection when any other row is. Each load runs
 * inside a busy session from the host, and the success paths end either in callback.onFinished or
 * in host applySku with the same callback. Session restore compares the sku guid before and after
 * loading to choose between reselecting the grid and reloading palettes.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyelashes;

import android.app.Activity;
import android.view.View;

import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData.ColorData;
import com.pf.ymk.model.YMKPrimitiveData.ColorDescriptor;

import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.SessionState;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2.Palette;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2.Pattern2;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2.SeriesCallback;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SectionedAdapter.SectionedItem;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter.SelectableViewHolder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter.Trigger;

class MascaraController
        extends SkuPanelBase {

    /**
     * Replaced by setPalettes on every palette load, so any reference taken earlier points at a
     * stale adapter; it starts with no palettes until the first load.
     */
    private MascaraPaletteAdapter adapter;

    MascaraController(EyelashesPanel owner, View panel) {
        super(owner, panel, R.id.mascaraContainer, ItemSubType.MASCARA, true);
        adapter = new MascaraPaletteAdapter(owner.getActivity(), Collections.emptyList());
    }

    public MascaraPaletteAdapter getAdapter() {
        return adapter;
    }

    /**
     * Clears the modified flag only when display is true, stores the current sku guid in the
     * host's sku state, refreshes views, then loads palettes. If the host asks to restore the
     * palette and the sku is ready, the host's pattern (or getPattern when that one is invalid) is
     * reselected first and the grid highlights the current palette; otherwise highlighting follows
     * display, so display false loads with (false, false, true) and just resets the grid.
     */
    @Override
    protected void onApplied(boolean display, SkuUnit2.SeriesCallback callback) {
        if (display) {
            getHost().setModified(false);
        }

        getHost().getSkuState()
                .setSkuGuid(getSkuManager().getCurrentSku().getSkuGuid());

        getHost().refreshViews();

        // Bridges the FinishCallback chain to the SeriesCallback; only onSuccess is ever called
        // from here.
        NoOpCallback fcb = new NoOpCallback() {
            @Override
            public void onFinished() {
                callback.onSuccess();
            }
        };
        if (getHost().shouldRestorePalette() && isSkuReady()) {
            SkuUnit2.Pattern2 p = getHost().getCurrentPattern();
            if (!p.isValid()) {
                p = getPattern();
            }
            selectPattern(p);
            loadPalettes(display, true, true, fcb);
        } else {
            // load palette, then apply pattern (if any)
            loadPalettes(display, display, true, fcb);
        }
    }

    final void applySession(final SessionState session, final FinishCallback callback) {
        // The guid is captured before the session loads so applyForItem can tell whether loading
        // changed the current sku. Errors are logged and callback still finishes on failure.
        final String selectedId = getSkuManager().getCurrentSku().getSkuGuid();
        getHost().addDisposable(
                getSkuManager().loadSession(session)
                        .subscribe(() -> applyForItem(selectedId, session, callback),
                                throwable -> {
                                    Log.d("MascaraController", "applySession failed: " + throwable);
                                    callback.onFinished();
                                })
        );
    }

    /**
     * Declared to throw Exception so it can serve as the completion action of the subscription. An
     * unchanged guid means the session left the same sku loaded, so only the grid selection needs
     * updating; otherwise palettes are reloaded.
     */
    private void applyForItem(final String sessionId, SessionState session, final FinishCallback callback) throws Exception {
        if (getSkuManager().getCurrentSku().getSkuGuid().equals(sessionId)) {
            selectCurrent(session, callback);
        } else {
            loadAndApply(session, callback);
        }
    }

    /**
     * An invalid session falls back to the none row without applying anything; a valid one
     * highlights the manager's palette and finishes at once.
     */
    private void selectCurrent(SessionState session, final FinishCallback callback) {
        if (!isSessionValid(session)) {
            selectColorIndex(0, false, callback);
            return;
        }

        selectPaletteInGrid(getPalette());
        callback.onFinished();
    }

    /**
     * For an invalid session, palettes are reloaded and the none row selected without applying.
     * For a valid one, loadPalettes(false, true, false) highlights the current palette and, with
     * withPattern false, finishes the callback directly.
     */
    private void loadAndApply(SessionState session, final FinishCallback callback) {
        if (!isSessionValid(session)) {
            FutureUtils.attach(loadPalettes(), new CloseableTask<List<Palette>>(
                    getHost().openBusySession(0L, 0)) {
                @Override
                public void onSuccess(List<Palette> palettes) {
                    Activity activity = getHost().getActivity();
                    setPalettes(activity, palettes);

                    selectColorIndex(0, false, callback);
                }
            });
            return;
        }
        loadPalettes(false, true, false, callback);
    }

    @Override
    protected boolean isSkuEnabled() {
        // True only when the first row, the none entry, is the selected one.
        return adapter.getFirstSelectedPosition() == 0;
    }

    /**
     * withPattern decides whether the selection is applied after loading, useCurrent whether the
     * manager's palette is highlighted or the grid is reset (none row when the host wants the
     * first selected, no selection otherwise), and select is handed on to applyPattern.
     */
    public final void loadPalettes(final boolean withPattern, final boolean useCurrent,
                                   final boolean select, final FinishCallback callback) {
        FutureUtils.attach(loadPalettes(), new CloseableTask<List<Palette>>(
                getHost().openBusySession(0L, 0)) {
            @Override
            public void onSuccess(List<Palette> palettes) {
                Activity activity = getHost().getActivity();
                setPalettes(activity, palettes);
                Palette palette = getPalette();
                if (useCurrent) {
                    selectPaletteInGrid(palette);
                } else {
                    if (getHost().shouldSelectFirst()) {
                        selectNone();
                    } else {
                        refreshPalette();
                    }
                }

                // A selected palette row is applied as a pattern; a selected none row goes through
                // selectColorIndex(0), which applies only when the host does not want the first
                // selected; with nothing selected or withPattern false the callback finishes at
                // once.
                if (withPattern && hasActiveSelection()) {
                    applyPattern(adapter.getFirstSelectedItem(), select, callback);
                } else if (withPattern && isSkuEnabled()) {
                    selectColorIndex(0, !getHost().shouldSelectFirst(), callback);
                } else {
                    callback.onFinished();
                }
            }
        });
    }

    /**
     * Because a fresh adapter is built for every load, listeners and the sku helper binding have
     * to be attached again before it is set on the grid.
     */
    private void setPalettes(Activity activity, List<Palette> palettes) {
        adapter = new MascaraPaletteAdapter(activity, palettes);

        bindPaletteListeners();

        getSkuHelper().bindItem(adapter, ItemSubType.MASCARA);

        gridView.setAdapter(adapter);
    }

    /**
     * Listeners are keyed by view type ordinal; both ignore a click on the row that is already
     * selected.
     */
    private void bindPaletteListeners() {
        // Picking the none row selects index 0 with select true, so the cleared state is pushed
        // through applySku.
        adapter.setClickListener(MascaraPaletteAdapter.ViewType.NONE.ordinal(), new Trigger() {
            @Override
            public boolean onTrigger(SelectableViewHolder holder) {
                boolean disabledBeforeClick = adapter.getFirstSelectedPosition() != holder.getAdapterPosition();
                if (disabledBeforeClick) {
                    EyelashesPanel.trackSelection();
                    selectColorIndex(holder.getAdapterPosition(), true, NoOpCallback.NO_OP2);
                }
                return true;
            }
        });

        // A colour row is selected before applyPattern runs, since applyPattern reads the
        // adapter's first selected position; select is false here.
        adapter.setClickListener(MascaraPaletteAdapter.ViewType.COLOR.ordinal(), new Trigger() {
            @Override
            public boolean onTrigger(SelectableViewHolder holder) {
                boolean disabledBeforeClick = adapter.getFirstSelectedPosition() != holder.getAdapterPosition();
                if (disabledBeforeClick) {
                    EyelashesPanel.trackSelection();
                    adapter.selectSingle(holder.getAdapterPosition());
                    getHost().setModified(false);
                    applyPattern(adapter.getFirstSelectedItem(), false, NoOpCallback.NO_OP2);
                }
                return true;
            }
        });
    }

    /**
     * Finishes at once when no row is selected (-1). Loads the palette's colour items; an empty
     * result or a palette guid equal to the host's current one finishes without change. Otherwise
     * the palette is selected and changed; a missing series is loaded first, and the change goes
     * ahead on success and failure alike.
     */
    private void applyPattern(final SectionedItem selected, final boolean select, final FinishCallback callback) {
        int selectedPosition = adapter.getFirstSelectedPosition();
        if (selectedPosition == -1) {
            callback.onFinished();
            return;
        }

        if (!isSkuReady() || !getHost().getCurrentPattern().isValid()) {
            getHost().prepareSelection();
        }

        final Palette palette = selected.getPalette();
        final ColorDescriptor descriptor = (ColorDescriptor) palette.getDescriptor();

        FutureUtils.attach(loadCategoryItems(descriptor), new CloseableTask<List<ColorData>>(
                getHost().openBusySession(0L, 0)
        ) {
            @Override
            public void onSuccess(List<ColorData> colorDatas) {
                if (CollectionUtils.isEmpty(colorDatas)) {
                    callback.onFinished();
                } else if (descriptor.getGuid().equals(getHost().getCurrentPaletteGuid())) {
                    getHost().getCurrentPaletteGuid();
                    callback.onFinished();
                }
                else {
                    selectPalette(palette);

                    if (isSkuReady()) {
                        if (!getHost().isSeriesReady()) {
                            getHost().loadSeries(
                                    new SeriesCallback() {
                                        @Override
                                        public void onSuccess() {
                                            changePalette(palette, select, callback);
                                        }

                                        @Override
                                        public void onFailure() {
                                            changePalette(palette, select, callback);
                                        }
                                    }
                            );
                        } else {
                            changePalette(palette, select, callback);
                        }
                    } else {
                        // Without a ready sku the pattern comes from the selection, and
                        // changePalette's editing start and host palette update are skipped.
                        Pattern2 p = getSelectedPattern();
                        applyPaletteChange(p, palette, select, callback);
                    }
                }
            }
        });
    }

    /**
     * Editing is started only once. The host's pattern is read before the new palette is set, so
     * the same pattern is reapplied with the new palette.
     */
    private void changePalette(final Palette palette, final boolean select, final FinishCallback callback) {
        if (!getHost().isEditingStarted()) {
            getHost().startEditing();
        }

        Pattern2 p = getHost().getCurrentPattern();
        getHost().setCurrentPalette(palette);
        applyPaletteChange(p, palette, select, callback);
    }

    /**
     * Intensity is updated with the select flag before applySku, which reports completion through
     * callback.
     */
    private void applyPaletteChange(Pattern2 pattern, final Palette palette, final boolean select, final FinishCallback callback) {
        selectPattern(pattern);

        Object beautyMode = getBeautyMode();
        Log.d("MascaraController", "MultiColorToolPanelMenu changePalette, BeautyMode = " + (beautyMode == null ? "null" : beautyMode) + " , palette = " + (palette.getGuid() != null ? palette.getGuid() : "null"));
        getHost().updateIntensity(getSkuManager(), select);

        getHost().applySku(
                getSkuManager(), true, true, callback);
    }

    /**
     * Selects the row at index, then clears sku info when the sku is ready (loading the series
     * first if needed, continuing even if that load fails) or palette info otherwise, and always
     * ends in finishSelection.
     */
    void selectColorIndex(int index, final boolean select, final FinishCallback callback) {
        adapter.selectSingle(index);

        if (isSkuReady()) {
            if (!getHost().isSeriesReady()) {
                getHost().loadSeries(new SeriesCallback() {
                    @Override
                    public void onSuccess() {
                        getHost().clearSkuInfo();
                        finishSelection(select, callback);
                    }

                    @Override
                    public void onFailure() {
                        getHost().clearSkuInfo();
                        finishSelection(select, callback);
                    }
                });
            } else {
                getHost().clearSkuInfo();
                finishSelection(select, callback);
            }
        } else {
            getHost().clearPaletteInfo();
            finishSelection(select, callback);
        }
    }

    /**
     * Refreshes the selection, resets the sku manager and updates the apply button before either
     * applying (select true, callback reported by applySku) or finishing directly.
     */
    private void finishSelection(boolean select, FinishCallback callback) {
        getHost().refreshSelection();
        hideMenu();
        getHost().updateApplyButton();

        if (select) {
            getHost().applySku(getSkuManager(), true, true, callback);
        } else {
            callback.onFinished();
        }
    }

    /**
     * Palette.EMPTY maps to the none row. A palette missing from the adapter falls back to row 0,
     * e.g. 5 rows and no match selects and scrolls to row 0; an empty adapter, or a null gridView,
     * leaves the selection untouched.
     */
    void selectPaletteInGrid(Palette palette) {
        if (palette == Palette.EMPTY) {
            selectNone();
            return;
        }

        int position = adapter.positionOfPalette(palette);
        if (position == -1) {
            if (adapter.getListItemCount() == 0) {
                return;
            }
            position = 0;
        }

        if (gridView != null) {
            adapter.selectSingle(position);
            RecyclerViewScrollUtils.scrollToPosition(gridView, position);
            getHost().refreshSelection();
        }
    }

    final void restorePattern() {
        // With a single row only row 0 exists; otherwise row 1, the first palette after the none
        // row, is chosen, e.g. 4 rows gives row 1.
        int position = adapter.getListItemCount() == 1 ? 0 : 1;
        adapter.selectSingle(position);

        selectPalette(adapter.getFirstSelectedItem().getPalette());
    }

    final void selectNone() {
        adapter.selectSingle(0);
        RecyclerViewScrollUtils.scrollToPosition(gridView, 0);
    }

    /**
     * Only resets the sku manager.
     */
    final void hideMenu() {
        getSkuManager().reset();
    }

    final boolean hasActiveSelection() {
        // True when some row is selected and it is not the first.
        return adapter.getFirstSelectedPosition() != -1 && !isSkuEnabled();
    }

    final boolean isColorMode() {
        // True when the adapter holds exactly one row.
        return adapter.getListItemCount() == 1;
    }

    public final void refreshPalette() {
        // Only drops the grid selection; palettes and the sku stay as they are.
        adapter.clearSelection();
    }

    //Noop callback when we don't need callback
    interface NoOpCallback extends FinishCallback {
        /**
         * Shared callback that ignores completion, used by the click listeners where nothing waits
         * for the result.
         */
        NoOpCallback NO_OP2 = new NoOpCallback() {
            @Override
            public void onFinished() {
            }
        };
    }
}
