/*
 * Runs the face contour and highlight editing panel. The user picks a pattern and a palette, or a
 * perfect-style preset while the default SKU is selected, and each choice is written into the edit
 * session's highlight and shading items before applyStyle renders a preview. Loading is a chain of
 * callbacks: initItems fetches palettes in the background, then PaletteFetchCallback,
 * postFetchPalettes and applyMode run, fetchPatterns follows, and PatternFetchCallback ends in
 * applyWhenPaletteOrPatternChanged and updatePreview. InitMode flags decide which steps of that
 * chain select, apply or restore items. TaskFlags gates make the detect view, recommend view and
 * hint shimmer appear in that order. The sku controller, both adapters and the edit session are
 * shared by nearly every method, so they must be built in the order onActivityCreated uses.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.facecontour;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.base.Preconditions2;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.rx.RxConsumers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.HangupFilters.HangupFilter;
import com.pf.common.utility.Log;
import com.pf.common.utility.ObservableAsyncTask;
import com.pf.common.utility.ViewChain;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKApplyBaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PanelRecordStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateChangedEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.SessionState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.MakeupTemplate;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.FeatureTabUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.WorkUnitFactory;
import com.pf.ymk.model.YMKFeatures;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.DownloadUseUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ViewAnimationUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.CameraActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorCache;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerController;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.PalettePresetHolder;

import ui.dialogs.BusyIndicatorDialog;

/**
 * Panel for face contour and highlight
 */
public class FaceContourPanel extends EditingSessionPanel {
    private static final String TAG = "FaceContourPanel";

    /**
     * Checked before fetchPatterns starts work and again when patterns arrive, so nothing touches
     * views once the fragment no longer passes the filter.
     */
    private final HangupFilter lifecycleGuard = HangupFilters.forFragment(this);
    /**
     * Face contour state of the current image. It records perfect-style color indexes and whether
     * a pattern preset has been loaded once, and loadPerfectPattern and setupPalettes read it.
     */
    private PaletteColorState styleMemo;
    private PerfectStyleUnit perfectStyleUnit;
    /**
     * Holds the selected SKU, palette and pattern. Almost every method reads it, so it is built in
     * initSkuController before the palette adapter, the perfect style unit and the color picker.
     */
    protected SkuUnit2 skuController;
    /**
     * SKU whose palettes were last loaded into the palette adapter. initItems compares it with the
     * selected SKU to skip a palette fetch when only patterns need refreshing.
     */
    private SkuMetadata currentSku;
    /**
     * Set at the end of initItems and cleared when the palette/pattern chain finishes or stops on
     * an empty result.
     */
    private boolean initInProgress;
    /**
     * True when the prepared template came from a downloaded template. setupPalettes then loads
     * and selects the template's own pattern and palette instead of defaults.
     */
    private boolean usingTemplate;
    /**
     * Starts true and is reset by prepareTemplate. When false, the next series change runs one
     * DONT_SELECT_ITEMS init and turns it back to true, so later series changes select and apply
     * again.
     */
    private boolean restoring = true;
    /**
     * Replaced in initTaskFlags by the instance kept in the activity's panel states when one
     * exists, so pending and shown flags survive panel re-creation.
     */
    private TaskFlags taskFlags = new TaskFlags();

    private FaceContourControls featureHint;
    private ViewFlipper categoryFlipper;
    private RecyclerView patternRecyclerView;
    private RecyclerView paletteRecyclerView;
    private FaceContourPaletteAdapter paletteAdapter;
    private FaceContourPatternAdapter patternAdapter;
    private SeekBarUnit highlightSeekBar;
    private SeekBarUnit contourSeekBar;
    private View tabContainer;
    private FeatureTabUnit featureTabs;
    private ColorPickerUnit colorPicker;

    /**
     * Selecting the pattern tab switches the panel to Category.PATTERN and passes on whether the
     * user made the change.
     */
    private final FeatureTabUnit.Tab patternTabListener = new FeatureTabUnit.PatternTab() {
        @Override
        public void onTabSelected(View view, int position, boolean fromUser) {
            selectCategory(Category.PATTERN, fromUser);
        }
    };

    private final FeatureTabUnit.Tab colorTabListener = new FeatureTabUnit.ColorTab() {
        @Override
        public void onTabSelected(View view, int position, boolean fromUser) {
            selectCategory(Category.COLOR, fromUser);
        }
    };

    /**
     * Order must match Category ordinals: restoreFromHistory and onPaletteClick index
     * Category.values() with the selected tab index, so index 0 is PATTERN and 1 is COLOR.
     */
    private final List<FeatureTabUnit.Tab> tabListeners = Arrays.asList(patternTabListener, colorTabListener);

    /**
     * Package-visible wrapper that starts an apply-event session through notifyApplyEvent.
     */
    static void logApplyEvent() {
        notifyApplyEvent();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_CONTOUR;
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.CONTOUR;
    }

    /**
     * Sets the panel up for a template once the SKU panel is applied; the emitted flag says
     * whether a SKU was added. If shouldRestoreSession is false, the banner is deselected and
     * items load with DONT_SELECT_ITEMS before the selection is reset. Otherwise the makeup state
     * is rebuilt for the selected SKU and items load with BUILD_IMAGE when a SKU was added,
     * RESTORE_SKU_EXPIRED when the saved palette is no longer offered, or RESTORE. The seek bar
     * container is then made visible.
     */
    @Override
    protected Completable prepareTemplate(final MakeupTemplate template) {
        return applySkuPanel(skuController).flatMapCompletable(addedSku -> {
            usingTemplate = template.getSource() instanceof DownloadUseUtils.UseTemplate;
            colorPicker.setSkuId(skuController.getSelectedSku().getSkuGuid());
            // Only color picker launches need the sub-palette colors, which load asynchronously
            // and reach the adapter under the palette's guid.
            if (template.getSource() instanceof ColorPickerUnit.LaunchParams) {
                final YMKPrimitiveData.ColorDescriptor palette = skuController.getPalette().getItem();
                addDisposable(PanelDataCenter.getColorsAsync(palette)
                        .subscribe(subColors -> paletteAdapter.setSubPaletteColors(subColors, palette.getGuid())));
            }

            restoring = shouldRestoreSession();
            if (!restoring) {
                skuController.selectBanner(false, SkuUnit2.SeriesCallback.DEFAULT);
                initSelectionState();
                initItems(InitMode.DONT_SELECT_ITEMS);
                skuController.resetSelection();
            } else {
                // The items must carry the selected SKU and palette color indexes before initItems
                // reads them.
                saveMakeupState(skuController.getSelectedSku());
                initSelectionState();
                initItems(addedSku ? InitMode.BUILD_IMAGE :
                        isSelectedSkuExpired() ? InitMode.RESTORE_SKU_EXPIRED : InitMode.RESTORE);
            }
            showSkuPanelAlt(skuController);
            skuController.updatePanel();
            View seekBarContainer = findView(R.id.seekBarContainer);
            seekBarContainer.setVisibility(View.VISIBLE);
            return Completable.complete();
        });
    }

    /**
     * Decides whether the current session selection should be kept. It is kept when neither item
     * has a palette, when both items share palette and pattern and the controller has a palette,
     * or when the controller's palette shows one color. With exactly one color index it is kept
     * only if the first stored pattern for that palette and sub-palette at the subtype's position
     * matches the last selected pattern. Every other case returns false.
     */
    private boolean shouldRestoreSession() {
        final boolean hasContour = !TextUtils.isEmpty(getContourSelection().getPaletteId());
        final boolean hasHighlight = !TextUtils.isEmpty(getHighlightSelection().getPaletteId());
        if (!hasContour && !hasHighlight) {
            return true;
        }

        if (isSameSelection() &&
                (skuController.getPalette() != SkuUnit2.Palette.NONE)) {
            return true;
        }

        YMKPrimitiveData.ColorDescriptor palette = skuController.getPalette().getItem();
        if (palette.getColorCount() == 1) {
            return true;
        }

        // Example: color indexes [2] on a contour subtype query contour-position patterns. If the
        // first returned guid equals the contour item's pattern id the session is restored, and an
        // empty list means false.
        if (skuController.getPalette().getColorIndexes().size() == 1) {
            final int palettePosition = (getItemSubType() == ItemSubType.HIGHLIGHT ?
                    TemplateConsts.PatternPosition.HIGHLIGHT :
                    TemplateConsts.PatternPosition.CONTOUR).getPosition();
            // blockingGet holds the calling thread until the pattern guid query completes.
            List<String> availablePatterns = (List<String>)
                    PanelDataCenter.getPatternGuids(skuController.getPalette().getGuid(),
                            skuController.getPalette().getSubPaletteGuid(),
                            Collections.singletonList(palettePosition), null).blockingGet();
            MakeupState.HighlightItem lastSelectedItem = getItemSubType() == ItemSubType.HIGHLIGHT ?
                    getHighlightSelection() : getContourSelection();
            return !CollectionUtils.isEmpty(availablePatterns) &&
                    availablePatterns.get(0).equals(lastSelectedItem.getPatternId());
        }

        return false;
    }

