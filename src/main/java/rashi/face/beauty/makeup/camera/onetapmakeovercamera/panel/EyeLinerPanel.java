/*
 * Drives the eyeliner camera panel by turning the selected palette and pattern into an effect
 * configuration for the camera's effect controller, while keeping a color picker in step with the
 * applied colors. createApplyConfiguration and the picker controller's applyMakeupItem both build
 * a one-feature configuration, store its first setting through PanelDataCenter and hand it to
 * apply, then push colors back into the picker through applyColors. The controller created in
 * initColorPicker, which runs from onActivityCreated, reads and writes preset colors in
 * PalettePresetHolder, keyed by palette id and pattern id. It also marks palettes under edit in
 * ColorCache. onCancel stashes an item that a later onSave applies, so onSave has an effect only
 * after onCancel.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import android.os.Bundle;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SkuDownloader;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorCache;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerController;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.PalettePresetHolder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.BeautyModePanelAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;

public final class EyeLinerPanel extends CameraPatternPalettePanel {


    /**
     * Each close of the SKU panel sends one eyeliner feature-room page-view event; getSkuPanelMode
     * hands this listener out.
     */
    SkuPanel.SkuEventListener listener = new CameraBasePanel.SkuPanelListener() {
        @Override
        public void onClose() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeLiner).send();
        }
    };

    /**
     * Set by initColorPicker during onActivityCreated, and dereferenced by the apply callback, the
     * SKU hooks and applyColors, so those expect the activity to have been created.
     */
    private ColorPickerUnit colorPicker;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initColorPicker();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    /**
     * Reads the first selected palette and pattern items. A null resolved color re-applies the
     * current effect and returns a failed future instead of applying anything.
     */
    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectConfiguration> createApplyConfiguration() {
        String paletteId = paletteAdapter.getFirstSelectedItem().getSkuKey();
        String patternId = patternAdapter.getFirstSelectedItem().getSkuKey();

        final YMKPrimitiveData.ColorData color = resolveDefaultProduct(skuUnit.unit(), getBeautyMode(), paletteAdapter);
        if (color == null) {
            applyCurrentEffect();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }

        ApplyEffectCtrl.ConfigurationBuilder builder =
                camera.getCameraConfig().getEffectCtrl().newConfigurationBuilder()
                        .createFeature(getBeautyMode())
                        .setAllPatternIds(patternId)
                        .setAllPaletteIds(paletteId)
                        .setAllColors(Collections.singletonList(color))
                        .setAllPayloads(PanelDataCenter.getMakeupParams(patternId, paletteId));
        // Fills the first setting's pattern ids, so it must come after createFeature and before
        // build.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.settingAt(0));
        final ApplyEffectCtrl.EffectConfiguration configuration = builder.build();
        final ListenableFuture<ApplyEffectCtrl.EffectConfiguration> future = camera.getCameraConfig().getEffectCtrl().apply(configuration);
        // The cleanup runs on the main thread once the apply future settles. Unless the picker
        // reports a pending flag (consuming it), the picker is refreshed with the single resolved
        // color at its own intensity.
        FutureUtils.attachOn(future, new DefaultFutureCallback<ApplyEffectCtrl.EffectConfiguration>() {
            @Override
            public void cleanup() {
                if (!colorPicker.consumePendingFlag()) {
                    applyColors(Collections.singletonList(color), color.getIntensity());
                }
            }
        }, CallingThread.MAIN);
        return future;
    }

    /**
     * For the default SKU, builds one pattern per panel name listed for EYE_LINES, each bound to
     * the currently selected SKU; any other SKU uses the inherited list.
     */
    @Override
    protected List<SkuUnit2.Pattern2> collectPatterns() {
        if (skuUnit.isDefaultSku()) {
            List<SkuUnit2.Pattern2> dataSources = new ArrayList<>();
            for (String patternNameRsc : BeautyModePanelAdapter.getPanelNames(getBeautyMode())) {
                dataSources.add(new SkuUnit2.Pattern2(skuUnit.getSelectedSku(), patternNameRsc));
            }
            return dataSources;
        } else {
            return super.collectPatterns();
        }
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean isVideoMode) {
        return new CameraPaletteAdapter.LivePaletteAdapter(getActivity(), isVideoMode);
    }

    @Override
    protected MakeupState.MakeupItem getDataEditCenter() {
        return LiveMakeupDataBuilder.buildEyeLines();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return listener;
    }

    private void initColorPicker() {
        colorPicker = ColorPickerUnit.create(this, new ColorPickerController.NoOpColorPickerController() {
            // Holds a freshly built eyeliner item from onCancel until onSave takes it;
            // getAndSet(null) makes each stashed item apply at most once.
            private AtomicReference<MakeupState.MakeupItem> pendingItem = new AtomicReference<>();

            @Override
            public void setColors(List<YMKPrimitiveData.ColorData> colors) {
                applyCurrentEffect();
            }

            @Override
            public Completable loadPalette() {
                final SkuUnit2.Palette palette = getPaletteAdapter().getFirstSelectedItem().getPalette();
                ColorCache.getInstance().addColor(palette.getSkuGuid(), palette.getPaletteId());

                return applyCompletable();
            }

            // Restores each preset that PalettePresetHolder returns for the selected palette id
            // and completes once every restore has completed; an empty preset list completes at
            // once.
            private CompletableSource loadPaletteCompletable(SkuUnit2.Palette selectedPalette) throws Exception {
                return io.reactivex.Observable.fromIterable(PalettePresetHolder.getInstance().getPalettes(selectedPalette.getPaletteId()))
                        .flatMapCompletable(palette -> toCompletable(palette));

            }

            private static CompletableSource toCompletable(PalettePresetHolder.Palette palette) throws Exception {
                return PanelDataCenter.restorePalette(
                        palette.getMajorId(),
                        palette.getMinorId(),
                        PanelDataCenter.copyColors(palette.getColors()));
            }

            @Override
            public void onShow() {
                savePalette();
            }

            @Override
            public void onHide() {
                paletteAdapter.clearSelection();
            }

            @Override
            public void onApply() {
                final SkuUnit2.Palette selectedPalette = getPaletteAdapter().getFirstSelectedItem().getPalette();
                final SkuUnit2.Pattern2 selectedPattern = getPatternAdapter().getFirstSelectedItem().getPattern();

                final MakeupState.MakeupItem lipsItem = currentState().getEyeLiner();

                final List<YMKPrimitiveData.ColorData> lipsColors = lipsItem.getColors();
                final BusySession session = getSupportUnit();
                ColorCache.getInstance().removeColor(selectedPalette.getSkuGuid(), selectedPalette.getPaletteId());

                // Colors are applied and saved first, then the stored presets for the palette are
                // restored. The presets are deleted only if both steps succeed, errors are only
                // logged, and the busy session closes either way.
                addDisposable(
                        Completable.defer((Callable<CompletableSource>) () -> applyColorsAsync(lipsColors, lipsItem, selectedPalette, selectedPattern))
                                .andThen(Completable.defer((Callable<CompletableSource>) () -> loadPaletteCompletable(selectedPalette)))
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .doFinally(session::close)
                                .subscribe(() -> deleteSelectedPalette(selectedPalette), LogErrorConsumer.INSTANCE));
            }

            // With no colors the step completes at once. Otherwise the picker gets every color at
            // the item's strength cast to int and the colors are saved to the palette. Then, on
            // the main thread, the effect is re-applied and the pattern is recorded for this
            // palette id.
            private CompletableSource applyColorsAsync(List<YMKPrimitiveData.ColorData> lipsColors, MakeupState.MakeupItem lipsItem, SkuUnit2.Palette selectedPalette, SkuUnit2.Pattern2 selectedPattern) throws Exception {
                if (!CollectionUtils.isEmpty(lipsColors)) {
                    applyColors(lipsColors, (int) lipsItem.getStrength());
                    return applyCompletable()
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .andThen(Completable.fromRunnable(() -> applyColorsLocal(lipsColors, selectedPalette, selectedPattern)));
                } else {
                    return Completable.complete();
                }
            }

            private void applyColorsLocal(List<YMKPrimitiveData.ColorData> lipsColors, SkuUnit2.Palette selectedPalette, SkuUnit2.Pattern2 selectedPattern) {
                setColors(lipsColors);
                PalettePresetHolder.getInstance().setPattern(selectedPalette.getPaletteId(), selectedPattern.getPatternId());
            }

            private static void deleteSelectedPalette(SkuUnit2.Palette selectedPalette) throws Exception {
                PalettePresetHolder.getInstance().removePalettes(selectedPalette.getPaletteId());
            }

            @Override
            public void onCancel() {
                final MakeupState.MakeupItem lipsItem = currentState().getEyeLiner();
                if (lipsItem != null) {
                    pendingItem.set(LiveMakeupDataBuilder.buildEyeLines());
                    runOnApplyExecutor(applyMakeupItem(lipsItem));
                }
            }

            @Override
            public void onSave() {
                final MakeupState.MakeupItem pending = pendingItem.getAndSet(null);
                if (pending != null) {
                    runOnApplyExecutor(applyMakeupItem(pending));
                }
            }

            @Override
            public void onClear() {
                openColorPicker();
            }

            // When a palette is selected, its item takes the picker's selected colors and is
            // reselected at the same position so the adapter refreshes it. The save then reads the
            // first selected palette and pattern and stores their colors for the current face id
            // and this beauty mode.
            Completable applyCompletable() {
                if (paletteAdapter.hasSelection()) {
                    paletteAdapter.getFirstSelectedItem()
                            .setColors(colorPicker.getSelectedColors());

                    paletteAdapter.select(paletteAdapter.getFirstSelectedPosition());
                }

                YMKPrimitiveData.ColorDescriptor colorDescriptor = getPaletteAdapter().getFirstSelectedItem().getPalette().getDescriptor();
                YMKPrimitiveData.PatternData pattern = getPatternAdapter().getFirstSelectedItem().getPattern().getPatternData();
                return PanelDataCenter.savePaletteColors(colorDescriptor, pattern, BeautyRegistry.getCurrent().getFaceId(), getBeautyMode());
            }

            // Starts from the live makeup data and substitutes a freshly built eyeliner item when
            // it has none. If presets hold colors for the selected palette and pattern, they
            // replace the item's colors and the first color's intensity becomes its strength:
            // preset intensities 60 and 40 give strength 60.
            MakeupState currentState() {
                YMKPrimitiveData.ColorDescriptor colorDescriptor = paletteAdapter.getFirstSelectedItem().getPalette().getDescriptor();
                YMKPrimitiveData.PatternData pattern = patternAdapter.getFirstSelectedItem().getPattern().getPatternData();

                MakeupState lipsData = LiveMakeupDataBuilder.buildMakeupData();
                lipsData.setEyeLiner(lipsData.getEyeLiner() != null ? lipsData.getEyeLiner() : LiveMakeupDataBuilder.buildEyeLines());

                List<YMKPrimitiveData.ColorData> colors = PalettePresetHolder.getInstance().getColors(colorDescriptor.getPaletteId(), pattern.getPatternId());
                if (CollectionUtils.isEmpty(colors)) {
                    return lipsData;
                }

                MakeupState.MakeupItem lipsItem = lipsData.getEyeLiner();
                lipsItem.setColors(colors);
                lipsItem.setStrength(colors.get(0).getIntensity());
                lipsData.setEyeLiner(lipsItem);
                return lipsData;
            }

            // Returns early if a preset already exists for the item's palette and pattern ids.
            // Otherwise it takes the colors stored under the palette id only when their count
            // matches the item's, and the item's own colors if not. Example: an item with 2 colors
            // and a stored palette with 3 uses the item's 2. Each color is rebuilt as a new
            // ColorData at the item's strength cast to int.
            void savePalette() {
                MakeupState.MakeupItem lipsItem = LiveMakeupDataBuilder.buildEyeLines();

                if (PalettePresetHolder.getInstance().hasPalette(lipsItem.getPaletteId(), lipsItem.getPatternId())) {
                    return;
                }

                //query the colors used by current palette
                PalettePresetHolder.Palette palette = PalettePresetHolder.getInstance().getPalette(lipsItem.getPaletteId());
                ImmutableList.Builder<YMKPrimitiveData.ColorData> builder = ImmutableList.builder();

                //if no palette is stored or its color count differs from the selected colors, use the selected colors
                List<YMKPrimitiveData.ColorData> resultDataSource = palette == null || palette.getColors().size() != lipsItem.getColors().size() ?
                        lipsItem.getColors() : palette.getColors();
                for (int i = 0; i < resultDataSource.size(); i++) {
                    YMKPrimitiveData.ColorData color = new YMKPrimitiveData.ColorData(resultDataSource.get(i));
                    color.setIntensity((int) lipsItem.getStrength());
                    builder.add(color);
                }

                PalettePresetHolder.Palette preset = new PalettePresetHolder.Palette.PaletteBuilder()
                        .setMode(getBeautyMode())
                        .setMajorId(lipsItem.getPaletteId())
                        .setMinorId(lipsItem.getPatternId())
                        .setColors(builder.build())
                        .build();

                PalettePresetHolder.getInstance().savePalette(preset);
            }

            // Handles a given item the way createApplyConfiguration handles the selection. Null
            // colors re-apply the current effect and fail the future. Otherwise the picker gets
            // all colors at the first color's intensity, and the feature uses the item's ids and
            // full color list before being applied.
            private ListenableFuture<ApplyEffectCtrl.EffectConfiguration> applyMakeupItem(MakeupState.MakeupItem item) {
                List<YMKPrimitiveData.ColorData> colors = item.getColors();
                if (colors == null) {
                    applyCurrentEffect();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
                applyColors(colors, colors.get(0).getIntensity());

                ApplyEffectCtrl.ConfigurationBuilder builder =
                        camera.getCameraConfig().getEffectCtrl().newConfigurationBuilder()
                                .createFeature(getBeautyMode())
                                .setAllPatternIds(item.getPatternId())
                                .setAllPaletteIds(item.getPaletteId())
                                .setAllColors(colors)
                                .setAllPayloads(PanelDataCenter.getMakeupParams(item.getPatternId(), item.getPaletteId()));
                // As in createApplyConfiguration, the setting is stored between createFeature and
                // build.
                PanelDataCenter.saveSetting(getBeautyMode(), builder.settingAt(0));

                final ApplyEffectCtrl.EffectConfiguration configuration = builder.build();
                return camera.getCameraConfig().getEffectCtrl().apply(configuration);
            }
        });

        colorPicker.showPhotoButton();
    }

    @Override
    void onSkuMetadataSet(SkuMetadata sku) {
        colorPicker.setSkuId(sku.getSkuGuid());
    }


    @Override
    protected void onBeforeSkuInit() {
        colorPicker.setAdjusterEnabled(false);
    }

    @Override
    protected void onAfterSkuInit() {
        List<YMKPrimitiveData.ColorData> dataSource;
        if (SkuDownloader.ColorPickerSkuDownloader.isActive()) {
            dataSource = resolveProductList(skuUnit.unit(), getBeautyMode(), paletteAdapter);
        } else {
            dataSource = fillProductList(skuUnit.unit(), getBeautyMode(), paletteAdapter);
        }
        // All colors take the first color's intensity. An empty dataSource leaves the level unused.
        applyColors(dataSource, CollectionUtils.isEmpty(dataSource) ? 0 : dataSource.get(0).getIntensity());
    }

    /**
     * Overwrites each color's intensity in place, so the caller's list sees the new level: level
     * 50 turns intensities 30 and 70 into 50 and 50. A non-empty list goes to the picker with the
     * adjuster enabled; an empty list only disables the adjuster.
     */
    private void applyColors(List<YMKPrimitiveData.ColorData> dataSource, int level) {
        if (!CollectionUtils.isEmpty(dataSource)) {
            for (YMKPrimitiveData.ColorData color : dataSource) {
                color.setIntensity(level);
            }
            colorPicker.setColors(dataSource);
            colorPicker.setAdjusterEnabled(true);
        } else {
            colorPicker.setAdjusterEnabled(false);
        }
    }
}
