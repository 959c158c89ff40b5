/*
 * Drives the eyelashes panel of the live camera. It builds an effect configuration from the
 * selected pattern, the selected palette and the resolved colors, records that setting, and
 * applies it to the camera's effect controller asynchronously. A color picker, created from
 * onActivityCreated, lets the user edit colors. Its controller rebuilds the makeup state from the
 * current selections and the preset holder, saves palette colors and reapplies the effect. Most
 * methods dereference the shared colorPicker field, so it must exist before the SKU init hooks,
 * the apply cleanup or applyColors run.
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
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SkuDownloader;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorCache;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerController;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.PalettePresetHolder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.BeautyModePanelAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;

public final class CameraEyelashesPanel extends CameraPatternPalettePanel {
    private ColorPickerUnit colorPicker;
    /**
     * Bound to this panel and handed out by getSkuPanelMode.
     */
    SkuPanel.SkuEventListener skuPanelListener = new EyelashesPanelListener(this);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the superclass setup. isPanelReady creates colorPicker and wires its
        // controller callbacks.
        this.isPanelReady();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectConfiguration> createApplyConfiguration() {
        // Both adapters are read without checks, so a selected palette item and a selected pattern
        // item are preconditions here.
        PaletteAdapter.ActivatedItem paletteItem = this.paletteAdapter.getFirstSelectedItem();
        String paletteId = paletteItem.getSkuKey();
        BasePatternAdapter.PatternItem patternItem = this.patternAdapter.getFirstSelectedItem();
        String patternId = patternItem.getSkuKey();
        // A null result means no color could be resolved for the selected SKU and palette.
        final YMKPrimitiveData.ColorData color = resolveDefaultProduct(this.skuUnit.unit(), this.getBeautyMode(), this.paletteAdapter);
        if (color == null) {
            // The current effect is reapplied anyway, and the caller gets a failed future rather
            // than a null.
            this.applyCurrentEffect();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        } else {
            ApplyEffectCtrl.ConfigurationBuilder builder = this.camera.getCameraConfig().getEffectCtrl().newConfigurationBuilder()
                    .createFeature(this.getBeautyMode())
                    .setAllPatternIds(patternId)
                    .setAllPaletteIds(paletteId)
                    .setAllColors(Collections.singletonList(color))
                    .setAllPayloads(PanelDataCenter.getMakeupParams(patternId, paletteId));
            // The setting is recorded from the builder before build(), so it matches the
            // configuration that is applied.
            PanelDataCenter.saveSetting(this.getBeautyMode(), builder.settingAt(0));
            ApplyEffectCtrl.EffectConfiguration configuration = builder.build();
            // The same future is returned to the caller, so callers observe the apply while the
            // callback below reacts to it.
            ListenableFuture future = this.camera.getCameraConfig().getEffectCtrl().applyAsync(configuration);
            // The cleanup runs on the main thread. It copies the applied color and its intensity
            // into the picker unless consumePendingFlag() returns true, in which case the picker
            // keeps its current colors.
            FutureUtils.attachOn(future, new DefaultFutureCallback<ApplyEffectCtrl.EffectConfiguration>() {
                @Override
                public void cleanup() {
                    if (!CameraEyelashesPanel.this.colorPicker.consumePendingFlag()) {
                        CameraEyelashesPanel.this.applyColors(Collections.singletonList(color), color.getIntensity());
                    }

                }
            }, CallingThread.MAIN);
            return future;
        }
    }


    @Override
    void updateEnabledState() {
        // The picker is usable only with more than one pattern item. For example, a count of 1
        // disables it.
        this.colorPicker.setEnabledState(this.getPatternAdapter().getItemCount() > 1);
    }

    @Override
    protected List<SkuUnit2.Pattern2> collectPatterns() {
        // For the default SKU, one Pattern2 is built per panel name of this beauty mode, all
        // sharing the selected SKU. For example, three panel names give three patterns.
        if (this.skuUnit.isDefaultSku()) {
            ArrayList<SkuUnit2.Pattern2> patterns = new ArrayList<>();
            for (String panelName : BeautyModePanelAdapter.getPanelNames(this.getBeautyMode())) {
                patterns.add(new SkuUnit2.Pattern2(this.skuUnit.getSelectedSku(), panelName));
            }

            return patterns;
        } else {
            return super.collectPatterns();
        }
    }

    @Override
    protected CameraPaletteAdapter getPaletteAdapter() {
        return this.paletteAdapter;
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean isVideoMode) {
        ItemSubType subType = ItemSubType.findByQueryKey(this.getBeautyMode(), this.skuUnit.getSelectedSku().getSubType());
        // A subtype matching EYELASHES gets the eyelashes adapter. Any other result, including no
        // match, gets the live palette adapter.
        return subType == ItemSubType.EYELASHES ? new CameraPaletteAdapter.EyelashesAdapter(this.getActivity(), isVideoMode) : new CameraPaletteAdapter.LivePaletteAdapter(this.getActivity(), isVideoMode);
    }

    @Override
    protected MakeupState.MakeupItem getDataEditCenter() {
        return LiveMakeupDataBuilder.buildEyeLashes();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return this.skuPanelListener;
    }

    private void isPanelReady() {
        // The controller's pendingState carries an item from onCancel to the next onSave.
        this.colorPicker = ColorPickerUnit.create(this, new ColorPickerController.NoOpColorPickerController() {
            private AtomicReference<MakeupState.MakeupItem> pendingState;

            {
                this.pendingState = new AtomicReference<>();
            }

            @Override
            public void setColors(List<YMKPrimitiveData.ColorData> colors) {
                // The passed colors are ignored. The effect is rebuilt from the adapters' current
                // selections.
                CameraEyelashesPanel.this.applyCurrentEffect();
            }

            @Override
            public io.reactivex.Completable loadPalette() {
                PaletteAdapter.ActivatedItem paletteItem = CameraEyelashesPanel.this.getPaletteAdapter().getFirstSelectedItem();
                SkuUnit2.Palette palette = paletteItem.getPalette();
                // The cache entry is keyed by SKU guid and palette id, the same key that onApply
                // removes.
                ColorCache.getInstance().addColor(palette.getSkuGuid(), palette.getPaletteId());
                return this.buildLoadCompletable();
            }

            @Override
            public void onShow() {
                this.savePresetPalette();
            }

            @Override
            public void onHide() {
                // This leaves no palette selected, so code that reads getFirstSelectedItem
                // afterwards depends on a new selection being made.
                CameraEyelashesPanel.this.paletteAdapter.clearSelection();
            }

            @Override
            public void onApply() {
                // currentState always fills in an eyelashes item, so activeItem is not null here.
                MakeupState.MakeupItem activeItem = this.currentState().getEyelashes();
                final List colors = activeItem.getColors();
                // With no colors, nothing is applied, no busy session is opened and the cache
                // entry stays.
                if (CollectionUtils.isEmpty(colors)) {
                    return;
                }

                CameraEyelashesPanel.this.applyColors(colors, (int)activeItem.getStrength());
                // The busy session is closed in doFinally, so it ends whether the load completes
                // or fails.
                final BusySession busySession = CameraEyelashesPanel.this.getSupportUnit();
                ColorCache.getInstance().removeColor(activeItem.getSkuMetadata().getSkuGuid(), activeItem.getPaletteId());
                // The disposable is tied to the panel. On success, applyColorList reapplies the
                // current effect on the main thread. Errors are only logged.
                CameraEyelashesPanel.this.addDisposable(
                        this.buildLoadCompletable()
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .doFinally(() -> busySession.close())
                                .subscribe(() -> this.applyColorList(colors), error -> logResetError(error))
                );
            }

            private void logResetError(Throwable error) throws Exception {
                Log.e("CameraEyelashesPanel", "[onReset] failed.", error);
            }

            private void applyColorList(List colors) throws Exception {
                this.setColors(colors);
            }

            @Override
            public void onCancel() {
                MakeupState.MakeupItem activeItem = this.currentState().getEyelashes();
                if (activeItem != null) {
                    // A fresh eyelashes item is parked for onSave before activeItem is applied.
                    this.pendingState.set(LiveMakeupDataBuilder.buildEyeLashes());
                    CameraEyelashesPanel.this.runOnApplyExecutor(this.applyEditState(activeItem));
                }
            }

            @Override
            public void onSave() {
                // getAndSet(null) applies each parked item at most once. A second onSave without
                // an onCancel in between does nothing.
                MakeupState.MakeupItem savedItem = this.pendingState.getAndSet(null);
                if (savedItem != null) {
                    CameraEyelashesPanel.this.runOnApplyExecutor(this.applyEditState(savedItem));
                }
            }

            @Override
            public void onClear() {
                CameraEyelashesPanel.this.openColorPicker();
            }

            io.reactivex.Completable buildLoadCompletable() {
                // When a palette is selected, the picker's colors are written into it and it is
                // reselected as the only selection. The save below reads the first selected items
                // in either case.
                if (CameraEyelashesPanel.this.paletteAdapter.hasSelection()) {
                    CameraEyelashesPanel.this.paletteAdapter.getFirstSelectedItem().setColors(CameraEyelashesPanel.this.colorPicker.getSelectedColors());
                    CameraEyelashesPanel.this.paletteAdapter.selectSingle(CameraEyelashesPanel.this.paletteAdapter.getFirstSelectedPosition());
                }

                return PanelDataCenter.savePaletteColors(CameraEyelashesPanel.this.getPaletteAdapter().getFirstSelectedItem().getPalette().getData(), CameraEyelashesPanel.this.getPatternAdapter().getFirstSelectedItem().getPattern().getData(), BeautyRegistry.getCurrent().getFaceId(), CameraEyelashesPanel.this.getBeautyMode());
            }

            MakeupState currentState() {
                YMKPrimitiveData.ColorDescriptor colorDescriptor = CameraEyelashesPanel.this.paletteAdapter.getFirstSelectedItem().getPalette().getData();
                YMKPrimitiveData.PatternData patternData = CameraEyelashesPanel.this.patternAdapter.getFirstSelectedItem().getPattern().getData();
                MakeupState state = LiveMakeupDataBuilder.buildMakeupData();
                // A missing eyelashes item is replaced by a freshly built one, so later
                // getEyelashes calls see an item.
                state.setEyelashes(state.getEyelashes() != null ? state.getEyelashes() : LiveMakeupDataBuilder.buildEyeLashes());
                List<YMKPrimitiveData.ColorData> presetColors = PalettePresetHolder.getInstance().getColors(colorDescriptor.getId(), patternData.getId());
                // Preset colors override the item's colors, and the first preset's intensity
                // becomes the strength. For example, presets at intensity 60 give a strength of
                // 60.
                if (!CollectionUtils.isEmpty(presetColors)) {
                    MakeupState.MakeupItem activeItem = state.getEyelashes();
                    activeItem.setColors(presetColors);
                    activeItem.setStrength(presetColors.get(0).getIntensity());
                    state.setEyelashes(activeItem);
                }

                return state;
            }

            void savePresetPalette() {
                MakeupState.MakeupItem item = LiveMakeupDataBuilder.buildEyeLashes();
                // A preset that already exists for this palette and pattern pair is never
                // overwritten.
                if (!PalettePresetHolder.getInstance().hasPalette(item.getPaletteId(), item.getPatternId())) {
                    PalettePresetHolder.Palette savedPalette = PalettePresetHolder.getInstance().getPalette(item.getPaletteId());
                    ImmutableList.Builder builder = ImmutableList.builder();
                    List<YMKPrimitiveData.ColorData> sourceColors = item.getColors();
                    // Saved palette colors are reused only when their count matches the item's.
                    // For example, 3 saved colors against 2 item colors keeps the item's 2.
                    if (savedPalette != null && savedPalette.getColors().size() == item.getColors().size()) {
                        sourceColors = savedPalette.getColors();
                    }

                    for (int i = 0; i < sourceColors.size(); ++i) {
                        // Each color is copied before its intensity is set, so the source lists
                        // are not altered. The strength is cast to int.
                        YMKPrimitiveData.ColorData colorCopy = new YMKPrimitiveData.ColorData(sourceColors.get(i));
                        colorCopy.setIntensity((int) item.getStrength());
                        builder.add(colorCopy);
                    }

                    // The preset is keyed by beauty mode, with the palette id as the major id and
                    // the pattern id as the minor id.
                    PalettePresetHolder.Palette palette = (new PalettePresetHolder.Palette.PaletteBuilder()).setMode(CameraEyelashesPanel.this.getBeautyMode()).setMajorId(item.getPaletteId()).setMinorId(item.getPatternId()).setColors(builder.build()).build();
                    PalettePresetHolder.getInstance().savePalette(palette);
                }

            }

            // Mirrors createApplyConfiguration for a MakeupState item. The picker first takes
            // every color at the first color's intensity, then the effect is built, its setting is
            // saved and it is applied.
            private ListenableFuture<ApplyEffectCtrl.EffectConfiguration> applyEditState(MakeupState.MakeupItem item) {
                final List<YMKPrimitiveData.ColorData> colors = item.getColors();
                if (CollectionUtils.isEmpty(colors)) {
                    CameraEyelashesPanel.this.applyCurrentEffect();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                } else {
                    CameraEyelashesPanel.this.applyColors(colors, colors.get(0).getIntensity());
                    ApplyEffectCtrl.ConfigurationBuilder builder = CameraEyelashesPanel.this.camera.getCameraConfig().getEffectCtrl().newConfigurationBuilder()
                            .createFeature(CameraEyelashesPanel.this.getBeautyMode())
                            .setAllPatternIds(item.getPatternId())
                            .setAllPaletteIds(item.getPaletteId())
                            .setAllColors(colors)
                            .setAllPayloads(PanelDataCenter.getMakeupParams(item.getPatternId(), item.getPaletteId()));
                    // The setting is saved from the builder before build() so that it matches the
                    // applied configuration.
                    PanelDataCenter.saveSetting(CameraEyelashesPanel.this.getBeautyMode(), builder.settingAt(0));
                    ApplyEffectCtrl.EffectConfiguration configuration = builder.build();
                    return CameraEyelashesPanel.this.camera.getCameraConfig().getEffectCtrl().applyAsync(configuration);
                }
            }
        });
        this.colorPicker.showPhotoButton();
    }

    @Override
    void onSkuMetadataSet(SkuMetadata metadata) {
        this.colorPicker.setSkuId(metadata.getSkuGuid());
    }

    @Override
    protected void onBeforeSkuInit() {
        // The picker stays disabled during SKU init. onAfterSkuInit re-enables it only when colors
        // are found.
        this.colorPicker.setEnabledState(false);
    }

    @Override
    protected void onAfterSkuInit() {
        List<YMKPrimitiveData.ColorData> colors;
        // Which product list builder is used depends on whether the color picker downloader is
        // active.
        if (SkuDownloader.ColorPickerSkuDownloader.isActive()) {
            colors = resolveProductList(this.skuUnit.unit(), this.getBeautyMode(), this.paletteAdapter);
        } else {
            colors = fillProductList(this.skuUnit.unit(), this.getBeautyMode(), this.paletteAdapter);
        }


        // Intensity comes from the first color, or 0 for an empty list, though applyColors then
        // only disables the picker.
        this.applyColors(colors, CollectionUtils.isEmpty(colors) ? 0 : colors.get(0).getIntensity());
    }

    /**
     * Sets the given intensity on every color object in place, so the caller's list is changed.
     * For example, colors at 30 and 50 with an intensity of 70 both become 70. A null or empty
     * list only disables the picker.
     */
    private void applyColors(List<YMKPrimitiveData.ColorData> colors, int intensity) {
        if (!CollectionUtils.isEmpty(colors)) {
            Iterator<YMKPrimitiveData.ColorData> iterator = colors.iterator();

            while(iterator.hasNext()) {
                YMKPrimitiveData.ColorData color = iterator.next();
                color.setIntensity(intensity);
            }

            this.colorPicker.setColors(colors);
            this.colorPicker.setEnabledState(true);
        } else {
            this.colorPicker.setEnabledState(false);
        }
    }
}