    /**
     * True only when the active item names a palette that matches none of the controller's
     * palettes. An item with no palette id counts as not expired.
     */
    private boolean isSelectedSkuExpired() {
        final MakeupState.MakeupItem activeLook = getActiveSelection();
        if (activeLook != null && !TextUtils.isEmpty(activeLook.getPaletteId())) {
            final String skuId = activeLook.getPaletteId();
            for (SkuUnit2.Palette palette : skuController.getPalettes()) {
                if (skuId.equals(palette.getGuid())) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Skips events that report no change or carry no session state. Otherwise the controller
     * applies the session for this subtype and the panel reloads from history on completion.
     * Errors are swallowed by the empty consumer.
     */
    @Override
    public void onImageStateChanged(ImageStateChangedEvent e) {
        super.onImageStateChanged(e);

        final SessionState state = e.getSessionState();
        if (!e.isStateChanged() || null == state) {
            return;
        }

        addDisposable(skuController.applySessionWithType(state, getItemSubType())
                .subscribe(this::restoreFromHistory, Functions.emptyConsumer()));
    }

    /**
     * HISTORY_CHANGE fetches patterns and mirrors the restored settings without applying them
     * again. The tab that is already selected is then re-entered as a non-user choice so the
     * flipper and the SKU panel match it.
     */
    private void restoreFromHistory() throws Exception {
        initItems(InitMode.HISTORY_CHANGE);
        selectCategory(Category.values()[featureTabs.getSelectedTabIndex()], false);
        showSkuPanelAlt(skuController);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_face_contour, container, false);
    }

    /**
     * The order matters. The pattern recycler view is looked up before the pattern adapter that
     * takes it. The seek bars exist before the sku controller binds them, and the controller
     * exists before the palette adapter reads its panel. Both adapters and the perfect style unit
     * exist before the color picker, which reads them through getSelectedColors. The sku panel (its
     * tool and brand menu) is set up last: hiding its menu tells onMenuVisibilityChange, which reads
     * the feature hint.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        patternRecyclerView = findView(R.id.patternRecyclerView);
        // The style memo and task flags come first because later init steps and callbacks read
        // them.
        initStyleMemo();
        initTaskFlags();

        initCategoryViews();
        initSeekBars();
        initSkuController();

        initPaletteAdapter();

        initPaletteRecycler();
        initPatternAdapter();
        bindPatternAdapter();
        initPerfectStyleUnit();
        initFeatureHint();
        // Guarantees the session has a shading item before the color picker reads selections.
        ensureContourState();

        initColorPicker();
        skuController.setupPanel();
    }

    /**
     * Stores this panel's flags under its beauty mode so a later initTaskFlags picks up the same
     * instance.
     */
    @Override
    protected void onSessionReady() {
        getEditActivity().getPanelStates().putState(getBeautyMode(), taskFlags);
        super.onSessionReady();
    }

    /**
     * Reloads the style memo and task flags, then runs a makeup-only apply on an empty MakeupState
     * with a busy indicator. The callback only logs the outcome.
     */
    public void initRecommendationAndFlags() {
        Log.d(TAG, "initRecommendationAndFlags");

        initStyleMemo();
        initTaskFlags();
        fetchBeautifierInfo(true, new DefaultFutureCallback<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo result) {
                Log.d(TAG, "initImageBuffer succeed");
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "initImageBuffer error", t);
            }

            @Override
            public void cleanup() {
                Log.d(TAG, "initImageBuffer finish");
            }
        });
    }

    private void initStyleMemo() {
        // prepareFaceContourState must run before the getter so the state exists when it is read.
        StatusManager.getInstance().getCurrentImageState().prepareFaceContourState();
        styleMemo = StatusManager.getInstance().getCurrentImageState().getFaceContourState();
    }

    /**
     * The stored panel state is cast to TaskFlags, which holds because onSessionReady stores only
     * TaskFlags under this beauty mode.
     */
    private void initTaskFlags() {
        taskFlags = (getEditActivity().getPanelStates().getState(getBeautyMode()) != null) ?
                (TaskFlags) getEditActivity().getPanelStates().getState(getBeautyMode()) : new TaskFlags();
    }

    /**
     * Builds the color picker with a controller that writes picked colors into the session and the
     * palette store, and that keeps presets so an edit can be rolled back. Once created, the
     * picker gets both seek bars, a visible edit button and the current selection's colors.
     */
    private void initColorPicker() {
        final ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(this);

        colorPicker = ColorPickerUnit.create(this, new ColorPickerController.NoOpColorPickerController() {
            // Writes picked colors back into the session. This happens only when the palette has
            // color indexes and their count equals the number of picked colors. The palette's full
            // color list comes from the palette item, or from the data center when the item has
            // none. Seek bars, the open sub-palette and the preview (with busy indicator and
            // history) are then refreshed in all cases.
            @Override
            public void setColors(List<YMKPrimitiveData.ColorData> selectedColors) {
                final SkuUnit2.Palette dbPalette = skuController.getPalette();
                if (!CollectionUtils.isEmpty(dbPalette.getColorIndexes())
                        && dbPalette.getColorIndexes().size() == selectedColors.size()) {
                    List<YMKPrimitiveData.ColorData> allColorData = dbPalette.getItem().getColors();
                    if (CollectionUtils.isEmpty(allColorData)) {
                        YMKPrimitiveData.ColorDescriptor colorDescriptor = dbPalette.getItem();
                        allColorData = new ArrayList<>(
                                (Collection) PanelDataCenter.getColors(colorDescriptor));
                    }

                    // Both indexes point at the same palette color, e.g. [4,4]. Only the picker's
                    // current slot is written to color 4, then one full copy of the colors is
                    // built per intensity entry with entry j's intensity set at colorIndexes[j].
                    // This needs at least as many indexes as intensities.
                    if (dbPalette.getColorIndexes().size() == 2
                            && dbPalette.getColorIndexes().get(0).equals(dbPalette.getColorIndexes().get(1))) {
                        int selectedIndex = colorPicker.getPaletteIndex();
                        List<List<YMKPrimitiveData.ColorData>> colorList = new ArrayList<>();
                        allColorData.set(dbPalette.getColorIndexes().get(selectedIndex), selectedColors.get(selectedIndex));
                        for (int j = 0; j < dbPalette.getItem().getIntensities().size(); ++j) {
                            List<YMKPrimitiveData.ColorData> multipleColorList = new ArrayList<>();
                            for (YMKPrimitiveData.ColorData data : allColorData) {
                                multipleColorList.add(new YMKPrimitiveData.ColorData(data));
                            }
                            int multipleColorIndex = dbPalette.getColorIndexes().get(j);
                            multipleColorList.get(multipleColorIndex).setIntensity(dbPalette.getItem().getIntensities().get(j));
                            colorList.add(multipleColorList);
                        }

                        saveColorLists(colorList);
                    } else {
                        // Distinct indexes: picked color i replaces palette color colorIndexes[i],
                        // and the whole list is saved to every item the subtype covers.
                        for (int i = 0; i < selectedColors.size(); ++i) {
                            allColorData.set(dbPalette.getColorIndexes().get(i), selectedColors.get(i));
                        }

                        saveColors(allColorData);
                    }
                }

                updateSeekBars();
                if (paletteAdapter.isSubPaletteShown()) {
                    paletteAdapter.setSubPaletteColors(dbPalette.getItem().getColors(), dbPalette.getItem().getGuid());
                }

                updatePreview(true, true);
            }

            // Caches the picker's current color at the palette color index it edits, keyed by SKU
            // and palette guid, and then commits all picked colors.
            @Override
            public Completable loadPalette() {
                SkuUnit2.Palette palette = skuController.getPalette();
                final int colorIndex = palette.getColorIndexes().get(colorPicker.getPaletteIndex());
                ColorCache.getInstance().addColorAt(palette.getSkuGuid(), palette.getGuid(), colorIndex,
                        getSelectedColors().get(colorPicker.getPaletteIndex()));
                return commitColors();
            }

            // Takes a snapshot of the colors before editing starts so a later apply or cancel can
            // compare against them.
            @Override
            public void onShow() {
                savePreset();
            }

            @Override
            public void onHide() {
                paletteAdapter.resetSubPalette();
            }

            // Rebuilds the rollback state from stored presets and takes its colors that match the
            // current palette and pattern, then removes those colors from the color cache. Next,
            // in order, it applies them, writes every stored preset back to the data center,
            // closes the busy session, and clears the presets on success. Errors are only logged.
            @Override
            public void onApply() {
                final SkuUnit2.Palette palette = skuController.getPalette();
                final SkuUnit2.Pattern2 pattern = skuController.getPattern();
                final List<YMKPrimitiveData.ColorData> uncheckedColors = getMatchingColors(
                        createRollbackState().getHighlight(), createRollbackState().getShading());
                final BusySession session = openBusySession();

                for (int i = 0; i < uncheckedColors.size(); i++) {
                    final int colorIndex = palette.getColorIndexes().get(i);
                    ColorCache.getInstance().removeColorAt(palette.getSkuGuid(), palette.getGuid(), colorIndex,
                            uncheckedColors.get(i));
                }

                // defer keeps each step from starting until the previous one completes, so presets
                // are restored only after the rollback colors are committed.
                addDisposable(Completable.defer((Callable<CompletableSource>) () -> applyUncheckedColors(uncheckedColors, palette, pattern))
                        .andThen(Completable.defer((Callable<CompletableSource>) () -> restorePresets(palette)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(session::close)
                        .subscribe(() -> clearPresets(palette), LogErrorConsumer.INSTANCE));
            }

            // An empty list completes at once. Otherwise the picker shows the rollback colors and
            // commits them, and afterwards, on the main thread, they go into the session and the
            // preset for this palette, pattern and sub-palette is dropped.
            private CompletableSource applyUncheckedColors(final List<YMKPrimitiveData.ColorData> uncheckedColors,
                                             final SkuUnit2.Palette palette,
                                             final SkuUnit2.Pattern2 pattern) {
                if (!CollectionUtils.isEmpty(uncheckedColors)) {
                    updateColorPicker(uncheckedColors);
                    return commitColors()
                            .observeOn(AndroidSchedulers.mainThread())
                            .andThen(Completable.fromRunnable((Runnable) () -> removeUncheckedPreset(uncheckedColors, palette, pattern)));
                }

                return Completable.complete();
            }

            private void removeUncheckedPreset(final List<YMKPrimitiveData.ColorData> uncheckedColors,
                                               final SkuUnit2.Palette palette,
                                               final SkuUnit2.Pattern2 pattern) {
                setColors(uncheckedColors);
                PalettePresetHolder.getInstance().removePalette(palette.getGuid(), pattern.getGuid(),
                        palette.getSubPaletteGuid());
            }

            // Completes when every preset stored for the palette guid and sub-palette has been
            // written back to the data center.
            private CompletableSource restorePresets(final SkuUnit2.Palette palette) {
                return Observable.fromIterable(PalettePresetHolder.getInstance().getPalettes(palette.getGuid(), palette.getSubPaletteGuid()))
                        .flatMapCompletable(preset -> savePresetPalette((PalettePresetHolder.Palette) preset));
            }

            // The preset's major id is the palette id and its minor id the pattern id (see
            // savePreset). Its colors are copied before being restored.
            private CompletableSource savePresetPalette(final PalettePresetHolder.Palette preset) {
                return PanelDataCenter.restorePalette(preset.getMajorId(), preset.getMinorId(),
                        PanelDataCenter.copyColors((Iterable) preset.getColors()));
            }

            private void clearPresets(final SkuUnit2.Palette palette) {
                PalettePresetHolder.getInstance().removePalettes(palette.getGuid(), palette.getSubPaletteGuid());
            }

            // Shows the rollback state beside the current edit so the two can be compared.
            @Override
            public void onCancel() {
                compareHandler.showCompare(colorPicker, createRollbackState(),
                        getMatchingColors(createRollbackState().getHighlight(), createRollbackState().getShading()));
            }

            @Override
            public void onSave() {
                compareHandler.hideCompare(colorPicker);
            }

            // Opens the camera on the current SKU, palette, sub-palette, pattern and subtype, and
            // asks it not to clear the session and buffer. Both adapters must have a selected
            // item, since their first selected items are cast and read.
            @Override
            public void onRelease() {
                final YMKPrimitiveData.ColorDescriptor colorDescriptor =
                        ((FaceContourPaletteAdapter.PaletteItem) paletteAdapter.getFirstSelectedItem()).getPalette().getItem();
                final YMKPrimitiveData.PatternData pattern =
                        ((FaceContourPatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem()).getPattern().getItem();
                final Intent intent = new Intent(getContext(), CameraActivity.class)
                        .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", skuController.getSelectedSku().getSkuGuid())
                        .putExtra("SkuItemGuid", colorDescriptor.getGuid())
                        .putExtra("PatternGuid", pattern.getGuid())
                        .putExtra("PaletteGuid", colorDescriptor.getGuid())
                        .putExtra("subPalette", skuController.getPalette().getSubPaletteGuid())
                        .putExtra("subType", getItemSubType().getKey())
                        .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true);
                startActivity(intent);
            }

            // Pushes picked colors to the perfect style unit when it is active and redraws a
            // modified palette item. It then rewrites the palette descriptor and saves it with the
            // active item's pattern, the session style name and the beauty mode. Without color
            // indexes the picked colors replace the whole list. With indexes, e.g. [0,3] and
            // picked [A,B], colors 0 and 3 of the full list become A and B and the intensities
            // become [A, B] intensities.
            Completable commitColors() {
                if (perfectStyleUnit.isActive()) {
                    List<YMKPrimitiveData.ColorData> newColorList = colorPicker.getSelectedColors();
                    perfectStyleUnit.setSelectedColorIndex(colorPicker.getPaletteIndex());
                    perfectStyleUnit.setColors(newColorList);
                }

                if (paletteAdapter.isItemModified(paletteAdapter.getSelectedPosition())) {
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }

                final List<YMKPrimitiveData.ColorData> newColorList = colorPicker.getSelectedColors();
                final List<Integer> paletteColorIndexes = skuController.getPalette().getColorIndexes();
                final YMKPrimitiveData.ColorDescriptor colorDescriptor = skuController.getPalette().getItem();
                final YMKPrimitiveData.PatternData pattern = PanelDataCenter.getPattern(
                        getActiveSelection().getPatternId());
                if (CollectionUtils.isEmpty(paletteColorIndexes)) {
                    colorDescriptor.setColors(newColorList);
                } else {
                    final List<YMKPrimitiveData.ColorData> subColorList = new ArrayList<>(
                            (Collection) PanelDataCenter.getColors(colorDescriptor));
                    for (int j = 0; j < newColorList.size(); ++j) {
                        subColorList.set(paletteColorIndexes.get(j), newColorList.get(j));
                    }

                    final int colorIndex = colorPicker.getPaletteIndex();
                    subColorList.set(paletteColorIndexes.get(colorIndex), newColorList.get(colorIndex));
                    colorDescriptor.setColors(subColorList);
                    colorDescriptor.setColorIndexes(paletteColorIndexes);
                    // Despite its name this list holds the picked colors' intensities, one per
                    // picked color.
                    final List<Integer> allColorIndexList = new ArrayList<>();
                    for (final YMKPrimitiveData.ColorData colorData : newColorList) {
                        allColorIndexList.add(colorData.getIntensity());
                    }
                    colorDescriptor.setIntensities(allColorIndexList);
                }

                return PanelDataCenter.savePaletteColors(skuController.getPalette().getItem(),
                        pattern, getEditSession().getStyleName(), getBeautyMode());
            }

            // Puts the color at the item's own color index in a copy of its color list and stores
            // the copy on the item.
            private void setItemColor(final MakeupState.HighlightItem item, final YMKPrimitiveData.ColorData color) {
                List<YMKPrimitiveData.ColorData> colors = new ArrayList<>(item.getColors());
                for (int i = 0; i < colors.size(); ++i) {
                    colors.set(item.getColorIndex(), color);
                }
                item.setColors(colors);
            }

            // Copies the edit session and overwrites its colors with the preset stored for the
            // current palette, pattern and sub-palette. A single preset color goes to the item of
            // this panel's subtype (shading for CONTOUR, highlight otherwise). Two or more colors
            // put the first into the highlight and the second into the shading. With no preset the
            // copy is returned unchanged.
            MakeupState createRollbackState() {
                final YMKPrimitiveData.ColorDescriptor apiPalette = skuController.getPalette().getItem();
                final YMKPrimitiveData.PatternData apiPattern = skuController.getPattern().getItem();
                // These calls create any missing highlight or shading item in the session, so the
                // copy below holds both.
                getHighlightSelection();
                getContourSelection();
                final MakeupState rollback = new MakeupState(getEditSession());

                List<YMKPrimitiveData.ColorData> colors = PalettePresetHolder.getInstance().getColors(
                        apiPalette.getGuid(), apiPattern.getGuid(), skuController.getPalette().getSubPaletteGuid());
                if (!CollectionUtils.isEmpty(colors)) {
                    if (colors.size() < 2) {
                        final MakeupState.HighlightItem lastSelectItem = getItemSubType() == ItemSubType.CONTOUR ?
                                rollback.getShading() : rollback.getHighlight();
                        setItemColor(lastSelectItem, colors.get(0));
                        if (getItemSubType() == ItemSubType.HIGHLIGHT) {
                            rollback.setHighlight(lastSelectItem);
                        } else {
                            rollback.setShading(lastSelectItem);
                        }
                    } else {
                        final MakeupState.HighlightItem highlightItem = rollback.getHighlight();
                        final MakeupState.HighlightItem contourItem = rollback.getShading();
                        setItemColor(highlightItem, colors.get(0));
                        setItemColor(contourItem, colors.get(1));
                        rollback.setHighlight(highlightItem);
                        rollback.setShading(contourItem);
                    }
                }

                return rollback;
            }

            // Stores the pre-edit colors once per palette, pattern and sub-palette, and does
            // nothing if no active item or a preset already exists. If a palette-level preset with
            // as many colors as the selection exists, its colors are reused with the current
            // intensities, otherwise the selected colors are stored as they are.
            void savePreset() {
                final MakeupState.HighlightItem lastSelectedItem = getActiveSelection();
                if (lastSelectedItem == null) {
                    return;
                }

                if (!PalettePresetHolder.getInstance().hasPalette(lastSelectedItem.getPaletteId(),
                        lastSelectedItem.getPatternId(), skuController.getPalette().getSubPaletteGuid())) {
                    final PalettePresetHolder.Palette preset = PalettePresetHolder.getInstance().getPalette(
                            lastSelectedItem.getPaletteId(), skuController.getPalette().getSubPaletteGuid());
                    final ImmutableList.Builder<YMKPrimitiveData.ColorData> colorDataBuilder = ImmutableList.builder();
                    if (preset == null || preset.getColors().size() != getSelectedColors().size()) {
                        colorDataBuilder.addAll(getSelectedColors());
                    } else {
                        for (int i = 0; i < preset.getColors().size(); ++i) {
                            final YMKPrimitiveData.ColorData newColorData = new YMKPrimitiveData.ColorData(
                                    (YMKPrimitiveData.ColorData) preset.getColors().get(i));
                            newColorData.setIntensity(getSelectedColors().get(i).getIntensity());
                            colorDataBuilder.add(newColorData);
                        }
                    }

                    final PalettePresetHolder.Palette originPreset = new PalettePresetHolder.Palette.PaletteBuilder()
                            .setMode(getBeautyMode())
                            .setMajorId(lastSelectedItem.getPaletteId())
                            .setMinorId(lastSelectedItem.getPatternId())
                            .setLabel(skuController.getPalette().getSubPaletteGuid())
                            .setColors(colorDataBuilder.build())
                            .build();
                    PalettePresetHolder.getInstance().savePalette(originPreset);
                }
            }
        });

        // The picker edits the intensity of the highlight and contour colors through these two
        // seek bars.
        colorPicker.setSeekBars(highlightSeekBar, contourSeekBar);
        colorPicker.setEditButtonVisible(true);
        updateColorPicker(getSelectedColors());
    }

    private List<YMKPrimitiveData.ColorData> getSelectedColors() {
        return getMatchingColors(getHighlightSelection(), getContourSelection());
    }

    /**
     * When both adapters have a real item selected (position 0 is the None item), it returns the
     * highlight item's current color, then the contour's. Each is added only if its palette and
     * pattern ids match the selected palette and pattern, so a full match gives [highlight,
     * contour] and index-based code depends on that order. Otherwise it returns the active item's
     * whole color list.
     */
    private List<YMKPrimitiveData.ColorData> getMatchingColors(MakeupState.HighlightItem highlight,
                                                               MakeupState.HighlightItem contour) {
        List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();

        if (paletteAdapter.getSelectedPosition() > 0 &&
                patternAdapter.getSelectedPosition() > 0) {
            final SkuUnit2.Palette activePalette =
                    ((FaceContourPaletteAdapter.PaletteItem) paletteAdapter.getFirstSelectedItem()).getPalette();
            final SkuUnit2.Pattern2 activePattern =
                    ((FaceContourPatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem()).getPattern();
            if (!TextUtils.isEmpty(highlight.getPaletteId()) &&
                    !TextUtils.isEmpty(highlight.getPatternId()) &&
                    highlight.getPaletteId().equals(activePalette.getGuid()) &&
                    highlight.getPatternId().equals(activePattern.getGuid())) {
                colors.add(highlight.getColors().get(highlight.getColorIndex()));
            }

            if (!TextUtils.isEmpty(contour.getPaletteId()) &&
                    !TextUtils.isEmpty(contour.getPatternId()) &&
                    contour.getPaletteId().equals(activePalette.getGuid()) &&
                    contour.getPatternId().equals(activePattern.getGuid())) {
                colors.add(contour.getColors().get(contour.getColorIndex()));
            }
        } else {
            colors = getActiveSelection().getColors();
        }

        return colors;
    }

    /**
     * The picker is disabled when there are no colors or the active item belongs to the default
     * SKU. Otherwise it takes the colors, and a palette index beyond them resets to 0; e.g. index
     * 1 with a single color becomes 0.
     */
    private void updateColorPicker(final List<YMKPrimitiveData.ColorData> colors) {
        if (CollectionUtils.isEmpty(colors) ||
                getActiveSelection().getSkuMetadata() == SkuManager2.DEFAULT_SKU) {
            colorPicker.setEnabledState(false);
        } else {
            colorPicker.setColors(colors);
            colorPicker.setEnabledState(true);
            if (colorPicker.getPaletteIndex() >= colors.size()) {
                colorPicker.setPaletteIndex(0);
            }
        }
    }

    /**
     * Returns the intensity of the item's current color, or 50 when the list is empty or the index
     * is -1 or out of range.
     */
    public static int getIntensity(final MakeupState.HighlightItem item,
                                   final List<YMKPrimitiveData.ColorData> listColor) {
        if (!CollectionUtils.isEmpty(listColor)) {
            final int index = item.getColorIndex();
            if (index != -1 && index < listColor.size()) {
                return listColor.get(index).getIntensity();
            }
        }

        return 50;
    }

    /**
     * Both seek bars react only to user drags. They set the intensity of their item's current
     * color, refresh the perfect-style preview when the default SKU is selected, and update the
     * preview.
     */
    private void initSeekBars() {
        // highlight seekbar
        highlightSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onChanged(int progress, boolean fromUser, boolean isTracking) {
                Log.d(TAG, "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser
                        + " isTracking:" + isTracking);
                if (fromUser) {
                    logApplyEvent();
                    final MakeupState.HighlightItem highlightItem = getHighlightSelection();
                    // The list is copied but its ColorData objects are shared, so setIntensity
                    // changes the colors the item already holds.
                    List<YMKPrimitiveData.ColorData> colorValues =
                            new ArrayList<>(highlightItem.getColors());
                    if (!CollectionUtils.isEmpty(colorValues)) {
                        if (highlightItem.getColorIndex() > -1) {
                            colorValues.get(highlightItem.getColorIndex()).setIntensity(progress);
                        }

                        highlightItem.setColors(colorValues);
                    }

                    // if it's default look, we need to update the color preview
                    if (skuController.isDefaultSku()) {
                        perfectStyleUnit.setPreviewColors(getPreviewColors());
                    }
                    // No busy indicator while dragging, and history is saved only when tracking
                    // ends, so a whole drag becomes one undo step.
                    updatePreview(false, !isTracking);
                }
            }
        };
        highlightSeekBar.setTitle(R.string.beautifier_face_highlight);
        highlightSeekBar.setCallback(WorkUnitFactory.forEditView(this)
                .setMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());

        // contour seekbar
        contourSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onChanged(int progress, boolean fromUser, boolean isTracking) {
                Log.d(TAG, "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser
                        + " isTracking:" + isTracking);
                if (fromUser) {
                    logApplyEvent();
                    final MakeupState.HighlightItem contour = getContourSelection();
                    List<YMKPrimitiveData.ColorData> colorValues =
                            new ArrayList<>(contour.getColors());
                    if (!CollectionUtils.isEmpty(colorValues)) {
                        if (contour.getColorIndex() > -1) {
                            colorValues.get(contour.getColorIndex()).setIntensity(progress);
                        }

                        contour.setColors(colorValues);
                    }

                    // if it's default look, we need to update the color preview
                    if (skuController.isDefaultSku()) {
                        perfectStyleUnit.setPreviewColors(getPreviewColors());
                    }
                    updatePreview(false, !isTracking);
                }
            }
        };
        contourSeekBar.setTitle(R.string.beautifier_contour_face);
        contourSeekBar.setCallback(WorkUnitFactory.forEditView(this)
                .setMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
    }

    /**
     * For the default SKU a perfect-style selection counts; otherwise the palette adapter must be
     * past the None item at position 0.
     */
    private boolean hasActivePalette() {
        return skuController.isDefaultSku() ? perfectStyleUnit.hasSelection()
                : paletteAdapter != null && paletteAdapter.getSelectedPosition() > 0;
    }

    /**
     * Moves the seek bars to the stored intensities once a palette is active. The subtype comes
     * from the controller, or from the perfect style unit when the default SKU is selected and it
     * reports one. Both bars update for HIGHLIGHT_CONTOUR only when both items have palettes, and
     * a single-subtype bar updates only when its own item has one.
     */
    private void updateSeekBars() {
        if (!hasActivePalette()) {
            return;
        }

        final MakeupState.HighlightItem highlightMakeupItem = getHighlightSelection();
        final MakeupState.HighlightItem contourMakeupItem = getContourSelection();
        ItemSubType subType = getSubTypeFor(skuController);
        if (skuController.isDefaultSku() && perfectStyleUnit.getSubType() != null) {
            subType = perfectStyleUnit.getSubType();
        }
        if (subType == ItemSubType.HIGHLIGHT_CONTOUR &&
                !TextUtils.isEmpty(highlightMakeupItem.getPaletteId()) &&
                !TextUtils.isEmpty(contourMakeupItem.getPaletteId())) {
            highlightSeekBar.setProgress(getIntensity(highlightMakeupItem, highlightMakeupItem.getColors()));
            contourSeekBar.setProgress(getIntensity(contourMakeupItem, contourMakeupItem.getColors()));
        } else if (subType == ItemSubType.HIGHLIGHT && !TextUtils.isEmpty(highlightMakeupItem.getPaletteId())) {
            highlightSeekBar.setProgress(getIntensity(highlightMakeupItem, highlightMakeupItem.getColors()));
        } else if (subType == ItemSubType.CONTOUR && !TextUtils.isEmpty(contourMakeupItem.getPaletteId())) {
            contourSeekBar.setProgress(getIntensity(contourMakeupItem, contourMakeupItem.getColors()));
        }
    }

    /**
     * The manual edit button is hidden while the SKU menu is shown and shown again when it hides.
     * The hint's brand number follows the SKU.
     */
    @Override
    public void onMenuVisibilityChange(SkuUnit2 sku, int visibility) {
        super.onMenuVisibilityChange(sku, visibility);

        final int vis = (visibility == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE;
        ViewChain.withView(getView(), R.id.editingManualButton).setVisibility(vis);
        featureHint.updateBrandNumber(sku);
    }

    /**
     * Sets up the fading category flipper and the tab unit that calls the two listeners.
     */
    private void initCategoryViews() {
        // init view flipper
        categoryFlipper = findView(R.id.categoryFlipper);
        categoryFlipper.setInAnimation(ViewAnimationUtils.fadeIn());
        categoryFlipper.setOutAnimation(ViewAnimationUtils.fadeOut());

        tabContainer = findView(R.id.tabContainerView);

        featureTabs = new FeatureTabUnit(getView()) {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs() {
                return tabListeners;
            }
        };

        featureTabs.bindClickListeners();
    }

    private void setTabVisibility(final int visibility) {
        tabContainer.setVisibility(visibility);
    }

    /**
     * Wraps the pattern guids stored for the palette in the database as patterns of the selected
     * SKU. When there are none, the controller's own patterns are used.
     */
    private List<SkuUnit2.Pattern2> getPatternsFor(final YMKPrimitiveData.ColorDescriptor colorDescriptor) {
        final List<SkuUnit2.Pattern2> patterns = new ArrayList<>();
        final List<String> patternIds =
                PanelRecordStore.queryPatternGuids(YmkDatabase.getReadableDb(),
                        colorDescriptor.getGuid(), (YMKPrimitiveData.SourceType) null);
        if (!CollectionUtils.isEmpty(patternIds)) {
            for (final String patternId : patternIds) {
                patterns.add(new SkuUnit2.Pattern2(skuController.getSelectedSku(), patternId));
            }
        }

        return patterns.isEmpty() ? skuController.getPatterns() : patterns;
    }

    /**
     * Labels the color tab from the first real items: adapter position 1, since 0 is the None
     * item. When an adapter holds no real item it falls back to the controller's first palette and
     * pattern, or to the NONE data.
     */
    private void updateColorTabLabelWithDefaults() {
        final YMKPrimitiveData.ColorDescriptor colorDescriptor;
        if (paletteAdapter.getItemCount() > 1) {
            colorDescriptor = ((FaceContourPaletteAdapter.PaletteItem) paletteAdapter.getItem(1)).getPalette().getItem();
        } else {
            colorDescriptor = firstItemOr(skuController.getPalettes(), YMKPrimitiveData.ColorDescriptor.NONE);
        }
        final YMKPrimitiveData.PatternData pattern;
        if (patternAdapter.getItemCount() > 1) {
            pattern = ((FaceContourPatternAdapter.PatternItem) patternAdapter.getItem(1)).getPattern().getItem();
        } else {
            // For a non-default SKU the fallback pattern is the first one stored for the chosen
            // palette.
            pattern = skuController.isDefaultSku()
                    ? firstItemOr(skuController.getPatterns(), YMKPrimitiveData.PatternData.NONE)
                    : firstItemOr(getPatternsFor(colorDescriptor), YMKPrimitiveData.PatternData.NONE);
        }

        updateColorTabLabel(pattern, colorDescriptor);
    }

    /**
     * First holder's data, or the default for an empty list.
     */
    private static <V, IH extends SkuUnit2.ItemHolder<V>> V firstItemOr(
            final List<IH> itemList, final V defaultValue) {
        return !itemList.isEmpty() ? itemList.get(0).getData() : defaultValue;
    }

    /**
     * A single-color palette labels the tab by the pattern's first mask: contour for a CONTOUR
     * mask, highlight for any other position including none. A multi-color palette gets the
     * generic color label. The label is set on every TextView directly inside the color tab.
     */
    private void updateColorTabLabel(final YMKPrimitiveData.PatternData pattern,
                                     final YMKPrimitiveData.ColorDescriptor palette) {
        final boolean isSingleColor = palette.getColorCount() == 1;
        final int labelResId;
        if (isSingleColor) {
            final List<YMKPrimitiveData.Mask> masks =
                    PanelDataCenter.getMasks(pattern.getGuid());
            final YMKPrimitiveData.Mask.Position position = !masks.isEmpty() ?
                    masks.get(0).getPosition() : YMKPrimitiveData.Mask.Position.NONE;
            labelResId = position == YMKPrimitiveData.Mask.Position.CONTOUR ?
                    R.string.face_contour_category_contour : R.string.face_contour_category_highlight;
        } else {
            labelResId = R.string.face_contour_category_color;
        }
        final View view = featureTabs.getTabView(colorTabListener);
        if (!(view instanceof ViewGroup)) {
            return;
        }

        final ViewGroup tab = (ViewGroup) view;
        for (int i = 0; i < tab.getChildCount(); i++) {
            final View child = tab.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setText(labelResId);
            }
        }
    }

    /**
     * With the default SKU, the perfect style unit closes its menus and takes the category, and
     * the SKU panel toggles: collapse when expanded, otherwise show the pattern or palette panel.
     * Otherwise the matching SKU panel opens, and the pattern category also binds the hint to the
     * controller. The flipper shows the PATTERN page for the default SKU whatever the category,
     * and then scrolls to the selection.
     */
    private void selectCategory(Category category, boolean fromUser) {
        if (skuController.isDefaultSku()) {
            perfectStyleUnit.closeMenus();
            if (fromUser) {
                perfectStyleUnit.selectCategoryByUser(category);
            } else {
                perfectStyleUnit.selectCategory(category);
            }
            if (category == Category.PATTERN) {
                if (skuController.isExpanded()) {
                    skuController.collapse();
                } else {
                    skuController.showPatternPanel();
                }
            } else {
                if (skuController.isExpanded()) {
                    skuController.collapse();
                } else {
                    skuController.showPalettePanel();
                }
            }
        } else {
            if (category == Category.PATTERN) {
                skuController.showPatternPanel();
                featureHint.bindSku(skuController);
            } else {
                skuController.showPalettePanel();
            }
        }

        // Category ordinals double as flipper child indexes.
        final int ordinal = skuController.isDefaultSku() ? Category.PATTERN.ordinal() : category.ordinal();
        if (categoryFlipper.getDisplayedChild() != ordinal) {
            categoryFlipper.setDisplayedChild(ordinal);
        }
        scrollToCategory(category);
    }

    /**
     * Perfect-style colors are scrolled by the unit itself. Other lists scroll to the first
     * selected position of their adapter, which must be a SelectableAdapter.
     */
    private void scrollToCategory(final Category category) {
        final RecyclerView view = category == Category.PATTERN ? patternRecyclerView : paletteRecyclerView;
        if (view != null) {
            if (skuController.isDefaultSku() && category != Category.PATTERN) {
                perfectStyleUnit.scrollToSelectedPalette();
            } else {
                final SelectableAdapter adapter = (SelectableAdapter) view.getAdapter();
                RecyclerViewScrollUtils.scrollToPosition(view, adapter.getFirstSelectedPosition());
            }
        }
    }

    /**
     * Resets the perfect style unit and wires its callbacks to palette selection, pattern
     * fetching, the seek bars, the picker index and tab visibility.
     */
    private void initPerfectStyleUnit() {
        perfectStyleUnit = new PerfectStyleUnit(this, Preconditions2.checkNotNull(getView()), getItemSubType());
        perfectStyleUnit.reset();
        perfectStyleUnit.setOnStyleListener(new PerfectStyleUnit.OnStyleListener() {
        });
        perfectStyleUnit.setOnColorChangeListener(new PerfectStyleUnit.OnColorChangeListener() {
            // Both branches select the new palette and refetch patterns with BUILD_IMAGE. The hint
            // colors are refreshed only while the selected SKU is not expired.
            @Override
            public void onColorChange(PerfectStyleUnit.ColorMap colorMap, boolean isInternal) {
                Log.d(TAG, "[initPerfectStyleUnit] setOnColorChangeListener, paletteID:" + colorMap.getPalette().getGuid());
                logApplyEvent();

                if (isSelectedSkuExpired()) {
                    setSelectedPalette(colorMap.getPalette());
                    fetchPatterns(InitMode.BUILD_IMAGE, isInternal);
                } else {
                    setSelectedPalette(colorMap.getPalette());
                    fetchPatterns(InitMode.BUILD_IMAGE, isInternal);
                    updateFeatureHintColors();
                }
            }
        });
        perfectStyleUnit.setOnColorIndexChangeListener(new PerfectStyleUnit.OnColorIndexChangeListener() {
            // The picker index changes only when it differs from the new index.
            @Override
            public void onColorIndexChange(int currentIndex) {
                updateSeekBars();
                if (colorPicker.getPaletteIndex() == currentIndex) {
                    return;
                }

                colorPicker.setPaletteIndex(currentIndex);
            }
        });
        perfectStyleUnit.setOnVisibilityChangeListener(new PerfectStyleUnit.OnVisibilityChangeListener() {
            @Override
            public void onVisibilityChange(final int visibility) {
                updateSeekBars();
                // hide the category tabs while the perfect style list is visible
                setTabVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        perfectStyleUnit.setOnPatternListener(new PerfectStyleUnit.OnPatternListener() {
            @Override
            public boolean isPatternSelected() {
                return patternAdapter.hasSelection() && !hasNoPattern();
            }

            // Picks the first real pattern (position 1), stores it on the controller and in the
            // session, and loads its perfect-style colors.
            @Override
            public void onNoPattern() {
                setSelectedPalette(perfectStyleUnit.getColorMap().getPalette());
                patternAdapter.selectSingle(1);
                final SkuUnit2.Pattern2 pattern =
                        ((FaceContourPatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem()).getPattern();
                skuController.setPattern(pattern);
                Log.d(TAG, "onNoPattern patternSavingResult: " + savePattern(pattern).name());
                loadPerfectPattern(skuController.getPattern());
            }

            @Override
            public void onPatternChanged() {
                loadPerfectPattern(skuController.getPattern());
            }
        });
        perfectStyleUnit.setOnNoneSelectedListener(new PerfectStyleUnit.OnNoneSelectedListener() {
            // Moves the pattern list to None, stores that in the session and refreshes the seek
            // bars.
            @Override
            public void onNoneSelected() {
                patternAdapter.selectSingle(0);
                final SkuUnit2.Pattern2 selectedPattern =
                        ((FaceContourPatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem()).getPattern();
                skuController.setPattern(selectedPattern);
                Log.d(TAG, "on Perfect palette none selected patternSavingResult: "
                        + savePattern(selectedPattern).name());
                updateSeekBars();
            }
        });
    }

    /**
     * Seek bar slot 0 is highlight and slot 1 contour. The series listener rebuilds the makeup
     * state for the new SKU and reinitialises items. It applies again only when the active item's
     * palette or pattern differs from the controller's. The SKU change listener does nothing.
     */
    protected SkuUnit2.Builder createSkuController() {
        return new SkuUnit2.Builder(this)
                .setSeriesChangeListener(new SkuUnit2.SeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit2 sku, SkuMetadata selectedSku, boolean fromInternal) {
                        showSkuPanelAlt(sku);
                        featureHint.setPerfectStyleMode(sku.isDefaultSku());

                        // Computed before saveMakeupState, which keeps the items' palette and
                        // pattern ids.
                        final boolean stateChanged = isSelectionChanged(sku);
                        if (restoring) {
                            saveMakeupState(selectedSku);
                            initItems(stateChanged ? InitMode.BUILD_IMAGE :
                                    InitMode.BUILD_IMAGE_NO_APPLY);
                        } else {
                            restoring = true;
                            initItems(InitMode.DONT_SELECT_ITEMS);
                        }
                        colorPicker.setSkuId(selectedSku.getSkuGuid());
                    }
                })
                .setSkuChangeListener(new SkuUnit2.SkuChangeListener() {
                    @Override
                    public void onSkuChanged(SkuUnit2 sku, SkuMetadata selectedSku) {
                    }
                })
                .withSeekBar(0, highlightSeekBar)
                .withSeekBar(1, contourSeekBar)
                .withPerfectStyle()
                .setItemSubTypes(ItemSubType.CONTOUR, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    private void initSkuController() {
        skuController = createSkuController().build();
    }

    /**
     * True only for a mode that both queries recommendations and applies (BUILD_IMAGE), when the
     * detect view has never been shown, the default SKU is selected and the controller has a
     * palette or a pattern.
     */
    private boolean shouldApplyImmediately(final InitMode initMode) {
        return initMode.shouldQueryRecommend() && !taskFlags.detectShown.isOpen() && initMode.shouldApply()
                && skuController.isDefaultSku() && !isSkuEmpty();
    }

    /**
     * Empty ids count as "" so an empty item differs from any non-empty guid.
     */
    private boolean isSelectionChanged(SkuUnit2 sku) {
        final MakeupState.HighlightItem activeLook = getActiveSelection();
        final String currentSkuId = TextUtils.isEmpty(activeLook.getPaletteId()) ? "" :
                activeLook.getPaletteId();
        final String currentPatternId = TextUtils.isEmpty(activeLook.getPatternId()) ? "" :
                activeLook.getPatternId();
        return !currentSkuId.equals(sku.getPalette().getGuid()) ||
                !currentPatternId.equals(sku.getPattern().getGuid());
    }

    private boolean isSkuEmpty() {
        return TextUtils.isEmpty(skuController.getPalette().getGuid()) &&
                TextUtils.isEmpty(skuController.getPattern().getGuid());
    }

    /**
     * Order matters: the pending detect flag is set first, then consumed.
     */
    private void processPendingTasks() {
        applyPendingPreview();
        completePendingTasks();
    }

    /**
     * Same test as shouldApplyImmediately without the mode, used when a pattern is picked by hand.
     */
    private void applyPendingPreview() {
        if (!taskFlags.detectShown.isOpen() && skuController.isDefaultSku() && !isSkuEmpty()) {
            taskFlags.pendingDetect.open();
        }
    }

    /**
     * Consumes pendingDetect once. detectShown latches so the view is never armed again, the
     * detect view appears, the recommend view waits for the next successful preview, and the hint
     * waits for the recommend view when the SKU panel is expanded.
     */
    private void completePendingTasks() {
        if (taskFlags.pendingDetect.isOpen()) {
            taskFlags.pendingDetect.close();
            taskFlags.detectShown.open();
            showDetectView();
            taskFlags.pendingRecommend.open();
            if (skuController.isExpanded()) {
                taskFlags.pendingHint.open();
            }
        }
    }

    /**
     * Sets up the perfect style unit for the default SKU. Expired SKUs load the first controller
     * pattern. Recommend-querying modes load the template's or memo's pattern, and applying modes
     * also select a palette and save its colors. An empty selection clears or refreshes the unit,
     * and setup-by-setting modes mirror the controller's palette and pattern.
     */
    private void setupPalettes(final List<SkuUnit2.Palette> paletteList,
                               final InitMode initMode) {
        perfectStyleUnit.setPalettes(paletteList);
        if (initMode.isSkuExpired() && !CollectionUtils.isEmpty(skuController.getPatterns())) {
            perfectStyleUnit.loadPattern(skuController.getPatterns().get(0));
        }

        // init quick style palette ready
        if (initMode.shouldQueryRecommend()) {
            if (usingTemplate) {
                perfectStyleUnit.loadPattern(skuController.getPattern());
            } else {
                // The first time, the pattern preset is loaded, marked in the memo and pending
                // detect tasks run. Later calls restore the memo's color indexes instead.
                if (!styleMemo.isRestored()) {
                    if (!TextUtils.isEmpty(skuController.getPattern().getGuid())) {
                        perfectStyleUnit.loadPattern(skuController.getPattern());
                        styleMemo.markRestored();
                    }

                    completePendingTasks();
                } else {
                    perfectStyleUnit.setColorIndexes(styleMemo.getColors());
                }
            }

            if (initMode.shouldApply()) {
                if (usingTemplate) {
                    // The 1-based index makes 0 mean not found, so a template palette is selected
                    // only when offered and its pattern exists.
                    final int paletteIndex = indexOfPalette(skuController.getPalette().getGuid());
                    if (paletteIndex > 0 && PanelDataCenter.hasPattern(skuController.getPattern().getGuid())) {
                        perfectStyleUnit.selectPalette(paletteIndex);
                    }
                } else {
                    if (!TextUtils.isEmpty(skuController.getPattern().getGuid())) {
                        perfectStyleUnit.selectDefaultPalette();
                    }
                }

                setSelectedPalette(perfectStyleUnit.getColorMap().getPalette());
                savePalette(perfectStyleUnit.getColorMap().getPalette());
                saveColors(perfectStyleUnit.getColorMap().getColors());

                updateFeatureHintColors();
            }
        }

        // Nothing selected or no controller palette: the unit clears when both items lack palettes
        // and otherwise refreshes from them.
        if (!perfectStyleUnit.isPaletteSelected() || TextUtils.isEmpty(skuController.getPalette().getGuid())) {
            if (TextUtils.isEmpty(getHighlightSelection().getPaletteId()) &&
                    TextUtils.isEmpty(getContourSelection().getPaletteId())) {
                perfectStyleUnit.clearSelection();
            } else {
                perfectStyleUnit.refreshSelection();
            }
            updateFeatureHintColors();
        }

        if (initMode.shouldSetupBySetting() && !TextUtils.isEmpty(skuController.getPalette().getGuid())) {
            if (initMode.isSkuExpired()) {
                perfectStyleUnit.refreshSelection();
            } else {
                perfectStyleUnit.setPalette(skuController.getPalette(), false);
                perfectStyleUnit.setPreviewColors(getPreviewColors());
                perfectStyleUnit.setPattern(skuController.getPattern(), perfectStyleUnit.getColorMap().getColorIndexes());
                updateFeatureHintColors();
            }
        }
    }

    /**
     * Both items on the same palette give the highlight's current color, then the contour's.
     * Otherwise it gives the active item's current color. Each color is added only when its index
     * is inside its list, so the result may be empty.
     */
    private List<YMKPrimitiveData.ColorData> getPreviewColors() {
        final List<YMKPrimitiveData.ColorData> colorDataList = new ArrayList<>();
        if (!TextUtils.isEmpty(getHighlightSelection().getPaletteId()) &&
                !TextUtils.isEmpty(getContourSelection().getPaletteId()) &&
                getHighlightSelection().getPaletteId().equals(getContourSelection().getPaletteId())) {
            if (!CollectionUtils.isEmpty(getHighlightSelection().getColors()) &&
                    getHighlightSelection().getColorIndex() >= 0 &&
                    getHighlightSelection().getColorIndex() < getHighlightSelection().getColors().size()) {
                colorDataList.add(getHighlightSelection().getColors().get(getHighlightSelection().getColorIndex()));
            }

            if (!CollectionUtils.isEmpty(getContourSelection().getColors()) &&
                    getContourSelection().getColorIndex() >= 0 &&
                    getContourSelection().getColorIndex() < getContourSelection().getColors().size()) {
                colorDataList.add(getContourSelection().getColors().get(getContourSelection().getColorIndex()));
            }
        } else {
            if (!CollectionUtils.isEmpty(getActiveSelection().getColors()) &&
                    getActiveSelection().getColorIndex() >= 0 &&
                    getActiveSelection().getColorIndex() < getActiveSelection().getColors().size()) {
                colorDataList.add(getActiveSelection().getColors().get(getActiveSelection().getColorIndex()));
            }
        }

        return colorDataList;
    }

    /**
     * 1-based to line up with adapter positions after the None item: palettes [A,B,C] give 2 for B
     * and 0 for a guid not found.
     */
    private int indexOfPalette(final String paletteId) {
        int index = 1;
        for (final SkuUnit2.Palette palette : skuController.getPalettes()) {
            if (paletteId.equals(palette.getGuid())) {
                return index;
            }

            ++index;
        }
        return 0;
    }

    /**
     * A new adapter per call, since initItems rebuilds it for each SKU. It is bound to the
     * controller's panel and gets one click trigger per view type.
     */
    private void initPaletteAdapter() {
        paletteAdapter = new FaceContourPaletteAdapter(getActivity());
        new SkuUnit(skuController.getPanel())
                .bindPaletteAdapter(paletteAdapter, getItemSubType());
        paletteAdapter.setClickListener(FaceContourPaletteAdapter.ViewType.NONE.ordinal(),
                new SelectableAdapter.Trigger() {
                    @Override
                    public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                        return onNoneTrigger(holder);
                    }
                });

        paletteAdapter.setClickListener(FaceContourPaletteAdapter.ViewType.PALETTE.ordinal(),
                new SelectableAdapter.Trigger() {
                    @Override
                    public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                        return onPaletteTrigger(holder);
                    }
                });

        paletteAdapter.setClickListener(FaceContourPaletteAdapter.ViewType.SUB_PALETTE.ordinal(),
                new SelectableAdapter.Trigger() {
                    @Override
                    public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                        return onSubPaletteTrigger(holder);
                    }
                });
    }

    /**
     * A tap on None clears the selection and refetches patterns only when None is not already
     * selected. Returning true consumes the tap.
     */
    private boolean onNoneTrigger(final SelectableAdapter.SelectableViewHolder holder) {
        if (paletteAdapter.getSelectedPosition() != holder.getAdapterPosition()) {
            notifyApplyEvent();
            clearSelection(true);
        }
        return true;
    }

    /**
     * Selects and refetches only for a new position, but always re-expands the palette.
     */
    private boolean onPaletteTrigger(final SelectableAdapter.SelectableViewHolder holder) {
        if (paletteAdapter.getSelectedPosition() != holder.getAdapterPosition()) {
            notifyApplyEvent();
            selectPalette(holder.getAdapterPosition());
        }
        expandPalette();
        return true;
    }

    private boolean onSubPaletteTrigger(final SelectableAdapter.SelectableViewHolder holder) {
        if (paletteAdapter.getSelectedPosition() != holder.getAdapterPosition()) {
            notifyApplyEvent();
            selectPalette(holder.getAdapterPosition());
        }
        expandPalette();
        return true;
    }

    /**
     * Expands the selected item together with the position where its palette guid sits. When that
     * is the item itself the next one is used, e.g. selection 3 expands [3,4] and scrolls to 4.
     * The largest of the two is scrolled into view, and None or out-of-range selections do
     * nothing.
     */
    private void expandPalette() {
        final int activedPaletteIndex = paletteAdapter.getSelectedPosition();
        if (activedPaletteIndex > 0 && paletteAdapter.getItemCount() > activedPaletteIndex) {
            final List<Integer> multiPaletteIndexList = new ArrayList<>();
            multiPaletteIndexList.add(activedPaletteIndex);
            final PaletteAdapter.ActivatedItem activatedItem =
                    (PaletteAdapter.ActivatedItem) paletteAdapter.getItem(activedPaletteIndex);
            int displayPaletteIndex = paletteAdapter.indexOfPalette(
                    activatedItem.getPalette().getPaletteGuid());
            displayPaletteIndex = displayPaletteIndex == activedPaletteIndex ? activedPaletteIndex + 1 : displayPaletteIndex;
            multiPaletteIndexList.add(displayPaletteIndex);
            paletteAdapter.setExpandedPositions(multiPaletteIndexList);
            final int maxVisibleIndex = Math.max(multiPaletteIndexList.get(0), multiPaletteIndexList.get(1));
            RecyclerViewScrollUtils.scrollToPosition(paletteRecyclerView, maxVisibleIndex);
        }
    }

    /**
     * True for a non-default SKU whose palette list is on None (0) or has no selection (-1).
     */
    private boolean hasNoPalette() {
        return !skuController.isDefaultSku() && paletteAdapter.getSelectedPosition() <= 0;
    }

    private boolean isPerfectNone() {
        return skuController.isDefaultSku() && perfectStyleUnit.isNoneSelected();
    }

    private boolean hasPerfectSelection() {
        return skuController.isDefaultSku() && perfectStyleUnit.hasSelection();
    }

    private boolean lacksPerfectSelection() {
        return skuController.isDefaultSku() && !perfectStyleUnit.hasSelection();
    }

    /**
     * Position 0 is None, -1 no selection.
     */
    private boolean hasNoPattern() {
        return patternAdapter.getSelectedPosition() <= 0;
    }

    /**
     * Clears the controller and writes NONE palette and pattern to both items. Perfect style
     * (default SKU only) and both lists go back to None, both seek bars hide, and the preview
     * re-renders with history. With autoEnhance the patterns are refetched with UPDATE_ITEMS,
     * which selects and applies nothing.
     */
    private void clearSelection(boolean autoEnhance) {
        final SkuUnit2.Palette noColorPalette = SkuUnit2.Palette.NONE;
        final SkuUnit2.Pattern2 noPattern = SkuUnit2.Pattern2.NONE;

        skuController.resetSelection();
        savePaletteForType(noColorPalette, ItemSubType.HIGHLIGHT_CONTOUR);
        savePatternForType(noPattern, ItemSubType.HIGHLIGHT_CONTOUR);

        if (skuController.isDefaultSku()) {
            perfectStyleUnit.clearSelection();
        }

        patternAdapter.selectSingle(0);
        paletteAdapter.selectSingle(0);

        if (autoEnhance) {
            fetchPatterns(InitMode.UPDATE_ITEMS, true);
        }

        highlightSeekBar.setVisibility(View.GONE);
        contourSeekBar.setVisibility(View.GONE);

        updatePreview(true, true);
    }

    /**
     * True when both items have the same non-empty palette id and the same pattern id.
     */
    private boolean isSameSelection() {
        final MakeupState.HighlightItem contourMakeupItem = getContourSelection();
        final MakeupState.HighlightItem highlightMakeupItem = getHighlightSelection();

        return !TextUtils.isEmpty(contourMakeupItem.getPaletteId()) &&
                !TextUtils.isEmpty(highlightMakeupItem.getPaletteId()) &&
                contourMakeupItem.getPaletteId().equals(highlightMakeupItem.getPaletteId()) &&
                contourMakeupItem.getPatternId().equals(highlightMakeupItem.getPatternId());
    }

    /**
     * Selects the palette at the adapter position, stores it on the controller, then refetches
     * patterns with BUILD_IMAGE so the new palette is applied.
     */
    private void selectPalette(final int index) {
        paletteAdapter.selectSingle(index);
        setSelectedPalette(((FaceContourPaletteAdapter.PaletteItem) paletteAdapter.getFirstSelectedItem()).getPalette());
        fetchPatterns(InitMode.BUILD_IMAGE, true);
    }

    /**
     * Marks the controller changed each time a palette is stored.
     */
    private void setSelectedPalette(final SkuUnit2.Palette selectedPalette) {
        skuController.setPalette(selectedPalette);
        skuController.setChanged(true);
    }

    private void bindPatternAdapter() {
        patternRecyclerView.setAdapter(patternAdapter);
    }

    private void initPaletteRecycler() {
        paletteRecyclerView = findView(R.id.paletteRecyclerView);
        paletteRecyclerView.setAdapter(paletteAdapter);
    }

    /**
     * A new adapter per call; PatternFetchCallback rebuilds it for each result. A tap on None
     * clears the selection without refetching. A pattern tap is ignored when the pattern is
     * already selected or there are no palettes. Long click and primary action return false,
     * leaving the event unconsumed.
     */
    private void initPatternAdapter() {
        patternAdapter = new FaceContourPatternAdapter(this, patternRecyclerView);
        patternAdapter.setClickListener(FaceContourPatternAdapter.ViewType.NONE.ordinal(),
                new SelectableAdapter.Trigger() {
                    @Override
                    public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                        if (holder.getAdapterPosition() == patternAdapter.getSelectedPosition()) {
                            return true;
                        }

                        logApplyEvent();
                        clearSelection(false);
                        return true;
                    }
                });
        patternAdapter.setClickListener(FaceContourPatternAdapter.ViewType.PATTERN.ordinal(),
                new SelectableAdapter.Trigger() {
                    @Override
                    public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                        if (holder.getAdapterPosition() == patternAdapter.getSelectedPosition()
                                || paletteAdapter.getItemCount() <= 0) {
                            return true;
                        }

                        logApplyEvent();
                        selectPattern(holder.getAdapterPosition());
                        return true;
                    }
                });
        patternAdapter.setLongClickListener(FaceContourPatternAdapter.ViewType.PATTERN.ordinal(),
                new SelectableAdapter.Trigger() {
                    @Override
                    public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                        return false;
                    }
                });
        patternAdapter.setPrimaryAction(new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(final SelectableAdapter.SelectableViewHolder holder) {
                return false;
            }
        });
    }

    /**
     * Stores the tapped pattern, then makes sure a palette goes with it. With the default SKU the
     * pattern's perfect colors load, and a missing palette gets the default one while pending
     * detect tasks run. A non-default SKU with no palette takes the first real palette and expands
     * it. The default SKU with no perfect selection auto-selects one. Finally the perfect palette
     * and colors are saved and everything is applied.
     */
    private void selectPattern(final int index) {
        patternAdapter.selectSingle(index);
        FaceContourPatternAdapter.PatternItem selectedPatternItem =
                (FaceContourPatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem();
        skuController.setPattern(selectedPatternItem.getPattern());

        if (skuController.isDefaultSku() &&
                !TextUtils.isEmpty(skuController.getPattern().getGuid())) {
            loadPerfectPattern(skuController.getPattern());
        }
        if (skuController.isDefaultSku() &&
                TextUtils.isEmpty(skuController.getPalette().getGuid())) {
            perfectStyleUnit.selectDefaultPalette();
            setSelectedPalette(perfectStyleUnit.getColorMap().getPalette());
            processPendingTasks();
        }
        if (hasNoPalette()) {
            paletteAdapter.selectSingle(1);
            expandPalette();
            setSelectedPalette(((FaceContourPaletteAdapter.PaletteItem) paletteAdapter.getFirstSelectedItem()).getPalette());
        } else if (lacksPerfectSelection()) {
            perfectStyleUnit.autoSelectPalette();
        }

        if (skuController.isDefaultSku() &&
                !TextUtils.isEmpty(skuController.getPattern().getGuid())) {
            setSelectedPalette(perfectStyleUnit.getColorMap().getPalette());
            perfectStyleUnit.notifyPaletteChanged();
            savePalette(perfectStyleUnit.getColorMap().getPalette());
            saveColors(perfectStyleUnit.getColorMap().getColors());
        }
        applyWhenPaletteOrPatternChanged();
    }

    /**
     * The first load takes the pattern's preset colors and marks the memo. Later loads restore the
     * memo's color indexes so earlier choices survive a pattern switch.
     */
    private void loadPerfectPattern(final SkuUnit2.Pattern2 selectedPattern) {
        if (!styleMemo.isRestored()) {
            perfectStyleUnit.loadPattern(selectedPattern);
            styleMemo.markRestored();
        } else {
            perfectStyleUnit.setColorIndexes(styleMemo.getColors());
        }
    }

    /**
     * Labels the color tab from defaults when the controller has neither palette nor pattern,
     * otherwise from its own pattern and palette.
     */
    private void initSelectionState() {
        if (isSkuEmpty()) {
            updateColorTabLabelWithDefaults();
        } else {
            updateColorTabLabel(skuController.getPattern().getItem(), skuController.getPalette().getItem());
        }
    }

    /**
     * Starts the load chain. Pattern-fetching modes set the hint mode, reset perfect style for a
     * non-default SKU and, when asked, return to the pattern tab. The same SKU without
     * FETCH_PALETTE skips the palette fetch. Otherwise the palette adapter is rebuilt,
     * pendingDetect is armed for an immediate apply, and palettes load in the background.
     */
    private void initItems(final InitMode initMode) {
        if (initMode.shouldFetchPattern()) {
            featureHint.setPerfectStyleMode(skuController.isDefaultSku());

            if (!skuController.isDefaultSku()) {
                perfectStyleUnit.reset();
            }

            if (initMode.shouldResetCategory()) { // reset category index to first pos
                featureTabs.selectTab(patternTabListener);
            }
        }

        final SkuMetadata activeSku = skuController.getSelectedSku();
        if (SkuMetadata.isSameSku(currentSku, activeSku) && !initMode.shouldFetchPalette()) {
            postFetchPalettes(initMode);
        } else {
            currentSku = activeSku;
            initPaletteAdapter();
            initPaletteRecycler();

            final boolean doApply = shouldApplyImmediately(initMode);
            if (doApply) { // apply immediately
                taskFlags.pendingDetect.open();
            }

            ObservableAsyncTask<Void, Void, List<SkuUnit2.Palette>> paletteFetcher =
                    new ObservableAsyncTask<Void, Void, List<SkuUnit2.Palette>>() {

                @Override
                protected List<SkuUnit2.Palette> doInBackgroundWork(final Void... params) throws Throwable {
                    List<SkuUnit2.Palette> paletteList = new ArrayList<>();
                    paletteList.addAll(skuController.getPalettes(2));
                    return paletteList;
                }
            };

            // The busy session is opened with 0L when applying immediately and 1500L otherwise,
            // and PaletteFetchCallback closes it when the fetch completes.
            paletteFetcher.executeWith(new PaletteFetchCallback(initMode, openBusySession(doApply ? 0L : 1500L, 0)),
                    new Void[0]);
        }
        markInitStarted();
    }

    private void markInitStarted() {
        initInProgress = true;
    }

    private void markInitFinished() {
        initInProgress = false;
    }

    /**
     * When the current image's state is not initialized, a makeup-only apply without busy
     * indicator runs first and applyMode runs from its cleanup. Otherwise applyMode runs at once.
     */
    private void postFetchPalettes(final InitMode initMode) {
        final long currentImageId = StatusManager.getInstance().getImageId();
        if (!StatusManager.getInstance().getImageState(currentImageId).isInitialized()) {
            Log.d(TAG, "postFetchPalettes initImageBuffer");
            fetchBeautifierInfo(false,
                    new DefaultFutureCallback<BeautifierTaskInfo>() {
                        @Override
                        public void onSuccess(final BeautifierTaskInfo result) {
                            Log.d(TAG, "initImageBuffer succeed");
                        }

                        @Override
                        public void onFailure(final Throwable t) {
                            Log.e(TAG, "initImageBuffer error", t);
                        }

                        @Override
                        public void cleanup() {
                            Log.d(TAG, "initImageBuffer finish");
                            applyMode(initMode);
                        }
                    });
        } else {
            applyMode(initMode);
        }
    }

    /**
     * Applies an empty MakeupState with the makeup task only and attaches the callback to the
     * resulting future.
     */
    private ListenableFuture<BeautifierTaskInfo> fetchBeautifierInfo(
            final boolean showBusy,
            final FutureCallback<BeautifierTaskInfo> callback) {
        final BeautifierTaskInfo taskInfo =
                BeautifierTaskInfo.builder().withMakeup().build();
        return FutureUtils.attach(applyStyle(
                new Stylist.StylistApply.ApplyBuilder(
                        new MakeupState(), taskInfo).withBusyIndicator(showBusy).build()), callback);
    }

    /**
     * Unless the mode skips selection, selects the adapter item of the controller's palette,
     * scrolls to it and expands it. If the palette is absent, the list goes to None when both
     * items are empty, or to -1 when the saved palette is simply not listed. The default SKU sets
     * up perfect style, setup-by-setting modes move the seek bars, and pattern-fetching modes
     * continue the chain; other modes finish here.
     */
    private void applyMode(final InitMode mode) {
        final List<SkuUnit2.Palette> paletteList = skuController.getPalettes();
        final SkuUnit2.Palette palette = skuController.getPalette();
        final int index = paletteAdapter.positionOf(palette);
        if (!mode.shouldSkipPatternPalette()) {
            if (index >= 0) {
                paletteAdapter.selectSingle(index);
                RecyclerViewScrollUtils.scrollToPosition(paletteRecyclerView, index);
                expandPalette();
                setSelectedPalette(((FaceContourPaletteAdapter.PaletteItem) paletteAdapter.getFirstSelectedItem()).getPalette());
            } else {
                if (TextUtils.isEmpty(getHighlightSelection().getPaletteId()) &&
                        TextUtils.isEmpty(getContourSelection().getPaletteId())) { // selection is empty
                    paletteAdapter.selectSingle(0);
                    skuController.setPalette(SkuUnit2.Palette.NONE);
                } else {
                    paletteAdapter.selectSingle(-1);
                }
            }
        }

        if (skuController.isDefaultSku()) { // perfect style
            setupPalettes(paletteList, mode);
        }

        if (mode.shouldSetupBySetting()) {
            updateSeekBars();
        }

        if (mode.shouldFetchPattern()) {
            fetchPatterns(mode, true);
        } else {
            markInitFinished();
        }
    }

    /**
     * Stops once the fragment no longer passes the guard. Patterns load off the main thread: the
     * adapter's list for the controller when no palette is chosen, otherwise the controller's
     * patterns. The busy session is opened with 1500L.
     */
    private void fetchPatterns(final InitMode initMode, final boolean translateSavedPattern) {
        if (!lifecycleGuard.pass()) {
            return;
        }

        ObservableAsyncTask<Void, Void, List<SkuUnit2.Pattern2>> patternFetcher =
                new ObservableAsyncTask<Void, Void, List<SkuUnit2.Pattern2>>() {
                    @Override
                    protected List<SkuUnit2.Pattern2> doInBackgroundWork(final Void... params) throws Throwable {
                        return hasNoPalette() || lacksPerfectSelection() // no selected palette
                                ? paletteAdapter.getPatterns(skuController)
                                : skuController.getPatterns();
                    }
                };

        patternFetcher.executeWith(new PatternFetchCallback(initMode, translateSavedPattern,
                openBusySession(1500L, 0)), new Void[0]);
    }

    /**
     * A palette click in the hint switches to the color tab, unless no tab is selected (-1) or
     * color is already showing.
     */
    private void initFeatureHint() {
        featureHint = new FaceContourControls(this) {
            @Override
            void onPaletteClick() {
                final int index = featureTabs.getSelectedTabIndex();
                if (index == -1) {
                    return;
                }

                final Category category = Category.values()[index];
                if (category != Category.COLOR) {
                    featureTabs.selectTab(colorTabListener);
                }
            }
        };
    }

    private void ensureContourState() {
        final MakeupState currentLook = getEditSession();
        if (currentLook.getShading() == null) {
            currentLook.setShading(new MakeupState.HighlightItem());
        }
    }

    /**
     * Works only while perfect style is active. An empty color map shows the first controller
     * palette's colors, or nothing when there are no palettes.
     */
    private void updateFeatureHintColors() {
        if (perfectStyleUnit.isActive()) {
            if (perfectStyleUnit.getColorMap().getColors().isEmpty()) {
                featureHint.bindPalettes(!skuController.getPalettes().isEmpty() ?
                        skuController.getPalettes().get(0).getColors() :
                        Collections.emptyList());
            } else {
                featureHint.bindPalettes(perfectStyleUnit.getColorMap().getColors());
            }
        }
    }

    /**
     * Saves the chosen palette and pattern into the session and renders them. The palette is the
     * controller's (with color map colors) for the default SKU, or the adapter's selection. The
     * pattern is the adapter's selection. With both set, colors are stored with per-pattern
     * intensities and the label, preview and seek bars refresh. With no palette or perfect None,
     * the label falls back to defaults and both lists redraw.
     */
    private void applyWhenPaletteOrPatternChanged() {
        SkuUnit2.Palette selectedPalette = SkuUnit2.Palette.NONE;
        if (skuController.isDefaultSku()) {
            selectedPalette = skuController.getPalette();
            final SavingResult paletteSavingResult = savePalette(selectedPalette);
            saveColors(perfectStyleUnit.getColorMap().getColors());
            Log.d(TAG, "applyWhenPaletteOrPatternChanged::ConfigErrorCode(palette)=" + paletteSavingResult.name());
        } else if (paletteAdapter.hasSelection()) {
            selectedPalette = ((FaceContourPaletteAdapter.PaletteItem) paletteAdapter.getFirstSelectedItem()).getPalette();
            Log.d(TAG, "applyWhenPaletteOrPatternChanged::ConfigErrorCode(palette)=" +
                    savePalette(selectedPalette).name());
        }

        SkuUnit2.Pattern2 selectedPattern = SkuUnit2.Pattern2.NONE;
        if (patternAdapter.hasSelection()) {
            selectedPattern = ((FaceContourPatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem()).getPattern();
            Log.d(TAG, "applyWhenPaletteOrPatternChanged::ConfigErrorCode(pattern)=" +
                    savePattern(selectedPattern).name());
        }

        if (isSavingValid(selectedPalette, selectedPattern)) {
            final String activePatternId = selectedPattern.getGuid();
            final String activePaletteId = selectedPalette.getGuid();
            // Colorless palettes keep the items' existing colors.
            if (!selectedPalette.isColorless()) {
                final List<YMKPrimitiveData.ColorData> allColors = selectedPalette.getColors();
                // Palettes with color indexes get one color list per sub-palette intensity (see
                // splitColorsByIndex). Others get per-color intensities set in place and are saved
                // as a single list.
                if (!CollectionUtils.isEmpty(selectedPalette.getColorIndexes())) {
                    saveColorLists(splitColorsByIndex(allColors,
                            (List<Integer>) PanelDataCenter.getSubPaletteIntensities(activePatternId, activePaletteId,
                                    selectedPalette.getSubPaletteGuid()).blockingGet(),
                            selectedPalette.getColorIndexes()));
                } else {
                    splitColors(allColors,
                            (List<Integer>) PanelDataCenter.getColorIntensities(activePatternId, activePaletteId).blockingGet());
                    saveColors(allColors);
                }
            }

            if (perfectStyleUnit.isActive()) {
                updateFeatureHintColors();
            }

            updateColorTabLabel(selectedPattern.getItem(), selectedPalette.getItem());
            updatePreview(true, true);
            updateSeekBars();
        } else if (hasNoPalette() || isPerfectNone()) {
            updateColorTabLabelWithDefaults();
            updatePreview(true, true);
            refreshAfterReset();
        }
    }

    /**
     * Compares by identity with the shared NONE instances.
     */
    private boolean isSavingValid(SkuUnit2.Palette palette, SkuUnit2.Pattern2 pattern) {
        return palette != SkuUnit2.Palette.NONE &&
                pattern != SkuUnit2.Pattern2.NONE;
    }

    private void refreshAfterReset() {
        refreshPanel();
        updateSeekBars();
    }

    /** The palette and pattern lists are drawn again from their items. */
    private void refreshPanel() {
        paletteAdapter.notifyDataSetChanged();
        patternAdapter.notifyDataSetChanged();
    }

    /**
     * Refreshes the SKU panel and picker, then applies a copy of the edit session with the contour
     * or highlight effect state for this subtype. saveHistory adds undo and history to the task.
     * On success the recommend view may follow.
     */
    private void updatePreview(final boolean showBusy, final boolean saveHistory) {
        showSkuPanelAlt(skuController);
        updateColorPicker(getSelectedColors());

        final BeautifierTaskInfo taskInfo = saveHistory ?
                BeautifierTaskInfo.builder().withUndo().withMakeup().withHistory().build() :
                BeautifierTaskInfo.builder().withMakeup().build();
        FutureUtils.attach(applyStyle(
                new Stylist.StylistApply.ApplyBuilder(new MakeupState(getEditSession()), taskInfo)
                        .withState(getItemSubType() == ItemSubType.CONTOUR ?
                                Stylist.getInstance().contourEffect : Stylist.getInstance().highlightEffect)
                        .withBusyIndicator(showBusy).build()),
                new DefaultFutureCallback<BeautifierTaskInfo>() {
                    @Override
                    public void onSuccess(final BeautifierTaskInfo result) {
                        showDetectViewIfNeeded();
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        Log.e(TAG, "updatePreview", t);
                    }
                });
    }

    /**
     * Consumes pendingRecommend once. The task polls every 100 ms while the detect view is
     * visible, then shows the recommend view, and stops if the fragment no longer passes its
     * filter.
     */
    private void showDetectViewIfNeeded() {
        if (taskFlags.pendingRecommend.isOpen()) {
            taskFlags.pendingRecommend.close();
            Runnable showRecommendTask = new Runnable() {
                final View detectView = FaceContourPanel.this.findView(R.id.faceContourDetectView);

                @Override
                public void run() {
                    if (!HangupFilters.forFragment(FaceContourPanel.this).pass()) {
                        return;
                    }

                    // wait until the detect view is gone
                    if (detectView.getVisibility() == View.VISIBLE) {
                        Globals.postDelayed(this, 100L);
                    } else {
                        FaceContourPanel.this.showRecommendView();
                    }
                }
            };

            showRecommendTask.run();
        }
    }

    /**
     * Fades the recommend view in over 150 ms, fades it out 3000 ms later and then offers the
     * hint.
     */
    private void showRecommendView() {
        final View recommendView = findView(R.id.faceContourRecommendView);
        recommendView.setVisibility(View.VISIBLE);
        recommendView.startAnimation(ViewAnimationUtils.fadeIn(150L));
        Globals.postDelayed(new Runnable() {
            @Override
            public void run() {
                recommendView.startAnimation(ViewAnimationUtils.fadeOut(150L));
                recommendView.setVisibility(View.INVISIBLE);

                showHintIfNeeded();
            }
        }, 3000L);
    }

    /**
     * Consumes pendingHint once and shows the hint shimmer.
     */
    private void showHintIfNeeded() {
        if (taskFlags.pendingHint.isOpen()) {
            taskFlags.pendingHint.close();

            featureHint.showShimmer();
        }
    }

    /**
     * Sets intensities on the passed colors in place: color i gets intensities[i], or 50 when
     * there are fewer intensities. For example, three colors with [70,40] become 70, 40, 50. The
     * returned list holds allColors itself once per color.
     */
    public static List<List<YMKPrimitiveData.ColorData>> splitColors(
            final List<YMKPrimitiveData.ColorData> allColors,
            final List<Integer> intensities) {
        List<List<YMKPrimitiveData.ColorData>> dataList = new ArrayList<>();
        for (int i = 0; i < allColors.size(); ++i) {
            int value = i < intensities.size() ? intensities.get(i) : 50;
            allColors.get(i).setIntensity(value);
            dataList.add(allColors);
        }
        return dataList;
    }

    /**
     * Builds one full copy of the colors per intensity. In copy i only the color at
     * colorIndexes[i] gets intensities[i] and the rest get 50. For example, [A,B,C], intensities
     * [80,60] and indexes [0,2] give [[A80,B50,C50],[A50,B50,C60]]. colorIndexes needs at least as
     * many entries as intensities.
     */
    public static List<List<YMKPrimitiveData.ColorData>> splitColorsByIndex(
            final List<YMKPrimitiveData.ColorData> allColors,
            final List<Integer> intensities,
            final List<Integer> colorIndexes) {
        List<List<YMKPrimitiveData.ColorData>> dataList = new ArrayList<>();
        for (int i = 0; i < intensities.size(); ++i) {
            final int colorIndex = colorIndexes.get(i);
            List<YMKPrimitiveData.ColorData> tempList = new ArrayList<>();
            for (int j = 0; j < allColors.size(); ++j) {
                final YMKPrimitiveData.ColorData data = new YMKPrimitiveData.ColorData(allColors.get(j));
                data.setIntensity(colorIndex == j ? intensities.get(i) : 50);
                tempList.add(data);
            }
            dataList.add(tempList);
        }
        return dataList;
    }

    private SavingResult savePalette(final SkuUnit2.Palette palette) {
        return savePaletteForType(palette, getSubTypeFor(skuController));
    }

    /**
     * Returns UNCHANGED when both items already carry the palette guid. Otherwise the items are
     * rebuilt for the selected SKU and the guid is written to the contour, the highlight, or both
     * for HIGHLIGHT_CONTOUR and any other subtype.
     */
    private SavingResult savePaletteForType(
            final SkuUnit2.Palette palette, final ItemSubType subType) {
        MakeupState.MakeupItem contourMakeupItem = getContourSelection();
        MakeupState.MakeupItem highlightMakeupItem = getHighlightSelection();
        if (palette.getGuid().equals(contourMakeupItem.getPaletteId()) &&
                palette.getGuid().equals(highlightMakeupItem.getPaletteId())) {
            return SavingResult.UNCHANGED;
        }

        // saveMakeupState swaps in new item objects, so they are read again or the id would land
        // on discarded items.
        if (saveMakeupState(skuController.getSelectedSku()).isSuccess()) {
            contourMakeupItem = getContourSelection();
            highlightMakeupItem = getHighlightSelection();
        }

        switch (subType) {
            case CONTOUR:
                contourMakeupItem.setPaletteId(palette.getGuid());
                break;
            case HIGHLIGHT:
                highlightMakeupItem.setPaletteId(palette.getGuid());
                break;
            case HIGHLIGHT_CONTOUR:
            default:
                highlightMakeupItem.setPaletteId(palette.getGuid());
                contourMakeupItem.setPaletteId(palette.getGuid());
                break;
        }
        return SavingResult.MODIFIED;
    }

    private SavingResult savePattern(final SkuUnit2.Pattern2 pattern) {
        return savePatternForType(pattern, getSubTypeFor(skuController));
    }

    /**
     * Same rules as savePaletteForType, applied to the pattern guid.
     */
    private SavingResult savePatternForType(
            final SkuUnit2.Pattern2 pattern, final ItemSubType subType) {
        MakeupState.MakeupItem contourMakeupItem = getContourSelection();
        MakeupState.MakeupItem highlightMakeupItem = getHighlightSelection();
        if (pattern.getGuid().equals(contourMakeupItem.getPatternId()) &&
                pattern.getGuid().equals(highlightMakeupItem.getPatternId())) {
            return SavingResult.UNCHANGED;
        }

        if (saveMakeupState(skuController.getSelectedSku()).isSuccess()) {
            contourMakeupItem = getContourSelection();
            highlightMakeupItem = getHighlightSelection();
        }

        switch (subType) {
            case CONTOUR:
                contourMakeupItem.setPatternId(pattern.getGuid());
                break;
            case HIGHLIGHT:
                highlightMakeupItem.setPatternId(pattern.getGuid());
                break;
            case HIGHLIGHT_CONTOUR:
            default:
                highlightMakeupItem.setPatternId(pattern.getGuid());
                contourMakeupItem.setPatternId(pattern.getGuid());
                break;
        }
        return SavingResult.MODIFIED;
    }

    /**
     * Single-subtype palettes store the first list. HIGHLIGHT_CONTOUR stores list 0 on the
     * highlight and list 1 on the contour only when exactly two lists are given, and any other
     * size is ignored.
     */
    private void saveColorLists(List<List<YMKPrimitiveData.ColorData>> newColorList) {
        final SkuMetadata sku = skuController.getSelectedSku();
        saveMakeupState(sku);
        final ItemSubType subType = getSubTypeFor(skuController);
        switch (subType) {
            case CONTOUR:
                getContourSelection().setColors(newColorList.get(0));
                break;
            case HIGHLIGHT:
                getHighlightSelection().setColors(newColorList.get(0));
                break;
            case HIGHLIGHT_CONTOUR:
                if (newColorList.size() == 2) {
                    getHighlightSelection().setColors(newColorList.get(0));
                    getContourSelection().setColors(newColorList.get(1));
                }
                break;
            default:
                break;
        }
    }

    /**
     * The colors are copied once. For HIGHLIGHT_CONTOUR both items share that same copy.
     */
    private void saveColors(final List<YMKPrimitiveData.ColorData> newColorList) {
        List<YMKPrimitiveData.ColorData> colors = new ArrayList<>(newColorList);
        final SkuMetadata sku = skuController.getSelectedSku();
        saveMakeupState(sku);
        final MakeupState.HighlightItem contourItem = getContourSelection();
        final MakeupState.HighlightItem highlightItem = getHighlightSelection();
        final ItemSubType subType = getSubTypeFor(skuController);
        switch (subType) {
            case CONTOUR:
                contourItem.setColors(colors);
                break;
            case HIGHLIGHT:
                highlightItem.setColors(colors);
                break;
            case HIGHLIGHT_CONTOUR:
            default:
                highlightItem.setColors(colors);
                contourItem.setColors(colors);
                break;
        }
    }

    /**
     * Rebuilds the items for the subtype with the given SKU, keeping their pattern, palette,
     * colors, strength and intensity, and puts them into the session. The subtype is the panel's
     * own while the controller has no palette. With indexes [4,7] the highlight gets 0 and 4 as
     * its last two arguments and the contour 1 and 7. An empty list gives 0/0 and 1/1, and a
     * single index under HIGHLIGHT_CONTOUR returns UNCHANGED.
     */
    private SavingResult saveMakeupState(SkuMetadata sku) {
        MakeupState.HighlightItem contourItem = getContourSelection();
        MakeupState.HighlightItem highlightItem = getHighlightSelection();

        ItemSubType subType = skuController.getPalette() == SkuUnit2.Palette.NONE ?
                getItemSubType() :
                getSubTypeFor(skuController);

        final List<Integer> paletteIndex = skuController.getPalette().getColorIndexes();

        switch (subType) {
            case CONTOUR:
                contourItem = new MakeupState.HighlightItem(sku,
                        contourItem.getPatternId(),
                        contourItem.getPaletteId(),
                        contourItem.getColors(),
                        contourItem.getStrength(),
                        contourItem.getIntensity(),
                        0,
                        CollectionUtils.isEmpty(paletteIndex) ? 0 : paletteIndex.get(0));
                getEditSession().setShading(contourItem);
                break;
            case HIGHLIGHT:
                highlightItem = new MakeupState.HighlightItem(sku,
                        highlightItem.getPatternId(),
                        highlightItem.getPaletteId(),
                        highlightItem.getColors(),
                        highlightItem.getStrength(),
                        highlightItem.getIntensity(),
                        0,
                        CollectionUtils.isEmpty(paletteIndex) ? 0 : paletteIndex.get(0));
                getEditSession().setHighlight(highlightItem);
                break;
            case HIGHLIGHT_CONTOUR:
                if (CollectionUtils.isEmpty(paletteIndex) || paletteIndex.size() >= 2) {
                    highlightItem = new MakeupState.HighlightItem(sku, highlightItem.getPatternId(),
                            highlightItem.getPaletteId(), highlightItem.getColors(), highlightItem.getStrength(),
                            highlightItem.getIntensity(),
                            0, CollectionUtils.isEmpty(paletteIndex) ? 0 : paletteIndex.get(0));
                    contourItem = new MakeupState.HighlightItem(sku, contourItem.getPatternId(),
                            contourItem.getPaletteId(), contourItem.getColors(), contourItem.getStrength(),
                            contourItem.getIntensity(),
                            1, CollectionUtils.isEmpty(paletteIndex) ? 1 : paletteIndex.get(1));
                    getEditSession().setShading(contourItem);
                    getEditSession().setHighlight(highlightItem);
                } else {
                    Log.e(TAG, "saveMakeupState paletteColorIndexes size is wrong");
                    return SavingResult.UNCHANGED;
                }
                break;
            default:
                break;
        }

        return SavingResult.MODIFIED;
    }

    /**
     * isSuccess is true only for MODIFIED.
     */
    private enum SavingResult {
        UNCHANGED(false),
        MODIFIED(true);

        SavingResult(final boolean op) {
            success = op;
        }

        public boolean isSuccess() {
            return success;
        }

        private final boolean success;
    }

    /**
     * Loads the pattern's masks (blocking) and maps the first mask's position to HIGHLIGHT or
     * CONTOUR. No masks or position NONE gives HIGHLIGHT_CONTOUR.
     */
    public static ItemSubType getSubTypeForPattern(final String defaultDbPatternId) {
        ItemSubType subType = ItemSubType.HIGHLIGHT_CONTOUR;
        final List<YMKPrimitiveData.Mask> masks =
                (List<YMKPrimitiveData.Mask>) PanelDataCenter.loadMasks(defaultDbPatternId).blockingGet();
        final YMKPrimitiveData.Mask.Position position = !masks.isEmpty() ?
                masks.get(0).getPosition() : YMKPrimitiveData.Mask.Position.NONE;
        switch (position) {
            case HIGHLIGHT:
                subType = ItemSubType.HIGHLIGHT;
                break;
            case CONTOUR:
                subType = ItemSubType.CONTOUR;
                break;
            case NONE:
            default:
                break;
        }
        return subType;
    }

    /**
     * A palette with exactly one color index, or fewer than two display colors, takes its subtype
     * from the pattern's masks. Otherwise it is HIGHLIGHT_CONTOUR; e.g. indexes [2] defer to the
     * pattern, while no indexes and three colors give HIGHLIGHT_CONTOUR.
     */
    public static ItemSubType getSubTypeFor(SkuUnit2 skuController) {
        ItemSubType subType = ItemSubType.HIGHLIGHT_CONTOUR;
        final List<Integer> paletteIndex = skuController.getPalette().getColorIndexes();
        final int paletteDisplayCount = skuController.getPalette().getItem().getColorCount();
        if ((!CollectionUtils.isEmpty(paletteIndex) && paletteIndex.size() < 2) ||
                paletteDisplayCount < 2) {
            return getSubTypeForPattern(skuController.getPattern().getGuid());
        }

        return subType;
    }

    /**
     * CONTOUR uses the shading item, any other subtype the highlight item.
     */
    private MakeupState.HighlightItem getActiveSelection() {
        return getItemSubType() == ItemSubType.CONTOUR ? getContourSelection() :
                getHighlightSelection();
    }

    /**
     * Creates and stores an empty shading item when the session has none, so callers never get
     * null.
     */
    private MakeupState.HighlightItem getContourSelection() {
        final MakeupState currentLook = getEditSession();
        MakeupState.HighlightItem contourItem = currentLook.getShading();
        if (contourItem == null) {
            contourItem = new MakeupState.HighlightItem();
            currentLook.setShading(contourItem);
        }

        return contourItem;
    }

    /**
     * Creates and stores an empty highlight item when the session has none.
     */
    private MakeupState.HighlightItem getHighlightSelection() {
        final MakeupState currentLook = getEditSession();
        MakeupState.HighlightItem highlightItem = currentLook.getHighlight();
        if (highlightItem == null) {
            highlightItem = new MakeupState.HighlightItem();
            currentLook.setHighlight(highlightItem);
        }

        return highlightItem;
    }

    /**
     * Shown only while both fragment and activity pass their filters. It fades in over 150 ms and
     * out after 1500 ms.
     */
    private void showDetectView() {
        final HangupFilter firstDetectFilter = HangupFilters.allOf(
                HangupFilters.forFragment(this), HangupFilters.forActivity(getActivity())
        );

        if (!firstDetectFilter.pass()) {
            return;
        }

        final View detectView = findView(R.id.faceContourDetectView);
        detectView.setVisibility(View.VISIBLE);
        detectView.startAnimation(ViewAnimationUtils.fadeIn(150L));
        Globals.postDelayed(new Runnable() {
            @Override
            public void run() {
                detectView.startAnimation(ViewAnimationUtils.fadeOut(150L));
                detectView.setVisibility(View.INVISIBLE);
            }
        }, 1500L);
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuPanelListener;
    }

    /**
     * The primary SKU panel is this panel's skuController. Closing it sends the face contour
     * pattern page view.
     */
    private final SkuPanel.SkuEventListener skuPanelListener = new DualSkuPanel() {
        @Override
        public SkuUnit2 getPrimarySkuPanel() {
            return skuController;
        }

        @Override
        public void onClose() {
            new FeatureRoomPageView(YMKFeatures.EventFeature.FaceContourPattern).send();
        }
    };

    private static void notifyApplyEvent() {
        YMKApplyBaseEvent.beginSession();
    }

    /**
     * Kept in the activity's panel states across panel instances. detectShown only ever opens, so
     * the detect view is shown once per flags instance. Each gate is opened to queue a step and
     * closed when that step runs.
     */
    private static final class TaskFlags implements EditViewActivity.PanelState {
        final Latch detectShown = new Latch();
        final Gate pendingDetect = new Gate();
        final Gate pendingRecommend = new Gate();
        final Gate pendingHint = new Gate();

        static final class Latch {
            private boolean opened;

            boolean isOpen() {
                return opened;
            }

            void open() {
                opened = true;
            }
        }

        static final class Gate {
            private boolean opened;

            void open() {
                opened = true;
            }

            boolean isOpen() {
                return opened;
            }

            void close() {
                opened = false;
            }
        }
    }

    /**
     * Ordinals are also tab indexes and flipper child indexes.
     */
    enum Category {
        PATTERN,
        COLOR
    }

    /**
     * Each mode is a set of flags that initItems, applyMode, setupPalettes and
     * PatternFetchCallback check. Only BUILD_IMAGE both queries recommendations and applies.
     */
    private enum InitMode {
        BUILD_IMAGE(Flag.FETCH_PATTERN, Flag.DO_APPLY, Flag.QUERY_RECOMMEND_PALETTES, Flag.RESET_CATEGORY),
        BUILD_IMAGE_NO_APPLY(Flag.FETCH_PATTERN, Flag.QUERY_RECOMMEND_PALETTES, Flag.RESET_CATEGORY),
        /**
         * The only mode with FETCH_PALETTE: palettes reload even for the same SKU and applyMode
         * then finishes without fetching patterns.
         */
        SAVE_CUSTOM_PALETTE(Flag.FETCH_PALETTE),

        HISTORY_CHANGE(Flag.FETCH_PATTERN, Flag.SETUP_BY_SETTING),
        RESTORE(Flag.FETCH_PATTERN, Flag.SETUP_BY_SETTING, Flag.QUERY_RECOMMEND_PALETTES, Flag.RESET_CATEGORY),
        RESTORE_SKU_EXPIRED(Flag.FETCH_PATTERN, Flag.SETUP_BY_SETTING, Flag.RESET_CATEGORY, Flag.SKU_EXPIRED),
        DONT_SELECT_ITEMS(Flag.FETCH_PATTERN, Flag.QUERY_RECOMMEND_PALETTES, Flag.RESET_CATEGORY, Flag.DONT_SELECT_PATTERN_PALETTE),
        /**
         * No flags: used by clearSelection, so the pattern list reloads without selecting or
         * applying.
         */
        UPDATE_ITEMS;

        public final boolean shouldApply() {
            return flags.contains(Flag.DO_APPLY);
        }

        public final boolean shouldQueryRecommend() {
            return flags.contains(Flag.QUERY_RECOMMEND_PALETTES);
        }

        public final boolean shouldResetCategory() {
            return flags.contains(Flag.RESET_CATEGORY);
        }

        public final boolean isSkuExpired() {
            return flags.contains(Flag.SKU_EXPIRED);
        }

        public final boolean shouldFetchPalette() {
            return flags.contains(Flag.FETCH_PALETTE);
        }

        public final boolean shouldFetchPattern() {
            return flags.contains(Flag.FETCH_PATTERN);
        }

        public final boolean shouldSkipPatternPalette() {
            return flags.contains(Flag.DONT_SELECT_PATTERN_PALETTE);
        }

        public final boolean shouldSetupBySetting() {
            return flags.contains(Flag.SETUP_BY_SETTING);
        }

        /**
         * EnumSet.of needs at least one flag, so the flagless mode uses this constructor.
         */
        InitMode() {
            flags = EnumSet.noneOf(Flag.class);
        }

        InitMode(Flag flag, Flag... others) {
            flags = EnumSet.of(flag, others);
        }

        private final Set<Flag> flags;

        private enum Flag {
            FETCH_PALETTE,
            FETCH_PATTERN,
            DO_APPLY,
            SETUP_BY_SETTING,
            QUERY_RECOMMEND_PALETTES,
            RESET_CATEGORY,
            SKU_EXPIRED,
            DONT_SELECT_PATTERN_PALETTE
        }
    }

    /**
     * Memo of perfect-style color indexes per color type for one image, plus whether a preset was
     * loaded. Both keys are always present, and lists are copied in and out so callers cannot
     * change the stored ones.
     */
    public static final class PaletteColorState {
        private final Map<PerfectStyleUnit.ContourColorType, List<Integer>> colorIndexes;
        private boolean restored;

        /**
         * A missing or null entry becomes an empty list; present lists are copied.
         */
        static Map<PerfectStyleUnit.ContourColorType, List<Integer>>
        copyColors(final Map<PerfectStyleUnit.ContourColorType, List<Integer>> srcColors) {
            final Map<PerfectStyleUnit.ContourColorType, List<Integer>> colors =
                    new EnumMap<>(PerfectStyleUnit.ContourColorType.class);
            final List<Integer> highlightColors =
                    srcColors.get(PerfectStyleUnit.ContourColorType.HIGHLIGHT);
            final List<Integer> contourColors =
                    srcColors.get(PerfectStyleUnit.ContourColorType.CONTOUR);
            colors.put(PerfectStyleUnit.ContourColorType.HIGHLIGHT,
                    highlightColors == null ? Collections.<Integer>emptyList() :
                            new ArrayList<>(highlightColors));
            colors.put(PerfectStyleUnit.ContourColorType.CONTOUR,
                    contourColors == null ? Collections.<Integer>emptyList() :
                            new ArrayList<>(contourColors));
            return colors;
        }

        public PaletteColorState() {
            colorIndexes = new EnumMap<>(PerfectStyleUnit.ContourColorType.class);

            colorIndexes.put(PerfectStyleUnit.ContourColorType.HIGHLIGHT, Collections.<Integer>emptyList());
            colorIndexes.put(PerfectStyleUnit.ContourColorType.CONTOUR, Collections.<Integer>emptyList());
        }

        void setColors(final Map<PerfectStyleUnit.ContourColorType, List<Integer>> colors) {
            colorIndexes.clear();
            colorIndexes.putAll(copyColors(colors));
        }

        Map<PerfectStyleUnit.ContourColorType, List<Integer>> getColors() {
            return copyColors(colorIndexes);
        }

        private boolean isRestored() {
            return restored;
        }

        private void markRestored() {
            restored = true;
        }
    }

    /**
     * Closes the busy session when the fetch completes.
     */
    private abstract static class FetchCallback<Result> extends ObservableAsyncTask.EmptyCallback<Result> {
        FetchCallback(final InitMode mode, final BusySession closer) {
            this.mode = mode;
            this.indicator = closer;
        }

        @Override
        public final void onComplete(ObservableAsyncTask<?, ?, Result> holder, Result result) {
            indicator.close();
        }

        final InitMode mode;
        private final BusySession indicator;
    }

    private class PaletteFetchCallback extends FetchCallback<List<SkuUnit2.Palette>> {
        PaletteFetchCallback(final InitMode mode, final BusySession closer) {
            super(mode, closer);
        }

        /**
         * An empty or null result ends the init, otherwise the palettes go to the adapter and the
         * chain continues. Errors are only logged, which leaves the init unfinished.
         */
        @Override
        public void onSuccess(ObservableAsyncTask<?, ?, List<SkuUnit2.Palette>> holder, List<SkuUnit2.Palette> result) {
            if (result == null || result.isEmpty()) {
                markInitFinished();
                return;
            }

            paletteAdapter.setPalettes(result);
            postFetchPalettes(mode);
        }

        @Override
        public void onError(ObservableAsyncTask<?, ?, List<SkuUnit2.Palette>> holder, Throwable t) throws Throwable {
            Log.e(TAG, "PaletteFetchCallback", t);
        }
    }

    /**
     * The apply flag lets the pattern result also update the perfect style unit for the default
     * SKU.
     */
    private class PatternFetchCallback extends FetchCallback<List<SkuUnit2.Pattern2>> {

        public PatternFetchCallback(final InitMode mode, final boolean translateSavedPattern,
                                    final BusySession closer) {
            super(mode, closer);
            apply = translateSavedPattern;
        }

        /**
         * The pattern adapter is rebuilt before the empty check, so old patterns disappear even
         * when none arrive. applyPatternList runs on the main thread once the adapter has taken
         * the list.
         */
        @Override
        public void onSuccess(ObservableAsyncTask<?, ?, List<SkuUnit2.Pattern2>> holder, List<SkuUnit2.Pattern2> result) {
            if (!lifecycleGuard.pass()) {
                return;
            }

            refreshPanels();
            if (result == null || result.isEmpty()) {
                markInitFinished();
                return;
            }

            patternAdapter.setPatterns(result)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(RxConsumers.of(patternResult -> applyPatternList(result)));
        }

        /**
         * The target pattern is the controller's when applying, otherwise the active item's. A
         * selection is made only outside DONT_SELECT_ITEMS and when a palette position (None
         * included) or a perfect selection exists. A found pattern is selected and scrolled to.
         * Otherwise None is selected and stored on the controller. The chain then applies,
         * relabels the color tab, or resets to defaults, and finishes.
         */
        private void applyPatternList(List<SkuUnit2.Pattern2> patternResult) throws Exception {
            String selectedPatternFid;
            if (mode.shouldApply()) {
                if (usingTemplate) {
                    selectedPatternFid = skuController.getPattern().getGuid();
                } else {
                    selectedPatternFid = skuController.getPattern().getGuid();
                }
            } else {
                selectedPatternFid = getActiveSelection().getPatternId();
            }

            final int patternIndex = patternAdapter.indexOfSku(selectedPatternFid);

            final boolean canApplyPattern =
                    !mode.shouldSkipPatternPalette() && (paletteAdapter.getSelectedPosition() >= 0 || hasPerfectSelection());
            if (canApplyPattern) {
                final SkuUnit2.Pattern2 activePattern;
                if (!hasNoPalette() && !isPerfectNone() && patternIndex >= 0) {
                    patternAdapter.selectSingle(patternIndex);
                    activePattern = ((FaceContourPatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem()).getPattern();
                    RecyclerViewScrollUtils.scrollToPosition(patternRecyclerView, patternIndex);
                } else {
                    patternAdapter.selectSingle(0);
                    skuController.setPattern(
                            ((FaceContourPatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem()).getPattern());
                    activePattern = skuController.getPattern();
                }

                if (skuController.isDefaultSku() && apply) {
                    // Setup-by-setting modes keep the current perfect-style color indexes, other
                    // modes pass null.
                    final List<Integer> activeIndices = mode.shouldSetupBySetting() ?
                            perfectStyleUnit.getColorMap().getColorIndexes() : null;
                    perfectStyleUnit.setPattern(activePattern, activeIndices);
                    perfectStyleUnit.loadPattern(skuController.getPattern());
                    perfectStyleUnit.notifyPaletteChanged();
                }
            }

            if (mode.shouldApply()) {
                applyWhenPaletteOrPatternChanged();
            } else if (!hasNoPalette() && !isPerfectNone()) {
                updateColorTabLabel(skuController.getPattern().getItem(), skuController.getPalette().getItem());
            } else {
                updateColorTabLabelWithDefaults();
                refreshAfterReset();
            }

            markInitFinished();
        }

        private void refreshPanels() {
            initPatternAdapter();
            bindPatternAdapter();
        }

        @Override
        public void onError(ObservableAsyncTask<?, ?, List<SkuUnit2.Pattern2>> holder, Throwable t) throws Throwable {
            Log.e(TAG, "PatternFetchCallback", t);
        }

        private final boolean apply;
    }
}
