/*
 * Drives skin toner makeup from a color picker working alongside the SKU palette list.
 * createApplyConfiguration turns the first selected palette item and its resolved default color
 * into an effect configuration, applies it through the camera's effect control, and then syncs the
 * picker's colors on the main thread. isPanelReady, called from onActivityCreated, builds the
 * picker with a controller whose callbacks read and write foundation makeup state, palette presets
 * and the color cache. The SKU init hooks disable the picker and then re-enable it through
 * applyColors when colors are found. Because colorPicker is null until onActivityCreated, the
 * hooks and the apply path that touch it need that method to have run.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import android.os.Bundle;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SkuDownloader;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorCache;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerController;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.PalettePresetHolder;

public final class SkinTonerPanel extends CameraPatternPalettePanel {

    /**
     * Returned by getSkuPanelMode; its onClose sends the Foundation page-view event.
     */
    SkuPanel.SkuEventListener skuListener = new FoundationEventListener(this);
    /**
     * Created in isPanelReady and shared by the SKU hooks, applyColors and the apply callbacks.
     */
    private ColorPickerUnit colorPicker;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after super so the picker is created once the base panel's activity setup is done.
        isPanelReady();
    }
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_TONER;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectConfiguration> createApplyConfiguration() {
        // Reads the first selected palette item with no null check, so a selection must exist.
        final String skuKey = paletteAdapter.getFirstSelectedItem().getSkuKey();

        final YMKPrimitiveData.ColorData makeupColor = resolveDefaultProduct(skuUnit.unit(), this.getBeautyMode(), paletteAdapter);

        // With no resolvable color, the current effect is reapplied and a failed future is
        // returned, so no new configuration reaches the effect control.
        if (makeupColor == null) {
            applyCurrentEffect();

            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }

        final ApplyEffectCtrl.ConfigurationBuilder builder =
                camera.getCameraConfig().getEffectCtrl().newConfigurationBuilder().createFeature(getBeautyMode())
                .setAllPaletteIds(skuKey)
                .setAllColors(Collections.singletonList(makeupColor))
                .setAllPayloads(PanelDataCenter.getMakeupParams("", skuKey));

        // The per-mode setting is written into the first feature setting before build, so the
        // built configuration carries it.
        PanelDataCenter.saveSetting(this.getBeautyMode(), builder.settingAt(0));

        final ApplyEffectCtrl.EffectConfiguration config = builder.build();
        // The same builder output is applied directly; apply returns a future that completes with
        // the configuration.
        final ListenableFuture<ApplyEffectCtrl.EffectConfiguration> future = camera.getCameraConfig().getEffectCtrl().apply(config);

        // The callback is attached with CallingThread.MAIN, so cleanup touches the picker on the
        // main thread.
        FutureUtils.attachOn(future, new DefaultFutureCallback<ApplyEffectCtrl.EffectConfiguration>() {
            @Override
            public void cleanup() {
                // When consumePendingFlag returns false, the resolved color and its own intensity
                // are pushed into the picker; when it returns true, the picker keeps its current
                // colors.
                if (! SkinTonerPanel.this.colorPicker.consumePendingFlag()) {
                    SkinTonerPanel.this.applyColors(Collections.singletonList(makeupColor), makeupColor.getIntensity());
                }
            }
        }, CallingThread.MAIN);

        return future;
    }

    /**
     * Builds colorPicker with a controller whose callbacks all call back into this panel, then
     * shows the picker's photo button.
     */
    private void isPanelReady() {
        this.colorPicker = ColorPickerUnit.create(this,
                new ColorPickerController.NoOpColorPickerController() {

                    // onCancel fills this and onSave takes and clears it with getAndSet(null), so
                    // each capture is reapplied at most once.
                    private AtomicReference<MakeupState.FoundationItem> savedItem = new AtomicReference<>();

                    // The list passed in is not used; any color change simply reapplies the
                    // panel's current effect.
                    @Override
                    public void setColors(List<YMKPrimitiveData.ColorData> colors) {
                        applyCurrentEffect();
                    }

                    @Override
                    public Completable loadPalette() {
                        final SkuUnit2.Palette palette = SkinTonerPanel.this.paletteAdapter.getFirstSelectedItem().getPalette();

                        // Registers the selected palette's SKU GUID and palette id in the color
                        // cache before the palette colors are saved.
                        ColorCache.getInstance().addColor(palette.getSkuGuid(), palette.getPaletteId());

                        return loadCompletable();
                    }

                    @Override
                    public void onShow() {
                        // Stores a preset for the live skin toner palette before the picker is
                        // shown, if none exists yet.
                        savePaletteChanges();
                    }

                    @Override
                    public void onHide() {
                        SkinTonerPanel.this.skuUnit.refresh();
                    }

                    @Override
                    public void onApply() {
                        final SkuUnit2.Palette palette = SkinTonerPanel.this.paletteAdapter.getFirstSelectedItem().getPalette();
                        // Built from the preset of the selected palette; if no preset exists, the
                        // result has no foundation item and the method returns early.
                        final MakeupState.FoundationItem item = currentMakeupState().getFoundation();
                        final List<YMKPrimitiveData.ColorData> colors = item != null ? item.getColors() : null;

                        if (CollectionUtils.isEmpty(colors)) {
                            return;
                        }

                        // Strength is cast to int and becomes the intensity of every color,
                        // because applyColors overwrites each one.
                        applyColors(colors, (int)item.getStrength());

                        final BusySession busy = SkinTonerPanel.this.getSupportUnit();

                        // The cache entry is removed before saving, which is the reverse of
                        // loadPalette.
                        ColorCache.getInstance().removeColor(palette.getSkuGuid(), palette.getPaletteId());
                        // The busy session closes in doFinally, after either success or error. On
                        // success reapplyColors goes through setColors, which reapplies the
                        // current effect.
                        addDisposable(loadCompletable()
                                .observeOn(AndroidSchedulers.mainThread())
                                .doFinally(busy::close)
                                .subscribe(() -> reapplyColors(colors), this::logResetError));
                    }

                    @Override
                    public void onCancel() {
                        final MakeupState.FoundationItem item = currentMakeupState().getFoundation();

                        if (item != null) {

                            // The freshly built skin toner item is captured before the
                            // preset-derived item is applied, so onSave can restore it later.
                            savedItem.set(LiveMakeupDataBuilder.buildSkinToner());

                            runOnApplyExecutor(applyMakeupItem(item));
                        }
                    }

                    @Override
                    public void onSave() {
                        MakeupState.FoundationItem item = savedItem.getAndSet(null);

                        if (item != null) {
                            runOnApplyExecutor(applyMakeupItem(item));
                        }
                    }

                    @Override
                    public void onClear() {
                        SkinTonerPanel.this.openColorPicker();
                    }

                    Completable loadCompletable() {
                        // For a customized SKU, the picker's selected colors are copied into the
                        // selected item and the current SKU is selected again before saving.
                        if (SkinTonerPanel.this.skuUnit.isCustomized()) {
                            SkinTonerPanel.this.paletteAdapter.getFirstSelectedItem()
                                    .setColors(SkinTonerPanel.this.colorPicker.getSelectedColors());
                            SkinTonerPanel.this.skuUnit.selectSku(SkinTonerPanel.this.skuUnit.getCurrentSku());
                        }

                        // The returned Completable saves the selected palette's colors under
                        // pattern NONE for the current face id and this beauty mode.
                        return PanelDataCenter.savePaletteColors(SkinTonerPanel.this.paletteAdapter.getFirstSelectedItem().getPalette().getDescriptor(),
                                YMKPrimitiveData.PatternData.NONE,
                                BeautyRegistry.getCurrent().getFaceId(),
                                SkinTonerPanel.this.getBeautyMode());
                    }


                    MakeupState currentMakeupState() {

                        YMKPrimitiveData.ColorDescriptor descriptor =
                                SkinTonerPanel.this.paletteAdapter.getFirstSelectedItem().getPalette().getDescriptor();
                        PalettePresetHolder.Palette palette =
                                PalettePresetHolder.getInstance().getPalette(descriptor.getId());
                        // With no preset for the selected descriptor id, an empty MakeupState is
                        // returned and callers see a null foundation.
                        if (palette == null) return new MakeupState();
                        MakeupState state = LiveMakeupDataBuilder.buildMakeupData();

                        // The foundation is guaranteed non-null from here, so the item below can
                        // be edited without a check.
                        state.setFoundation(state.getFoundation() != null ? state.getFoundation() : LiveMakeupDataBuilder.buildSkinToner());

                        List<YMKPrimitiveData.ColorData> colors = palette.getColors();

                        if (! CollectionUtils.isEmpty(colors)) {
                            final MakeupState.FoundationItem item = state.getFoundation();

                            item.setColors(colors);
                            // Strength follows the first preset color; for example, preset colors
                            // with intensity 40 and 70 give strength 40.
                            item.setStrength(colors.get(0).getIntensity());

                            state.setFoundation(item);
                        }

                        return state;
                    }


                    void savePaletteChanges() {
                        MakeupState.FoundationItem item = LiveMakeupDataBuilder.buildSkinToner();

                        // A preset is written only when none exists for this palette id with
                        // pattern NONE, so existing presets are never overwritten here.
                        if (!PalettePresetHolder.getInstance().hasPalette(item.getPaletteId(),
                                YMKPrimitiveData.PatternData.NONE.getPatternId())) {

                            PalettePresetHolder.Palette existPalette = PalettePresetHolder.getInstance().getPalette(item.getPaletteId());
                            List<YMKPrimitiveData.ColorData> sourceColors;
                            ImmutableList.Builder<YMKPrimitiveData.ColorData> builder = ImmutableList.builder();
                            // An existing palette's colors are reused only when their count
                            // matches the item's. For example, with 2 item colors, a 2-color
                            // palette is reused but a 3-color palette falls back to the item's
                            // colors.
                            if (existPalette != null && existPalette.getColors().size() == item.getColors().size()) {
                                sourceColors = existPalette.getColors();
                            } else {
                                sourceColors = item.getColors();
                            }
                            for (int i = 0; i < sourceColors.size(); i++) {
                                // Each color is copied before its intensity is set to the item
                                // strength, so the source lists keep their values.
                                YMKPrimitiveData.ColorData colorData = new YMKPrimitiveData.ColorData(sourceColors.get(i));
                                colorData.setIntensity((int) item.getStrength());
                                builder.add(colorData);
                            }

                            PalettePresetHolder.Palette palette = new PalettePresetHolder.Palette.PaletteBuilder().
                                    setMode(getBeautyMode()).
                                    setMajorId(item.getPaletteId()).
                                    setMinorId(YMKPrimitiveData.PatternData.NONE.getPatternId()).
                                    setColors(builder.build()).
                                    build();
                            PalettePresetHolder.getInstance().savePalette(palette);
                        }
                    }

                    // Mirrors createApplyConfiguration but takes the palette id and colors from
                    // the given item instead of the selected palette.
                    private ListenableFuture<ApplyEffectCtrl.EffectConfiguration> applyMakeupItem(final MakeupState.MakeupItem item) {
                        final List<YMKPrimitiveData.ColorData> colors = item.getColors();
                        if (colors == null) {
                            applyCurrentEffect();

                            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                        }

                        // The first color's intensity is written into every color and the picker
                        // is updated before the effect is built.
                        applyColors(colors, colors.get(0).getIntensity());

                        final ApplyEffectCtrl.ConfigurationBuilder builder =
                                SkinTonerPanel.this.camera.getCameraConfig().getEffectCtrl().newConfigurationBuilder().createFeature(SkinTonerPanel.this.getBeautyMode())
                                .setAllPaletteIds(item.getPaletteId())
                                .setAllColors(colors)
                                .setAllPayloads(PanelDataCenter.getMakeupParams("", item.getPaletteId()));

                        // As in createApplyConfiguration, the mode's setting is written into the
                        // first feature setting before build.
                        PanelDataCenter.saveSetting(SkinTonerPanel.this.getBeautyMode(), builder.settingAt(0));

                        final ApplyEffectCtrl.EffectConfiguration config = builder.build();

                        return SkinTonerPanel.this.camera.getCameraConfig().getEffectCtrl().apply(config);
                    }

                    private void logResetError(Throwable e) throws
                            Exception {
                        Log.e("CameraFoundationPanel", "[onReset] failed.", e);
                    }



                    // Delegates to setColors, which ignores the list and reapplies the current
                    // effect.
                    private void reapplyColors(List<YMKPrimitiveData.ColorData> colors) throws Exception {
                        setColors(colors);
                    }
                });

        this.colorPicker.showPhotoButton();

    }





    @Override
    void onSkuMetadataSet(SkuMetadata skuMetadata) {
        // Keeps the picker's SKU id in step with each metadata update.
        colorPicker.setSkuId(skuMetadata.getSkuGuid());
    }

    @Override
    boolean findColorGridView() {
        // Returns whether the current SKU is customized.
        return this.skuUnit.isCustomized();
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean isVideoMode) {
        // A live palette adapter built with the video-mode flag.
        return new CameraPaletteAdapter.LivePaletteAdapter(this.getActivity(), isVideoMode);
    }

    @Override
    MakeupState.MakeupItem getDataEditCenter() {
        // Builds a new skin toner item on every call.
        return LiveMakeupDataBuilder.buildSkinToner();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return this.skuListener;
    }

    @Override
    protected void onBeforeSkuInit() {
        // Disabled here until onAfterSkuInit finds colors and re-enables it.
        this.colorPicker.setEnabledState(false);
    }

    @Override
    protected void onAfterSkuInit() {

        List<YMKPrimitiveData.ColorData> colors;

        // While the color picker SKU downloader is active, the product list is resolved rather
        // than filled.
        if (SkuDownloader.ColorPickerSkuDownloader.isActive()) {
            colors = resolveProductList(this.skuUnit.unit(), this.getBeautyMode(), paletteAdapter);
        } else {
            colors = fillProductList(this.skuUnit.unit(), this.getBeautyMode(), paletteAdapter);
        }

        // The intensity comes from the first color, or 0 when there are none; an empty list only
        // disables the picker anyway.
        applyColors(colors, CollectionUtils.isEmpty(colors) ? 0 : colors.get(0).getIntensity());

    }

    /**
     * Overwrites the intensity of the caller's own ColorData objects; for example, intensities 30
     * and 80 with alpha 50 both become 50. An empty list leaves the colors alone and disables the
     * picker.
     */
    private void applyColors(final List<YMKPrimitiveData.ColorData> colors, int alpha) {
        if (!CollectionUtils.isEmpty(colors)) {

            for (YMKPrimitiveData.ColorData color: colors) {
                color.setIntensity(alpha);
            }

            this.colorPicker.setColors(colors);
            this.colorPicker.setEnabledState(true);

        } else {
            this.colorPicker.setEnabledState(false);
        }
    }
}
