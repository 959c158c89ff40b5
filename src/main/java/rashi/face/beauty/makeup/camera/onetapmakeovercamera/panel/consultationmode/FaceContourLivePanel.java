/*
 * Live-camera face contour panel that combines highlight and contour colors into one MakeupConfig
 * and applies it to the camera. Palette, sub-palette and none clicks change the selection.
 * createLiveFilter splits the selected colors using intensities from PanelDataCenter and builds
 * the config through CameraFaceContourPanel. It syncs the two seek bars on the main thread and
 * blocks until the effect is applied. The seriesSelected flag is set by the SKU series listener
 * and cleared by initAdapters; together with isAlreadyApplied it decides whether getPaletteIndex
 * restores a palette position.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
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
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraFaceContourPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.facecontour.FaceContourPanel;

/**
 * Multi brand face contour live panel.
 *
 */
public class FaceContourLivePanel extends MultiBrandPanelBase {

    SkuPanel.SkuEventListener listener = new FaceContourEventListener(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the two-grid contour layout and keeps it in rootView for later view lookups.
        rootView = inflater.inflate(R.layout.panel_unit_live_2gridview_contour, container, false);
        return rootView;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {

        // Without a live filter, no colors or config are computed and null is returned.
        CLMakeupLiveFilter liveFilter = camera.getCameraConfig().getMakeupCtrl().getLiveFilter();

        if (liveFilter == null) {
            return null;
        }

        // A selected position of -1 means no selection, so the item and its GUID stay null instead
        // of being read.
        PaletteAdapter.ActivatedItem activatedItem = (paletteAdapter.getSelectedPosition() == -1) ? null : (PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem();
        BasePatternAdapter.PatternItem patternItem = (patternAdapter.getSelectedPosition() == -1) ? null : patternAdapter.getFirstSelectedItem();

        String paletteId = activatedItem == null ? null : activatedItem.getPalette().getPaletteGuid();
        String patternId = patternItem == null ? null : patternItem.getPattern().getPatternGuid();

        List<List<YMKPrimitiveData.ColorData>> allPalettesColorList = new ArrayList<>();


        // With no palette selected, the colors and indexes are empty, which leads into the
        // whole-palette branch below.
        List<YMKPrimitiveData.ColorData> colorList = activatedItem == null ? Collections.emptyList() : activatedItem.getColors();

        List<Integer> selectedColorIndices = activatedItem == null ? Collections.<Integer>emptyList() : activatedItem.getPalette().getColorIndexes();

        // With no color indexes, intensities are read per pattern and palette and the colors are
        // split across them. Otherwise sub-palette intensities are read and the colors are split
        // by the chosen indexes. The else branch runs only with a selected palette, because
        // indexes are non-empty only then. Both reads block on the returned single.
        if (CollectionUtils.isEmpty(selectedColorIndices)) {
            List patternDataList = (List) PanelDataCenter.getColorIntensities(patternId, paletteId).blockingGet();
            allPalettesColorList = FaceContourPanel.splitColors(
                    colorList,
                    patternDataList
            );
        } else {
            List patternDataList = (List) PanelDataCenter.getSubPaletteIntensities(
                    patternId, paletteId,
                    ((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getPalette().getSubPaletteGuid()).blockingGet();

            allPalettesColorList = FaceContourPanel.splitColorsByIndex(
                    colorList,
                    patternDataList,
                    selectedColorIndices
            );
        }

        // Builds the combined highlight and contour config from the SKU unit, the IDs and the
        // split colors.
        MakeupConfig makeupConfig = CameraFaceContourPanel.buildMakeupState(
                skuUnit,
                paletteId,
                patternId,
                allPalettesColorList,
                selectedColorIndices);

        // Seek bar sync and barrier selection are posted to the main thread and run separately
        // from the blocking apply below.
        applyMakeupAsync(makeupConfig);

        ApplyEffectCtrl.EffectConfiguration configuration = null;
        // If neither highlight nor contour is set, a disabled default configuration clears the
        // mode and the empty config is stored as the registry extra. Otherwise the config becomes
        // the payload and is saved to PanelDataCenter.
        if (makeupConfig.getHighlight() == null && makeupConfig.getContour() == null) {
            //Remove MakeupParams
            configuration = camera.getCameraConfig().getEffectCtrl().newModeBuilder(getBeautyMode()).setEnabled(false).buildDefault();
            BeautyRegistry.getCurrent().setExtra(getBeautyMode(), makeupConfig);
        } else {
            final ApplyEffectCtrl.ConfigurationBuilder builder =
                    camera.getCameraConfig().getEffectCtrl().newModeBuilder(getBeautyMode()).setAllPayloads(makeupConfig);
            PanelDataCenter.saveSetting(getBeautyMode(), makeupConfig);
            configuration = builder.build();
        }
        try {
            // Waits for the camera to apply the effect; an interruption or failure is logged and
            // returns null.
            camera.getCameraConfig().applyEffect(configuration).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandContourPanel", "", e);
            return null;
        }

        return liveFilter;
    }

    @Override
    protected PaletteAdapter<?, ?> createPaletteAdapter() {
        return new LiveFaceContourPaletteAdapter(getActivity(), getItemSubType());
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return new MultiBrandPatternAdapter.LiveContourPatternAdapter(this, recyclerView);
    }

    @Override
    protected MakeupState.MakeupItem getMakeupItem() {
        return LiveMakeupDataBuilder.buildFaceContour(getItemSubType());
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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The seek bars are built from getView(), so they need the created view.
        setupSeekBars();
    }

    private SeekBarUnit contourSeekBar;
    private SeekBarUnit highlightSeekBar;

    private void setupSeekBars() {
        // Highlight bar: only user changes are sent, with -1 in the second slot; for example,
        // dragging to 40 calls applyProgressToCamera(40, -1, camera).
        highlightSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onChanged(int progress, boolean fromUser, boolean isTracking) {
                Log.d("MultiBrandContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    CameraFaceContourPanel.applyProgressToCamera(
                            progress,
                            -1,
                            camera);
                }
            }
        };
        highlightSeekBar.setTitle(R.string.beautifier_face_highlight);
        // The contour bar mirrors the highlight bar, with its progress in the second slot and -1
        // in the first.
        contourSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onChanged(int progress, boolean fromUser, boolean isTracking) {
                Log.d("MultiBrandContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    CameraFaceContourPanel.applyProgressToCamera(
                            -1,
                            progress,
                            camera);
                }
            }
        };
        contourSeekBar.setTitle(R.string.beautifier_contour_face);
        // With a luxury page, the seek bar container is made invisible but keeps its space, and
        // the bars are not registered with the SKU unit.
        if (ConsultationModeUnit.hasLuxuryPage()) {
            View seekBarContainer = findView(R.id.seekBarContainer);
            if (seekBarContainer != null) {
                seekBarContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            skuUnit.addSeekBars(highlightSeekBar, contourSeekBar);
        }
    }

    @Override
    protected void refreshPanel() {
        // The busy session is closed in doFinally, so it ends however the load terminates or is
        // disposed.
        BusySession busySession = getSupportUnit();
        // Seek bars are recreated before reloading, so later syncs and hides use fresh units.
        setupSeekBars();

        prepareAndLoad()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(busySession::close)
                .subscribe(
                        RxSchedulers.subscriber(
                                this::initAdapters
                        )
                );
    }

    /**
     * True after the series listener applies a series. It lets getPaletteIndex return the palette
     * position even when isAlreadyApplied is false, until initAdapters clears it.
     */
    private boolean seriesSelected = false;

    private void initAdapters() throws Exception {
        hidePatternPanel();
        restoreSelections();
        showBarrier();
        // With a selected palette, its data drives the panel and the filter; with none, the SKU
        // panel and selection are reset.
        if (paletteAdapter.getSelectedPosition() != -1) {
            PaletteAdapter.ActivatedItem activatedItem = (PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem();
            onPaletteChanged(activatedItem.getPalette());
            attachFilterCallback();
        } else {
            skuUnit.resetPanel();
            skuUnit.resetSelection();
        }
        seriesSelected = false;
    }

    @Override
    protected int getPaletteIndex() {
        if (getPaletteAdapter() == null) {
            return -1;
        }
        // Returns the SKU palette's position when it is already applied or a series was just
        // chosen, else -1 so no palette is restored.
        return isAlreadyApplied(getItemSubType(), skuUnit) || seriesSelected ?
                getPaletteAdapter().positionOf(skuUnit.getPalette()) : -1;
    }

    @Override
    SkuUnit2.Builder createSkuUnitBuilder() {
        // A series change records whether it applies and pushes the new palette; when it applies,
        // the whole panel is reloaded.
        final SkuUnit2.Builder unitBuilder = new SkuUnit2.Builder(this)
                .setSeriesChangeListener(new SkuUnit2.SeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit2 sender, SkuMetadata metadata, boolean apply) {
                        seriesSelected = apply;
                        onPaletteChanged(sender.getPalette());
                        if (apply) {
                            refreshPanel();
                        }
                    }
                });

        if (getItemSubType() != null) {
            // Face contour also accepts HIGHLIGHT_CONTOUR items and the CONTOUR supported mode;
            // any other mode uses only its own subtype.
            if (getBeautyMode() == BeautyMode.FACE_CONTOUR) {
                unitBuilder.setItemSubTypes(getItemSubType(), ItemSubType.HIGHLIGHT_CONTOUR)
                        .setSupportedMode(SupportedMode.CONTOUR);
            } else {
                unitBuilder.setItemSubTypes(getItemSubType());
            }
        }
        if (isDeepLinkEnabled()) {
            unitBuilder.enableDeepLink();
        }

        return unitBuilder;
    }

