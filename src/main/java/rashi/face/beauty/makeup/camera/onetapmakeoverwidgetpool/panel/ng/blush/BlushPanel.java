/*
 * Drives the blush editing panel. It keeps the edit session's blush item in step with the seek
 * bar, SKU unit, palette grid, pattern grid and color picker. Palette, color and pattern lists
 * load through ObservableAsyncTask into SettableFutures, and each handler is a ClosableFetchTask
 * holding a busy session that its cleanup closes. Loads are chained: fetchPalettes selects a
 * palette, may go on through fetchColorsForPalette to applyPalette, and every pattern fetch
 * replaces patternAdapter, so initPatternAdapter must run before selectPattern. Each edit copies
 * the blush item through getEditingState, changes it and writes it back with setBlush, and
 * refreshSelection applies the resulting MakeupState.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.blush;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ObservableAsyncTask;
import com.pf.common.utility.ViewChain;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKApplyBaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateChangedEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.SessionState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.MakeupTemplate;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.FeatureTabUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.WorkUnitFactory;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ViewAnimationUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.CameraActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorCache;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerController;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.PalettePresetHolder;

import w.BarrierView;
import ui.dialogs.BusyIndicatorDialog;

public final class BlushPanel extends EditingSessionPanel {

    /**
     * Run once palette and pattern state has been restored after a session change;
     * onSessionChanged passes notifyHistoryChanged so the session item and SKU panel follow the
     * restored selection.
     */
    private static interface PostHistoryListener {
        void onPostHistoryChanged();
    }

    /**
     * Called when a palette fetch chain ends, with the isFirstColor flag the chain ended on;
     * applyPalette always reports true, and callers that need no follow-up pass NO_OP.
     */
    private interface FetchFinishedListener {
        void onFetchFinished(boolean isFirstColor);
        FetchFinishedListener NO_OP = isFirstColor -> doNothing(isFirstColor);

        static void doNothing(boolean isFirstColor) {
        }
    }

    /**
     * Fallback color that applyPaletteSelection writes when the palette's descriptor yields no
     * colors.
     */
    private static final YMKPrimitiveData.ColorData DEFAULT_COLOR = new YMKPrimitiveData.ColorData(Color.parseColor("#fc288f"));
    /**
     * Left package-private because BlushSkuListener returns it as the primary SKU unit.
     */
    SkuUnit2 skuUnit;
    private ViewChain editingButton;
    private RecyclerView colorGridView;
    private BlushPaletteAdapter paletteAdapter;

    private ColorPickerUnit colorPickerUnit;

    private BlushPatternAdapter patternAdapter;

    private ViewFlipper categoryFlipper;

    private SeekBarUnit seekBarUnit;
    private RecyclerView patternGridView;

    /**
     * Built during field initialization with this panel as its enclosing instance, so it exists
     * before any view is created.
     */
    private final SkuPanel.SkuEventListener skuPanelListener = new BlushSkuListener(this);
    private SkuUnit skuPanelUnit;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    @Override
    protected Completable prepareTemplate(MakeupTemplate template) {
        // The Boolean that applySkuPanel emits reaches applyTemplate as isFirstColor and decides
        // whether refreshPanel goes on to load the palette's colors.
        return applySkuPanel(skuUnit).flatMapCompletable(this::applyTemplate);
    }

    private CompletableSource applyTemplate(Boolean isFirstColor) throws Exception {
        // Needs colorPickerUnit, which setupNewColorPicker creates in onActivityCreated.
        colorPickerUnit.setSkuId(skuUnit.getSelectedSku().getSkuGuid());
        refreshPanel(isFirstColor);
        return Completable.complete();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_blush, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run first: setupNewColorPicker hands seekBarUnit to the picker and reads
        // the session through getEditingState.
        initViews();
        setupNewColorPicker();
    }

    private boolean isPaletteNone() {
        // Treats grid position 0 as the no-palette entry; applyPatternItem moves the selection to
        // position 1 to leave it. paletteAdapter must already be set by setPalettes.
        return this.paletteAdapter.getFirstSelectedPosition() == 0;
    }

    private void refreshPanel(boolean isFirstColor) {
        // The grid views are looked up again on every refresh; resetPanel runs only after the
        // palette chain reports finished.
        initColorGrid();
        initPatternGrid();
        fetchPalettes(isFirstColor, false, this::resetPanel);
    }

    private void fetchPalettes(boolean isFirstColor, boolean autoAdjust, FetchFinishedListener listener){
        // The busy session opens now and stays open until ClosableFetchTask.cleanup closes it
        // after the palette list arrives or fails.
        FutureUtils.attach(fetchPaletteList(), new ClosableFetchTask<List<SkuUnit2.Palette>>(this.openBusySession()) {
            @Override
            public void onSuccess(List<SkuUnit2.Palette> result) {
                handlePalettes(result);
            }

            private void handlePalettes(List<SkuUnit2.Palette> result) {
                BlushPanel.this.setPalettes(result);
                BlushPanel.this.selectPaletteItem(skuUnit.getPalette());
                // getFirstSelectedPosition is -1 when nothing is selected. With an empty palette
                // list selectPaletteItem selects nothing, so even a first-color request falls
                // through to applyPaletteSelection.
                if(isFirstColor && BlushPanel.this.paletteAdapter.getFirstSelectedPosition() != -1) {
                    BlushPanel.this.fetchColorsForPalette((PaletteAdapter.ActivatedItem) BlushPanel.this.paletteAdapter.getFirstSelectedItem(), autoAdjust, listener);
                    return;
                }
                // Without a color fetch, the SKU unit's palette is written into the session and
                // the listener is told at once with the caller's flag.
                BlushPanel.this.applyPaletteSelection(skuUnit.getPalette());
                listener.onFetchFinished(isFirstColor);
            }
        });
    }

    private void fetchColorsForPalette(PaletteAdapter.ActivatedItem item, boolean autoAdjust, FetchFinishedListener listener) {
        // The SKU unit takes the tapped palette before its colors load, so every later
        // skuUnit.getPalette call sees the new one.
        skuUnit.setPalette(item.getPalette());
        final SkuUnit2.Palette palette2 = item.getPalette();
        FutureUtils.attach(fetchColors((YMKPrimitiveData.ColorDescriptor)palette2.getData()), new ClosableFetchTask<List<YMKPrimitiveData.ColorData>>(openBusySession()) {
            @Override
            public void onSuccess(List<YMKPrimitiveData.ColorData> result) {
                handleColors(result);
            }

            private void handleColors(List<YMKPrimitiveData.ColorData> result) {
                // The callback's palette is passed on so applyPalette compares it with the
                // session's palette id.
                BlushPanel.this.applyPalette(result, palette2, autoAdjust, listener);
            }
        });
    }

    private void applyPalette(Collection<YMKPrimitiveData.ColorData> list, SkuUnit2.Palette palette, boolean autoAdjust, FetchFinishedListener listener){
        // No colors for this palette: keep the SKU unit's palette and pattern, set the intensity
        // and reload the pattern list so the pattern grid can be rebuilt and reselected.
        if(CollectionUtils.isEmpty(list)) {
            // Example: autoAdjust true and the SKU has a default intensity gives
            // applyIntensity(35); otherwise the session strength, or 35 when it is negative, is
            // resolved through skuUnit.
            applyIntensity(autoAdjust&&skuUnit.hasDefaultIntensity()?35:getSeekBarValue());
            // The seek bar progress that applyIntensity just set becomes the session strength.
            setIntensity(seekBarUnit.getProgress());
            applyPaletteSelection(skuUnit.getPalette());
            applyPattern(skuUnit.getPattern());
            FutureUtils.attach(fetchPatternList(), new ClosableFetchTask<List<SkuUnit2.Pattern2>>(this.openBusySession()) {
                @Override
                public void onSuccess(List<SkuUnit2.Pattern2> result) {
                    handlePatterns(result);
                }
                private void handlePatterns(List<SkuUnit2.Pattern2> result) {
                    BlushPanel.this.initPatternAdapter();
                    // After the adapter swap, the SKU unit's current pattern is selected in the
                    // new grid.
                    BlushPanel.this.applyPatternData((YMKPrimitiveData.PatternData) BlushPanel.this.skuUnit.getPattern().getData());
                    listener.onFetchFinished(true);
                }
            });
            return;
        }
        // getPaletteGuid turns a null id into an empty string, so the equals check below works on
        // a fresh session item.
        String paletteGuid = getPaletteGuid();
        // Palette already in the session: nothing to re-apply, but the listener still runs so the
        // chain can finish.
        if (((YMKPrimitiveData.ColorDescriptor) palette.getData()).getGuid().equals(paletteGuid)) {
            listener.onFetchFinished(true);
            return;
        }
        BeautyMode beautyMode = getBeautyMode();
        Log.d("BlushPanel", "MultiColorToolPanelMenu changePalette, BeautyMode = " + (beautyMode == null ? "null" : beautyMode) + " , palette = " +
                (palette.getGuid() != null ? palette.getGuid() : "null") );
        // Switching palettes resets the pattern to the SKU's default pattern.
        final SkuUnit2.Pattern2 defaultPattern = skuUnit.getDefaultPattern(true);
        final YMKPrimitiveData.PatternData patternData = (YMKPrimitiveData.PatternData) defaultPattern.getData();
        // Same rule as the empty-color branch, written negated: 35 only when autoAdjust is set and
        // the SKU has a default intensity.
        applyIntensity(!autoAdjust || !skuUnit.hasDefaultIntensity() ? getSeekBarValue() : 35);
        setIntensity(seekBarUnit.getProgress());
        FutureUtils.attach(fetchPatternList(), new ClosableFetchTask<List<SkuUnit2.Pattern2>>(openBusySession()) {
            @Override
            public void onSuccess(List<SkuUnit2.Pattern2> result) {
                handlePatterns(result);
            }

            private void handlePatterns(List<SkuUnit2.Pattern2> result) {
                // fetchPatternList has just replaced patternAdapter, so listeners and the touch
                // gate must be bound again before selection.
                initPatternAdapter();
                BlushPanel.this.applyPatternData(patternData);
                BlushPanel.this.applyPattern(defaultPattern);
                BlushPanel.this.applyPaletteSelection(palette);
                // Renders with auto adjust and saves history once palette, pattern and intensity
                // are in the session.
                BlushPanel.this.refreshSelection(true, true);
                listener.onFetchFinished(true);
            }
        });
    }

    /**
     * Last step of refreshPanel. With isFirstColor false no color fetch ran, so patterns are
     * loaded and selected here; otherwise the color chain already did this.
     */
    private void resetPanel(boolean isFirstColor) {
        if(!isFirstColor) {
            FutureUtils.attach(fetchPatternList(), new ClosableFetchTask<List<SkuUnit2.Pattern2>>(this.openBusySession()) {
                @Override
                public void onSuccess(List<SkuUnit2.Pattern2> result) {
                    handlePatterns(result);
                }

                private void handlePatterns(List<SkuUnit2.Pattern2> result) {
                    BlushPanel panel = BlushPanel.this;
                    panel.initPatternAdapter();
                    YMKPrimitiveData.PatternData patternData = (YMKPrimitiveData.PatternData) panel.skuUnit.getPattern().getData();
                    panel.applyPattern(panel.skuUnit.getPattern());
                    panel.applyPatternData(patternData);
                    // Pushes the session strength to the seek bar and back, so a negative strength
                    // becomes 35 in both.
                    panel.syncSeekBar();
                    panel.refreshState();
                }
            });
        } else {
            refreshState();
        }
    }

    private void refreshState() {
        showSkuPanelAlt(skuUnit);
        // The seek bar is hidden while the no-palette entry is selected.
        if(isPaletteNone()) {
            hideSeekBarPanel();
        }
    }

    /**
     * Loads a palette's colors off the main thread; an error is logged and set on the future, so
     * the FutureUtils callback sees the failure rather than a null list.
     */
    private static ListenableFuture<List<YMKPrimitiveData.ColorData>> fetchColors(final YMKPrimitiveData.ColorDescriptor descriptor){
        final SettableFuture<List<YMKPrimitiveData.ColorData>> settableFuture = SettableFuture.create();
        new ObservableAsyncTask<Void, Void, List<YMKPrimitiveData.ColorData>>() {
            @Override
            protected List<YMKPrimitiveData.ColorData> doInBackgroundWork(Void... voids) {
                return PanelDataCenter.getColors(descriptor);
            }
        }.executeWith(new ObservableAsyncTask.EmptyCallback<List<YMKPrimitiveData.ColorData>>() {
            @Override
            public void onSuccess(ObservableAsyncTask<?, ?, List<YMKPrimitiveData.ColorData>> task, List<YMKPrimitiveData.ColorData> data) {
                settableFuture.set(data);
            }

            @Override
            public void onError(ObservableAsyncTask<?, ?, List<YMKPrimitiveData.ColorData>> task, Throwable error) {
                Log.e("BlushPanel", "getColors", error);
                settableFuture.setException(error);
            }
        }, new Void[0]);
        return settableFuture;
    }

    /**
     * Besides returning the list, the success callback replaces patternAdapter with a new
     * BlushPatternAdapter. Every caller runs initPatternAdapter on success to bind listeners and
     * attach it. With the no-palette entry selected, patterns come from the palette adapter
     * instead of skuUnit.
     */
    private ListenableFuture<List<SkuUnit2.Pattern2>> fetchPatternList(){
        // Completed from the task callback, so the returned future resolves only after
        // patternAdapter has been replaced.
        final SettableFuture<List<SkuUnit2.Pattern2>> settableFuture = SettableFuture.create();
        new ObservableAsyncTask<Void, Void, List<SkuUnit2.Pattern2>>() {
            @Override
            protected List<SkuUnit2.Pattern2> doInBackgroundWork(Void... params) {
                List patternList;
                // The null check covers the first load, before setPalettes has created the palette
                // adapter.
                if(BlushPanel.this.paletteAdapter != null && BlushPanel.this.isPaletteNone()) {
                    patternList = paletteAdapter.getPatterns(skuUnit);
                } else {
                    patternList = skuUnit.getPatterns();
                }
                return patternList;
            }
        }.executeWith(new ObservableAsyncTask.EmptyCallback<List<SkuUnit2.Pattern2>>() {
            @Override
            public void onSuccess(ObservableAsyncTask<?, ?, List<SkuUnit2.Pattern2>> task, List<SkuUnit2.Pattern2> data) {
                // Assigned before settableFuture.set, so the adapter is in place when the handlers
                // attached to this future run.
                BlushPanel.this.patternAdapter = new BlushPatternAdapter(BlushPanel.this, BlushPanel.this.patternGridView, data);
                settableFuture.set(data);
            }

            @Override
            public void onError(ObservableAsyncTask<?, ?, List<SkuUnit2.Pattern2>> task, Throwable error) {
                Log.e("BlushPanel", "getPatterns", error);
                settableFuture.setException(error);
            }
        }, new Void[0]);
        return settableFuture;
    }

    private ListenableFuture<List<SkuUnit2.Palette>> fetchPaletteList(){
        final SettableFuture<List<SkuUnit2.Palette>> settableFuture = SettableFuture.create();
        new ObservableAsyncTask<Void, Void, List<SkuUnit2.Palette>>() {
            @Override
            protected List<SkuUnit2.Palette> doInBackgroundWork(Void... params) {
                // Reads the palette list from the SKU unit off the main thread; the failure path
                // mirrors fetchColors.
                return BlushPanel.this.skuUnit.getPalettes();
            }
        }.executeWith(new ObservableAsyncTask.EmptyCallback<List<SkuUnit2.Palette>>() {
            @Override
            public void onSuccess(ObservableAsyncTask<?, ?, List<SkuUnit2.Palette>> task, List<SkuUnit2.Palette> data) {
                settableFuture.set(data);
            }

            @Override
            public void onError(ObservableAsyncTask<?, ?, List<SkuUnit2.Palette>> task, Throwable error) {
                Log.e("BlushPanel", "getPalettes", error);
                settableFuture.setException(error);
            }
        }, new Void[0]);
        return settableFuture;
    }

    private void setupNewColorPicker() {
        // One compare handler is shared by onCancel and onSave, which show and hide the same
        // comparison.
        final ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(this);
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerController.NoOpColorPickerController() {
            @Override
            public void setColors(List<YMKPrimitiveData.ColorData> colorGroupList) {
                // The incoming list is ignored; the session is re-rendered with auto adjust and
                // history.
                BlushPanel.this.refreshSelection(true, true);
            }

            @Override
            public Completable loadPalette() {
                // Records the selected palette in ColorCache, then saves the picker's colors
                // through buildApplyCompletable.
                SkuUnit2.Palette palette = ((PaletteAdapter.ActivatedItem)BlushPanel.this.paletteAdapter.getFirstSelectedItem()).getPalette();
                ColorCache.getInstance().addColor(palette.getSkuGuid(), palette.getGuid());
                return this.buildApplyCompletable();
            }

            @Override
            public void onShow() {
                // Before the picker opens, the session colors are saved as a preset so onApply and
                // onCancel can restore or compare them.
                savePaletteColors();
            }

            @Override
            public void onHide() {
                BlushPanel.this.paletteAdapter.notifyDataSetChanged();
            }

            @Override
            public void onApply() {
                // Palette, pattern and the preset-based blush item are captured before the async
                // chain, so later selection changes do not alter what is applied.
                final SkuUnit2.Palette palette = ((PaletteAdapter.ActivatedItem)BlushPanel.this.paletteAdapter.getFirstSelectedItem()).getPalette();
                final SkuUnit2.Pattern2 pattern2 = ((BlushPatternAdapter.PatternItem)BlushPanel.this.patternAdapter.getFirstSelectedItem()).getPattern();
                MakeupState.MakeupItem blush = buildMakeupState().getBlush();
                final List colorGroupList = blush.getColors();
                final BusySession busySession = BlushPanel.this.openBusySession();
                // The palette's ColorCache entry is dropped before the apply chain runs.
                ColorCache.getInstance().removeColor(palette.getSkuGuid(), palette.getGuid());
                // Deferred so both steps are built at subscription time; presets are restored only
                // after the apply step, and the busy session closes in doFinally whether the chain
                // completes or fails.
                BlushPanel.this.addDisposable(Completable.defer((Callable<CompletableSource>)(() -> {
                    return this.applyColorsTask(colorGroupList, blush, palette, pattern2);
                }))
                        .andThen(Completable.defer((Callable<CompletableSource>)(() -> {
                            return restorePalettes(palette); })))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(busySession::close)
                        .subscribe(() -> {
                            // The palette's saved presets are removed only after the chain
                            // completes, on the main thread.
                            removePaletteColors(palette);
                        }, LogErrorConsumer.INSTANCE));
            }

            private CompletableSource applyColorsTask(List colorGroupList, MakeupState.MakeupItem blush, final SkuUnit2.Palette palette, final SkuUnit2.Pattern2 pattern2) throws Exception {
                // With no preset colors nothing is applied, but restorePalettes still runs
                // afterwards.
                if(!CollectionUtils.isEmpty(colorGroupList)) {
                    BlushPanel.this.applyEditingState(blush);
                    // The colors are written only after the picker state is saved, on the main
                    // thread.
                    return this.buildApplyCompletable().observeOn(AndroidSchedulers.mainThread()).andThen(Completable.fromRunnable(() -> {
                        applyColorsToPalette(colorGroupList, palette, pattern2);
                    }));
                } else {
                    return Completable.complete();
                }
            }

            private void applyColorsToPalette(List colorGroupList, SkuUnit2.Palette palette, SkuUnit2.Pattern2 pattern2) {
                // The first color becomes the session color and its intensity the strength; the
                // preset for this palette and pattern is then dropped.
                BlushPanel.this.applyColor((YMKPrimitiveData.ColorData)colorGroupList.get(0));
                this.setColors(colorGroupList);
                PalettePresetHolder.getInstance().removePalette(palette.getGuid(), pattern2.getGuid());
            }

            private CompletableSource restorePalettes(final SkuUnit2.Palette palette) throws Exception {
                // Each preset stored for the palette guid is re-registered through restorePalette;
                // flatMapCompletable completes once every restore has completed, at once if there
                // are none.
                return Observable.fromIterable(PalettePresetHolder.getInstance().getPalettes(palette.getGuid())).flatMapCompletable(preset -> {
                    return addPaletteTemplate(preset);
                });
            }

            private CompletableSource addPaletteTemplate(PalettePresetHolder.Palette preset) throws Exception {
                return PanelDataCenter.restorePalette(preset.getMajorId(), preset.getMinorId(), PanelDataCenter.copyColors((Iterable<YMKPrimitiveData.ColorData>)preset.getColors()));
            }

            private void removePaletteColors(SkuUnit2.Palette palette) throws Exception {
                PalettePresetHolder.getInstance().removePalettes(palette.getGuid());
            }

            @Override
            public void onRelease() {
                // Opens CameraActivity with extras for the beauty mode's feature type, selected
                // SKU, palette and pattern; both adapters need a selection or the casts below
                // fail.
                YMKPrimitiveData.ColorDescriptor descriptor = (YMKPrimitiveData.ColorDescriptor)((PaletteAdapter.ActivatedItem)BlushPanel.this.paletteAdapter.getFirstSelectedItem()).getPalette().getData();
                YMKPrimitiveData.PatternData patternData = (YMKPrimitiveData.PatternData)((BlushPatternAdapter.PatternItem)BlushPanel.this.patternAdapter.getFirstSelectedItem()).getPattern().getData();
                BlushPanel.this.startActivity((new Intent(BlushPanel.this.getContext(), CameraActivity.class)).putExtra(BlushPanel.this.getResources().getString(R.string.BACK_TARGET_FINISH), true).putExtra("SkuType", BlushPanel.this.getBeautyMode().getFeatureType().toString()).putExtra("SkuGuid", BlushPanel.this.skuUnit.getSelectedSku().getSkuGuid()).putExtra("SkuItemGuid", descriptor.getGuid()).putExtra("PatternGuid", patternData.getGuid()).putExtra("PaletteGuid", descriptor.getGuid()).putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
            }

            @Override
            public void onCancel() {
                // Shows the comparison against the state built from the saved presets for the
                // current palette and pattern.
                compareHandler.showCompare(BlushPanel.this.colorPickerUnit, this.buildMakeupState());
            }

            @Override
            public void onSave() {
                compareHandler.hideCompare(BlushPanel.this.colorPickerUnit);
            }

            Completable buildApplyCompletable() {
                // The color at the picker's palette index drives the seek bar; with index 1 the
                // second selected color's intensity becomes the progress.
                YMKPrimitiveData.ColorData colorData = (YMKPrimitiveData.ColorData)BlushPanel.this.colorPickerUnit.getSelectedColors().get(BlushPanel.this.colorPickerUnit.getPaletteIndex());
                BlushPanel.this.setSeekBarValue(colorData.getIntensity());
                // The selected palette item takes the picker's colors and only that row is
                // redrawn.
                if(BlushPanel.this.paletteAdapter.hasSelection()) {
                    ((PaletteAdapter.ActivatedItem)BlushPanel.this.paletteAdapter.getFirstSelectedItem()).setColors(BlushPanel.this.colorPickerUnit.getSelectedColors());
                    BlushPanel.this.paletteAdapter.notifyItemChanged(BlushPanel.this.paletteAdapter.getFirstSelectedPosition());
                }
                // Saves the palette colors keyed by palette descriptor, pattern data, style name
                // and beauty mode.
                return PanelDataCenter.savePaletteColors((YMKPrimitiveData.ColorDescriptor)((PaletteAdapter.ActivatedItem)BlushPanel.this.paletteAdapter.getFirstSelectedItem()).getPalette().getData(), (YMKPrimitiveData.PatternData)((BlushPatternAdapter.PatternItem)BlushPanel.this.patternAdapter.getFirstSelectedItem()).getPattern().getData(), BlushPanel.this.getEditSession().getStyleName(), BlushPanel.this.getBeautyMode());
            }

            MakeupState buildMakeupState() {
                YMKPrimitiveData.ColorDescriptor colorDescriptor = (YMKPrimitiveData.ColorDescriptor)((PaletteAdapter.ActivatedItem)BlushPanel.this.paletteAdapter.getFirstSelectedItem()).getPalette().getData();
                YMKPrimitiveData.PatternData patternData = (YMKPrimitiveData.PatternData)((BlushPatternAdapter.PatternItem)BlushPanel.this.patternAdapter.getFirstSelectedItem()).getPattern().getData();
                MakeupState makeupState = new MakeupState(BlushPanel.this.getEditSession());
                // Preset colors for the selected palette and pattern override the blush colors,
                // and the first color's intensity becomes the strength; with no preset the state
                // mirrors the edit session.
                List<YMKPrimitiveData.ColorData> colorGroupList = PalettePresetHolder.getInstance().getColors(colorDescriptor.getGuid(), patternData.getGuid());
                if(!CollectionUtils.isEmpty(colorGroupList)) {
                    MakeupState.MakeupItem makeupItem = makeupState.getBlush();
                    makeupItem.setColors(colorGroupList);
                    makeupItem.setStrength(colorGroupList.get(0).getIntensity());
                    makeupState.setBlush(makeupItem);
                }
                return makeupState;
            }

            void savePaletteColors() {
                // Without a blush item there is nothing to save.
                MakeupState.MakeupItem makeupItem = BlushPanel.this.getEditSession().getBlush();
                if(makeupItem == null) {
                    return;
                }
                // A preset is written only when none exists for this palette and pattern, so
                // reopening the picker keeps the first snapshot.
                if(!PalettePresetHolder.getInstance().hasPalette(makeupItem.getPaletteId(), makeupItem.getPatternId())) {
                    PalettePresetHolder.Palette palette = PalettePresetHolder.getInstance().getPalette(makeupItem.getPaletteId());
                    ImmutableList.Builder builder = ImmutableList.builder();
                    List<YMKPrimitiveData.ColorData> colorDataList;
                    // Stored palette colors win only when their count matches the session's; with
                    // 3 stored against 3 in the session the stored ones are used, with 2 against 3
                    // the session's.
                    if(palette != null && palette.getColors().size() == makeupItem.getColors().size()) {
                        colorDataList = palette.getColors();
                    } else {
                        colorDataList = makeupItem.getColors();
                    }
                    for(int i = 0; i < colorDataList.size(); ++i) {
                        YMKPrimitiveData.ColorData colorData = new YMKPrimitiveData.ColorData(colorDataList.get(i));
                        // Each copy takes the session strength as its intensity, truncated by the
                        // int cast.
                        colorData.setIntensity((int) makeupItem.getStrength());
                        builder.add(colorData);
                    }
                    PalettePresetHolder.Palette palette2 = (new PalettePresetHolder.Palette.PaletteBuilder()).setMode(BlushPanel.this.getBeautyMode()).setMajorId(makeupItem.getPaletteId()).setMinorId(makeupItem.getPatternId()).setColors(builder.build()).build();
                    PalettePresetHolder.getInstance().savePalette(palette2);
                }
            }
        });
        // The picker shares the panel's seek bar, so picker and panel move the same control.
        this.colorPickerUnit.setSeekBars(new SeekBarUnit[]{seekBarUnit});
        // The picker starts from the blush state already in the edit session.
        this.applyEditingState(this.getEditingState());
    }

    private void applyEditingState(MakeupState.MakeupItem item) {
        List colorGroupList = item.getColors();
        // No colors, or the NONE palette id, leaves the picker disabled.
        if(CollectionUtils.isEmpty(colorGroupList) || SkuUnit2.Palette.NONE.getGuid().equals(item.getPaletteId())) {
            this.colorPickerUnit.setEnabledState(false);
            return;
        }
        Iterator iterator = colorGroupList.iterator();

        // Stamps the item's strength onto every color so the picker shows the current intensity.
        while(iterator.hasNext()) {
            YMKPrimitiveData.ColorData colorData = (YMKPrimitiveData.ColorData)iterator.next();
            colorData.setIntensity((int) item.getStrength());
        }

        this.colorPickerUnit.setColors(colorGroupList);
        this.colorPickerUnit.setEnabledState(true);
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        final SessionState sessionState = event.getSessionState();
        // States that did not change are ignored.
        if(!event.isStateChanged()) {
            return;
        }

        // Captured before applySession so onSessionChanged can tell whether the restored session
        // switched SKU.
        final String originSkuGuid = skuUnit.getSelectedSku().getSkuGuid();
        addDisposable(skuUnit.applySession(sessionState).ignoreElement().subscribe(() -> {
            this.onSessionChanged(originSkuGuid, sessionState);
        }, LogErrorConsumer.INSTANCE));
    }

    private void onSessionChanged(String originSkuGuid, SessionState sessionState) throws Exception {
        boolean isSameSku = this.skuUnit.getSelectedSku().getSkuGuid().equals(originSkuGuid);
        // No blush edit data: the selection goes back to palette index 0, reloading palettes only
        // when the SKU changed.
        if(!hasEditData(sessionState)) {
            syncSkuState(!isSameSku);
            return;
        } else {
            syncSeekBar();
            PostHistoryListener listener = () -> notifyHistoryChanged();
            // Same SKU reselects palette and pattern in place; a different SKU reloads palettes
            // through refreshHistory with no color fetch and no auto adjust.
            if(isSameSku) {
                selectPaletteItem(skuUnit.getPalette());
                applyPatternData((YMKPrimitiveData.PatternData) skuUnit.getPattern().getData());
                listener.onPostHistoryChanged();
            } else {
                refreshHistory(false, false, listener);
            }
        }
    }

    private void notifyHistoryChanged() {
        // Writes palette, pattern and seek bar intensity into the session, then updates the SKU
        // panel.
        applyPaletteSelection(skuUnit.getPalette());
        applyPattern(skuUnit.getPattern());
        setIntensity(seekBarUnit.getProgress());
        showSkuPanelAlt(skuUnit);
    }

    @Override
    public void onMenuVisibilityChange(SkuUnit2 skuUnit, int visibility) {
        super.onMenuVisibilityChange(skuUnit, visibility);
        // The editing button is invisible while the SKU panel is visible, and visible otherwise.
        editingButton.setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    private static boolean hasEditData(SessionState sessionState) {
        // True only when the session state carries edit data with a blush entry.
        return sessionState.getEditData() != null && sessionState.getEditData().getBlush() != null;
    }

    private void notifyHistory(PostHistoryListener listener, boolean unused) {
        restoreHistory(listener);
    }

    private void refreshHistory(boolean isFirstColor, boolean autoAdjust, PostHistoryListener listener) {
        // After the palette chain ends, restoreHistory reloads patterns and then calls the
        // listener.
        fetchPalettes(isFirstColor, autoAdjust, flag -> notifyHistory(listener, flag));
    }

    private void restoreHistory(PostHistoryListener listener) {
        FutureUtils.attach(fetchPatternList(), new ClosableFetchTask<List<SkuUnit2.Pattern2>>(this.openBusySession()) {
            @Override
            public void onSuccess(List<SkuUnit2.Pattern2> result) {
                handlePatterns(result);
            }

            private void handlePatterns(List<SkuUnit2.Pattern2> result) {
                BlushPanel panel = BlushPanel.this;
                // Binds the freshly created adapter before selecting the SKU unit's pattern in it.
                panel.initPatternAdapter();
                YMKPrimitiveData.PatternData patternData = (YMKPrimitiveData.PatternData) panel.skuUnit.getPattern().getData();
                panel.applyPattern(panel.skuUnit.getPattern());
                panel.applyPatternData(patternData);
                listener.onPostHistoryChanged();
            }
        });
    }

    private void syncSkuState(boolean isColorResEnabled) {
        // A changed SKU needs its palette list reloaded before index 0 can be selected.
        if(isColorResEnabled) {
            FutureUtils.attach(fetchPaletteList(), new ClosableFetchTask<List<SkuUnit2.Palette>>(openBusySession()) {
                @Override
                public void onSuccess(List<SkuUnit2.Palette> result) {
                    handlePalettes(result);
                }

                private void handlePalettes(List<SkuUnit2.Palette> result) {
                    BlushPanel.this.setPalettes(result);
                    BlushPanel.this.selectPalette(0, false);
                }
            });
        } else {
            selectPalette(0, false);
        }
    }

    private void selectPalette(int index, boolean autoAdjust) {
        // Selection and scrolling happen at once; patterns reload afterwards, because with the
        // no-palette entry they come from the palette adapter.
        paletteAdapter.setSelectedPosition(index);
        RecyclerViewScrollUtils.scrollToPosition(this.colorGridView, index);
        FutureUtils.attach(fetchPatternList(), new ClosableFetchTask<List<SkuUnit2.Pattern2>>(openBusySession()) {
            @Override
            public void onSuccess(List<SkuUnit2.Pattern2> result) {
                handlePatterns(result);
            }

            private void handlePatterns(List<SkuUnit2.Pattern2> result) {
                initPatternAdapter();
                // Clears the pattern selection, then resets the SKU unit to its defaults and
                // writes them to the session.
                patternAdapter.clearSelection();
                hideSeekBarAndRefresh(autoAdjust);
            }
        });
    }

    private void applyIntensity(int value) {
        // The value is used as a color index; the intensity that skuUnit resolves for it becomes
        // the seek bar progress.
        SkuUnit2.ColorIndexes.Builder builder = new SkuUnit2.ColorIndexes.Builder();
        SkuUnit2.ColorIndexes data = builder.setIndex(value).build();
        setSeekBarValue(skuUnit.resolveColorIndexes(data).getIntensity());
    }

    private void syncSeekBar() {
        // Reads the session strength (35 when negative) and writes it to both the seek bar and the
        // session.
        int value = getSeekBarValue();
        setSeekBarValue(value);
        setIntensity(value);
    }

    private void setSeekBarValue(int value) {
        seekBarUnit.setProgress(value);
    }

    private void initViews() {
        initSeekBar();
        initSkuUnit();
        initSkuPanelUnit();
        initCategoryFlipper();
        editingButton = ViewChain.withView(getView(), R.id.editingManualButton);
    }

    private void initSeekBar() {
        // Only user drags apply; programmatic setProgress calls return early. Changes render
        // without history, with auto adjust only when beginOrEnd is false.
        seekBarUnit = new SeekBarUnit.FirstSeekBarUnit(getView()) {

            @Override
            protected void onChanged(int progress, boolean fromUser, boolean beginOrEnd) {
                Log.d("BlushPanel", "fromUser: " + fromUser);
                if (!fromUser) {
                    return;
                }
                beginApplyEventSession();
                setIntensity(progress);
                refreshSelection(false, !beginOrEnd);
            }
        };
        // Seek bar work runs through an edit-view work unit that shows the processing message.
        seekBarUnit.setCallback(WorkUnitFactory.forEditView(this).setMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        initSeekBarValue();
    }

    private void initSeekBarValue() {
        MakeupState.MakeupItem makeupItem = getEditSession().getBlush();
        // Starts from the session's blush strength, or 35 when there is no blush item.
        setSeekBarValue(makeupItem != null ? (int)makeupItem.getStrength() : 35);
    }

    /**
     * A pending picker color takes priority over the stored session colors when updating the
     * picker state.
     */
    private void refreshSelection(boolean saveHistory, boolean autoAdjust) {
        showSkuPanelAlt(skuUnit);
        setIntensity(seekBarUnit.getProgress());
        if (colorPickerUnit.consumePendingFlag()) {
            applyColor((YMKPrimitiveData.ColorData) colorPickerUnit.getSelectedColors().get(0));
        } else {
            applyEditingState(getEditingState());
        }
        // Auto adjust also adds history and the stylist's apply callback; otherwise the style only
        // renders.
        BeautifierTaskInfo info = autoAdjust
                ? BeautifierTaskInfo.newBuilder().withAutoAdjust().withRender().withHistory().build()
                : BeautifierTaskInfo.newBuilder().withRender().build();
        // The MakeupState is built after setIntensity, so it carries the current seek bar
        // progress.
        applyStyle(new Stylist.StylistApply.ApplyBuilder(
                new MakeupState(getEditSession()),
                info).setListener(autoAdjust ? Stylist.getInstance().applyCallback : null).setSaveHistory(
                saveHistory).withBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
    }

    private void initCategoryFlipper() {
        categoryFlipper = findView(R.id.categoryFlipper);
        categoryFlipper.setInAnimation(ViewAnimationUtils.fadeIn());
        categoryFlipper.setOutAnimation(ViewAnimationUtils.fadeOut());
        final FeatureTabUnit.Tab tabOne = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(View view, int position, boolean initTab) {
                // Flipper children follow tab positions; the grid is then scrolled to its selected
                // item, assuming a SelectableAdapter.
                categoryFlipper.setDisplayedChild(position);
                if (colorGridView != null) {
                    RecyclerViewScrollUtils.scrollToPosition(colorGridView, ((SelectableAdapter) colorGridView.getAdapter()).getFirstSelectedPosition());
                }
            }
        };
        final FeatureTabUnit.Tab tabTwo = new FeatureTabUnit.PatternTab() {
            @Override
            public void onTabSelected(View view, int position, boolean initTab) {
                categoryFlipper.setDisplayedChild(position);
                if (patternGridView != null) {
                    RecyclerViewScrollUtils.scrollToPosition(patternGridView, ((SelectableAdapter) patternGridView.getAdapter()).getFirstSelectedPosition());
                }
            }
        };
        FeatureTabUnit tabUnit = (new FeatureTabUnit(getView()) {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs() {
                return Arrays.asList(new FeatureTabUnit.Tab[]{tabOne,tabTwo});
            }
        });
        tabUnit.bindClickListeners();
        // The color tab is shown first.
        tabUnit.selectTab(tabOne);
    }

    private void initSkuUnit() {
        // Any SKU change applies the SKU's default palette with first-color loading and auto
        // adjust through applyDefaultSku.
        skuUnit = (new SkuUnit2.Builder(this)).setOnSkuChangedListener((unit, meta, isBottom) -> {
            onSkuChanged(unit, meta, isBottom);
        }).withSeekBar(0, this.seekBarUnit).withPatterns().build();
    }

    private void onSkuChanged(SkuUnit2 skuUnit, SkuMetadata meta, boolean isBottom) {
        this.showSkuPanelAlt(skuUnit);
        applyDefaultSku();
        this.colorPickerUnit.setSkuId(meta.getSkuGuid());
    }

    private void initSkuPanelUnit() {
        skuPanelUnit = new SkuUnit(skuUnit.getPanel()) {
            protected void onFilterChanged(boolean isFromFilter, String skuGuid) {
                // Only filter-driven changes reapply the selected pattern; applyPatternItem
                // returns early if the pattern is already in the session.
                if(isFromFilter) {
                    applyPatternItem((BasePatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem());
                }
            }
        };
    }

    private void initColorGrid() {
        colorGridView = findView(R.id.colorGridView);
        colorGridView.setItemAnimator(null);
    }

    private void setPalettes(List<SkuUnit2.Palette> palettes){
        // Listeners are bound on the raw adapter before skuPanelUnit wraps it, and the wrapped
        // adapter replaces the field.
        paletteAdapter = new BlushPaletteAdapter(getActivity(), palettes);
        bindPaletteClickListeners();
        paletteAdapter = skuPanelUnit.wrapAdapter(paletteAdapter);
        colorGridView.setAdapter(paletteAdapter);
    }

    private void bindPaletteClickListeners() {
        // Clicks are routed by view type: the NONE entry goes to onPaletteTapped and color entries
        // to onColorTapped.
        paletteAdapter.setClickListener(BlushPaletteAdapter.ViewType.NONE.ordinal(), holder -> this.onPaletteTapped(holder));
        paletteAdapter.setClickListener(BlushPaletteAdapter.ViewType.COLOR.ordinal(), holder -> this.onColorTapped(holder));
    }

    private boolean onPaletteTapped(SelectableAdapter.SelectableViewHolder holder) {
        // Tapping the already selected entry does nothing but still reports the click as handled.
        if(this.paletteAdapter.getFirstSelectedPosition() != holder.getAdapterPosition()) {
            beginApplyEventSession();
            selectPalette(holder.getAdapterPosition(), true);
        }
        return true;
    }

    private boolean onColorTapped(SelectableAdapter.SelectableViewHolder holder) {
        if(this.paletteAdapter.getFirstSelectedPosition() != holder.getAdapterPosition()) {
            beginApplyEventSession();
            showSeekBarPanel();
            this.paletteAdapter.setSelectedPosition(holder.getAdapterPosition());
            // Colors load without auto adjust and with no follow-up listener.
            fetchColorsForPalette((PaletteAdapter.ActivatedItem) this.paletteAdapter.getFirstSelectedItem(), false, FetchFinishedListener.NO_OP);
        }
        return true;
    }

    private void initPatternGrid() {
        this.patternGridView = findView(R.id.patternGridView);
    }

    private void initPatternAdapter() {
        // Tap listeners go on the raw adapter; the wrapper's gate is active while the edit
        // activity shows its barrier, and releasing it hides the barrier.
        patternAdapter.setAllClickListeners(holder -> this.onPatternTapped(holder));
        patternAdapter = skuPanelUnit.wrapAdapterWithGate(patternAdapter, new SkuUnit.TouchGate() {
            @Override
            public boolean isActive() {
                return BlushPanel.this.getEditActivity().isBarrierShown();
            }

            @Override
            public void addListener(BarrierView.BarrierTouchListener listener) {
                BlushPanel.this.showBarrier(patternGridView, listener);
            }

            @Override
            public void release() {
                BlushPanel.this.hideBarrier();
            }
        });
        patternGridView.setAdapter(patternAdapter);
    }

    private boolean onPatternTapped(SelectableAdapter.SelectableViewHolder holder) {
        if(patternAdapter.getFirstSelectedPosition() != holder.getAdapterPosition()) {
            beginApplyEventSession();
            showSeekBarPanel();
            patternAdapter.setSelectedPosition(holder.getAdapterPosition());
            // The seek bar is shown and the tapped pattern applied right after its selection.
            applyPatternItem((BasePatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem());
        }
        return true;
    }

    private void applyPattern(SkuUnit2.Pattern2 pattern) {
        // Works on a copy; only setBlush commits the new pattern id.
        MakeupState.MakeupItem item = getEditingState();
        item.setPatternId(pattern.getGuid());
        getEditSession().setBlush(item);
    }

    private void applyPaletteSelection(SkuUnit2.Palette palette) {
        // The palette's metadata is used unless the no-palette entry is selected, which gives
        // EMPTY_METADATA, so the adapter selection must be updated first.
        MakeupState.MakeupItem item = copyWithMetadata(getEditingState(), !isPaletteNone() ? palette.getMetadata() : SkuManager2.EMPTY_METADATA);
        item.setPaletteId(palette.getGuid());
        List<YMKPrimitiveData.ColorData> colorDataList =
                PanelDataCenter.getColors((YMKPrimitiveData.ColorDescriptor)palette.getData());
        // The first descriptor color, or DEFAULT_COLOR when the palette has none; strength comes
        // from the seek bar.
        item.setColor(!CollectionUtils.isEmpty(colorDataList) ? colorDataList.get(0) : DEFAULT_COLOR);
        item.setStrength(seekBarUnit.getProgress());
        getEditSession().setBlush(item);
    }

    @Deprecated
    private void applyColor(YMKPrimitiveData.ColorData colorData) {
        MakeupState.MakeupItem makeupItem = getEditingState();
        // The color's own intensity becomes the session strength.
        makeupItem.setColor(colorData);
        makeupItem.setStrength(colorData.getIntensity());
        getEditSession().setBlush(makeupItem);
    }

    private void setIntensity(int intensity) {
        MakeupState.MakeupItem makeupItem = getEditingState();
        makeupItem.setStrength(intensity);
        getEditSession().setBlush(makeupItem);
    }

    private MakeupState.MakeupItem getEditingState() {
        MakeupState.MakeupItem blush = getEditSession().getBlush();
        // Always a copy, never the session's own item, so every change needs setBlush to take
        // effect.
        return blush == null ? new MakeupState.MakeupItem() : new MakeupState.MakeupItem(blush);
    }

    private static MakeupState.MakeupItem copyWithMetadata(MakeupState.MakeupItem item, SkuMetadata meta) {
        // The new item starts from the metadata and carries over only palette id, pattern id,
        // color and strength.
        MakeupState.MakeupItem updated = new MakeupState.MakeupItem(meta);
        updated.setPaletteId(item.getPaletteId());
        updated.setPatternId(item.getPatternId());
        updated.setColor(item.getColor());
        updated.setStrength(item.getStrength());
        return updated;
    }

    private void applyDefaultSku() {
        fetchPalettes(true, true, FetchFinishedListener.NO_OP);
    }

    private void applyPatternItem(final BasePatternAdapter.PatternItem pattern) {
        SkuUnit2.Pattern2 patternData = pattern.getPattern();
        // The session's pattern id (empty when null) matches the tapped pattern: nothing to do.
        if (((YMKPrimitiveData.PatternData) patternData.getData()).getGuid().equals(getPatternGuid())) {
            return;
        }
        skuUnit.setPattern(patternData);
        // A pattern cannot apply with the no-palette entry, so position 1 is selected and its
        // palette handed to the SKU unit.
        if (isPaletteNone()) {
            paletteAdapter.setSelectedPosition(1);
            skuUnit.setPalette(((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getPalette());
        }
        SkuUnit2.Palette palette = skuUnit.getPalette();
        // Resolves the current progress through the SKU unit before writing the pattern and
        // palette to the session and rendering.
        applyIntensity(seekBarUnit.getProgress());
        setIntensity(seekBarUnit.getProgress());
        applyPattern(patternData);
        applyPaletteSelection(palette);
        refreshSelection(true, true);
    }

    private void hideSeekBarAndRefresh(boolean autoAdjust) {
        // Defaults are written to the session, rendered only when autoAdjust is set, and the seek
        // bar is hidden either way.
        skuUnit.resetToDefault();
        applyPaletteSelection(skuUnit.getPalette());
        applyPattern(skuUnit.getPattern());
        if (autoAdjust) {
            refreshSelection(true, true);
        }
        hideSeekBarPanel();
    }

    private void hideSeekBarPanel() {
        // onPanelShow runs before the seek bar is hidden.
        onPanelShow();
        seekBarUnit.setVisibility(View.INVISIBLE);
    }

    private void showSeekBarPanel() {
        seekBarUnit.setVisibility(View.VISIBLE);
    }

    private void applyPatternData(YMKPrimitiveData.PatternData data) {
        selectPattern(data.getGuid());
    }

    private void selectPattern(String patternGuid) {
        int position = patternAdapter.indexOfGuid(patternGuid);
        // A guid missing from the grid (-1) clears the selection instead of scrolling.
        if (position == -1) {
            patternAdapter.clearSelection();
            return;
        }
        patternAdapter.setSelectedPosition(position);
        RecyclerViewScrollUtils.scrollToPosition(patternGridView, position);
    }

    private void selectPaletteItem(SkuUnit2.Palette palette) {
        int position = paletteAdapter.positionOfPalette(palette);
        // An unknown palette falls back to position 0; an empty adapter is left unselected.
        if (position == -1) {
            if (paletteAdapter.getItemCount() == 0) {
                return;
            }
            position = 0;
        }
        paletteAdapter.setSelectedPosition(position);
        RecyclerViewScrollUtils.scrollToPosition(colorGridView, position);
    }

    private String getPaletteGuid() {
        MakeupState.MakeupItem makeupItem = getEditingState();
        String guid = makeupItem.getPaletteId();

        String paletteGuid;
        // A null id becomes an empty string so equals checks never see null.
        if (guid == null) {
            paletteGuid = "";
        } else {
            paletteGuid = guid;
        }

        return paletteGuid;
    }

    private String getPatternGuid() {
        MakeupState.MakeupItem makeupItem = getEditingState();
        String guid = makeupItem.getPatternId();

        String patternGuid;
        if (guid == null) {
            patternGuid = "";
        } else {
            patternGuid = guid;
        }

        return patternGuid;
    }

    private int getSeekBarValue() {
        int strength = (int) getEditingState().getStrength();
        // Negative strengths fall back to 35; -1 gives 35, and 0 stays 0.
        if (strength < 0) {
            return 35;
        } else {
            return strength;
        }
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return this.skuPanelListener;
    }

    private static void beginApplyEventSession() {
        YMKApplyBaseEvent.beginSession();
    }

    /**
     * Each fetch handler owns the busy session opened when it was built; cleanup closes it once
     * the attached future is done.
     */
    private static abstract class ClosableFetchTask<Result> extends DefaultFutureCallback<Result> {
        final BusySession unit;

        ClosableFetchTask(BusySession unit) {
            this.unit = unit;
        }

        @Override
        public void cleanup() {
            this.unit.close();
        }
    }
}
