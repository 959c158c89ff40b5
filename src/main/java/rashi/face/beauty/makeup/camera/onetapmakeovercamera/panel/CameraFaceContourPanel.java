/*
 * Provides the camera face contour panel, where the user picks a palette and a pattern, and turns
 * that choice into a MakeupConfig with separate highlight and contour item settings. The config is
 * merged with the current config stored under FACE_CONTOUR in BeautyRegistry, saved through
 * PanelDataCenter and applied through the camera's effect controller. Two seek bars change the
 * stored colour intensities through the static applyProgressToCamera. A colour picker controller
 * keeps presets in PalettePresetHolder and ColorCache across show, cancel, save and apply. The
 * seriesChanged and unavailable flags are raised by the series listener and by indexOfPalette, and
 * initUiAfterSkuUnitReady clears them. onActivityCreated must build the seek bars before the
 * colour picker, because the picker is handed both bars.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.base.Preconditions2;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.PfCommon;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.makeupcam.camera.MakeupConfig;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.EventHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMK1To1TryoutEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKApplyBaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKFeatureCloseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKTryoutEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SupportedMode;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.MakeupTemplate;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SkuDownloader;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraPageView;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorCache;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerController;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.PalettePresetHolder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.facecontour.FaceContourPanel;

/**
 * Adds highlight and contour seek bars, a colour picker and rules for two-colour palettes on top
 * of the pattern/palette camera panel.
 */
public class CameraFaceContourPanel extends CameraPatternPalettePanel {

    /**
     * Created in initSeekBars during onActivityCreated, so it is null before that point; it drives
     * the highlight side of the stored config.
     */
    private SeekBarUnit highlightSeekBar;
    /**
     * Created together with highlightSeekBar; it drives the contour colour, which uses colour slot
     * 1 by default when a setting has two colours.
     */
    private SeekBarUnit contourSeekBar;
    /**
     * Built in initColorPicker after both seek bars exist, and enabled or disabled by logSkuSets
     * according to whether any colours are available.
     */
    private ColorPickerUnit colorPicker;
    /**
     * Set to true only on an initial series load. indexOfPalette and indexOfPattern then take
     * their short paths, and initUiAfterSkuUnitReady clears it.
     */
    private boolean seriesChanged;
    /**
     * Raised by indexOfPalette when the stored config matches no rule. While it is set, both index
     * lookups return -1 and the series listener skips applying.
     */
    private boolean unavailable;

