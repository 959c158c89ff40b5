/*
 * Drives the live face contour panel, with one slider each for highlight and contour.
 * setFilterApplied rebuilds both sliders and prepares data under a busy session. On the main
 * thread, applyPatternSelection then restores the selection, pairs the palette row with its sub
 * palette row, and syncs the sliders with the FACE_CONTOUR config stored in BeautyRegistry.
 * createLiveFilter splits the selected palette's colors into channels, by the palette's color
 * indexes when it has any and otherwise by stored color intensities. It then builds a MakeupConfig
 * and applies it, disabling the effect when neither highlight nor contour is set. The slider
 * fields and hasSeries are shared state; the sliders are created in showBarrier and later read by
 * updatePanelData and hideBarrier.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.PfCommon;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.makeupcam.camera.MakeupConfig;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SupportedMode;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.facecontour.FaceContourPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraFaceContourPanel;

public class LiveFaceContourPanel extends LiveMakeupPanel {
    /**
     * Recreated on every showBarrier call; user drags go straight to the camera, not through
     * createLiveFilter.
     */
    private SeekBarUnit highlightSeekBar;
    private SeekBarUnit contourSeekBar;
    /**
     * Last seriesSelected value from the SkuUnit2 series listener; read by getPrimaryIndex.
     */
    private boolean hasSeries;

    /**
     * Builds a MakeupConfig from the current palette and pattern, applies it and waits for
     * the result. Returns null when there is no live filter or the apply fails.
     */
    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        final CLMakeupLiveFilter filter = camera.getCameraConfig().getEffectCtrl().getLiveFilter();

        //Check filter not null
        if (filter == null) {
            return null;
        }

        // A first selected position of -1 means no selection; sku, pattern and colors then become
        // null, null and an empty list.
        PaletteAdapter.ActivatedItem selectedMakeupItem = (paletteAdapter.getFirstSelectedPosition() == -1) ? null : (PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem();
        BasePatternAdapter.PatternItem patternItem = (patternAdapter.getFirstSelectedPosition() == -1) ? null : patternAdapter.getFirstSelectedItem();
        String sku = selectedMakeupItem == null ? null : selectedMakeupItem.getPalette().getPaletteGuid();
        String pattern = patternItem == null ? null : patternItem.getPattern().getPatternGuid();
        List<YMKPrimitiveData.ColorData> makeupColorEntities = new ArrayList<>();
        if (selectedMakeupItem == null) {
            makeupColorEntities = Collections.emptyList();
        } else {
            makeupColorEntities = selectedMakeupItem.getColors();
        }

        final BeautyMode beautyMode = getBeautyMode();

        // Null when nothing is selected, which sends control into the intensity-based split below.
        List<Integer> channelIndexList = selectedMakeupItem == null ? null : selectedMakeupItem.getPalette().getColorIndexes();
        List<List<YMKPrimitiveData.ColorData>> channelsColorList;
        if (CollectionUtils.isEmpty(channelIndexList)) {
            // blockingGet blocks the current thread until the stored intensities are read.
            List subPalettes = (List) PanelDataCenter.getColorIntensities(pattern, sku).blockingGet();
            channelsColorList = FaceContourPanel.splitColors(makeupColorEntities, subPalettes);
        } else {
            // This branch is reached only with a non-empty index list, which needs a selected
            // palette, so the cast of the first selected item has an item to read.
            channelsColorList = FaceContourPanel.splitColorsByIndex(
                    makeupColorEntities,
                    (List) PanelDataCenter.getSubPaletteIntensities(
                            pattern,
                            sku,
                            ((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getPalette().getSubPaletteGuid())
                            .blockingGet(), channelIndexList);
        }
        MakeupConfig makeupState = CameraFaceContourPanel.buildMakeupState(skuController, sku, pattern, channelsColorList, channelIndexList);
        // Only posts a slider sync onto the main thread; the camera itself is changed by the apply
        // further down.
        applyEffect(makeupState);

        final ApplyEffectCtrl.EffectConfiguration effectConfiguration;

        // With neither highlight nor contour the effect is disabled and the config is kept as a
        // BeautyRegistry extra rather than saved to PanelDataCenter.
        if (makeupState.getHighlight() == null && makeupState.getContour() == null) {
            effectConfiguration = camera.getCameraConfig().getEffectCtrl().newConfigurationBuilder()
                    .setBeautyMode(getBeautyMode())
                    .setEnabled(false)
                    .build();

            //Store the FACE_CONTOUR setting
            BeautyRegistry.getCurrent().setExtra(getBeautyMode(), makeupState);
        } else {
            final ApplyEffectCtrl.ConfigurationBuilder builder = camera.getCameraConfig().getEffectCtrl().newConfigurationBuilder()
                    .setBeautyMode(getBeautyMode())
                    .setAllPayloads(makeupState);

            // With at least one channel the config is saved to PanelDataCenter and carried as the
            // payload; the BeautyRegistry extra is not updated here.
            PanelDataCenter.saveSetting(beautyMode, makeupState);
            effectConfiguration = builder.build();
        }
        try {
            // get() blocks until the effect control has applied the configuration; failure is
            // logged and yields null.
            camera.getCameraConfig().getEffectCtrl().apply(effectConfiguration).get();
            return filter;
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandContourPanel", "", e);
            return null;
        }

    }

    @Override
    protected PaletteAdapter<?, ?> createPaletteAdapter() {
        return new LiveFaceContourPaletteAdapter(getActivity(), getItemSubType());
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(final RecyclerView subPaletteRecyclerView) {
        return new OneBrandPatternAdapter.LiveContourPatternAdapter(this, subPaletteRecyclerView);
    }

    @Override
    MakeupState.MakeupItem getEditCenter() {
        final ItemSubType facialDetail = getItemSubType();
        return LiveMakeupDataBuilder.buildFaceContour(facialDetail);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_CONTOUR;
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.CONTOUR;
    }

    @Override
    protected void setFilterApplied(final boolean loadFilter) {
        // The busy session is closed in doFinally, so it ends whether preparation succeeds or
        // fails.
        final BusySession busySession = getSupportUnit();
        // Sliders are rebuilt before the data loads, so applyPatternSelection and updatePanelData
        // see the new instances.
        showBarrier();
        prepareData()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(busySession::close)
                .subscribe(RxSchedulers.subscriber(() -> applyPatternSelection(loadFilter)));
    }

    private void applyPatternSelection(final boolean loadFilter) throws Exception {
        hidePatternPanel();
        restoreSelection();
        bindViews();

        // With a selection the mode and series are refreshed, and loadFilter only decides whether
        // exclusive action buttons are set up; without one the SKU controller is reset.
        if (paletteAdapter.getFirstSelectedPosition() != -1) {
            onModeIndexChanged(getModeIndex());
            onSeriesSelected(((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getPalette());

            if (loadFilter) {
                initExclusiveActionButtons();
            }
        } else {
            skuController.resetPanel();
            skuController.refreshPanelLayout();
            skuController.resetSelection();
        }
        // The extra can be null, for example after onNoneSelected, in which case the sliders get
        // null highlight and contour.
        final MakeupConfig extra = (MakeupConfig) BeautyRegistry.getCurrent().getExtra(BeautyMode.FACE_CONTOUR);
        applyEffect(extra);
        skuController.notifyPanelChanged();
    }

    // Select the palette together with its paired sub palette
    private void bindViews() {
        int oldSelectedItemIndex = paletteAdapter.getFirstSelectedPosition();
        // Position 0 and no selection (-1) skip the pairing entirely.
        if (oldSelectedItemIndex > 0) {
            List<Integer> selectedIndices = new ArrayList<>();
            selectedIndices.add(oldSelectedItemIndex);

            PaletteAdapter.ActivatedItem oldSelectedItem = (PaletteAdapter.ActivatedItem) paletteAdapter.getItem(oldSelectedItemIndex);
            int secondSelectedIndex = ((LiveFaceContourPaletteAdapter) paletteAdapter).indexOfPalette(oldSelectedItem.getPalette().getPaletteGuid());
            // Example: if row 3 is selected and indexOfPalette finds the same GUID at 3, row 4 is
            // paired; if it finds it at 7, row 7 is paired. The list scrolls to the larger of the
            // two.
            secondSelectedIndex = secondSelectedIndex == oldSelectedItemIndex ? oldSelectedItemIndex + 1 : secondSelectedIndex;
            selectedIndices.add(secondSelectedIndex);
            paletteAdapter.setSelectedPositions(selectedIndices);
            int scrollIndex = Math.max(selectedIndices.get(0), selectedIndices.get(1));
            RecyclerViewScrollUtils.scrollToPosition(getRecyclerView(), scrollIndex);
        }
    }

    @Override
    protected int getPrimaryIndex() {
        // Without a primary adapter there is no position to report.
        if (getPrimaryAdapter() == null) {
            return -1;
        }
        // The current palette's position is reported only when the controller has the CONTOUR sub
        // type or a series was selected; otherwise -1.
        return skuController.hasSubType(getItemSubType()) || hasSeries ?
                getPrimaryAdapter().positionOfPalette(skuController.getPalette()) :
                -1;
    }

    @Override
    protected SkuUnit2.Builder createSkuUnit() {
        SkuUnit2.Builder builder = new SkuUnit2.Builder(this).setSeriesChangeListener(new SkuUnit2.SeriesChangeListener() {
            @Override
            public void onSeriesChange(SkuUnit2 skuController, SkuMetadata skuMetadata, boolean seriesSelected) {
                // When a series is selected, setFilterApplied(true) rebuilds the sliders and
                // re-runs the selection and slider sync.
                hasSeries = seriesSelected;
                onSeriesSelected(skuController.getPalette());
                if (seriesSelected) {
                    setFilterApplied(true);
                }
            }
        }).setBeautyMode(getBeautyMode());

        // Here getItemSubType is CONTOUR and getBeautyMode is FACE_CONTOUR, so CONTOUR and
        // HIGHLIGHT_CONTOUR are both registered with SupportedMode.CONTOUR; the other branches
        // matter only if a subclass overrides these.
        if (getItemSubType() != null) {
            if (getBeautyMode() == BeautyMode.FACE_CONTOUR) {
                builder.setItemSubTypes(getItemSubType(), ItemSubType.HIGHLIGHT_CONTOUR).setSupportedMode(SupportedMode.CONTOUR);
            } else {
                builder.setItemSubTypes(getItemSubType());

            }
        }

        if (isDeepLinkEnabled()) {
            builder.enableDeepLink();
        }

        return builder;
    }


    private void showBarrier() {
        highlightSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onChanged(int progress, boolean fromUser, boolean active) {
                Log.d("OneBrandContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + active);

                // Only user drags reach the camera, with -1 passed in the contour position; the
                // contour slider mirrors this with -1 for highlight.
                if (fromUser) {
                    CameraFaceContourPanel.applyProgressToCamera(progress, -1, camera);

                }
            }
        };
        highlightSeekBar.setTitle(R.string.beautifier_face_highlight);

        contourSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onChanged(int progress, boolean fromUser, boolean active) {
                Log.d("OneBrandContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + active);
                if (fromUser) {
                    CameraFaceContourPanel.applyProgressToCamera(-1, progress, camera);

                }
            }
        };
        contourSeekBar.setTitle(R.string.beautifier_contour_face);

        // In consultation mode the slider container is made invisible instead of the sliders being
        // added to the SKU controller, though both sliders are still created.
        if (ConsultationModeUnit.isActive()) {
            View view = findChildView(R.id.seekBarContainer);
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
        } else {
            skuController.addSeekBars(highlightSeekBar, contourSeekBar);
        }
    }

    /**
     * Posts the slider sync through PfCommon.runOnMainThread, so it can be called from
     * createLiveFilter as well as main-thread code.
     */
    private void applyEffect(MakeupConfig makeupParams) {
        PfCommon.runOnMainThread(() -> updatePanelData(makeupParams));

    }

    /**
     * A null config passes null highlight and contour to syncSeekBars; the palette pairing is then
     * redone.
     */
    private void updatePanelData(MakeupConfig makeupParams) {
        CameraFaceContourPanel.syncSeekBars(paletteAdapter, highlightSeekBar, contourSeekBar, FaceContourPanel.getSubTypeFor(skuController),
                makeupParams != null ? makeupParams.getHighlight() : null,
                makeupParams != null ? makeupParams.getContour() : null);
        bindViews();
    }

    @Override
    void initFromIntent() {
        // Each view type's ordinal selects its handler, so palette, sub palette and none rows
        // react differently.
        paletteAdapter.setClickListener(LiveFaceContourPaletteAdapter.ViewType.PALETTE.ordinal(), this::onPaletteSelected);
        paletteAdapter.setClickListener(LiveFaceContourPaletteAdapter.ViewType.SUB_PALETTE.ordinal(), this::onSubPaletteSelected);
        paletteAdapter.setClickListener(LiveFaceContourPaletteAdapter.ViewType.NONE.ordinal(), this::onNoneSelected);
    }

    private boolean onPaletteSelected(final SelectableAdapter.SelectableViewHolder holder) {
        logTryoutShown();
        setSelectedIndex(holder.getAdapterPosition());
        return true;
    }

    /**
     * Sub palette rows are handled exactly like palette rows.
     */
    private boolean onSubPaletteSelected(final SelectableAdapter.SelectableViewHolder holder) {
        logTryoutShown();
        setSelectedIndex(holder.getAdapterPosition());
        return true;
    }

    /**
     * Clearing the FACE_CONTOUR extra means a later applyPatternSelection syncs the sliders with
     * no highlight or contour.
     */
    private boolean onNoneSelected(final SelectableAdapter.SelectableViewHolder holder) {
        logTryoutShown();
        paletteAdapter.selectSingle(holder.getAdapterPosition());
        resetPanel();
        BeautyRegistry.getCurrent().setExtra(BeautyMode.FACE_CONTOUR, (Object) null);
        return true;
    }

    @Override
    protected void resetPanel() {
        super.resetPanel();
        hideBarrier();
    }

    private void hideBarrier() {
        highlightSeekBar.setVisibility(View.GONE);
        contourSeekBar.setVisibility(View.GONE);
    }
    /**
     * Sends the face contour page-view event when the SKU panel closes.
     */
    SkuPanel.SkuEventListener skuListener = new TryoutListener() {
        @Override
        public void onClose() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceContourPattern).send();
        }
    };

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }

    /**
     * Layout resource that holds this panel's views, including the seek bar container.
     */
    @Override
    protected int bindPanel() {
        return R.layout.panel_unit_live_2gridview_onebrand_contour;
    }
}
