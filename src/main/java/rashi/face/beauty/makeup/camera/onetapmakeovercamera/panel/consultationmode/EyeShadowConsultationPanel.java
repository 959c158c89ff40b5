/*
 * Drives the live eye shadow preview in consultation mode: it turns the selected palette row and
 * pattern into an effect configuration, applies it through the camera's makeup control, and keeps
 * the palette list's selection and scroll in step with the chosen sub-palette. createLiveFilter
 * reads the palette and pattern adapters held by the base panel and pulls intensities from
 * PanelDataCenter. It then saves the setting and waits for the async apply before returning the
 * live filter. Selection changes, data loads and filter builds all end in updatePaletteScroll,
 * which marks both the chosen row and its parent palette row and scrolls to the later one.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.PfCommon;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.EyeShadowPanel2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyeshadow.EyeShadowPaletteAdapter;

public final class EyeShadowConsultationPanel extends MultiBrandPanelBase {
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching to the container and kept in the inherited
        // rootView field.
        rootView = inflater.inflate(R.layout.panel_unit_live_2gridview_eyeshadow, container, false);
        return rootView;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        CLMakeupLiveFilter filter = camera.getCameraConfig().getMakeupCtrl().getLiveFilter();
        // No filter is returned, and nothing is applied, when the camera has no live filter yet or
        // the base check finds no valid palette selection.
        if (filter == null || !hasValidPaletteSelection()) {
            return null;
        }

        PaletteAdapter.ActivatedItem selected = (PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem();
        BasePatternAdapter.PatternItem patternItem = patternAdapter.getFirstSelectedItem();

        // Both a palette and a pattern must be selected to build the effect.
        Preconditions2.checkNotNull(selected);
        Preconditions2.checkNotNull(patternItem);

        // The palette GUID is the SKU id given to the builder and to both intensity lookups.
        String sku = selected.getPalette().getPaletteGuid();
        String pattern = patternItem.getPattern().getPatternGuid();
        List<YMKPrimitiveData.ColorData> colorList = selected.getColors();
        List<YMKPrimitiveData.ColorData> appliedColors;
        // A sub-palette row applies only the colors its colorIndexes point at, and slot i takes
        // intensity alphaList[i]; slots past the end of either list are skipped. Example:
        // colorIndexes [2, 0], three colors and alphaList [80] give color 2 intensity 80, leave
        // color 0 as it was, and make appliedColors [color 2, color 0].
        if (!TextUtils.isEmpty(selected.getPalette().getSubPaletteGuid())) {
            // blockingGet waits on the current thread for the stored intensities of this
            // sub-palette.
            final List<Integer> alphaList = PanelDataCenter.getSubPaletteIntensities(pattern, sku,
                    selected.getPalette().getSubPaletteGuid()).blockingGet();
            for (int i = 0; i < selected.getPalette().getColorIndexes().size(); i++) {
                if (i < alphaList.size() && selected.getPalette().getColorIndexes().get(i) < colorList.size()) {
                    colorList.get(selected.getPalette().getColorIndexes().get(i)).setIntensity(alphaList.get(i));
                }
            }
            appliedColors = new ArrayList<>();
            for (int i = 0; i < selected.getPalette().getColorIndexes().size(); i++) {
                if (selected.getPalette().getColorIndexes().get(i) < colorList.size()) {
                    appliedColors.add(colorList.get(selected.getPalette().getColorIndexes().get(i)));
                }
            }
        } else {
            // Without a sub-palette, the pattern and SKU intensities are written into the whole
            // color list, which is then applied as is.
            TemplateConsts.PrimitiveDefaults.fillFromList(colorList,
                    PanelDataCenter.getColorIntensities(pattern, sku).blockingGet(), 0);
            appliedColors = colorList;
        }

        // The scroll update touches the adapter and the RecyclerView, so it is posted to the main
        // thread instead of running here.
        PfCommon.runOnMainThread(() -> updatePaletteScroll());

        ApplyEffectCtrl.ConfigurationBuilder builder = camera.getCameraConfig().getMakeupCtrl()
                .getApplyEffectCtrl()
                .newModeBuilder(getBeautyMode())
                .setAllPatternIds(pattern)
                .setAllPaletteIds(sku)
                .setAllColors(appliedColors);
        // Setting 0 is saved once pattern, palette and colors are set, before setAllPayloads runs.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.settingAt(0));
        // The payload receives the full color list and the colorIndexes, not appliedColors.
        ApplyEffectCtrl.EffectConfiguration effectConfiguration = builder.setAllPayloads
                (EyeShadowPanel2.createPayload(pattern, sku, colorList, selected.getPalette().getColorIndexes()))
                .build();

        try {
            // get() blocks until the async apply finishes, so the filter is returned only after
            // success; an interruption or failure is logged and gives null.
            camera.getCameraConfig().getMakeupCtrl().applyEffectAsync(effectConfiguration).get();
            return filter;
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandEyeShadowPanel", "", e);
            return null;
        }
    }

    @Override
    protected boolean isSelectionMissing() {
        // True when an adapter exists but its first selected row is not a color item.
        return paletteAdapter != null &&
                !((LiveEyeShadowPaletteAdapter) paletteAdapter).isColorItem(paletteAdapter.getFirstSelectedPosition());
    }

    @Override
    protected void onDataLoaded() {
        super.onDataLoaded();
        updatePaletteScroll();
    }

    @Override
    protected boolean isSkuEnabled() {
        return true;
    }

    @Override
    protected PaletteAdapter<?, ?> createPaletteAdapter() {
        // The base bind runs first, then label visibility is set to 0 on every holder, overriding
        // what the base bind chose.
        return new LiveEyeShadowPaletteAdapter(getActivity()) {
            @Override
            public void onBindViewHolder(EyeShadowPaletteAdapter.PaletteHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                holder.setLabelVisibility(0);
            }
        };
    }

    @Override
    void setupPaletteListeners() {
        super.setupPaletteListeners();

        // One trigger serves all five sub-palette color view types, so a tap on any sub-palette
        // swatch goes through onPaletteTrigger.
        final SelectableAdapter.Trigger triggerListener = this::onPaletteTrigger;
        paletteAdapter.setClickListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_1.ordinal(),
                triggerListener);
        paletteAdapter.setClickListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_2.ordinal(),
                triggerListener);
        paletteAdapter.setClickListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_3.ordinal(),
                triggerListener);
        paletteAdapter.setClickListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_4.ordinal(),
                triggerListener);
        paletteAdapter.setClickListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_5.ordinal(),
                triggerListener);
    }

    /**
     * Logs the try-out and selects the tapped row through setSelectedIndex so the scroll sync runs
     * too, then returns true to the adapter.
     */
    private boolean onPaletteTrigger(SelectableAdapter.SelectableViewHolder holder) {
        LiveBaseFragment.logTryoutShown();
        setSelectedIndex(holder.getAdapterPosition());
        return true;
    }

    @Override
    void initPaletteAdapter() {
        super.initPaletteAdapter();

        // With no item animator, the selection rewrites done by updatePaletteScroll redraw rows
        // without change animations.
        paletteRecyclerView.setItemAnimator(null);
    }

    @Override
    protected void setSelectedIndex(int position) {
        // The base selection runs first, and updatePaletteScroll then widens it to the row plus
        // its parent palette row.
        super.setSelectedIndex(position);

        updatePaletteScroll();
    }

    @Override
    protected MakeupState.MakeupItem getMakeupItem() {
        return LiveMakeupDataBuilder.buildEyeShadow();
    }

    /**
     * Closing the SKU panel sends a page-view event for the eye shadow feature.
     */
    SkuPanel.SkuEventListener skuListener = new PanelEventListener() {
        @Override
        public void onClose() {
            LiveCamFeatureRoomPageView liveCamFeatureRoomPageView = new
                    LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeShadow);
            liveCamFeatureRoomPageView.send();
        }
    };

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }

    private void updatePaletteScroll() {
        int position = paletteAdapter.getFirstSelectedPosition();
        // Positions of 0 or less are left alone; only a row after the first is re-marked and
        // scrolled to.
        if (position > 0) {
            // Update the adapter's first selected position to the current sub palette's palette position,
            // so that the item will be scrolled into view.
            List<Integer> selectedPositions = new ArrayList<>();
            final PaletteAdapter.ActivatedItem curItem = (PaletteAdapter.ActivatedItem) paletteAdapter.getItem(position);

            final int paletteIndex = ((LiveEyeShadowPaletteAdapter) paletteAdapter)
                    .indexOfPaletteId(curItem.getPalette().getPaletteGuid());
            // If the selected row is the palette row itself, the next row is marked instead.
            // Example: a sub-palette at 5 under a palette at 3 gives [5, 3] and scrolls to 5,
            // while selecting row 3 gives [4, 3] and scrolls to 4.
            selectedPositions.add(position == paletteIndex ? position + 1 : position);
            selectedPositions.add(paletteIndex);
            paletteAdapter.setSelectedPositions(selectedPositions);
            // The later of the two rows is the scroll target, so the chosen sub-palette comes into
            // view and not just its parent.
            position = Math.max(selectedPositions.get(0), selectedPositions.get(1));
            RecyclerViewScrollUtils.scrollToPosition(getMainMenuRecyclerView(), position);
        }
    }

}
