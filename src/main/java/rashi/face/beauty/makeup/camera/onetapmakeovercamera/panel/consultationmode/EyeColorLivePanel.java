/*
 * Live-camera panel for eye contact makeup in the multi-brand consultation flow. Once patterns
 * load, they are shown in the palette recycler view. Picking a pattern sets the SKU pattern,
 * refreshes palettes and selects palette position 1, after which onPaletteChanged and
 * attachFilterCallback drive the camera. createLiveFilter reads the first selected palette and
 * pattern, resolves product colors and builds an effect configuration with the stored intensity.
 * It saves that setting to PanelDataCenter and blocks until the camera has applied it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraBasePanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;

public final class EyeColorLivePanel extends MultiBrandPanelBase {

    private final boolean isActive = false;
    /**
     * Returned by getSkuPanelMode; created at field initialization so it is bound to this panel
     * instance.
     */
    SkuPanel.SkuEventListener listener = new EyeColorEventListener(this);

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    @Override
    protected void setupPatternListener() {
        // Every pattern item click goes to onPaletteItemSelected, which treats the clicked
        // position as the new pattern.
        patternAdapter.setAllClickListeners(this::onPaletteItemSelected);
    }

    /**
     * Logs a try-out and applies the clicked adapter position as the pattern; returning true marks
     * the click as handled.
     */
    private boolean onPaletteItemSelected(SelectableAdapter.SelectableViewHolder selectableViewHolder) {
        logTryoutShown();
        setPatternIndex(selectableViewHolder.getAdapterPosition());
        return true;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        final CLMakeupLiveFilter liveFilter = camera.getCameraConfig().getMakeupCtrl().getLiveFilter();
        // Without a live filter from the camera, or with makeup disabled, nothing is built and
        // callers get null.
        if (liveFilter == null || !isMakeupEnabled()) {
            return null;
        }

        // Both selections are dereferenced directly, so a palette and a pattern must already be
        // selected; the cast relies on the palette adapter holding ActivatedItem entries.
        PaletteAdapter.ActivatedItem activatedItem = (PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem();
        BasePatternAdapter.PatternItem patternItem = patternAdapter.getFirstSelectedItem();

        String paletteId = activatedItem.getPalette().getPaletteGuid();
        String patternId = patternItem.getPattern().getPatternGuid();

        final List<YMKPrimitiveData.ColorData> products = resolveProductList(skuUnit, getBeautyMode(), paletteAdapter);

        // With no products, the mode is applied through CameraBasePanel.applyEffect and null is
        // returned, so no colored configuration is built.
        if (CollectionUtils.isEmpty(products)) {
            CameraBasePanel.applyEffect(camera, getBeautyMode());
            return null;
        }

        // Stored intensity for this pattern and palette pair; -1 means nothing is saved, so for
        // example an unknown pair falls back to intensity 0.
        int index = PanelDataCenter.getIntensity(patternId, paletteId);
        if (index == -1) {
            index = 0;
        }
        final ApplyEffectCtrl.ConfigurationBuilder builderAll =
                camera.getCameraConfig().getEffectCtrl().newModeBuilder(getBeautyMode())
                        .setAllPatternIds(patternId)
                        .setAllPaletteIds(paletteId)
                        .setAllColors(products)
                        .setIntensity(index);

        // Saves the builder's first setting before building, so the stored value matches what is
        // sent to the camera.
        PanelDataCenter.saveSetting(getBeautyMode(), builderAll.settingAt(0));

        ApplyEffectCtrl.EffectConfiguration configuration = builderAll.build();
        try {
            // Blocks on the future until the camera applies the effect; an interruption or failure
            // is logged and yields null instead of the filter.
            camera.getCameraConfig().applyEffect(configuration).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandEyeColorPanel", "", e);
            return null;
        }
        return liveFilter;
    }

    @Override
    protected PaletteAdapter<?, ?> createPaletteAdapter() {
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(
                getActivity(),
                SkuBeautyMode.FeatureMode.EYE_CONTACT);
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return new MultiBrandPatternAdapter.LiveEyeColorPatternAdapter(this, recyclerView);
    }

    @Override
    protected MakeupState.MakeupItem getMakeupItem() {
        return LiveMakeupDataBuilder.buildEyeContact();
    }

    @Override
    void initPaletteAdapter() {

        // Existing items are cleared before the SKU unit's default palettes are loaded, so no old
        // entries remain.
        paletteAdapter.replaceItems(java.util.Collections.emptyList());
        paletteAdapter.setPalettes(skuUnit.getDefaultPalettes());
        subMenuRecyclerView.setAdapter(paletteAdapter);


        setupPaletteListeners();
    }

    @Override
    io.reactivex.Completable createLoadObservable() {
        final SkuUnit skuUnit = new SkuUnit(this.skuUnit.getPanel());
        skuUnit.bindItem(patternAdapter);
        patternAdapter.replaceItems(java.util.Collections.emptyList());
        // Loads the SKU unit's patterns, switches to the main thread, drops the load result and
        // then runs showBarrier, so view changes happen on the UI thread after loading finishes.
        return patternAdapter.loadPatterns(this.skuUnit.getPatterns())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .ignoreElement()
                .andThen(io.reactivex.Completable.fromCallable((Callable<Object>) this::showBarrier));
    }

    /**
     * Hides and deactivates the pattern button and hides the sub-menu list. It then puts the
     * pattern adapter into the palette recycler view and reattaches the pattern click listeners.
     */
    private Object showBarrier() throws Exception {
        patternButton.setVisibility(View.GONE);
        patternButton.setActivated(false);

        setViewsVisibility(View.GONE, R.id.livePanelSubMenuRecyclerView);

        paletteRecyclerView.setAdapter(patternAdapter);
        setupPatternListener();
        return io.reactivex.Completable.complete();
    }

    @Override
    protected void setPatternIndex(int position) {
        // Selects the clicked pattern alone; its item is then read back as the first selected one.
        patternAdapter.selectSingle(position);

        SkuUnit2.Pattern2 pattern = patternAdapter.getFirstSelectedItem().getPattern();

        // The NONE pattern closes the pattern panel and empties the palettes instead of applying
        // anything.
        if (pattern == SkuUnit2.Pattern2.NONE) {
            hidePatternPanel();
            paletteAdapter.replaceItems(java.util.Collections.emptyList());
        } else {
            // Sets the SKU pattern, requests its default palette and whitelists the pattern GUID
            // before palettes are refreshed.
            skuUnit.setPattern(pattern);
            skuUnit.getDefaultPalette(true);
            skuUnit.addPatternWhiteList(pattern.getGuid());
            // Palettes are replaced only for a non-default SKU; the default SKU keeps those set in
            // initPaletteAdapter.
            if (!skuUnit.isDefaultSku()) {
                paletteAdapter.setPalettes(skuUnit.getDefaultPalettes());
            }
            selectDefaultItem();
            onPaletteChanged(skuUnit.getPalette());
            attachFilterCallback();
        }
    }

    private void selectDefaultItem() {
        // Position 1, the second item, is selected as the default palette.
        paletteAdapter.selectSingle(1);
    }

    @Override
    protected void restoreSelections() {
        // After the base restore, scrolls the main menu to the palette index and the recycler view
        // to the pattern index, each only when its adapter exists.
        super.restoreSelections();
        if (getPaletteAdapter() != null) {
            RecyclerViewScrollUtils.scrollToPosition(getMainMenuRecyclerView(), getPaletteIndex());
        }
        if (patternAdapter() != null) {
            RecyclerViewScrollUtils.scrollToPosition(getRecyclerView(), getPatternIndex());
        }
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return listener;
    }
}
