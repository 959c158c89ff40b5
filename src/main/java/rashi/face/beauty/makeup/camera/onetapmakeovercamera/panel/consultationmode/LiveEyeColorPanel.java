/*
 * Drives the live eye-contact lens panel, where the pattern list is the main choice and palettes
 * follow from it. logTryoutEvent loads the patterns asynchronously. Then, on the main thread,
 * updatePatternUi moves the pattern adapter into the palette list and wires its clicks. A pattern
 * click goes through setPatternIndex: the NONE pattern resets the panel, and any other pattern is
 * pushed into skuController, palettes are reloaded and the second palette row is selected.
 * createLiveFilter turns the first selected palette and pattern into an effect configuration,
 * saves its first setting and blocks until the camera applies it.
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
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.EditingSessionAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraBasePanel;

public final class LiveEyeColorPanel extends LiveMakeupPanel {
    private final boolean autoApply = false;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    /**
     * Called from updatePatternUi after the pattern adapter is attached; every pattern row click
     * goes to onPaletteSelected, which treats the clicked position as a pattern index.
     */
    @Override
    protected void findRecyclerView() {
        //Set On Pattern Click Listeners
        patternAdapter.setAllClickListeners((holder) -> onPaletteSelected(holder));

    }

    /**
     * Returns true so the adapter treats the click as handled, after logging the tryout and
     * selecting the clicked position as the pattern.
     */
    private boolean onPaletteSelected(final SelectableAdapter.SelectableViewHolder holder) {
        logTryoutShown();
        setPatternIndex(holder.getAdapterPosition());
        return true;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        final CLMakeupLiveFilter filter = camera.getCameraConfig().getEffectCtrl().getLiveFilter();
        // Without a camera live filter nothing is built or saved.
        if (filter == null) {
            return null;
        }

        // With no valid selection the method returns null and leaves the camera effect untouched.
        if (hasValidSelection()) {
            PaletteAdapter.ActivatedItem selectedMakeupItem = (PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem();
            BasePatternAdapter.PatternItem patternItem = patternAdapter.getFirstSelectedItem();
            String sku = selectedMakeupItem.getPalette().getPaletteGuid();
            String pattern = patternItem.getPattern().getPatternGuid();

            final BeautyMode beautyMode = getBeautyMode();
            List<YMKPrimitiveData.ColorData> colorList = resolveProductList(skuController, beautyMode, paletteAdapter);

            // No colors for the selection: the beauty mode is re-applied through
            // CameraBasePanel.applyEffect and no filter is returned.
            if (CollectionUtils.isEmpty(colorList)) {
                CameraBasePanel.applyEffect(camera, beautyMode);
                return null;
            }

            int lensStyleIndex = PanelDataCenter.getIntensity(pattern, sku);
            // A stored intensity of -1 is replaced by 0, so the builder never receives -1; a
            // stored 2 passes through as lens style 2.
            if (lensStyleIndex == -1) {
                lensStyleIndex = 0;
            }
            ApplyEffectCtrl.ConfigurationBuilder effectBuilder = camera.getCameraConfig().getEffectCtrl().newConfigurationBuilder()
                    .setBeautyMode(beautyMode)
                    .setPatternGuid(pattern)
                    .setPaletteGuid(sku)
                    .setColors(colorList)
                    .setIntensity(lensStyleIndex);

            // Only the first setting (index 0) is persisted, and before build, so it is saved even
            // when the later apply fails.
            PanelDataCenter.saveSetting(beautyMode, effectBuilder.settingAt(0));

            final ApplyEffectCtrl.EffectConfiguration configuration = effectBuilder.build();

            try {
                // get() blocks the calling thread until the effect control finishes; interruption
                // or failure is logged and yields null instead of the filter.
                camera.getCameraConfig().getEffectCtrl().apply(configuration).get();
                return filter;
            } catch (InterruptedException | ExecutionException e) {
                Log.e("OneBrandEyeColorPanel", "", e);
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    protected PaletteAdapter<?, ?> createPaletteAdapter() {
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_CONTACT);
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(final RecyclerView subPaletteRecyclerView) {
        return new OneBrandPatternAdapter.LiveEyeColorPatternAdapter(this, subPaletteRecyclerView);
    }


    @Override
    void loadFilterAsync() {
        // The selection is cleared before the default palettes replace the list, so no old
        // position points into the new data.
        paletteAdapter.clearSelection();
        paletteAdapter.setPalettes(skuController.getDefaultPalettes());
        subMenuRecyclerView.setAdapter(paletteAdapter);
        initFromIntent();
    }

    @Override
    io.reactivex.Completable logTryoutEvent() {
        // Binds a new SkuUnit on the same panel to the pattern adapter before the pattern list is
        // loaded. updatePatternUi runs once the items are set.
        new SkuUnit(skuController.getPanel()).bindItem(patternAdapter);
        patternAdapter.clearSelection();
        // The old pattern selection is cleared before loading; after the patterns arrive the chain
        // switches to the main thread, drops the loaded value and runs updatePatternUi.
        return patternAdapter.loadPatterns(skuController.getPatterns()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).ignoreElement()
                .andThen(io.reactivex.Completable.fromCallable((Callable<Object>) this::updatePatternUi));

    }

    /**
     * Hides the pattern button and the sub-menu list, shows patterns in the palette list, then
     * re-wires clicks; the returned Completable is only a value for fromCallable.
     */
    private Object updatePatternUi() throws Exception {
        patternButton.setVisibility(View.GONE);
        patternButton.setActivated(false);
        setViewsVisibility(View.GONE, new int[]{R.id.livePanelSubMenuRecyclerView});
        paletteRecyclerView.setAdapter(patternAdapter);
        findRecyclerView();
        return io.reactivex.Completable.complete();

    }



    @Override
    protected void setPatternIndex(final int patternIndex) {
        patternAdapter.selectSingle(patternIndex);
        SkuUnit2.Pattern2 selectedPattern = patternAdapter.getFirstSelectedItem().getPattern();
        // Reads back the pattern just selected, so the adapter selection and skuController stay in
        // step.
        if (selectedPattern == SkuUnit2.Pattern2.NONE) {
            // clear panel if none is selected
            resetPanel();
        } else {
            skuController.setPattern(selectedPattern);
            skuController.getDefaultPalette(true);
            onSeriesSelected(skuController.getPalette());

            // Palettes are reloaded only when the SKU is not the default one; onSeriesSelected
            // then runs again against the list as it now stands.
            if (!skuController.isDefaultSku()) {
                paletteAdapter.setPalettes(skuController.getDefaultPalettes());
            }
            bindViews();
            onSeriesSelected(skuController.getPalette());
            initExclusiveActionButtons();
        }
    }

    @Override
    protected void createTryoutEvent() {
        paletteAdapter.clearSelection();

    }

    /**
     * Selects the row at adapter position 1, the second entry, as the single palette selection.
     */
    private void bindViews() {
        paletteAdapter.selectSingle(1);
    }



    @Override
    protected MakeupState.MakeupItem getEditCenter() {
        return LiveMakeupDataBuilder.buildEyeContact();
    }


    /**
     * Sends the eye color page-view event when the SKU panel closes.
     */
    SkuPanel.SkuEventListener skuListener = new TryoutListener() {
        @Override
        public void onClose() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeColor).send();
        }
    };

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }

    /**
     * The pattern adapter, not the palette adapter, serves as this panel's palette data source.
     */
    @Override
    protected EditingSessionAdapter<?, ?> getPaletteDataSource() {
        return patternAdapter;
    }



}