    private void applyMakeupAsync(final MakeupConfig makeupConfig) {
        PfCommon.runOnMainThread(() -> applyMakeup(makeupConfig));
    }

    private void applyMakeup(MakeupConfig makeupConfig) {
        // A null config passes null highlight and contour to the sync.
        CameraFaceContourPanel.syncSeekBars(
                paletteAdapter, highlightSeekBar, contourSeekBar,
                FaceContourPanel.getSubTypeFor(skuUnit),
                makeupConfig != null ? makeupConfig.getHighlight() : null,
                makeupConfig != null ? makeupConfig.getContour() : null);
        showBarrier();
    }

    private void showBarrier() {
        // Runs only when a palette past position 0 is selected, and selects two positions. One is
        // the palette's index from indexOfPalette. The other is the next position if that index
        // equals the selected one, else the selected one. For example, selected 3 with index 3
        // gives 4 and 3, while selected 5 with index 3 gives 5 and 3. The list then scrolls to the
        // larger of the two.
        if (paletteAdapter.getSelectedPosition() > 0) {
            List<Integer> insertIndices = new ArrayList<>();
            PaletteAdapter.ActivatedItem activatedItem = (PaletteAdapter.ActivatedItem) paletteAdapter.getItem(paletteAdapter.getSelectedPosition());
            int barrierIndex = ((LiveFaceContourPaletteAdapter) paletteAdapter).indexOfPalette(activatedItem.getPalette().getPaletteGuid());
            insertIndices.add(barrierIndex == paletteAdapter.getSelectedPosition() ? paletteAdapter.getSelectedPosition() + 1 : paletteAdapter.getSelectedPosition());
            insertIndices.add(barrierIndex);
            paletteAdapter.setSelectedPositions(insertIndices);
            int listIndex = Math.max(insertIndices.get(0), insertIndices.get(1));
            RecyclerViewScrollUtils.scrollToPosition(getRecyclerView(), listIndex);
        }
    }

