/*
 * Runs the eyeliner editing panel. It loads the selected sku's palettes and patterns off the main
 * thread into two RecyclerView grids, keeps the palette and pattern held by skuUnit2 in step with
 * those grids, and pushes each choice through Stylist into the edit session and a preview apply. A
 * load runs in this order: loadPalettesAndApply, loadPalettesFuture, setPaletteList,
 * loadPatternsAndApply, loadPatternsFuture, pattern adapter, a CallableTask step, then a
 * completion callback. Each stage holds a busy session until its future finishes. A color picker
 * edits the selected palette's colors and keeps them per palette/pattern pair in
 * PalettePresetHolder. setupViews must run before setupColorPicker, because the picker takes the
 * intensity seek bar.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyeliner;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.ObservableAsyncTask;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ViewChain;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKApplyBaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateChangedEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.SessionState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.MakeupTemplate;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.WorkUnitFactory;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.FeatureTabUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.MoreButtonController;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ViewAnimationUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.CameraActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.PalettePresetHolder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerController;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorCache;

import w.BarrierView;
import ui.dialogs.BusyIndicatorDialog;

public class EyelinerPanel extends EditingSessionPanel {
    /**
     * Holds the selected sku, palette and pattern that the rest of the panel reads back. It is
     * package-private so EyelinerPanelSkuListener can hand it out as the primary sku unit.
     */
    SkuUnit2 skuUnit2;
    private RecyclerView colorGridView;
    private RecyclerView patternGridView;
    private EyelinerPaletteAdapter paletteAdapter;
    private EyelinerPatternAdapter patternAdapter;
    private SeekBarUnit intensitySeekBar;
    private SkuUnit skuUnit;
    private MoreButtonController moreButtonController;
    /**
     * Set when the more button opens the download page. onResume clears it and reloads patterns
     * once, so new downloads show up; prepareTemplate also clears it.
     */
    private boolean patternMenuPending;

    private ColorPickerUnit colorPickerUnit;
    private ViewFlipper categoryFlipper;
    /**
     * Steps passed into the load chain. A SkuTask decides which pattern is selected after patterns
     * load: skuTask takes skuUnit2's pattern, and patternTask keeps the grid's selection when it
     * is still listed. A CallableTask runs next: defaultTask and seekTask push an adjusted
     * intensity, refreshTask reads it from the session, and callableTask does nothing.
     */
    private final SkuTask skuTask = new SkuTask();
    private final CallableTask callableTask = new CallableTask();
    private final SkuTask patternTask = new PatternTask();
    private final CallableTask defaultTask = new DefaultTask();
    private final CallableTask seekTask = new SeekTask();
    private final CallableTask refreshTask = new RefreshTask();
    private final SkuPanel.SkuEventListener skuListener = new EyelinerPanelSkuListener(this);

    /**
     * Builds the color picker. Most of its callbacks read the first selected item of both
     * adapters, so they expect both adapters to exist and to have a selection when they are
     * called.
     */
    private void setupColorPicker() {
        final ColorPickerUnit.EditCompareHandler config = new ColorPickerUnit.EditCompareHandler(this);
        final ColorPickerController listener = new ColorPickerController.NoOpColorPickerController() {
            @Override
            public void setColors(List<YMKPrimitiveData.ColorData> list) {
                // The passed list is not read here. setupPatternLists takes the picker's selected
                // colors when the picker's pending flag is set, and otherwise reloads the picker
                // from the session.
                setupPatternLists(true, true);
            }

            @Override
            public Completable loadPalette() {
                // Records the palette's sku/guid pair in ColorCache before saving the current
                // picker colors; onApply removes the same pair again.
                SkuUnit2.Palette palette = ((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getPalette();
                ColorCache.getInstance().addColor(palette.getSkuGuid(), palette.getGuid());
                return buildApplyCompletable();
            }

            @Override
            public void onShow() {
                // Stores the session's current eyeliner colors in PalettePresetHolder as the
                // picker opens, so buildMakeupState and loadPaletteColors have an entry for this
                // palette/pattern pair.
                saveColorsToPalette();
            }

            @Override
            public void onHide() {
                paletteAdapter.notifyDataSetChanged();
            }

            @Override
            public void onApply() {
                final SkuUnit2.Palette palette = ((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getPalette();
                final SkuUnit2.Pattern2 pattern = ((EyelinerPatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem()).getPattern();
                // The item and its colors come from buildMakeupState, so they are the cached
                // colors for the selected pair when such colors exist.
                final MakeupState.MakeupItem item = buildMakeupState().getEyeLiner();
                final List<YMKPrimitiveData.ColorData> colorItems = item.getColors();
                final BusySession skuBusySession = openBusySession();

                ColorCache.getInstance().removeColor(palette.getSkuGuid(), palette.getGuid());

                // The apply runs first, then any pending palette entry is written, and the pending
                // entry is cleared last. skuBusySession::close is handed to the chain, and errors
                // go to LogErrorConsumer.
                addDisposable(Completable.defer((Callable<CompletableSource>) () -> applyPaletteChanges(colorItems, item, palette, pattern))
                        .andThen(Completable.defer((Callable<CompletableSource>) () -> loadPaletteColors(palette)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(skuBusySession::close)
                        .subscribe(() -> clearPendingPalette(palette), com.pf.common.rx.LogErrorConsumer.INSTANCE));
            }

            private CompletableSource applyPaletteChanges(List<YMKPrimitiveData.ColorData> colorItems, MakeupState.MakeupItem item, SkuUnit2.Palette palette, SkuUnit2.Pattern2 pattern) throws Exception {
                // With no cached colors, nothing is applied and the selection is not saved, but
                // the chain still goes on to loadPaletteColors and clearPendingPalette.
                if (CollectionUtils.isEmpty(colorItems)) {
                    return Completable.complete();
                }

                // Loads the picker with the item's colors before buildApplyCompletable reads the
                // picker's selected color and intensity.
                updateColorPicker(item);
                return buildApplyCompletable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .andThen(Completable.fromRunnable((Runnable) () -> savePaletteSelection(colorItems, palette, pattern)));
            }

            private void savePaletteSelection(List<YMKPrimitiveData.ColorData> colorItems, SkuUnit2.Palette palette, SkuUnit2.Pattern2 pattern) {
                setColors(colorItems);
                PalettePresetHolder.getInstance().setPattern(palette.getGuid(), pattern.getGuid());
            }

            private CompletableSource loadPaletteColors(SkuUnit2.Palette palette) throws Exception {
                String paletteId = palette.getGuid();
                PalettePresetHolder.Palette preset = PalettePresetHolder.getInstance().getPalette(paletteId);
                // With no preset stored for this palette, there is nothing to restore and the step
                // completes at once.
                if (preset == null) {
                    return Completable.complete();
                }
                // The single preset is wrapped in an Observable so flatMapCompletable can turn it
                // into exactly one restorePalette call.
                return Observable.just(preset)
                        .flatMapCompletable(entry -> buildPaletteSource(entry));
            }

            private CompletableSource buildPaletteSource(PalettePresetHolder.Palette source) throws Exception {
                return PanelDataCenter.restorePalette(source.getMajorId(), source.getMinorId(),
                        PanelDataCenter.copyColors(source.getColors()));
            }

            private void clearPendingPalette(SkuUnit2.Palette palette) throws Exception {
                PalettePresetHolder.getInstance().removePalettes(palette.getGuid());
            }

            @Override
            public void onRelease() {
                // Opens CameraActivity for the current sku, pattern and palette. SkuItemGuid and
                // PaletteGuid carry the same palette guid, and the skip flag keeps the current
                // session and buffer.
                String patternGuid = ((YMKPrimitiveData.PatternData) ((EyelinerPatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem()).getPattern().getData()).getGuid();
                String paletteGuid = ((YMKPrimitiveData.PaletteData) ((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getPalette().getData()).getGuid();
                startActivity(new Intent(getContext(), CameraActivity.class)
                        .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", skuUnit2.getSelectedSku().getSkuGuid())
                        .putExtra("SkuItemGuid", paletteGuid)
                        .putExtra("PatternGuid", patternGuid)
                        .putExtra("PaletteGuid", paletteGuid)
                        .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
            }

            @Override
            public void onCancel() {
                config.showCompare(colorPickerUnit, buildMakeupState());
            }

            @Override
            public void onSave() {
                config.hideCompare(colorPickerUnit);
            }

            // Reads the intensity of the picker color at its palette index and moves the seek bar
            // to it. When a palette is selected, it writes the picker colors into that palette
            // item and redraws that one row. It then returns the completable that saves the
            // palette colors under the session's default pattern and style name.
            Completable buildApplyCompletable() {
                int intensity = ((YMKPrimitiveData.ColorData) colorPickerUnit.getSelectedColors().get(colorPickerUnit.getPaletteIndex())).getIntensity();
                intensitySeekBar.setProgress(intensity);

                if (paletteAdapter.hasSelection()) {
                    ((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).setColors(colorPickerUnit.getSelectedColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getFirstSelectedPosition());
                }
                return PanelDataCenter.savePaletteColors(
                        ((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getPalette().getData(),
                        PanelDataCenter.getPattern(getDefaultPatternGuid()), getEditSession().getStyleName(), getBeautyMode());
            }

            // Returns a fresh MakeupState from the edit session. When PalettePresetHolder holds
            // colors for the selected palette/pattern pair, they replace the eyeliner colors and
            // the first color sets the strength. Example: cached intensities 40 and 70 give a
            // strength of 40.
            MakeupState buildMakeupState() {
                YMKPrimitiveData.PaletteData colorData = (YMKPrimitiveData.PaletteData) ((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getPalette().getData();
                YMKPrimitiveData.PatternData patternData = (YMKPrimitiveData.PatternData) ((EyelinerPatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem()).getPattern().getData();

                MakeupState state = new MakeupState(getEditSession());
                List<YMKPrimitiveData.ColorData> colorItems = PalettePresetHolder.getInstance().getColors(colorData.getGuid(), patternData.getGuid());
                if (!CollectionUtils.isEmpty(colorItems)) {
                    MakeupState.MakeupItem item = state.getEyeLiner();
                    item.setColors(colorItems);
                    item.setStrength(colorItems.get(0).getIntensity());
                    state.setEyeLiner(item);
                }
                return state;
            }

            // Stores the current stylist item in PalettePresetHolder once per palette/pattern pair;
            // an existing pair is left untouched. Cached colors for the palette are reused only
            // when their count matches the item's. Example: the item has 2 colors at intensity 60
            // and the cached entry holds 2 colors, so both cached colors are copied with intensity
            // 60; if the cache held 3, the item's own 2 colors would be used.
            void saveColorsToPalette() {
                MakeupState.MakeupItem item = getEditSession().getEyeLiner();
                // Without an eyeliner item in the session, nothing is stored.
                if (item == null) {
                    return;
                }
                if (PalettePresetHolder.getInstance().hasPalette(item.getPaletteId(), item.getPatternId())) {
                    return;
                }
                PalettePresetHolder.Palette cachedPalette = PalettePresetHolder.getInstance().getPalette(item.getPaletteId());
                List<YMKPrimitiveData.ColorData> cachedColors;
                if (cachedPalette != null && cachedPalette.getColors().size() == item.getColors().size()) {
                    cachedColors = cachedPalette.getColors();
                } else {
                    cachedColors = item.getColors();
                }
                ImmutableList.Builder<YMKPrimitiveData.ColorData> colorBuilder = ImmutableList.builder();
                for (int i = 0; i < cachedColors.size(); ++i) {
                    YMKPrimitiveData.ColorData colorItem = new YMKPrimitiveData.ColorData(cachedColors.get(i));
                    colorItem.setIntensity((int) item.getStrength());
                    colorBuilder.add(colorItem);
                }
                PalettePresetHolder.Palette paletteData = new PalettePresetHolder.Palette.PaletteBuilder()
                        .setMode(getBeautyMode())
                        .setMajorId(item.getPaletteId())
                        .setMinorId(item.getPatternId())
                        .setColors(colorBuilder.build()).build();
                PalettePresetHolder.getInstance().savePalette(paletteData);
            }
        };
        // The picker is created only here, after setupViews has built intensitySeekBar, and it
        // drives that same bar.
        colorPickerUnit = ColorPickerUnit.create(this, listener);
        colorPickerUnit.setSeekBars(new SeekBarUnit[]{intensitySeekBar});

        MakeupState state = getEditSession();
        // Syncs the picker with an eyeliner that the session already holds when the panel opens.
        if (state.getEyeLiner() != null) {
            updateColorPicker(state.getEyeLiner());
        }
    }

    /**
     * A non-empty color list loads the picker and enables it. An empty list only disables it, and
     * the picker keeps its earlier colors.
     */
    private void updateColorPicker(MakeupState.MakeupItem item) {
        if (!CollectionUtils.isEmpty(item.getColors())) {
            colorPickerUnit.setColors(item.getColors());
            colorPickerUnit.setEnabledState(true);
        } else {
            colorPickerUnit.setEnabledState(false);
        }
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    @Override
    protected Completable prepareTemplate(MakeupTemplate currentTemplate) {
        // Clears the pending flag, so onResume does not reload patterns for a template picked
        // after the download page was opened.
        patternMenuPending = false;
        return applySkuPanel(skuUnit2)
                .flatMapCompletable(this::onPickItem);
    }

    /**
     * isNeedApply comes from applySkuPanel. When it is true, defaultTask adjusts the seek bar's
     * intensity to the sku and patterns are re-applied after loading. When it is false,
     * refreshTask restores the session's intensity and nothing is applied. The returned
     * completable finishes right away, while the loads go on asynchronously.
     */
    private CompletableSource onPickItem(Boolean isNeedApply) throws Exception {
        Log.d("EyelinerPanel", "onPickItem isNeedApply: " + isNeedApply);

        // The picker, the more button and both grids are set up before loading, because the load
        // callbacks use them.
        colorPickerUnit.setSkuId(skuUnit2.getSelectedSku().getSkuGuid());
        setupMoreButton();
        setupColorGrid();
        setupPatternGrid();
        loadPalettesAndApply(isNeedApply, skuTask, isNeedApply ? defaultTask : refreshTask, new VoidCallback() {
            @Override
            public void run() {
                showSkuPanel(skuUnit2);

                // Runs once palettes and patterns are loaded. When the first palette entry ended
                // up selected, the panel UI is reset and the seek bar is hidden.
                if (isPaletteFirst()) {
                    resetPanelUi();
                }
            }
        });
        return Completable.complete();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("EyelinerPanel", "onResume: " + patternMenuPending);
        // Acts only when returning from the download page that the more button opened.
        if (!patternMenuPending) {
            return;
        }

        patternMenuPending = false;
        Log.d("EyelinerPanel", "setPatternMenu");
        // Reloads patterns and keeps skuUnit2's pattern selected. callableTask does nothing, and
        // the false flag means no style is applied.
        loadPatternsAndApply(false, skuTask, callableTask, PatternMenuCallback.NOOP);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_eyeliner, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views and the seek bar must exist before setupColorPicker hands the seek bar to the
        // picker.
        setupViews();
        setupColorPicker();
    }


    @Override
    public void onImageStateChanged(final ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        final SessionState state = event.getSessionState();
        // Events that did not change the state are ignored, so skuUnit2 is not re-synced
        // needlessly.
        if (!event.isStateChanged()) {
            return;
        }

        // The guid is captured before applySession so that onSessionStateChanged can tell whether
        // the sync kept the same sku.
        final String skuGuid = skuUnit2.getSelectedSku().getSkuGuid();
        // Syncs skuUnit2 to the session state, drops the emitted value, and then updates the
        // grids. Errors only go to LogErrorConsumer.
        addDisposable(skuUnit2.applySession(state)
                .ignoreElement().subscribe(() -> onSessionStateChanged(skuGuid, state), com.pf.common.rx.LogErrorConsumer.INSTANCE));
    }

    /**
     * When the state has no eyeliner data, only the palette selection is reset. Otherwise the
     * intensity comes from the state: the same sku just reselects its palette and pattern in the
     * existing grids, while a new sku reloads both lists first. Both branches end in refreshPanel.
     */
    private void onSessionStateChanged(String skuGuid, final SessionState state) throws Exception {
        boolean matchedBefore = skuUnit2.getSelectedSku().getSkuGuid().equals(skuGuid);
        if (!hasEditData(state)) {
            // true means the sku changed, so the palette list is reloaded before the first entry
            // is selected.
            setPatternEnabled(!matchedBefore);
            return;
        }

        updateIntensity(state.getEditData());

        SkuUnit2.Pattern2 pattern = skuUnit2.getPattern();
        SkuUnit2.Palette palette = skuUnit2.getPalette();

        if (matchedBefore) {
            setPaletteSelected(palette);
            selectPattern((YMKPrimitiveData.PatternData) pattern.getData());
            refreshPanel();
        } else {
            loadPalettesAndApply(false, skuTask, refreshTask, new VoidCallback() {
                @Override
                public void run() {
                    refreshPanel();
                }
            });
        }
    }


    private void refreshPanel() {
        // Uses the seek bar's progress, which updateIntensity has already set from the session
        // state.
        applyStylist(skuUnit2.getPalette(), skuUnit2.getPattern(), intensitySeekBar.getProgress());
        showSkuPanel(skuUnit2);
    }

    @Override
    public void onMenuVisibilityChange(SkuUnit2 skuUnit, int visibility) {
        super.onMenuVisibilityChange(skuUnit, visibility);

        //button's visibility is opposite with SkuPanel's visibility.
        int newVisibility = visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
        ViewChain.of(findView(R.id.editingManualButton))
                .setVisibility(newVisibility);
    }

    /**
     * Edit data that is null, or edit data without an eyeliner item, both count as no eyeliner
     * data.
     */
    private static boolean hasEditData(SessionState state) {
        return state.getEditData() != null && state.getEditData().getEyeLiner() != null;
    }

    private boolean isPaletteFirst() {
        // Palette position 0 gets special handling: its patterns come from the palette adapter,
        // saveState builds the item itself, and applyCurrentSelection proceeds even without
        // colors. No selection (-1) counts as false.
        return paletteAdapter.getFirstSelectedPosition() == 0;
    }

    private void setPatternEnabled(boolean touched) {
        if (touched) {
            // The busy session opened here is closed by UnitClosingTask's cleanup when the palette
            // future finishes, whether it succeeds or fails.
            UnitClosingTask<List<SkuUnit2.Palette>> task = new UnitClosingTask<List<SkuUnit2.Palette>>(openBusySession()) {
                @Override
                public void onSuccess(List<SkuUnit2.Palette> result) {
                    setPaletteList(result);
                    selectPalette(0, false);
                }
            };
            FutureUtils.attach(loadPalettesFuture(), task);
        } else {
            // With the same sku, the current list is kept and only position 0 is selected.
            selectPalette(0, false);
        }
    }

    private void setupViews() {
        setupIntensity();
        setupSkuUnit2();
        setupSkuUnit();
        setupCategoryTabs();
    }

    private void setupIntensity() {
        // Only user changes act. While the user drags (finish false) the preview runs in the fast
        // dehaze mode, and the release applies once without it. Example: dragging from 40 to 55
        // gives several fast previews, then one full apply at 55.
        intensitySeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onChanged(int progress, boolean fromUser, boolean finish) {
                if (!fromUser) {
                    return;
                }

                clickFeedback();
                setupPatternLists(false, !finish);
            }
        };
        intensitySeekBar.setCallback(WorkUnitFactory.forEditView(this)
                .setMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        // Starts at 50 until a session or sku supplies an intensity.
        setSeekBarProgress(50);
    }

    private void setupCategoryTabs() {
        categoryFlipper = findView(R.id.categoryFlipper);
        categoryFlipper.setInAnimation(ViewAnimationUtils.fadeIn());
        categoryFlipper.setOutAnimation(ViewAnimationUtils.fadeOut());

        final FeatureTabUnit.Tab colorTab = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(View view, int newIndex, boolean preIndex) {
                // The flipper child index matches the tab's index in getTabs: 0 is colors, 1 is
                // patterns.
                categoryFlipper.setDisplayedChild(newIndex);

                if ((colorGridView != null) && (paletteAdapter != null)) {
                    RecyclerViewScrollUtils.scrollToPosition(colorGridView, paletteAdapter.getFirstSelectedPosition());
                }
            }
        };

        final FeatureTabUnit.Tab patternTab = new FeatureTabUnit.PatternTab() {
            @Override
            public void onTabSelected(View view, int newIndex, boolean preIndex) {
                categoryFlipper.setDisplayedChild(newIndex);
                // The pattern grid and adapter exist only after the first pattern load, so a tab
                // switch before that only flips the view.
                if ((patternGridView == null) || (patternAdapter == null)) {
                    return;
                }
                RecyclerViewScrollUtils.scrollToPosition(patternGridView, patternAdapter.getFirstSelectedPosition());
                scrollPatternIntoView(patternAdapter.getFirstSelectedPosition());
            }
        };

        View view = findView(R.id.tabContainerView);
        view.setVisibility(View.VISIBLE);

        FeatureTabUnit tabUnit = new FeatureTabUnit(getView()) {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs() {
                return Arrays.asList(colorTab, patternTab);
            }
        };
        tabUnit.bindClickListeners();
        tabUnit.selectTab(colorTab);
    }

    /**
     * Only positions 1 to 3 act: they post a scroll back to the start of the grid, which runs
     * after the preceding scrollToPosition. Position 0, -1 and positions 4 and up are left as they
     * are.
     */
    private void scrollPatternIntoView(int position) {
        if (patternGridView == null) {
            return;
        }

        if ((position <= 0) || (position >= 4)) {
            return;
        }

        patternGridView.post(new Runnable() {
            @Override
            public void run() {
                patternGridView.scrollToPosition(0);
            }
        });
    }

    private void setupSkuUnit2() {
        // On a series change, the sku panel is shown, palettes reload with seekTask so the
        // intensity is re-adjusted, and the picker takes the new sku guid. The seek bar is bound
        // at index 0.
        skuUnit2 = new SkuUnit2.Builder(this)
                .setSeriesChangeListener(new SkuUnit2.SeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit2 skuUnit, SkuMetadata metadata, boolean isNewSku) {
                        showSkuPanel(skuUnit);
                        EyelinerPanel.this.refreshSeries();
                        colorPickerUnit.setSkuId(metadata.getSkuGuid());
                    }
                })
                .withSeekBar(0, intensitySeekBar)
                .build();
    }

    private void setupSkuUnit() {
        // When the sku becomes empty, the selected pattern is applied again, so it is also needed
        // while the panel is open.
        skuUnit = new SkuUnit(skuUnit2.getPanel()) {
            @Override
            protected void onSkuChanged(boolean isEmpty, String skuId) {
                if (isEmpty) {
                    applyPatternItem((BasePatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem());
                }
            }
        };
    }

    private void refreshSeries() {
        // Reloads palettes and re-applies patterns. seekTask sets intensity to 50 for a non-sku,
        // or keeps the bar's value.
        loadPalettesAndApply(true, skuTask, seekTask, VoidCallback.NOOP);
    }

    private void setupColorGrid() {
        colorGridView = findView(R.id.colorGridView);
        // Without an item animator, selection changes redraw in place.
        colorGridView.setItemAnimator(null);
    }

    /**
     * A new adapter is made for each load, so its click listeners must be set again before it is
     * bound through skuUnit.
     */
    private void setPaletteList(List<SkuUnit2.Palette> palettes) {
        paletteAdapter = new EyelinerPaletteAdapter(getActivity(), palettes);
        setupPaletteListeners();
        colorGridView.setAdapter(skuUnit.bindItem(paletteAdapter));
    }

    private void setupPaletteListeners() {
        // Two item types act differently: a NONE item goes through selectPalette, which reloads
        // patterns, while a COLOR item is selected and applied directly. Tapping the already
        // selected position does nothing.
        paletteAdapter.setClickListener(EyelinerPaletteAdapter.ViewType.NONE.ordinal(),
                new SelectableAdapter.Trigger() {
                    @Override
                    public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                        if (paletteAdapter.getFirstSelectedPosition() != holder.getAdapterPosition()) {
                            clickFeedback();
                            selectPalette(holder.getAdapterPosition(), true);
                        }
                        return true;
                    }
                });
        paletteAdapter.setClickListener(EyelinerPaletteAdapter.ViewType.COLOR.ordinal(),
                new SelectableAdapter.Trigger() {
                    @Override
                    public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                        if (paletteAdapter.getFirstSelectedPosition() != holder.getAdapterPosition()) {
                            clickFeedback();
                            paletteAdapter.selectSingle(holder.getAdapterPosition());
                            applyPaletteItem((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem());
                        }
                        return true;
                    }
                });
    }

    /**
     * Selects and scrolls right away, then reloads patterns, because the pattern list depends on
     * whether position 0 is selected. The pattern selection is cleared before finishing.
     */
    private void selectPalette(int position, boolean notify) {
        paletteAdapter.selectSingle(position);
        RecyclerViewScrollUtils.scrollToPosition(colorGridView, position);

        UnitClosingTask<List<SkuUnit2.Pattern2>> callback = new UnitClosingTask<List<SkuUnit2.Pattern2>>(openBusySession()) {
            @Override
            public void onSuccess(List<SkuUnit2.Pattern2> result) {
                setupPatternAdapter();
                patternAdapter.clearSelection();
                finishSelection(notify);
            }
        };

        FutureUtils.attach(loadPatternsFuture(), callback);
    }

    /**
     * true runs the full preview apply through setupPatternLists. false only writes the selection
     * into StatusManager, Stylist and the session. Both end with the seek bar hidden.
     */
    private void finishSelection(boolean saveToState) {
        skuUnit2.updatePanel();

        if (saveToState) {
            setupPatternLists(true, true);
        } else {
            applyCurrentSelection();
        }
        resetPanelUi();
    }

    private void resetPanelUi() {
        onPanelShow();
        intensitySeekBar.setVisibility(View.INVISIBLE);
    }

    private void setupMoreButton() {
        // Clears the new-item marks, sets the pending flag for onResume, and opens the eyeliner
        // download page.
        moreButtonController = new MoreButtonController(getView(), BeautyMode.EYE_LINES);
        moreButtonController.setClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        patternAdapter.clearNewIcons();
                        moreButtonController.updateNewIconVisibility();
                        patternMenuPending = true;
                        skuUnit.openDownloadPage(CategoryType.EYE_LINES, getString(R.string.beautifier_eye_lines));
                    }
                }));
    }

    private void setupPatternGrid() {
        patternGridView = findView(R.id.patternGridView);
    }

    private void setupPatternAdapter() {
        // The more button is shown only for a non-sku selection.
        moreButtonController.setVisibility(skuUnit2.isNonSku() ? View.VISIBLE : View.GONE);
        setupPatternListener();
        // Touches on the pattern grid go through a barrier only while the sku panel is visible.
        // Releasing the barrier refreshes the new-icon mark.
        patternGridView.setAdapter(skuUnit.bindTouchGate(patternAdapter, new SkuUnit.TouchGate() {
            @Override
            public boolean isActive() {
                return skuUnit2.isPanelVisible();
            }

            @Override
            public void addListener(BarrierView.BarrierTouchListener listener) {
                showBarrier(patternGridView, listener);
            }

            @Override
            public void release() {
                hideBarrier();
                moreButtonController.updateNewIconVisibility();
            }
        }));
    }

    private void setupPatternListener() {
        patternAdapter.setAllClickListeners(new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                // Re-tapping the selected pattern does nothing. A new pattern is selected and
                // applied.
                if (patternAdapter.getFirstSelectedPosition() != holder.getAdapterPosition()) {
                    clickFeedback();
                    patternAdapter.selectSingle(holder.getAdapterPosition());
                    applyPatternItem((BasePatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem());
                }
                return true;
            }
        });
    }

    /**
     * Returns early when the pattern already matches the session and palette 0 is not selected.
     * With palette 0 selected, picking a pattern moves the palette grid to position 1 and uses
     * that palette. Example: palette 0 is active and a pattern is tapped, so palette 1 gets
     * selected, the intensity is adjusted, and a preview is applied.
     */
    private void applyPatternItem(BasePatternAdapter.PatternItem activated) {
        SkuUnit2.Pattern2 pattern = activated.getPattern();
        String patternId = ((YMKPrimitiveData.PatternData) pattern.getData()).getGuid();
        if (patternId.equals(getPatternGuid()) && !isPaletteFirst()) {
            return;
        }

        skuUnit2.setPattern(pattern);
        if (isPaletteFirst()) {
            paletteAdapter.selectSingle(1);
            skuUnit2.setPalette(((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getPalette());
        }
        setIntensity(intensitySeekBar.getProgress());
        setupPatternLists(true, true);
    }


    private void applyPaletteItem(PaletteAdapter.ActivatedItem activated) {
        // Returns early when the palette matches the session's palette id.
        if (activated.getPalette().getGuid().equals(getPaletteGuid())) {
            return;
        }

        skuUnit2.setPalette(activated.getPalette());
        // Called for its effect on skuUnit2; the returned pattern is not used.
        skuUnit2.getDefaultPattern(true);
        showPaletteMenu(activated.getPalette());
    }

    private void setPaletteSelected(SkuUnit2.Palette palette) {
        int index = paletteAdapter.positionOfPalette(palette);
        // Fall back to the first palette when the given one is not listed.
        if (index == -1) {
            if (paletteAdapter.getItemCount() == 0) {
                return;
            }
            index = 0;
        }
        // With no color grid, the selection is left unchanged.
        if (colorGridView != null) {
            paletteAdapter.selectSingle(index);
            RecyclerViewScrollUtils.scrollToPosition(colorGridView, index);
        }
    }


    /**
     * NONE clears the pattern selection, and ORIGINAL is mapped to the session's eyeliner pattern
     * id before the grid looks it up.
     */
    private void selectPattern(YMKPrimitiveData.PatternData pattern) {
        if ((patternGridView == null) || (patternAdapter == null)) {
            return;
        }

        if (pattern == YMKPrimitiveData.PatternData.NONE) {
            patternAdapter.clearSelection();
            return;
        }

        String patternGUID = pattern.getGuid();

        Log.d("EyelinerPanel", "patternGUID: " + patternGUID);
        if (patternGUID.equals(YMKPrimitiveData.PatternData.ORIGINAL.getGuid())) {
            Log.d("EyelinerPanel", "patternGUID equals Original");
            patternGUID = getDefaultPatternGuid();
        }
        int patternIndex = patternAdapter.indexOfSku(patternGUID);
        Log.d("EyelinerPanel", "patternIndex: " + patternIndex);
        if (patternGridView != null) {
            patternAdapter.selectSingle(patternIndex);
            RecyclerViewScrollUtils.scrollToPosition(patternGridView, patternIndex);
            scrollPatternIntoView(patternIndex);
        }
    }

    /**
     * Needs a non-null eyeliner item in the edit session.
     */
    private String getDefaultPatternGuid() {
        return getEditSession().getEyeLiner().getPatternId();
    }

    private void showPaletteMenu(SkuUnit2.Palette palette) {
        // Palettes without colors, and the palette already in the session, do not reload the
        // patterns.
        if (CollectionUtils.isEmpty(PanelDataCenter.getColors((YMKPrimitiveData.PaletteData) palette.getData()))) {
            return;
        }

        String paletteGuid = getPaletteGuid();
        YMKPrimitiveData.PaletteData data = (YMKPrimitiveData.PaletteData) palette.getData();
        if (data.getGuid().equals(paletteGuid)) {
            return;
        }

        BeautyMode beautyMode = getBeautyMode();
        String modeText = beautyMode == null ? "null" : beautyMode.toString();
        String paletteText = palette.getGuid() != null ? palette.getGuid() : "null";

        Log.d("EyelinerPanel", "MultiColorToolPanelMenu changePalette, BeautyMode = " + modeText + " , palette = " + paletteText);
        // Reloads patterns, keeps the user's pattern if the new list still has it or else takes
        // the sku default, then adjusts intensity and applies.
        loadPatternsAndApply(true, patternTask, defaultTask, PatternMenuCallback.NOOP);
    }


    private String getPaletteGuid() {
        MakeupState.MakeupItem state = getEditSession().getEyeLiner();
        // An empty string stands for no eyeliner item; callers compare it with equals.
        return state != null ? state.getPaletteId() : "";
    }

    private String getPatternGuid() {
        MakeupState.MakeupItem state = getEditSession().getEyeLiner();
        return state != null ? state.getPatternId() : "";
    }

    /**
     * Once loadPatternsFuture has built the adapter, this binds it, resolves the pattern through
     * the task, stores and selects that pattern, runs next, and then does a full apply if
     * refreshSteam is set and palette 0 is not selected. done runs last. The busy session closes
     * in cleanup.
     */
    private void loadPatternsAndApply(final boolean refreshSteam, final SkuTask task, final CallableTask next, final PatternMenuCallback done) {
        UnitClosingTask<List<SkuUnit2.Pattern2>> callback = new UnitClosingTask<List<SkuUnit2.Pattern2>>(openBusySession()) {
            @Override
            public void onSuccess(List<SkuUnit2.Pattern2> result) {
                setupPatternAdapter();
                SkuUnit2.Pattern2 pattern = task.resolvePattern();
                skuUnit2.setPattern(pattern);
                selectPattern((YMKPrimitiveData.PatternData) pattern.getData());
                next.perform();
                if (refreshSteam && !isPaletteFirst()) {
                    setupPatternLists(true, true);
                }
                done.onDone();
            }
        };
        FutureUtils.attach(loadPatternsFuture(), callback);
    }

    /**
     * The pattern adapter is built in the success callback after the background work and assigned
     * to the field there.
     * While palette 0 is active, the patterns come from the palette adapter instead of the sku. On
     * failure the error is logged and set on the future.
     */
    private ListenableFuture<List<SkuUnit2.Pattern2>> loadPatternsFuture() {
        final SettableFuture<List<SkuUnit2.Pattern2>> future = SettableFuture.create();
        new ObservableAsyncTask<Void, Void, List<SkuUnit2.Pattern2>>() {
            @Override
            protected List<SkuUnit2.Pattern2> doInBackgroundWork(Void... v) throws Throwable {
                List<SkuUnit2.Pattern2> patterns;
                // On the first load paletteAdapter is still null, so the sku's own patterns are
                // used.
                if ((paletteAdapter != null) && isPaletteFirst()) {
                    patterns = paletteAdapter.getPatternsForSelection(skuUnit2);
                } else {
                    patterns = skuUnit2.getPatterns();
                }

                return patterns;
            }
        }.executeWith(new ObservableAsyncTask.EmptyCallback<List<SkuUnit2.Pattern2>>() {
            @Override
            public void onSuccess(ObservableAsyncTask<?, ?, List<SkuUnit2.Pattern2>> task, List<SkuUnit2.Pattern2> result) {
                // The adapter is assigned before the future is set, so the future's callbacks find
                // it ready.
                patternAdapter = new EyelinerPatternAdapter(EyelinerPanel.this, patternGridView, result);
                future.set(result);
            }

            @Override
            public void onError(ObservableAsyncTask<?, ?, List<SkuUnit2.Pattern2>> task, Throwable error) throws Throwable {
                Log.e("EyelinerPanel", "getPatterns", error);
                future.setException(error);
            }
        }, new Void[0]);
        return future;
    }

    /**
     * Loads palettes, rebuilds the palette grid, selects skuUnit2's palette (or the first one),
     * and then hands off to loadPatternsAndApply. done runs only after patterns are applied. Each
     * stage holds its own busy session.
     */
    private void loadPalettesAndApply(final boolean refreshSteam, final SkuTask task, final CallableTask next, final VoidCallback done) {
        UnitClosingTask<List<SkuUnit2.Palette>> callback = new UnitClosingTask<List<SkuUnit2.Palette>>(openBusySession()) {
            @Override
            public void onSuccess(List<SkuUnit2.Palette> result) {
                setPaletteList(result);
                // The palette is taken from skuUnit2 rather than from the grid, because the new
                // adapter has no selection yet.
                SkuUnit2.Palette palette = skuUnit2.getPalette();
                Log.d("EyelinerPanel", "palette id: " + palette.getGuid());

                setPaletteSelected(palette);

                loadPatternsAndApply(refreshSteam, task, next, new PatternMenuCallback() {
                    @Override
                    public void onDone() {
                        done.run();
                    }
                });
            }
        };

        FutureUtils.attach(loadPalettesFuture(), callback);
    }

    private ListenableFuture<List<SkuUnit2.Palette>> loadPalettesFuture() {
        final SettableFuture<List<SkuUnit2.Palette>> future = SettableFuture.create();
        new ObservableAsyncTask<Void, Void, List<SkuUnit2.Palette>>() {
            @Override
            protected List<SkuUnit2.Palette> doInBackgroundWork(Void... v) throws Throwable {
                return skuUnit2.getPalettes();
            }
        }.executeWith(new ObservableAsyncTask.EmptyCallback<List<SkuUnit2.Palette>>() {
            @Override
            public void onSuccess(ObservableAsyncTask<?, ?, List<SkuUnit2.Palette>> task, List<SkuUnit2.Palette> result) {
                future.set(result);
            }

            @Override
            public void onError(ObservableAsyncTask<?, ?, List<SkuUnit2.Palette>> task, Throwable error) throws Throwable {
                Log.e("EyelinerPanel", "getPalettes", error);
                future.setException(error);
            }
        }, new Void[0]);
        return future;
    }

    private void updateIntensity(MakeupState state) {
        MakeupState.MakeupItem item = state.getEyeLiner();
        // A state without eyeliner falls back to 50.
        int intensity = item != null ? (int) item.getStrength() : 50;
        setSeekBarProgress(intensity);
    }

    private void setIntensity(int intensity) {
        SkuUnit2.ColorIndexes indexes = new SkuUnit2.ColorIndexes.Builder().setIntensity(intensity).build();
        // The value goes through skuUnit2.adjustIndexes, and the returned intensity is the one
        // that reaches the seek bar.
        int progress = skuUnit2.adjustIndexes(indexes).getIntensity();
        setSeekBarProgress(progress);
    }

    private void setSeekBarProgress(int progress) {
        intensitySeekBar.setProgress(progress);
    }

    private static void saveGuids(String paletteGuid, String patternGuid) {
        StatusManager.getInstance().setPaletteGuid(paletteGuid);
        StatusManager.getInstance().setPatternGuid(patternGuid);
    }

    /**
     * Writes into the shared Stylist singleton with a single-element intensity list. saveState and
     * setupPatternLists read it afterwards.
     */
    private static void applyStylist(SkuUnit2.Palette palette, SkuUnit2.Pattern2 pattern, int intensity) {
        Stylist stylist = Stylist.getInstance();
        stylist.setPattern(pattern);
        stylist.setPalette(palette);
        stylist.setColors(PanelDataCenter.getColors((YMKPrimitiveData.PaletteData) palette.getData()));
        stylist.setIntensity(intensity);
        List<Integer> intensities = new ArrayList<>();
        intensities.add(intensity);
        stylist.setIntensities(intensities);
    }

    private void saveState() {
        // For palette 0, the item is built from DEFAULT_SKU, skuUnit2's pattern and palette guids,
        // the palette's colors, and the seek bar value. Otherwise Stylist's current item is used,
        // so applyStylist must run first.
        MakeupState.MakeupItem item = !isPaletteFirst() ? Stylist.getInstance().getCurrentItem()
                : new MakeupState.MakeupItem(SkuManager2.DEFAULT_SKU, skuUnit2.getPattern().getGuid(),
                skuUnit2.getPalette().getGuid(), null,
                PanelDataCenter.getColors((YMKPrimitiveData.PaletteData) skuUnit2.getPalette().getData()),
                intensitySeekBar.getProgress());
        getEditSession().setEyeLiner(item);
    }

    private static boolean isNotDefault(SelectableAdapter adapter) {
        // -1 means nothing is selected.
        return adapter.getFirstSelectedPosition() != -1;
    }

    private void applyCurrentSelection() {
        SkuUnit2.Palette palette = skuUnit2.getPalette();
        SkuUnit2.Pattern2 pattern = skuUnit2.getPattern();
        YMKPrimitiveData.PaletteData colorData = (YMKPrimitiveData.PaletteData) palette.getData();
        YMKPrimitiveData.PatternData patternData = (YMKPrimitiveData.PatternData) pattern.getData();
        // A palette without colors stops here unless it is palette 0. The order of the next steps
        // matters: guids go to StatusManager, then Stylist is updated, and then saveState reads
        // Stylist.
        if (CollectionUtils.isEmpty(PanelDataCenter.getColors(colorData)) && !isPaletteFirst()) {
            return;
        }
        saveGuids(colorData.getGuid(), patternData.getGuid());
        applyStylist(palette, pattern, intensitySeekBar.getProgress());
        saveState();
    }

    /**
     * applyNow marks the apply as a user click. dehaze picks the fast preview build and attaches
     * Stylist's apply callback; otherwise a plain makeup build runs without a listener.
     */
    private void setupPatternLists(boolean applyNow, boolean dehaze) {
        showSkuPanel(skuUnit2);

        EyelinerPatternAdapter.PatternItem selection = isNotDefault(patternAdapter)
                ? (EyelinerPatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem() : null;

        // With no pattern selected, more than one pattern listed and palette 0 not selected, the
        // item at index 1 is taken. Example: with 3 patterns and none selected, the second one is
        // stored in skuUnit2 and selected.
        if ((selection == null) && (patternAdapter.getItemCount() > 1) && !isPaletteFirst()) {
            selection = (EyelinerPatternAdapter.PatternItem) patternAdapter.getItem(1);

            SkuUnit2.Pattern2 pattern = selection.getPattern();
            skuUnit2.setPattern(pattern);
            selectPattern((YMKPrimitiveData.PatternData) pattern.getData());
        }
        applyCurrentSelection();

        // Colors from the picker that are still pending override the palette colors in Stylist.
        // The intensity comes from the first selected color.
        if (colorPickerUnit.consumePendingFlag()) {
            Stylist stylist = Stylist.getInstance();
            stylist.setColors(colorPickerUnit.getSelectedColors());
            List<Integer> intensity = new ArrayList<>();
            intensity.add(((YMKPrimitiveData.ColorData) colorPickerUnit.getSelectedColors().get(0)).getIntensity());
            stylist.setIntensities(intensity);
        } else {
            updateColorPicker(getEditSession().getEyeLiner());
        }

        Stylist.getInstance().commitPending();

        // A failure while building or starting the apply is logged with Log.wtf and not rethrown.
        try {
            BeautifierTaskInfo info = dehaze
                    ? BeautifierTaskInfo.builder().enablePreview().enableMakeup().enableFastMode().build()
                    : BeautifierTaskInfo.builder().enableMakeup().build();
            applyStyle(new Stylist.StylistApply.ApplyBuilder(new MakeupState(getEditSession()), info)
                    .setListener(dehaze ? Stylist.getInstance().applyCallback : null)
                    .setUserClick(applyNow)
                    .withBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                    .build());
        } catch (Throwable e) {
            Log.wtf("EyelinerPanel", "updatePreview", e);
        }
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }

    private static void clickFeedback() {
        // Starts a new apply-event session before a user-made change is applied.
        YMKApplyBaseEvent.beginSession();
    }

    /**
     * Completion hook for loadPatternsAndApply; NOOP is for callers with nothing to do afterwards.
     */
    private interface PatternMenuCallback {
        PatternMenuCallback NOOP = new PatternMenuCallback() {
            @Override
            public void onDone() {
                // No-op
            }
        };

        void onDone();
    }

    /**
     * Closes the unit holder in cleanup; each load takes its own holder from getSkuBusySession.
     */
    private abstract static class UnitClosingTask<Result> extends DefaultFutureCallback<Result> {
        /**
         * Taken from openBusySession when the load starts, and closed once in cleanup after
         * success or failure.
         */
        final BusySession unitHolder;

        UnitClosingTask(BusySession unitHolder) {
            this.unitHolder = unitHolder;
        }

        @Override
        public void cleanup() {
            unitHolder.close();
        }
    }

    /**
     * Its call result is the pattern to select after a pattern load; the base version uses
     * skuUnit2's current pattern.
     */
    private class SkuTask implements Callable {

        @Override
        public Object call() throws Exception {
            return resolvePattern();
        }

        public SkuUnit2.Pattern2 resolvePattern() {
            return skuUnit2.getPattern();
        }
    }

    private final class DefaultTask extends CallableTask {

        @Override
        public Object call() throws Exception {
            return perform();
        }

        @Override
        public Void perform() {
            // Sends the current seek bar value through adjustIndexes.
            setIntensity(intensitySeekBar.getProgress());
            return null;
        }
    }

    private final class SeekTask extends CallableTask {

        @Override
        public Object call() throws Exception {
            return perform();
        }

        @Override
        public Void perform() {
            // A non-sku resets to 50. A sku keeps the bar's value, e.g. 70 goes through
            // adjustIndexes as 70.
            int intensity = skuUnit2.isNonSku() ? 50 : intensitySeekBar.getProgress();
            setIntensity(intensity);
            return null;
        }
    }

    private final class RefreshTask extends CallableTask {

        @Override
        public Object call() throws Exception {
            return perform();
        }

        @Override
        public Void perform() {
            // Takes the intensity from the edit session's eyeliner, or 50 if there is none.
            updateIntensity(getEditSession());
            return null;
        }
    }

    private final class PatternTask extends SkuTask {
        @Override
        public Object call() throws Exception {
            return resolvePattern();
        }

        @Override
        public SkuUnit2.Pattern2 resolvePattern() {
            // Keeps the grid's selected pattern when its sku key is still listed. Otherwise the
            // sku's default pattern is used.
            String patternId = null;
            if (patternAdapter.getFirstSelectedPosition() != -1) {
                patternId = ((EyelinerPatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem()).getSkuKey();
            }

            if ((patternId != null) && (patternAdapter.indexOfSku(patternId) != -1)) {
                return ((EyelinerPatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem()).getPattern();
            } else {
                return skuUnit2.getDefaultPattern(true);
            }
        }
    }

    /**
     * Completion hook for loadPalettesAndApply; NOOP is for callers with nothing to do afterwards.
     */
    private interface VoidCallback {
        VoidCallback NOOP = new VoidCallback() {
            @Override
            public void run() {
                // No-op
            }
        };

        void run();
    }

    /**
     * Its call() runs perform(). The base perform does nothing, and the subclasses override it
     * with their intensity step.
     */
    private static class CallableTask implements Callable {

        @Override
        public Object call() throws Exception {
            return perform();
        }

        public Void perform() {
            return null;
        }
    }
}