    /**
     * Builds the config for the current palette and pattern selection. It posts a seek bar refresh
     * to the main thread, then either falls back to the current effect or saves the config and
     * applies it.
     */
    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectConfiguration> createApplyConfiguration() {
        // With neither list selected there is nothing to build, so callers get a cancelled future
        // rather than an applied effect.
        if (patternAdapter.getSelectedPosition() == -1 && paletteAdapter.getSelectedPosition() == -1) {
            return Futures.immediateCancelledFuture();
        }

        // These defaults stay in use when only one of the two lists has a selection; the empty sku
        // id makes buildMakeupState drop the setting for the current subtype.
        String skuId = "";
        String patternId = "";
        List<YMKPrimitiveData.ColorData> colorList = Collections.emptyList();
        List<List<YMKPrimitiveData.ColorData>> colors = new ArrayList<>();
        List<Integer> colorIndexes = Collections.emptyList();

        // Colours are only split when both a palette and a pattern are selected, because the
        // intensities are looked up by the pattern and sku pair.
        if (paletteAdapter.getSelectedPosition() != -1 && patternAdapter.getSelectedPosition() != -1) {
            skuId = paletteAdapter.getFirstSelectedItem().getSkuKey();
            patternId = patternAdapter.getFirstSelectedItem().getSkuKey();
            final List<YMKPrimitiveData.ColorData> paletteColors = paletteAdapter.getFirstSelectedItem().getColors();
            colorIndexes = paletteAdapter.getFirstSelectedItem().getPalette().getColorIndexes();

            // Without colour indexes, the intensities come from the pattern and sku pair;
            // blockingGet waits on the calling thread for the lookup.
            if (CollectionUtils.isEmpty(colorIndexes)) {
                final List<Integer> intensities = PanelDataCenter.getColorIntensities(patternId, skuId).blockingGet();
                colors = FaceContourPanel.splitColors(paletteColors, intensities);
            } else {
                // With colour indexes, the intensities are read per sub-palette and the palette
                // colours are split by those indexes, so each output list follows the palette's
                // own slot mapping.
                final List<Integer> intensities = PanelDataCenter.getSubPaletteIntensities(
                        patternId, skuId, paletteAdapter.getFirstSelectedItem().getPalette().getSubPaletteGuid()).blockingGet();
                colors = FaceContourPanel.splitColorsByIndex(paletteColors, intensities, colorIndexes);
            }

        }

        // Keeps the settings that the subtype does not touch from the config already stored in the
        // registry.
        final MakeupConfig makeupState = buildMakeupState(skuUnit.unit(), skuId, patternId, colors, colorIndexes);
        final CameraFaceContourPanel self = this;
        // Seek bar and adapter updates are posted to the main thread, whatever thread this method
        // is running on.
        PfCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                self.refreshFromState(makeupState);
            }
        });

        // When both settings end up null, for example after an empty sku id cleared the only
        // stored setting, nothing is saved and the current effect is applied again instead.
        if (makeupState.getHighlight() == null && makeupState.getContour() == null) {
            return applyCurrentEffect();
        }

        final ApplyEffectCtrl.ConfigurationBuilder builder = camera.getCameraConfig().getEffectCtrl().newConfigurationBuilder()
                .setBeautyMode(getBeautyMode())
                .setAllPayloads(makeupState);
        // The setting is saved before apply is called, so later reads of the stored state see the
        // new config.
        PanelDataCenter.saveSetting(getBeautyMode(), makeupState);
        final ListenableFuture<ApplyEffectCtrl.EffectConfiguration> future = camera.getCameraConfig().getEffectCtrl().apply(builder.build());
        // Once the apply future settles, the callback's cleanup pushes the colours now in effect
        // into the colour picker on the main thread.
        FutureUtils.attachOn(future, new DefaultFutureCallback<ApplyEffectCtrl.EffectConfiguration>() {
            @Override
            public void cleanup() {
                self.logSkuSets(self.getCurrentMakeupColors());
            }
        }, CallingThread.MAIN);

        return future;
    }

    /**
     * Moves the seek bars to the intensities of the given config, then reselects the paired
     * palette rows through updateSeekBarMax.
     */
    private void refreshFromState(final MakeupConfig makeupState) {
            syncSeekBars(paletteAdapter, highlightSeekBar, contourSeekBar, FaceContourPanel.getSubTypeFor(skuUnit.unit()), makeupState.getHighlight(), makeupState.getContour());
            updateSeekBarMax();
    }

    /**
     * A negative progress leaves that side unchanged, so each seek bar passes -1 for the other
     * one. Colour values are set on the lists the stored settings return, and a new config is then
     * saved and applied. Highlight uses its colour index or slot 0. Contour uses its colour index,
     * or else slot 0 for a one-colour list and slot 1 otherwise; for example, index -1 with two
     * colours writes slot 1.
     */
    public static void applyProgressToCamera(int highlightProgress, int contourProgress, CameraPageView cameraPage) {
         MakeupConfig stateData = ((MakeupConfig) BeautyRegistry.getCurrent().getExtra(BeautyMode.FACE_CONTOUR));
        MakeupConfig.ItemSetting highlightSetting = stateData == null ? null : stateData.getHighlight();
        MakeupConfig.ItemSetting contourSetting = stateData == null ? null : stateData.getContour();

        if (highlightSetting != null && highlightProgress >= 0) {
            List<YMKPrimitiveData.ColorData> highlightColors = highlightSetting.getColors();
            int index = highlightSetting.getColorIndex() >= 0 ? highlightSetting.getColorIndex() : 0;
            highlightColors.get(index).setValue(highlightProgress);
            highlightSetting.setColors(highlightColors);
        }

        if (contourSetting != null && contourProgress >= 0) {
            List<YMKPrimitiveData.ColorData> contourColors = contourSetting.getColors();
            int index = contourSetting.getColorIndex() >= 0 ? contourSetting.getColorIndex() : contourColors.size() == 1 ? 0 : 1;
            contourColors.get(index).setValue(contourProgress);
            contourSetting.setColors(contourColors);
        }
        // With no stored config, both settings are null and the strength falls back to 50, so only
        // a strength-only config is saved and applied.
        final MakeupConfig makeupState = new MakeupConfig.Builder()
                .setHighlight(highlightSetting)
                .setContour(contourSetting)
                .setStrength(stateData != null ? stateData.getStrength() : 50)
                .build();
        ApplyEffectCtrl.ConfigurationBuilder builder = cameraPage.getCameraConfig().getEffectCtrl().newConfigurationBuilder()
                .setBeautyMode(BeautyMode.FACE_CONTOUR)
                .setAllPayloads(makeupState);
        PanelDataCenter.saveSetting(BeautyMode.FACE_CONTOUR, makeupState);
        final ListenableFuture<ApplyEffectCtrl.EffectConfiguration> future = cameraPage.getCameraConfig().getEffectCtrl().apply(builder.build());
    }


    /**
     * Starts from the stored highlight and contour settings and replaces only those that the
     * pattern's subtype covers; the default case keeps both unchanged. An empty sku id clears the
     * covered setting. For HIGHLIGHT_CONTOUR, makeupColors must hold two lists: highlight takes
     * list 0 with mask 0, and contour takes list 1 with mask 1. With indexes [2, 3], highlight
     * gets colour index 2 and contour gets 3; with no indexes they get 0 and 1.
     */
    public static MakeupConfig buildMakeupState(final SkuUnit2 skuUnit2, String skuId, String patternId, List<List<YMKPrimitiveData.ColorData>> makeupColors, final List<Integer> overallColoringIndexes) {
        final MakeupConfig stateData = ((MakeupConfig) BeautyRegistry.getCurrent().getExtra(BeautyMode.FACE_CONTOUR));
        MakeupConfig.ItemSetting highlightSetting = stateData == null ? null : stateData.getHighlight();
        MakeupConfig.ItemSetting contourSetting = stateData == null ? null : stateData.getContour();
        final ItemSubType subType = FaceContourPanel.getSubTypeFor(skuUnit2);
        // The enabled flag of the pattern's setting is copied into each new item setting as its
        // last argument.
        final boolean cameraFacing = ((YMKPrimitiveData.Pattern) skuUnit2.getPattern().getData()).getSetting().isEnabled();

        switch (subType) {
            case HIGHLIGHT:
                if (TextUtils.isEmpty(skuId)) {
                    highlightSetting = null;
                } else {
                    highlightSetting = new MakeupConfig.ItemSetting(patternId, skuId, makeupColors.get(0), subType, 0,
                            CollectionUtils.isEmpty(overallColoringIndexes) ? 0 : overallColoringIndexes.get(0), cameraFacing);
                }
                break;
            case CONTOUR:
                if (TextUtils.isEmpty(skuId)) {
                    contourSetting = null;
                } else {
                    contourSetting = new MakeupConfig.ItemSetting(patternId, skuId, makeupColors.get(0), subType, 0,
                            CollectionUtils.isEmpty(overallColoringIndexes) ? 0 : overallColoringIndexes.get(0), cameraFacing);
                }
                break;
            case HIGHLIGHT_CONTOUR:
                if (TextUtils.isEmpty(skuId)) {
                    highlightSetting = null;
                } else {
                    highlightSetting = new MakeupConfig.ItemSetting(patternId, skuId, makeupColors.get(0), subType, 0,
                            CollectionUtils.isEmpty(overallColoringIndexes) ? 0 : overallColoringIndexes.get(0), cameraFacing);
                }
                if (TextUtils.isEmpty(skuId)) {
                    contourSetting = null;
                } else {
                    contourSetting = new MakeupConfig.ItemSetting(patternId, skuId, makeupColors.get(1), subType, 1,
                            CollectionUtils.isEmpty(overallColoringIndexes) ? 1 : overallColoringIndexes.get(1), cameraFacing);
                }
                break;
            default: break;
        }


        // Strength is carried over from the stored config, or defaults to 50 when nothing is
        // stored yet.
        final MakeupConfig makeupState = new MakeupConfig.Builder()
                .setHighlight(highlightSetting)
                .setContour(contourSetting)
                .setStrength(stateData != null ? stateData.getStrength() : 50)
                .build();

        return makeupState;
    }

    /**
     * Needs getView() to be non-null, so it runs from onActivityCreated. Only changes made by the
     * user reach the camera, so setProgress calls from syncSeekBars do not apply the effect again.
     */
    private void initSeekBars() {
        highlightSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onChanged(int progress, boolean fromUser, boolean isTracking) {
                Log.d("CameraFaceContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    applyProgressToCamera(progress, -1, camera);
                }
            }
        };
        highlightSeekBar.setTitle(R.string.beautifier_face_highlight);
        contourSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onChanged(int progress, boolean fromUser, boolean isTracking) {
                Log.d("CameraFaceContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    applyProgressToCamera(-1, progress, camera);
                }
            }
        };
        contourSeekBar.setTitle(R.string.beautifier_contour_face);
    }


    
    /**
     * The default sku is matched by reference; it gets the perfect-palette adapter, and every
     * other sku gets the SKU palette adapter.
     */
    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean isVideoMode) {
        if (skuUnit.getSelectedSku() ==  SkuManager2.DEFAULT_SKU) {
            return new CameraPaletteAdapter.FaceContourPerfectPaletteAdapter(getActivity(), isVideoMode);
        }
        return new CameraPaletteAdapter.FaceContourSkuPaletteAdapter(getActivity(), isVideoMode);
    }

    /**
     * Builds the face contour item for this panel's subtype; openColorPicker reads its sku and
     * palette ids from it.
     */
    @Override
    MakeupState.HighlightItem getDataEditCenter() {
        return LiveMakeupDataBuilder.buildFaceContour(getItemSubType());
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_CONTOUR;
    }

    /**
     * Returns CONTOUR here, so every branch that checks for HIGHLIGHT takes its contour side
     * unless a subclass overrides this method.
     */
    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.CONTOUR;
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView patternRecyclerView, boolean isVideoMode) {
        return new CameraPatternAdapter.LiveContourPatternAdapter(this, patternRecyclerView, isVideoMode);
    }

    /**
     * Video mode and photo mode use separate layouts for the same two-grid contour panel.
     */
    @Override
    protected int getLayoutResId() {
        if (camera.isVideoMode()) {
            return R.layout.panel_unit_live_2gridview_video_contour;
        }
        return R.layout.panel_unit_live_2gridview_camera_contour;
    }

    /**
     * The offset is the sum of three dimension resources plus one pixel.
     */
    @Override
    protected float getAnimationOffset() {
        return DisplayUtils.sumDimensions(new int[]{R.dimen.t32dp, R.dimen.t77dp, R.dimen.t70dp}) + 1f;
    }

    /**
     * Adds a series listener and limits the unit to camera mode and to the CONTOUR and
     * HIGHLIGHT_CONTOUR subtypes.
     */
    @Override
    SkuUnit.Builder createSkuUnitBuilder(MakeupTemplate template) {
        return super.createSkuUnitBuilder(template)
                .setSeriesChangeListener(new SkuUnit.SeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit skuUnit, SkuMetadata skuMetadata, boolean initialLoad) {
                        // Only an initial load raises seriesChanged. The steps run in order:
                        // metadata first, which enables or disables the picker, then the unit,
                        // then the selection, then the UI. onSkuPicked therefore still sees
                        // the flags, and initUiAfterSkuUnitReady clears them afterwards.
                        if (initialLoad) {
                            seriesChanged = true;
                        }
                        onSkuMetadataSet(skuMetadata);
                        updateSkuInfo(skuUnit);
                        // Applying is skipped in preview mode, and also when indexOfPalette has
                        // marked the panel unavailable during this series change.
                        onSkuPicked(!VideoConsultationUtility.getCurrentInstance().isPreviewMode() && !unavailable);
                        initUiAfterSkuUnitReady();
                    }
                })
                .setSupportedMode(SupportedMode.CAMERA)
                .setItemSubTypes(ItemSubType.CONTOUR, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    // Sends the face contour close event when the panel is closed.
    SkuPanel.SkuEventListener listener = new SkuPanelListener() {
        @Override
        public void onClose() {
            new YMKFeatureCloseEvent(YMKFeatures.EventFeature.FaceContourPattern).send();
        }
    };

    /**
     * Returns the single listener field, so every caller shares the same close handler.
     */
    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return listener;
    }

    /**
     * The seek bars must exist before initColorPicker runs, because the picker receives them
     * through setSeekBars.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initSeekBars();
        initColorPicker();
    }

    /**
     * Creates the picker with a controller whose callbacks connect the picker's colours to the
     * palette adapter, PalettePresetHolder, ColorCache and the camera effect.
     */
    private void initColorPicker() {
        colorPicker = ColorPickerUnit.create(this, new ColorPickerController.NoOpColorPickerController() {

            @Override
            public void setColors(List<YMKPrimitiveData.ColorData> colorDataList) {
                applyCurrentEffect();
                if (paletteAdapter.isSkuAdapter()) {
                    final YMKPrimitiveData.Palette patch = (YMKPrimitiveData.Palette) getPaletteAdapter().getFirstSelectedItem().getPalette().getData();
                    ((CameraPaletteAdapter.FaceContourSkuPaletteAdapter) paletteAdapter).updateSubPalette(colorDataList, patch.getGuid());
                }
            }


            @Override
            public Completable loadPalette() {
                final SkuUnit2.Palette palette = getPaletteAdapter().getFirstSelectedItem().getPalette();
                int assignedIndex = palette.getColorIndexes().get(colorPicker.getPaletteIndex());
                ColorCache.getInstance().addColorAt(palette.getSkuGuid(), palette.getGuid(), assignedIndex, getCurrentMakeupColors().get(colorPicker.getPaletteIndex()));
                return updatePaletteColors();
            }

            //------------------------------------------------------------------------------
            // Listeners
            //------------------------------------------------------------------------------

            @Override
            public void onShow() {
                saveColors();
            }

            @Override
            public void onHide() {
                paletteAdapter.notifyDataSetChanged();
            }

            @Override
            public void onApply() {
                final SkuUnit2.Palette palette = getPaletteAdapter().getFirstSelectedItem().getPalette();
                final SkuUnit2.Pattern2 pattern = getPatternAdapter().getFirstSelectedItem().getPattern();
                final List<YMKPrimitiveData.ColorData> selectedColorsWithoutOptimization = onSkuUnitChanged(buildPreviewConfig());

                // The busy session is closed in doFinally, so it ends whether the chain succeeds
                // or fails; failures are only logged.
                final BusySession busySession = getSupportUnit();

                for (int i = 0; i < selectedColorsWithoutOptimization.size(); i++) {
                    int index = palette.getColorIndexes().get(i);
                    ColorCache.getInstance().removeColorAt(palette.getSkuGuid(), palette.getGuid(), index, selectedColorsWithoutOptimization.get(i));
                }

                // Deferring each step builds it at subscription time. The preset restore therefore
                // runs only after persistSelection has recorded the pattern.
                addDisposable(Completable.defer(new Callable<CompletableSource>() {
                    @Override
                    public CompletableSource call() throws Exception {
                        return applySelection(selectedColorsWithoutOptimization, palette, pattern);
                    }
                }).andThen(Completable.defer(new Callable<CompletableSource>() {
                    @Override
                    public CompletableSource call() throws Exception {
                        return loadPaletteCompletable(palette);
                    }
                })).observeOn(AndroidSchedulers.mainThread()).doFinally(busySession::close)
                        .subscribe(() -> applyPaletteTemplate(palette), LogErrorConsumer.INSTANCE));

            }



            //----------------------------------------------------------------------------------------
            /// Helper methods
            //----------------------------------------------------------------------------------------

            private CompletableSource applySelection(final List<YMKPrimitiveData.ColorData> selectedColorsWithoutOptimization, final SkuUnit2.Palette palette, final SkuUnit2.Pattern2 pattern) throws Exception {
                // With no preview colours, nothing is logged or saved and the step completes at
                // once.
                if (!CollectionUtils.isEmpty(selectedColorsWithoutOptimization)) {
                    logSkuSets(selectedColorsWithoutOptimization);
                    // Switches to the main thread before persistSelection, because setColors
                    // updates the adapter and re-applies the effect.
                    return updatePaletteColors().observeOn(AndroidSchedulers.mainThread()).andThen(Completable.fromRunnable(new Runnable() {
                        @Override
                        public void run() {
                            persistSelection(selectedColorsWithoutOptimization, palette, pattern);
                        }
                    }));
                }
                return Completable.complete();
            }

            // Writes the colours through this controller's setColors, then records the pattern for
            // the palette under its sub-palette index label.
            private void persistSelection(final List<YMKPrimitiveData.ColorData> selectedColors, final SkuUnit2.Palette palette, final SkuUnit2.Pattern2 pattern) {
                setColors(selectedColors);
                PalettePresetHolder.getInstance().setPattern(palette.getGuid(), pattern.getGuid(), String.valueOf(palette.getSubPaletteIndex()));
            }

            // Looks up the latest preset for the palette guid and sub-palette label and restores
            // it through PanelDataCenter.
            private CompletableSource loadPaletteCompletable(final SkuUnit2.Palette palette) throws Exception {
                return io.reactivex.Observable.just(PalettePresetHolder.getInstance().getLatestPalette(palette.getGuid(), String.valueOf(palette.getSubPaletteIndex())))
                        .flatMapCompletable(preset -> applyPaletteTemplates(preset));
            }

            // Restores the palette using the preset's major and minor ids and the copyColors
            // result of its colours.
            private CompletableSource applyPaletteTemplates(PalettePresetHolder.Palette palette) throws Exception {
                return PanelDataCenter.restorePalette(palette.getMajorId(), palette.getMinorId(), PanelDataCenter.copyColors(palette.getColors()));
            }

            // Runs last, on success only, and removes the presets stored for this palette guid and
            // sub-palette label.
            private void applyPaletteTemplate(final SkuUnit2.Palette palette) throws Exception {
                PalettePresetHolder.getInstance().removePalettes(palette.getGuid(), String.valueOf(palette.getSubPaletteIndex()));
            }

            //------------------------------------------------------------------------------
            /// @name Event handler
            //------------------------------------------------------------------------------

            @Override
            public void onCancel() {
                final MakeupConfig makeupState = buildPreviewConfig();

                if (makeupState != null) {
                    savedConfig = (MakeupConfig) BeautyRegistry.getCurrent().getExtra(getBeautyMode());
                    trackFuture(applyConfig(makeupState));
                }
            }

            @Override
            public void onSave() {
                final MakeupConfig config = savedConfig;
                if (config != null) {
                    trackFuture(applyConfig(config));
                }
            }

            @Override
            public void onClear() {
                openColorPicker();
            }

            // Works on a copy of the colour list and sets it back. A null setting is left as is,
            // and the colour index must be within its colour list.
            private void replaceColor(MakeupConfig.ItemSetting itemSetting, YMKPrimitiveData.Color dest) {
                if (itemSetting == null) {
                    return;
                }
                final List<YMKPrimitiveData.ColorData> colors = new ArrayList<>(itemSetting.getColors());
                for (int i = 0; i < colors.size(); i++) {
                    colors.set(itemSetting.getColorIndex(), new YMKPrimitiveData.ColorData(dest));
                }
                itemSetting.setColors(colors);
            }

            // Shared between onCancel, which sets it, and onSave, which applies it; it stays null
            // until the first onCancel.
            private MakeupConfig savedConfig;


            //------------------------------------------------------------------------------
            /// @name Private
            //------------------------------------------------------------------------------

            MakeupConfig buildPreviewConfig() {
                final YMKPrimitiveData.Palette patch = (YMKPrimitiveData.Palette) skuUnit.getPalette().getData();
                final YMKPrimitiveData.Pattern metadata = (YMKPrimitiveData.Pattern) skuUnit.getPattern().getData();

                MakeupConfig stateData = (MakeupConfig) BeautyRegistry.getCurrent().getExtra(getBeautyMode());
                // Sampled colours are keyed by palette guid, pattern guid and sub-palette index
                // label, the same keys persistSelection and saveColors use.
                List<YMKPrimitiveData.ColorData> sampledColors = PalettePresetHolder.getInstance().getColors(patch.getGuid(), metadata.getGuid(), String.valueOf(skuUnit.getPalette().getSubPaletteIndex()));

                MakeupConfig makeupState;
                if (stateData == null) {
                    makeupState = new MakeupConfig.Builder().build();
                } else {
                    final MakeupConfig.ItemSetting highlight = stateData.getHighlight();
                    final MakeupConfig.ItemSetting highlightSetting = highlight == null ? null :
                            new MakeupConfig.ItemSetting(
                                    highlight.getName(),
                                    highlight.getCategory(),
                                    highlight.getColors(),
                                    highlight.getSubType(),
                                    highlight.getMaskIndex(),
                                    highlight.getColorIndex(),
                                    highlight.isEnabled()
                            );

                    final MakeupConfig.ItemSetting contour = stateData.getContour();
                    final MakeupConfig.ItemSetting contourSetting = contour != null ? new MakeupConfig.ItemSetting(
                            contour.getName(),
                            contour.getCategory(),
                            contour.getColors(),
                            contour.getSubType(),
                            contour.getMaskIndex(),
                            contour.getColorIndex(),
                            contour.isEnabled()
                    ) : null;
                    makeupState = new MakeupConfig.Builder()
                            .setHighlight(highlightSetting)
                            .setContour(contourSetting)
                            .setStrength(stateData.getStrength())
                            .build();
                }

                // One sampled colour replaces only this panel's subtype setting, which is contour
                // here. Two or more replace highlight with the first and contour with the second;
                // a third is ignored.
                if (!CollectionUtils.isEmpty(sampledColors)) {
                    if (sampledColors.size() < 2) {
                        replaceColor(getItemSubType() == ItemSubType.HIGHLIGHT ? makeupState.getHighlight() : makeupState.getContour(), sampledColors.get(0));
                    } else {
                        final MakeupConfig.ItemSetting highlight = makeupState.getHighlight();
                        final MakeupConfig.ItemSetting contour = makeupState.getContour();
                        replaceColor(highlight, sampledColors.get(0));
                        replaceColor(contour, sampledColors.get(1));
                    }
                }

                return makeupState;
            }

            // Stores a preset only when none exists yet for this palette, pattern and label, so
            // repeated onShow calls keep the first snapshot.
            void saveColors() {
                final MakeupState.MakeupItem category = LiveMakeupDataBuilder.buildFaceContour(getItemSubType());
                if (category == null) {
                    return;
                }

                if (!PalettePresetHolder.getInstance().hasPalette(category.getPaletteId(), category.getPatternId(), String.valueOf(skuUnit.getPalette().getSubPaletteIndex()))) {
                    final PalettePresetHolder.Palette palette = PalettePresetHolder.getInstance().getLatestPalette(category.getPaletteId(), String.valueOf(skuUnit.getPalette().getSubPaletteIndex()));
                    final ImmutableList.Builder<YMKPrimitiveData.ColorData> builder = ImmutableList.builder();

                    // When the latest palette preset has as many colours as the effect in use, its
                    // colours are kept with the current intensities. For example, two preset
                    // colours and two current colours give the preset colours with the current
                    // values. Otherwise the current colours are stored as they are.
                    if (palette != null && palette.getColors().size() == getCurrentMakeupColors().size()) {
                        for (int i = 0; i < palette.getColors().size(); i++) {
                            YMKPrimitiveData.ColorData color = new YMKPrimitiveData.ColorData(palette.getColors().get(i));
                            color.setValue(getCurrentMakeupColors().get(i).getValue());
                            builder.add(color);
                        }
                    } else {
                        builder.addAll(getCurrentMakeupColors());
                    }
                    // The preset is labelled with the sub-palette index, matching the label that
                    // the later lookups use.
                    final PalettePresetHolder.Palette newStatus = new
                            PalettePresetHolder.Palette.PaletteBuilder().setMode(getBeautyMode()).setMajorId(category.getPaletteId()).setMinorId(category.getPatternId()).setColors(builder.build()).setLabel(String.valueOf(skuUnit.getPalette().getSubPaletteIndex())).build();
                    PalettePresetHolder.getInstance().savePalette(newStatus);
                }
            }

            // Without colour indexes, the picker's colours replace the palette data. With indexes,
            // only the picker's current slot is written to its mapped palette position, for
            // example indexes [4, 7] and slot 0 set position 4, and the intensities become the
            // values of all picker colours. The result is saved for the current face and mode.
            Completable updatePaletteColors() {
                if (paletteAdapter.isValidPosition(paletteAdapter.getSelectedPosition())) {
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }
                final List<YMKPrimitiveData.ColorData> selectedColors = colorPicker.getSelectedColors();
                final List<Integer> indexes = skuUnit.getPalette().getColorIndexes();

                final YMKPrimitiveData.Palette patch = (YMKPrimitiveData.Palette) getPaletteAdapter().getFirstSelectedItem().getPalette().getData();
                final YMKPrimitiveData.Pattern pattern = (YMKPrimitiveData.Pattern) getPatternAdapter().getFirstSelectedItem().getPattern().getData();
                if (CollectionUtils.isEmpty(indexes)) {
                    patch.setColors(selectedColors);
                } else {
                    List<YMKPrimitiveData.ColorData> colors = new ArrayList<>(PanelDataCenter.<YMKPrimitiveData.ColorData>getPaletteColors(patch));
                    int selectedIndex = colorPicker.getPaletteIndex();
                    colors.set(indexes.get(selectedIndex), selectedColors.get(selectedIndex));
                    patch.setColors(colors);
                    patch.setColorIndexes(indexes);
                    List<Integer> colorList = new ArrayList<>();
                    for (YMKPrimitiveData.Color color: selectedColors) {
                        colorList.add(color.getValue());
                    }
                    patch.setIntensities(colorList);
                }
                return PanelDataCenter.savePaletteColors(
                        (YMKPrimitiveData.ColorDescriptor) patch,
                        (YMKPrimitiveData.PatternData) pattern,
                        BeautyRegistry.getCurrent().getFaceId(),
                        getBeautyMode()

                );
            }


            // When no colours can be derived, the current effect is applied again and a failed
            // future is returned. Otherwise the picker is updated, the config is saved, and the
            // config is applied with the preview flag.
            private ListenableFuture<ApplyEffectCtrl.EffectConfiguration> applyConfig(MakeupConfig stateData) {
                final List<YMKPrimitiveData.ColorData> originalColors = onSkuUnitChanged(stateData);
                if (originalColors == null) {
                    applyCurrentEffect();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
                logSkuSets(originalColors);

                final ApplyEffectCtrl.ConfigurationBuilder builder = camera.getCameraConfig().getEffectCtrl().newConfigurationBuilder()
                        .setBeautyMode(getBeautyMode())
                        .previewMode(VideoConsultationUtility.getCurrentInstance().isPreviewMode())
                        .setAllPayloads(stateData);
                PanelDataCenter.saveSetting(getBeautyMode(), stateData);
                final ApplyEffectCtrl.EffectConfiguration config = builder.build();

                return camera.getCameraConfig().getEffectCtrl().apply(config);
            }

        });
        // Attached after the unit exists; this is why onActivityCreated builds the seek bars
        // first.
        colorPicker.setSeekBars(highlightSeekBar, contourSeekBar);
        colorPicker.showPhotoButton();
    }


    /**
     * Passes the sku, palette, pattern and sub-palette index of the current face contour item to
     * the editor activity as extras.
     */
    @Override
    protected void openColorPicker() {
        MakeupState.HighlightItem category = getDataEditCenter();
        startActivity(new Intent(getContext(), EditViewActivity.class)
                .putExtra("COLOR_PICKER_SKU_ID", category.getSkuMetadata().getSkuGuid())
                .putExtra("COLOR_PICKER_SKU_TYPE", category.getSkuMetadata().getType())
                .putExtra("COLOR_PICKER_PALETTE_ID", category.getPaletteId())
                .putExtra("COLOR_PICKER_PATTERN_ID", category.getPatternId())
                .putExtra("COLOR_PICKER_SUB_PALETTE_INDEX", skuUnit.getPalette().getSubPaletteIndex()));
    }

    /**
     * Keeps the picker disabled during sku initialisation; logSkuSets turns it back on once
     * colours are known.
     */
    @Override
    protected void onBeforeSkuInit() {
        super.onBeforeSkuInit();
        colorPicker.setEnabledState(false);
    }

    /**
     * Only SKU palettes fill the picker here. Whether the colour-picker downloader is active
     * chooses between resolving the product list and filling it.
     */
    @Override
    protected void onAfterSkuInit() {
        if (paletteAdapter.isSkuAdapter()) {
            logSkuSets(SkuDownloader.ColorPickerSkuDownloader.isActive()
                    ? resolveProductList(skuUnit.unit(), getBeautyMode(), paletteAdapter)
                    : fillProductList(skuUnit.unit(), getBeautyMode(), paletteAdapter));
        }
    }

    /**
     * Despite its name, it feeds the picker: a null or empty list disables it, and any other list
     * sets the colours. An out-of-range picker index resets to 0, for example index 1 with one
     * colour.
     */
    private void logSkuSets(List<YMKPrimitiveData.ColorData> sortedColors) {
        if (!CollectionUtils.isEmpty(sortedColors)) {
            colorPicker.setColors(sortedColors);
            if (colorPicker.getPaletteIndex() >= sortedColors.size()) {
                colorPicker.setPaletteIndex(0);
            }
            colorPicker.setEnabledState(true);
        } else {
            colorPicker.setEnabledState(false);
        }
    }

    @Override
    void onSkuMetadataSet(SkuMetadata skuMetadata) {
        colorPicker.setSkuId(skuMetadata.getSkuGuid());
    }

    /**
     * Reads the config stored in the registry and returns the colours derived from it for the
     * current selection.
     */
    private List<YMKPrimitiveData.ColorData> getCurrentMakeupColors() {
        return onSkuUnitChanged((MakeupConfig) BeautyRegistry.getCurrent().getExtra(getBeautyMode()));
    }

    /**
     * Returns an empty list for a null config. When palette position is above 0 and a pattern is
     * selected, it collects the highlight colour and then the contour colour, each at its colour
     * index, but only for settings whose category and name match the selected palette and pattern
     * guids. The result can hold zero, one or two colours. In any other case it returns the full
     * colour list of this panel's subtype setting.
     */
    private List<YMKPrimitiveData.ColorData> onSkuUnitChanged(MakeupConfig stateData) {
        List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();
        if (stateData == null) {
            return Collections.emptyList();
        }

        if (paletteAdapter.getSelectedPosition() > 0 && patternAdapter.getSelectedPosition() >= 0) {
            SkuUnit2.Palette palette = paletteAdapter.getFirstSelectedItem().getPalette();
            SkuUnit2.Pattern2 pattern = patternAdapter.getFirstSelectedItem().getPattern();
            final MakeupConfig.ItemSetting highlight = stateData.getHighlight();
            final MakeupConfig.ItemSetting contour = stateData.getContour();
            if (highlight != null
                    && !TextUtils.isEmpty(highlight.getCategory())
                    && !TextUtils.isEmpty(highlight.getName())
                    && (highlight.getCategory().equals(palette.getGuid()) && (highlight.getName().equals(pattern.getGuid())))) {
                colors.add(highlight.getColors().get(highlight.getColorIndex()));
            }
            if (contour != null
                    && !TextUtils.isEmpty(contour.getCategory())
                    && !TextUtils.isEmpty(contour.getName())
                    && (contour.getCategory().equals(palette.getGuid()) && (contour.getName().equals(pattern.getGuid())))) {
                colors.add(contour.getColors().get(contour.getColorIndex()));
            }
        } else {
            MakeupConfig.ItemSetting setting = getItemSubType() == ItemSubType.HIGHLIGHT ? stateData.getHighlight() : stateData.getContour();
            colors = setting != null ? setting.getColors() : Collections.<YMKPrimitiveData.ColorData>emptyList();
        }

        return colors;
    }

    /**
     * Leaves the bars unchanged when there is no adapter or no selection. Both bars move only for
     * HIGHLIGHT_CONTOUR with two non-empty settings, and there contour defaults to slot 1. A
     * contour-only pattern defaults to slot 0.
     */
    public static void syncSeekBars(PaletteAdapter<?, ?> adapter, SeekBarUnit highlightSeekBar, SeekBarUnit contourSeekBar, ItemSubType subType, final MakeupConfig.ItemSetting highlightSetting, final MakeupConfig.ItemSetting contourSetting) {
        if (adapter == null) {
            return;
        }
        int paletteSelectedVisibleIndex = adapter.getSelectedPosition();
        if (paletteSelectedVisibleIndex > -1) {
            if (subType == ItemSubType.HIGHLIGHT_CONTOUR
                    && !isEmptySetting(highlightSetting) && !isEmptySetting(contourSetting)) {
                highlightSeekBar.setProgress(getProgressValue(highlightSetting, highlightSetting.getColors(), 0));
                contourSeekBar.setProgress(getProgressValue(contourSetting, contourSetting.getColors(), 1));
            } else if (subType == ItemSubType.HIGHLIGHT
                    && !isEmptySetting(highlightSetting)) {
                highlightSeekBar.setProgress(getProgressValue(highlightSetting, highlightSetting.getColors(), 0));
            } else if (subType == ItemSubType.CONTOUR
                    && !isEmptySetting(contourSetting)) {
                contourSeekBar.setProgress(getProgressValue(contourSetting, contourSetting.getColors(), 0));
            }
        }
    }

    /**
     * Uses the colour index when it is 0 or more, and defIndex otherwise. An empty list or an
     * out-of-range index gives 50; for example, index -1 with defIndex 1 and a one-colour list
     * gives 50.
     */
    public static int getProgressValue(MakeupConfig.ItemSetting setting, final List<YMKPrimitiveData.ColorData> colors, int defIndex) {
        return CollectionUtils.isEmpty(colors) ? 50 : (setting.getColorIndex() >= 0 ? setting.getColorIndex() : defIndex) < colors.size() ? colors.get(setting.getColorIndex() >= 0 ? setting.getColorIndex() : defIndex).getValue() : 50;
    }

    /**
     * True only when both settings have a category and share the same category and name, meaning
     * one palette and pattern drive both highlight and contour.
     */
    public static boolean isSameTarget(MakeupConfig.ItemSetting p, MakeupConfig.ItemSetting c) {
        return !isEmptySetting(c) && !isEmptySetting(p) && c.getCategory().equals(p.getCategory()) && c.getName().equals(p.getName());
    }

    /**
     * A setting without a category counts as empty, just like a null setting.
     */
    private static boolean isEmptySetting(MakeupConfig.ItemSetting setting) {
        return setting == null || TextUtils.isEmpty(setting.getCategory());
    }

    /**
     * Does nothing when no config is stored; otherwise it syncs the bars to the stored settings
     * and reselects the paired rows.
     */
    private void refreshSeekBars() {
        MakeupConfig stateData = (MakeupConfig) BeautyRegistry.getCurrent().getExtra(getBeautyMode());
        if (stateData == null) {
            return;
        }
        syncSeekBars(paletteAdapter, highlightSeekBar, contourSeekBar, FaceContourPanel.getSubTypeFor(skuUnit.unit()), stateData.getHighlight(), stateData.getContour());
        updateSeekBarMax();
    }

    @Override
    protected void onSkuPicked(boolean needToApply) {
        super.onSkuPicked(needToApply);
    }

    /**
     * Clears both flags only after the seek bars are registered, so later index lookups read the
     * stored config again.
     */
    @Override
    protected void initUiAfterSkuUnitReady() {
        super.initUiAfterSkuUnitReady();
        skuUnit.addSeekBars(highlightSeekBar, contourSeekBar);
        seriesChanged = false;
        unavailable = false;
    }

    /**
     * The palette list is set up synchronously and the pattern list asynchronously;
     * refreshAfterLoad runs on the main thread once the pattern load completes.
     */
    @Override
    Completable prepareUi() {
        setupRecyclerView();
        initPaletteRecyclerView();
        final CameraFaceContourPanel self = this;
        return initPatternRecyclerView().observeOn(AndroidSchedulers.mainThread()).doOnComplete(() -> self.refreshAfterLoad());
    }

    /**
     * Non-SKU adapters have their sku selection reset before the seek bars are synced to the
     * stored config.
     */
    private void refreshAfterLoad() throws Exception {
        updateSeekBarMax();
        if (!paletteAdapter.isSkuAdapter()) {
            skuUnit.resetSelection();
        }
        refreshSeekBars();
    }

    /**
     * Clears the stored face contour config in addition to the base reset, and hides both bars.
     */
    @Override
    public void resetToDefault() {
        super.resetToDefault();
        BeautyRegistry.getCurrent().setExtra(getBeautyMode(), (Object) null);
        hideSeekBars();
    }

    /**
     * For SKU palettes, when nothing is selected or the selected palette differs from the unit's
     * palette in guid or sub-palette index, it schedules the unit to follow the adapter selection
     * and returns the adapter's patterns. When they match, it returns the unit's own patterns.
     */
    @Override
    protected List<SkuUnit2.Pattern2> collectPatterns() {
        if (paletteAdapter.isSkuAdapter()) {
            if (paletteAdapter.getFirstSelectedItem() == null
                    || !Preconditions2.equal(skuUnit.getPalette().getGuid(), paletteAdapter.getFirstSelectedItem().getPalette().getGuid())
                    || !Preconditions2.equal(skuUnit.getPalette().getSubPaletteIndex(), paletteAdapter.getFirstSelectedItem().getPalette().getSubPaletteIndex())) {
                final List<SkuUnit2.Pattern2> pattern2s = paletteAdapter.getPatternsForSelection(skuUnit.unit());
                final CameraFaceContourPanel self = this;
                // The unit update goes through the main-thread scheduler instead of running inline
                // inside this lookup.
                Completable.fromRunnable(new Runnable() {
                    @Override
                    public void run() {
                        self.fetchSkuSetNetwork(pattern2s);
                    }
                }).subscribeOn(AndroidSchedulers.mainThread()).subscribe();

                return paletteAdapter.getPatternsForSelection(skuUnit.unit());
            }
            return skuUnit.getPatterns();
        }
        return paletteAdapter.getPatternsForSelection(skuUnit.unit());
    }

    /**
     * Requires at least one pattern; does nothing without a selected palette item.
     */
    private void fetchSkuSetNetwork(List<SkuUnit2.Pattern2> pattern2s) {
        if (paletteAdapter.getFirstSelectedItem() == null) {
            return;
        }
        skuUnit.setPalette(paletteAdapter.getFirstSelectedItem().getPalette());
        skuUnit.setPattern(pattern2s.get(0));
    }

    /**
     * Only SKU palettes with a position above 0 are affected. The selected row and its paired row
     * are both selected, and the list scrolls to the larger one. For example, selection 3 with a
     * pair at 5 selects [3, 5] and scrolls to 5; if the pair lookup returns 3 itself, [3, 4] is
     * selected.
     */
    private void updateSeekBarMax() {
        if (paletteAdapter == null) {
            return;
        }
        int paletteSelectedVisibleIndex = paletteAdapter.getSelectedPosition();
        if (paletteSelectedVisibleIndex > 0 && paletteAdapter instanceof CameraPaletteAdapter.FaceContourSkuPaletteAdapter) {
            List<Integer> colorMaxIndexes = new ArrayList<>();
            colorMaxIndexes.add(paletteSelectedVisibleIndex);

            // Select the paired item as well; fall back to the next position when none is found.
            PaletteAdapter.ActivatedItem activated = paletteAdapter.getItem(paletteSelectedVisibleIndex);
            int coupledIndex = ((CameraPaletteAdapter.FaceContourSkuPaletteAdapter) paletteAdapter).indexOfSku(activated.getSkuKey());
            if (coupledIndex != paletteSelectedVisibleIndex) {
                colorMaxIndexes.add(coupledIndex);
            } else {
                colorMaxIndexes.add(paletteSelectedVisibleIndex + 1);
            }

            paletteAdapter.setSelectedPositions(colorMaxIndexes);
            int max = Math.max(colorMaxIndexes.get(0), colorMaxIndexes.get(1));

            RecyclerViewScrollUtils.scrollToPosition(getColorGridView(), max);
        }
    }


    /**
     * The order of the checks matters. seriesChanged wins over unavailable, and both win over the
     * stored config. When nothing below matches, the panel marks itself unavailable and refreshes
     * the series once. Later calls then return -1 straight away until initUiAfterSkuUnitReady clears the
     * flag.
     */
    @Override
    protected int indexOfPalette() {
        // On an initial series load, returns 1 when the unit's palette is not at position 0, and 0
        // when it is.
        if (seriesChanged) {
             return paletteAdapter.positionOfPalette(skuUnit.getPalette()) != 0 ? 1 : 0;
        }
        if (unavailable) {
            return -1;
        }

        final MakeupConfig stateData = (MakeupConfig) BeautyRegistry.getCurrent().getExtra(BeautyMode.FACE_CONTOUR);
        // A missing config, or one with neither setting, falls back to the unit's palette
        // position.
        if (stateData == null || (stateData != null && stateData.getContour() == null && stateData.getHighlight() == null)) {
            return paletteAdapter.positionOfPalette(skuUnit.getPalette());
        } else if (isSameTarget(stateData.getHighlight(), stateData.getContour()) && skuUnit.getPalette() != SkuUnit2.Palette.EMPTY) {
            return paletteAdapter.positionOfPalette(skuUnit.getPalette());
        } else if (((YMKPrimitiveData.Palette) skuUnit.getPalette().getData()).getColorCount() == 1) {
            return paletteAdapter.positionOfPalette(skuUnit.getPalette());
        }  else if (skuUnit.getPalette().getColorIndexes().size() == 1) {
            int patternPosition = getItemSubType() == ItemSubType.HIGHLIGHT ? TemplateConsts.PatternPosition.HIGHLIGHT.getPosition() : TemplateConsts.PatternPosition.CONTOUR.getPosition();
            List<String> saved = PanelDataCenter.getPatternGuids(skuUnit.getPalette().getGuid(), skuUnit.getPalette().getSubPaletteGuid(), Collections.singletonList(patternPosition), null).blockingGet();
            MakeupConfig.ItemSetting setting = getItemSubType() == ItemSubType.HIGHLIGHT ? stateData.getHighlight() : stateData.getContour();
            if (!CollectionUtils.isEmpty(saved) && setting != null && saved.get(0).equals(setting.getName()))  {
                return paletteAdapter.positionOfPalette(skuUnit.getPalette());
            }
        }
        // The series is refreshed with a no-op callback, so nothing waits on the refresh.
        unavailable = true;
        skuUnit.refreshSeries(false, SkuUnit2.SeriesCallback.NO_OP);
        return -1;
    }

    @Override
    protected int indexOfPattern() {
        if (seriesChanged) {
            return paletteAdapter.getSelectedPosition() > 0 ? 0 : -1;
        }
        if (unavailable) {
            return -1;
        }
        return paletteAdapter.getSelectedPosition() > 0 ? patternAdapter.positionOf((SkuUnit2.ItemHolder) skuUnit.getPattern()) : -1;
    }

    /**
     * Palette and sub-palette rows share one trigger, keyed by view type ordinal; NONE rows go to
     * onSubPaletteClicked.
     */
    @Override
    protected void bindPaletteListeners() {
        final CameraFaceContourPanel self = this;
        SelectableAdapter.Trigger trigger = new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder vh) {
                return self.onPaletteClicked(vh);
            }
        };
        paletteAdapter.setClickListener(CameraPaletteAdapter.FaceContourSkuPaletteAdapter.ViewType.PALETTE.ordinal(), trigger);
        paletteAdapter.setClickListener(CameraPaletteAdapter.FaceContourSkuPaletteAdapter.ViewType.SUB_PALETTE.ordinal(), trigger);
        paletteAdapter.setClickListener(CameraPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder vh) {
                return self.onSubPaletteClicked(vh);
            }
        });
    }

    /**
     * Clicking the row that is already selected, or any row in viewer mode, is consumed without
     * changing anything; the click is always reported as handled.
     */
    private boolean onPaletteClicked(SelectableAdapter.SelectableViewHolder vh) {
        if (vh.getAdapterPosition() == paletteAdapter.getSelectedPosition())  {
            return true;
        }

        if (buttonController.isViewerMode()) {
            return true;
        }
        logTryoutShown();
        selectPalette(vh.getAdapterPosition());
        return true;
    }

    /**
     * After the selection changes, the stored face contour config is cleared before the effect is
     * applied again, so the effect no longer includes contour; an empty control message follows.
     */
    private boolean onSubPaletteClicked(SelectableAdapter.SelectableViewHolder vh) {
        if (vh.getAdapterPosition() == paletteAdapter.getSelectedPosition())  {
            return true;
        }
        if (buttonController.isViewerMode()) {
            return true;
        }
        logTryoutShown();
        onPaletteItemSelected(vh.getAdapterPosition());
        BeautyRegistry.getCurrent().setExtra(BeautyMode.FACE_CONTOUR, (Object) null);
        applyCurrentEffect();
        sendControlMessage("", "", "");
        return true;
    }

    /**
     * Hides both bars; nothing in this class shows them again.
     */
    private void hideSeekBars() {
        highlightSeekBar.setVisibility(View.GONE);
        contourSeekBar.setVisibility(View.GONE);
    }

    /**
     * With meeting info, TRYOUT events are skipped when the button controller's visibility differs
     * from its viewer mode. The feature follows this panel's subtype, and the event always lists
     * both the highlight and contour items.
     */
    @Override
    protected void trackTryout(YMK1To1TryoutEvent.Operation operation) {
        if (hasMeetingInfo && YMK1To1TryoutEvent.Operation.TRYOUT == operation && ((buttonController.isVisible() && !buttonController.isViewerMode()) || (!buttonController.isVisible() && buttonController.isViewerMode()))) {
            return;
        }
        YMKFeatures.EventFeature feature = getItemSubType() == ItemSubType.CONTOUR ? YMKFeatures.EventFeature.FaceContourPattern : YMKFeatures.EventFeature.FaceHighlight;
        YMKTryoutEvent event = EventHelper.createTryoutEvent(feature, getTryoutPage(), buttonController, operation);
        YMKApplyBaseEvent.applyFeatureList(feature, Arrays.asList(new MakeupState.HighlightItem[]{LiveMakeupDataBuilder.buildFaceContour(ItemSubType.HIGHLIGHT), LiveMakeupDataBuilder.buildFaceContour(ItemSubType.CONTOUR)}), event);
        event.prepare().send();
    }

    @Override
    boolean hasBackTarget() {
        return true;
    }

    @Override
    boolean findColorGridView() {
        return true;
    }

}