    @Override
    void setupPaletteListeners() {
        // Each view type gets its own click handler, keyed by its ViewType ordinal.
        paletteAdapter.setClickListener(LiveFaceContourPaletteAdapter.ViewType.PALETTE.ordinal(), this::onPaletteSelected);
        paletteAdapter.setClickListener(LiveFaceContourPaletteAdapter.ViewType.SUB_PALETTE.ordinal(), this::onSubPaletteSelected);
        paletteAdapter.setClickListener(LiveFaceContourPaletteAdapter.ViewType.NONE.ordinal(), this::onNoneSelected);
    }

    /**
     * Palette and sub-palette clicks both log a try-out and pass the adapter position to
     * setSelectedIndex.
     */
    private boolean onPaletteSelected(SelectableAdapter.SelectableViewHolder holder) {
        logTryoutShown();
        setSelectedIndex(holder.getAdapterPosition());
        return true;
    }

    private boolean onSubPaletteSelected(SelectableAdapter.SelectableViewHolder holder) {
        logTryoutShown();
        setSelectedIndex(holder.getAdapterPosition());
        return true;
    }

    /**
     * Selecting none hides the pattern UI and seek bars, empties the patterns and clears the face
     * contour extra, so no contour config remains in the registry.
     */
    private boolean onNoneSelected(SelectableAdapter.SelectableViewHolder holder) {
        logTryoutShown();
        paletteAdapter.selectSingle(holder.getAdapterPosition());
        paletteAdapter.setAccessibilityPosition(paletteAdapter.getSelectedPosition());
        hidePatternPanel();
        patternButton.setVisibility(View.GONE);
        hidePatternPanel();
        patternAdapter.replaceItems(java.util.Collections.emptyList());
        BeautyRegistry.getCurrent().setExtra(BeautyMode.FACE_CONTOUR, null);
        return true;
    }

