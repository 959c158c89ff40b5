/*
 * Drives the blush panel of a live makeup camera by turning the first selected pattern and palette
 * into a single-feature effect configuration and applying it through the camera's effect
 * controller. An attached color picker is kept in step with what was applied. The controller built
 * in initColorPicker stores the current blush as a preset palette when the picker is shown. On
 * apply it saves and applies the edited colors, and on cancel it re-applies the state rebuilt from
 * presets while holding a blush item for onSave. The picker is created in onActivityCreated, so
 * every method that touches colorPicker needs that call to have happened first.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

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
import com.pf.ymk.model.YMKPrimitiveData.ColorData;
import com.pf.ymk.model.YMKPrimitiveData.ColorDescriptor;
import com.pf.ymk.model.YMKPrimitiveData.PatternData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState.MakeupItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2.Palette;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2.Pattern2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SkuDownloader;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorCache;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerController;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.PalettePresetHolder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.PalettePresetHolder.Palette.PaletteBuilder;

/**
 * Blush make up.
 */
public final class BlushMakeupPanel extends CameraPatternPalettePanel {
    /**
     * Created in initColorPicker; it stays null until onActivityCreated has run.
     */
    private ColorPickerUnit colorPicker;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initColorPicker();
    }

    /**
     * The result fails at once when no default color resolves; otherwise it is the controller's
     * apply future for the new configuration.
     */
    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectConfiguration> createApplyConfiguration() {
        // Both adapters must have a selected item, since the first selected item is dereferenced
        // directly.
        String paletteId = paletteAdapter.getFirstSelectedItem().getSkuKey();
        String patternId = patternAdapter.getFirstSelectedItem().getSkuKey();
        final ColorData color = resolveDefaultProduct(skuUnit.unit(), getBeautyMode(), paletteAdapter);
        // Without a color, the current effect is re-applied so the camera keeps showing something,
        // and no configuration is built.
        if (color == null) {
            applyCurrentEffect();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }
        ApplyEffectCtrl.ConfigurationBuilder builder = camera.getCameraConfig().getEffectCtrl()
                .newConfigurationBuilder().createFeature(getBeautyMode())
                .setAllPatternIds(patternId)
                .setAllPaletteIds(paletteId)
                .setAllColors(Collections.singletonList(color))
                .setAllPayloads(PanelDataCenter.getMakeupParams(patternId, paletteId));

        // Only one feature is created, so setting 0 is the blush setting; it is recorded before
        // build.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.settingAt(0));
        ApplyEffectCtrl.EffectConfiguration configuration = builder.build();
        ListenableFuture<ApplyEffectCtrl.EffectConfiguration> f =
                camera.getCameraConfig().getEffectCtrl().apply(configuration);
        // cleanup runs on the main thread once the apply settles, whether it succeeds or fails.
        FutureUtils.attachOn(f, new DefaultFutureCallback<ApplyEffectCtrl.EffectConfiguration>() {
            @Override
            public void cleanup() {
                // The picker is refreshed with the applied color and its intensity, unless
                // consumePendingFlag returns true.
                if (!colorPicker.consumePendingFlag()) {
                    applyColors(Collections.singletonList(color), color.getIntensity());
                }
            }
        }, CallingThread.MAIN);
        return f;
    }

    private void initColorPicker() {
        // The anonymous controller reads the panel's adapters and camera directly, so its
        // callbacks act on the panel's current selection.
        colorPicker = ColorPickerUnit.create(this, new ColorPickerController.NoOpColorPickerController() {
            // Holds the blush item set by onCancel; onSave takes it with getAndSet(null), so a
            // second onSave finds nothing to apply.
            private AtomicReference<MakeupState.MakeupItem> pendingItem = new AtomicReference<>();

            @Override
            public void setColors(List<ColorData> colorDatas) {
                // The passed list is ignored, and the panel's current effect is applied again.
                applyCurrentEffect();
            }

            @Override
            public Completable loadPalette() {
                Palette palette = BlushMakeupPanel.this.getPaletteAdapter().getFirstSelectedItem().getPalette();
                // The selected palette is registered in the color cache before its colors are
                // saved.
                ColorCache.getInstance().addColor(palette.getSkuGuid(), palette.getPaletteId());
                return prepareCompletion();
            }

            @Override
            public void onShow() {
                storePaletteSelection();
            }

            @Override
            public void onHide() {
                paletteAdapter.clearSelection();
            }

            // Palette, pattern and colors are read now, so the deferred steps work on the
            // selection that was current when apply was pressed.
            @Override
            public void onApply() {
                Palette palette = BlushMakeupPanel.this.getPaletteAdapter().getFirstSelectedItem().getPalette();
                Pattern2 pattern = BlushMakeupPanel.this.getPatternAdapter().getFirstSelectedItem().getPattern();
                MakeupItem item = this.buildMakeupState().getBlush();
                final List colors = item.getColors();

                // The busy session is closed in doFinally on both completion and error.
                BusySession session = getSupportUnit();
                ColorCache.getInstance().removeColor(palette.getSkuGuid(), palette.getPaletteId());
                // The steps run in order: apply and save the colors, restore every preset stored
                // under this palette id, then remove those presets on the main thread. An error is
                // logged and skips the removal.
                addDisposable(Completable.defer(() -> applyColorsAndPalette(colors, item, palette, pattern))
                        .andThen(Completable.defer(() -> queryPalettes(palette)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(session::close)
                        .subscribe(() -> clearPalette(palette), LogErrorConsumer.INSTANCE));
            }

            private CompletableSource applyColorsAndPalette(List colors, MakeupItem item, Palette palette, Pattern2 pattern) throws Exception{
                // An empty or null color list completes at once, and nothing is saved.
                if (!CollectionUtils.isEmpty(colors)) {
                    BlushMakeupPanel.this.applyColors(colors, (int) item.getStrength());
                    // prepareCompletion saves the colors first; finishApply runs on the main
                    // thread only after that save completes.
                    return this.prepareCompletion().observeOn(AndroidSchedulers.mainThread()).andThen(Completable.fromRunnable(() -> {
                        finishApply(colors, palette, pattern);
                    }));
                }
                return Completable.complete();
            }

            private void finishApply(List colors, Palette palette, Pattern2 pattern) {
                // Through the override above, this re-applies the current effect.
                this.setColors(colors);
                // Remove the preset palette once it has been applied.
                PalettePresetHolder.getInstance().removePalette(palette.getPaletteId(), pattern.getPatternId());

            }

            private static CompletableSource queryPalettes(Palette palette) throws Exception {
                // Each preset for the palette id is restored with copied colors.
                // flatMapCompletable completes once every restore completes and fails on the first
                // error.
                return io.reactivex.Observable.fromIterable(PalettePresetHolder.getInstance().getPalettes(palette.getPaletteId())).flatMapCompletable((p)
                        -> buildPatternSource(p)
                );
            }

            private static CompletableSource buildPatternSource(PalettePresetHolder.Palette palette) throws Exception {
                return PanelDataCenter.restorePalette(palette.getMajorId(), palette.getMinorId(), PanelDataCenter.copyColors(palette.getColors()));
            }

            private static void clearPalette(Palette palette) throws Exception {
                PalettePresetHolder.getInstance().removePalettes(palette.getPaletteId());
            }

            @Override
            public void onCancel() {
                // The state comes from buildMakeupState and is applied on the apply executor. The
                // blush item built here, before that apply, is what onSave applies later.
                MakeupItem item = this.buildMakeupState().getBlush();
                if (item != null) {
                    final MakeupItem makeupItem = LiveMakeupDataBuilder.buildBlush();
                    this.pendingItem.set(makeupItem);
                    runOnApplyExecutor(this.applyMakeupItem(item));
                }
            }

            @Override
            public void onSave() {
                MakeupItem item = this.pendingItem.getAndSet(null);
                if (item != null) {
                    runOnApplyExecutor(this.applyMakeupItem(item));
                }
            }

            @Override
            public void onClear() {
                openColorPicker();
            }

            // The picker's selected colors are copied into the selected palette item, and the same
            // position is selected again before the palette colors are saved for the current face
            // id and beauty mode.
            Completable prepareCompletion() {
                if (paletteAdapter.hasSelection()) {
                    paletteAdapter.getFirstSelectedItem().setColors(colorPicker.getSelectedColors());
                    paletteAdapter.select(paletteAdapter.getFirstSelectedPosition());
                }

                // This line runs whether or not the block above did, and it reads the first
                // selected palette and pattern.
                ColorDescriptor color = getPaletteAdapter().getFirstSelectedItem().getPalette().getDescriptor();
                PatternData pattern = getPatternAdapter().getFirstSelectedItem().getPattern().getPatternData();
                return PanelDataCenter.savePaletteColors(color, pattern, BeautyRegistry.getCurrent().getFaceId(), getBeautyMode());
            }

            // The state starts from the live makeup data and always ends up with a blush item. If
            // preset colors exist for the palette descriptor's major id and the pattern's minor
            // id, they replace the blush colors, and the strength becomes the first color's
            // intensity. For example, presets with intensity 60 give a strength of 60.
            MakeupState buildMakeupState() {
                ColorDescriptor color = BlushMakeupPanel.this.paletteAdapter.getFirstSelectedItem().getPalette().getDescriptor();
                PatternData pattern = BlushMakeupPanel.this.patternAdapter.getFirstSelectedItem().getPattern().getPatternData();
                MakeupState state = LiveMakeupDataBuilder.buildMakeupData();
                state.setBlush(state.getBlush() != null?state.getBlush():LiveMakeupDataBuilder.buildBlush());
                List<ColorData> colors = PalettePresetHolder.getInstance().getColors(color.getMajorId(), pattern.getMinorId());
                if (!CollectionUtils.isEmpty(colors)) {
                    MakeupItem item = state.getBlush();
                    item.setColors(colors);
                    item.setStrength(colors.get(0).getIntensity());
                    state.setBlush(item);
                }

                return state;
            }

            // Nothing is saved when a preset already exists for this palette id and pattern id
            // pair.
            void storePaletteSelection() {
                MakeupItem item = LiveMakeupDataBuilder.buildBlush();
                if (!PalettePresetHolder.getInstance().hasPalette(item.getPaletteId(), item.getPatternId())) {
                    PalettePresetHolder.Palette palette = PalettePresetHolder.getInstance().getPalette(item.getPaletteId());
                    ImmutableList.Builder<ColorData> builder = ImmutableList.builder();
                    // The stored palette's colors are used only when their count matches the
                    // item's. For example, 3 stored colors against 3 item colors use the stored
                    // ones, while 2 against 3 fall back to the item's colors.
                    List availColor = palette != null && palette.getColors().size() == item.getColors().size() ? palette.getColors() : item.getColors();

                    for (int i = 0; i < availColor.size(); ++i) {
                        ColorData colorData = new ColorData((ColorData) availColor.get(i));
                        // Each saved color gets the item's strength, cast to int, as its
                        // intensity.
                        colorData.setIntensity((int) item.getStrength());
                        builder.add(colorData);
                    }

                    // The preset is keyed with the item's palette id as the major id and its
                    // pattern id as the minor id, the same pair that hasPalette checks.
                    PalettePresetHolder.Palette palette1 = (new PaletteBuilder())
                            .setMode(getBeautyMode())
                            .setMajorId(item.getPaletteId())
                            .setMinorId(item.getPatternId())
                            .setColors(builder.build()).build();
                    PalettePresetHolder.getInstance().savePalette(palette1);
                }
            }

            // A null color list re-applies the current effect and returns a failed future.
            // Otherwise the blush is configured from the item's own pattern, palette and colors.
            private ListenableFuture<ApplyEffectCtrl.EffectConfiguration> applyMakeupItem(MakeupItem item) {
                List<ColorData> colors = item.getColors();
                if (colors == null) {
                    applyCurrentEffect();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                } else {
                    // Every color takes the first color's intensity. For example, intensities 40
                    // and 70 both become 40 in the picker.
                    applyColors(colors, colors.get(0).getIntensity());
                    ApplyEffectCtrl.ConfigurationBuilder builder = camera.getCameraConfig().getEffectCtrl()
                            .newConfigurationBuilder().createFeature(getBeautyMode())
                            .setAllPatternIds(item.getPatternId())
                            .setAllPaletteIds(item.getPaletteId())
                            .setAllColors(colors)
                            .setAllPayloads(PanelDataCenter.getMakeupParams(item.getPatternId(), item.getPaletteId()));

                    // Only one feature is created, so setting 0 is the blush setting. It is
                    // recorded before build.
                    PanelDataCenter.saveSetting(getBeautyMode(), builder.settingAt(0));
                    ApplyEffectCtrl.EffectConfiguration configuration = builder.build();
                    return camera.getCameraConfig().getEffectCtrl().apply(configuration);
                }
            }
        });
        // The photo button is shown once the picker exists.
        colorPicker.showPhotoButton();
    }

    @Override
    void onSkuMetadataSet(SkuMetadata metadata) {
        // The picker receives the sku guid from each metadata update.
        colorPicker.setSkuId(metadata.getSkuGuid());
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView patternView, boolean isVideoMode) {
        return new CameraPatternAdapter.LivePatternExAdapter(this, patternView, isVideoMode);
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean isVideoMode) {
        return new CameraPaletteAdapter.LivePaletteExAdapter(getActivity(), isVideoMode);
    }

    @Override
    MakeupState.MakeupItem getDataEditCenter() {
        // A fresh blush item is built from the live makeup data on each call.
        return LiveMakeupDataBuilder.buildBlush();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }

    /**
     * The listener is created during field initialization and holds this panel.
     */
    SkuPanel.SkuEventListener skuListener = new BlushSkuListener(this);

    @Override
    protected void onBeforeSkuInit() {
        // The picker stays disabled during sku init; onAfterSkuInit enables it again only if
        // colors are found.
        colorPicker.setEnabledState(false);
    }

    @Override
    protected void onAfterSkuInit() {
        List<ColorData> colors;
        // While the color-picker sku downloader is active, the product list is resolved; otherwise
        // it is filled. Both use the selected palette adapter.
        if (SkuDownloader.ColorPickerSkuDownloader.isActive()) {
            colors = resolveProductList(skuUnit.unit(), getBeautyMode(), paletteAdapter);
        } else {
            colors = fillProductList(skuUnit.unit(), getBeautyMode(), paletteAdapter);
        }

        // The first color's intensity is applied to all colors, or 0 when the list is empty.
        applyColors(colors, CollectionUtils.isEmpty(colors) ? 0 : colors.get(0).getIntensity());
    }

    /**
     * Each passed ColorData has its intensity overwritten in place before the list goes to the
     * picker. A null or empty list only disables the picker and leaves its colors untouched.
     */
    private void applyColors(List<ColorData> colors, int intensity) {
        if (!CollectionUtils.isEmpty(colors)) {
            for (ColorData color : colors) {
                color.setIntensity(intensity);
            }

            colorPicker.setColors(colors);
            colorPicker.setEnabledState(true);
        } else {
            colorPicker.setEnabledState(false);
        }
    }
}