    @Override
    protected void hidePatternPanel() {
        // Also hides both seek bars, which must already have been created by setupSeekBars.
        super.hidePatternPanel();
        hideBarrier();
    }

    private void hideBarrier() {
        highlightSeekBar.setVisibility(View.GONE);
        contourSeekBar.setVisibility(View.GONE);
    }

    /**
     * Checks whether the SKU palette matches the config stored in the registry. True when nothing
     * is stored, or when isSameTarget holds for both items and a palette is chosen. Also true when
     * the palette has one color. With a single color index, it is true when the first pattern GUID
     * at that subtype's position equals the stored item's name. For example, HIGHLIGHT compares
     * against the highlight item.
     */
    static boolean isAlreadyApplied(ItemSubType uiIndex, SkuUnit2 skuUnit) {
        MakeupConfig makeupConfig = (MakeupConfig) BeautyRegistry.getCurrent().getExtra(BeautyMode.FACE_CONTOUR);
        if (makeupConfig == null) {
            return true;
        }
        if (CameraFaceContourPanel.isSameTarget(makeupConfig.getHighlight(), makeupConfig.getContour()) &&
                skuUnit.getPalette() != SkuUnit2.Palette.NONE) {
            return true;
        }
        if (skuUnit.getPalette().getColorCount() == 1) {
            return true;
        }
        if (skuUnit.getPalette().getColorIndexes().size() == 1) {
            int type;
            if (uiIndex == ItemSubType.HIGHLIGHT) {
                type = TemplateConsts.PatternPosition.HIGHLIGHT.getPosition();
            } else {
                type = TemplateConsts.PatternPosition.CONTOUR.getPosition();
            }
            // Blocks to fetch the pattern GUIDs of this SKU item at the highlight or contour
            // position.
            List<String> contourList = (List) PanelDataCenter.getPatternGuids(
                    skuUnit.getPalette().getSkuGuid(),
                    skuUnit.getPalette().getItemGuid(),
                    Collections.singletonList(type),
                    null
            ).blockingGet();
            MakeupConfig.ItemSetting payload = (uiIndex == ItemSubType.HIGHLIGHT) ?
                    makeupConfig.getHighlight() : makeupConfig.getContour();
            if (!CollectionUtils.isEmpty(contourList) && contourList.get(0).equals(payload.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return listener;
    }

}
