/*
 * Drives a hair dye camera panel with two ways of choosing color: single colors from a palette
 * list, or multi-color sku sets shown behind a tab that only appears once sku sets exist for the
 * first style's vendor. Palette clicks, sku set clicks and seek bar drags all lead to
 * createLiveFilter. That method builds an effect configuration from whichever mode is active,
 * saves the setting, and blocks until the camera has applied it. The two modes exclude each other:
 * picking in one clears the other's selection in the controller and the adapters. toObservable
 * chains sku set loading after the base load, and reapplyMakeup later restores either a palette
 * selection or a sku set selection from BeautyRegistry's label.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.PfCommon;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.makeupcam.camera.ColorPayload;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKHairCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKTryoutEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSetSupportedPattern;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SupportedMode;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.FeatureTabUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SkuSetProductItemInfoUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuSetUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuStyle;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.DeviceTierHelper;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraBasePanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.hairdye.HairDyePanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.hairdye2.HairDyeSkuSetAdapter;

public final class OneBrandHairDyePanel extends OneBrandBasePanel
{
    private View menuView;
    private RecyclerView paletteView;
    protected PaletteAdapter<?, ?> paletteAdapter;

    private CategoryTabUnit categoryTabs;
    private ViewFlipper categoryFlipper;

    private RecyclerView multiColorView;
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shineSeekBar;

    private HairDyeSkuSetAdapter multiColorAdapter;
    SkuSetProductItemInfoUnit productInfoUnit;

    /**
     * The close callback is empty, so closing the sku panel sends no event from this panel.
     */
    SkuPanel.SkuEventListener skuPanelListener = new TryoutListener() {
        @Override
        public void onClose() {
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.panel_live_cam_base_onebrand_hair_dye, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Hair dye mode is switched on only when DeviceTierHelper.isEnabledByPreference is false.
        // onDestroy turns it off under the same test, so the two conditions must stay identical or
        // the mode would leak past the panel.
        if (!DeviceTierHelper.isEnabledByPreference()) {
            this.camera.getCameraConfig().getMakeupCtrl().setHairDyeMode(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!DeviceTierHelper.isEnabledByPreference()) {
            this.camera.getCameraConfig().getMakeupCtrl().setHairDyeMode(false);
        }
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        // Without a live filter nothing is built or applied and null is returned. Callers that
        // ignore the result, such as the seek bars and selectSkuSet, simply see no change.
        CLMakeupLiveFilter clMakeupLiveFilter = this.camera.getCameraConfig().getMakeupCtrl().getLiveFilter();
        if (clMakeupLiveFilter == null) {
            return null;
        }
        String paletteGuid = "";
        String SkuSetUnitId = "";
        String skuSetGuid = "";
        // One color list feeds both the color payload and setColors on the configuration, so each
        // branch must fill it before the builder at the end reads it.
        final List<YMKPrimitiveData.ColorData> list = new ArrayList();
        final ColorPayload.ColorPayloadBuilder colorPayloadBuilder = new ColorPayload.ColorPayloadBuilder();
        SkuSetUnit.SkuSetData skuSetData = null;
        // Multi-color mode: colors and ombre settings come from the selected sku set's pattern
        if ("SKU_SET_SKU_ID".equals(this.skuController.getSelectedSku().getSkuGuid())) {
            // The palette selection is cleared through PfCommon.runOnMainThread, so the adapter
            // change happens on the main thread whatever thread builds the filter.
            PfCommon.runOnMainThread(() -> OneBrandHairDyePanel.this.resetPaletteMode());
            final SkuSetUnit.SkuSetData selectedSkuSet = this.skuController.getSkuSetUnit().getSelectedSkuSet();
            skuSetGuid = selectedSkuSet.getSkuSet().getSkuSetId();
            List<String> skuGuids = new ArrayList<>();
            float ombreLineOffset = 0.0f;
            float ombreRange = 0.0f;
            // For the EMPTY set the color list and guid list stay empty and both ombre values stay
            // 0, so the payload carries no colors.
            if (selectedSkuSet != SkuSetUnit.SkuSetData.EMPTY) {
                final SkuSetSupportedPattern SkuSetUnitId2 = selectedSkuSet.getPrimaryPattern();
                list.addAll(SkuSetUnit.toColorDataList(SkuSetUnitId2));
                skuGuids = SkuSetUnit.SkuSetData.getPaletteGuids(SkuSetUnitId2);
                if (SkuSetUnitId2 != null) {
                    SkuSetUnitId = SkuSetUnitId2.getPatternGuid();
                    final String range = SkuSetUnitId2.getMetadataMap().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                    // A missing metadata entry is read as "0". For example, no OMBRE_RANGE gives
                    // 0.0f, while "0.35" gives 0.35f. A non-numeric string makes Float.valueOf
                    // throw NumberFormatException.
                    ombreRange = Float.valueOf((range == null) ? "0" : range);
                    final String lineOffset = SkuSetUnitId2.getMetadataMap().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                    ombreLineOffset = Float.valueOf((lineOffset == null) ? "0" : lineOffset);
                }
            }
            // The ombre line offset is passed as strength and the ombre range as softness.
            colorPayloadBuilder.setColors(ColorPayload.fromNamesAndColors(skuGuids, list)).setStrength(ombreLineOffset).setSoftness(ombreRange);
            skuSetData = selectedSkuSet;
        }
        else {
            // Without a valid palette selection the method returns before clearing the sku set
            // mode or touching the camera.
            if (!this.hasValidSelection()) {
                return null;
            }
            PfCommon.runOnMainThread(() -> OneBrandHairDyePanel.this.resetSkuSetMode());
            // paletteGuid stays "" when nothing is selected in the palette adapter.
            if (this.paletteAdapter.getFirstSelectedItem() != null) {
                paletteGuid = ((PaletteAdapter.ActivatedItem)this.paletteAdapter.getFirstSelectedItem()).getPalette().getPaletteGuid();
            }
            final YMKPrimitiveData.ColorData ColorData = resolveDefaultProduct(this.skuController, this.getBeautyMode(), this.paletteAdapter);
            // With no resolvable default product, only the beauty mode is passed to
            // CameraBasePanel.applyEffect, and null is returned instead of a filter.
            if (ColorData == null) {
                CameraBasePanel.applyEffect(this.camera, this.getBeautyMode());
                return null;
            }
            // The seek bar progress becomes the color and shine intensity. Both bars start at 50
            // until HairDyePanel.create sets stored values.
            ColorData.setIntensity(this.colorSeekBar.getProgress());
            ColorData.setShineIntensity(this.shineSeekBar.getProgress());
            list.add(ColorData);
            colorPayloadBuilder.setColors(ColorPayload.fromNamesAndColors(Collections.singletonList(paletteGuid), list));
        }
        // Only one mode fills each guid: in palette mode the pattern and sku set guids stay "",
        // and in sku set mode the palette guid stays "".
        final ApplyEffectCtrl.ConfigurationBuilder configurationBuilder = this.camera.getCameraConfig().getEffectCtrl().createConfiguration(this.getBeautyMode()).setPatternGuid(SkuSetUnitId).setPaletteGuid(paletteGuid).setSkuSetGuid(skuSetGuid).setColors(list).setColorPayload(colorPayloadBuilder.build());
        // A sku set selection is stored by PanelDataCenter under the sku set's guid, while a
        // palette selection goes through saveSetting. Both use the first setting of the builder.
        if (skuSetData != null) {
            PanelDataCenter.setSkuSetColor(this.getBeautyMode(), configurationBuilder.settingAt(0), SkuSetUnit.getSkuSetGuid(skuSetData));
        }
        else {
            PanelDataCenter.saveSetting(this.getBeautyMode(), configurationBuilder.settingAt(0));
        }
        try {
            // get() blocks the calling thread until the apply future finishes. Interruption or a
            // failed apply is logged, and null is returned.
            this.camera.getCameraConfig().applyEffect(configurationBuilder.build()).get();
            return clMakeupLiveFilter;
        }
        catch (InterruptedException | ExecutionException ex) {
            Log.e("OneBrandFoundationPanel", "", ex);
            return null;
        }
    }

    /**
     * Used when a sku set becomes active, so neither the controller nor the palette list keeps a
     * single color selected.
     */
    private void resetPaletteMode() {
        this.skuController.clearPaletteSelection();
        this.paletteAdapter.clearSelection();
    }

    /**
     * multiColorAdapter is null until showMultiColorTab runs, which happens only when sku sets
     * exist.
     */
    private void resetSkuSetMode() {
        this.skuController.clearSkuSetSelection();
        if (this.multiColorAdapter != null) {
            this.multiColorAdapter.clearSelection();
        }
    }

    @Override
    protected void setupMenuViews() {
        super.setupMenuViews();
        this.menuView = this.findChildView(R.id.live_makeup_main_menu);
        this.initCategoryTabs();
        this.initPaletteView();
    }

    @Override
    protected Single<Boolean> toObservable(final boolean result) {
        // The base result is emitted only after sku sets finish loading, on the main thread. If
        // the filter in loadSkuSets rejects the styles, the chain completes without items and the
        // same result is still emitted.
        return this.loadSkuSets(this.skuController.getSkuSetUnit()).toSingleDefault(result).observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    protected void reapplyMakeup(final boolean applyEffect) {
        // A non-empty registry label for hair dye is treated as a sku set guid and restores
        // multi-color mode. An empty label restores the palette selection instead.
        final String skuSetGuid = BeautyRegistry.getInstance().getLabel(this.getBeautyMode());

        // When the controller has no skus and there is no label, nothing is restored.
        if ((this.skuController != null && !this.skuController.isEmpty()) || !TextUtils.isEmpty(skuSetGuid)) {
            if (TextUtils.isEmpty(skuSetGuid)) {
                this.setFilterApplied(applyEffect);
                this.restoreSelection();
            }
            else {
                this.categoryTabs.selectTab(this.categoryTabs.twoColorsTab);
                // Switches to the two colors tab first, then maps the guid to a sku set and that
                // set to its adapter position.
                this.selectSkuSet(this.multiColorAdapter.indexOfSkuSet(this.skuController.getSkuSetUnit().findSkuSet(skuSetGuid)));
            }


            return;
        }
    }

    /**
     * Shared by sku set clicks and restore. The palette is set to NONE in every case. The EMPTY
     * item resets the panel and hides product info. Any other item selects its data, shows its
     * product info, and applies it through createLiveFilter, whose return value is not needed
     * here.
     */
    private void selectSkuSet(final int position) {
        this.multiColorAdapter.selectSingle(position);
        final HairDyeSkuSetAdapter.HairDyeSkuSetItem itemType = this.multiColorAdapter.getFirstSelectedItem();
        this.skuController.setPalette(SkuUnit2.Palette.NONE);
        if (itemType == HairDyeSkuSetAdapter.HairDyeSkuSetItem.EMPTY) {
            this.resetPanel();
            this.hideProductInfo();
        }
        else {
            this.applySkuSetData(itemType.getSkuSetData());
            this.updateProductInfo(this.skuController.getSkuSetUnit());
            this.createLiveFilter();
        }
    }

    @Override
    protected void setFilterApplied(final boolean applyEffect) {
        // Seek bars are created before the adapter, so createLiveFilter, reached through
        // applyEffect, can read both bar values. Each call rebuilds the palette adapter.
        this.initSeekBars();
        this.setupPaletteAdapter();
        this.restoreSelection();
        // -1 means no palette is selected, so no series is shown and no effect is applied even
        // when applyEffect is true.
        if (this.paletteAdapter.getSelectedPosition() != -1) {
            this.onSeriesSelected(((PaletteAdapter.ActivatedItem)this.paletteAdapter.getFirstSelectedItem()).getPalette());
            if (applyEffect) {
                this.applyEffect();
            }
        }
    }

    @Override
    protected PaletteAdapter<?, ?> getPrimaryAdapter() {
        return this.paletteAdapter;
    }

    @Override
    protected PaletteAdapter<?, ?> createPaletteAdapter() {
        return new MultiBrandPaletteAdapter.LiveHairPaletteAdapter(this.getActivity());
    }

    @Override
    protected RecyclerView getPatternRecyclerView() {
        // Hair dye has no pattern list. This method and the two pattern adapter methods return
        // null, and setPatternIndex does nothing.
        return null;
    }

    private void initPaletteView() {
        // A new adapter is created on every call, so anything still holding the old paletteAdapter
        // is left behind after setupPaletteAdapter.
        this.paletteView = this.getRecyclerView();
        this.paletteAdapter = this.createPaletteAdapter();
    }

    private void setupPaletteAdapter() {
        this.initPaletteView();
        // The adapter is bound to a SkuUnit for the controller's panel before it is filled with
        // the controller's palettes and attached to the list.
        new SkuUnit(this.skuController.getPanel()).bindItem(this.paletteAdapter);
        this.paletteAdapter.setPalettes(this.skuController.getPalettes());
        this.paletteView.setAdapter(this.paletteAdapter);
        this.setPaletteClickListeners();
    }

    private void setPaletteClickListeners() {
        // Listeners are keyed by view type ordinal: COLOR rows select a palette, and NONE rows
        // reset the panel. Both send the tryout-shown log first.
        this.paletteAdapter.setClickListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), selectableViewHolder -> this.onColorItemClicked(selectableViewHolder));
        this.paletteAdapter.setClickListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), selectableViewHolder -> this.onNoneItemClicked(selectableViewHolder));
    }

    private boolean onColorItemClicked(final SelectableAdapter.SelectableViewHolder selectableViewHolder) {
        this.logTryoutShown();
        this.setSelectedIndex(selectableViewHolder.getAdapterPosition());
        return true;
    }

    private boolean onNoneItemClicked(final SelectableAdapter.SelectableViewHolder selectableViewHolder) {
        this.logTryoutShown();
        this.resetPanel();
        return true;
    }

    @Override
    protected void setSelectedIndex(final int position) {
        this.paletteAdapter.selectSingle(position);
        RecyclerViewScrollUtils.scrollToPosition(this.paletteView, position);
        final SkuUnit2.Palette palette = ((PaletteAdapter.ActivatedItem)this.paletteAdapter.getFirstSelectedItem()).getPalette();
        this.onSeriesSelected(palette);
        this.applyPaletteColors(palette.getColors());
        this.skuController.selectSkuItem(palette.getSkuItem());
        this.skuController.selectPalette(((PaletteAdapter.ActivatedItem)this.paletteAdapter.getFirstSelectedItem()).getPalette());
        HairDyePanel.create(this.skuController, this.colorSeekBar, this.shineSeekBar).subscribe(RxSchedulers.subscriber(() -> this.applyEffect()));
    }

    @Override
    protected void resetPanel() {
        super.resetPanel();
        // 4 is View.INVISIBLE, so the bars are hidden but keep their layout space.
        this.setSeekBarVisibility(4);
        // Position 0 is selected in both the palette and the sku set adapters, and the
        // controller's sku set selection is cleared.
        this.paletteAdapter.selectSingle(0);
        this.skuController.clearSkuSetSelection();
        if (this.multiColorAdapter != null) {
            this.multiColorAdapter.selectSingle(0);
        }
    }

    @Override
    protected MakeupState.MakeupItem getEditCenter() {
        return LiveMakeupDataBuilder.buildHairDye();
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(final RecyclerView recyclerView) {
        return null;
    }

    @Override
    protected boolean isMakeupEnabled() {
        // Makeup is always reported as enabled for this panel.
        return true;
    }

    @Override
    protected void setPatternIndex(final int position) {
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return this.skuPanelListener;
    }

    public void onSkuPanelChanged(final SkuUnit2 skuUnit, final int skuCount) {
        // A count of 0 hides the preview and the menu. INVISIBLE keeps the menu's space, and the
        // sku panel is hidden as well. Any other count shows all three.
        this.notifyPreviewVisibility(skuCount != 0);
        this.skuController.updateSkuPanel();
        if (skuCount != 0) {
            this.menuView.setVisibility(View.VISIBLE);
            this.skuController.getPanel().show();
        }
        else {
            this.menuView.setVisibility(View.INVISIBLE);
            this.skuController.getPanel().hide();
        }
    }

    private void initSeekBars() {
        (this.colorSeekBar = new SeekBarUnit.SecondSeekBarUnit(this.getView()) {
            @Override
            protected void onChanged(final int progress, final boolean fromUser, final boolean isTracking) {
                if (fromUser) {
                    OneBrandHairDyePanel.this.createLiveFilter();
                    if (!isTracking) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.COLOR_INTENSITY).send();
                    }
                }
            }
        }).setProgress(50);
        this.colorSeekBar.setTitle(R.string.beautifier_color);
        (this.shineSeekBar = new SeekBarUnit.FirstSeekBarUnit(this.getView()) {
            @Override
            protected void onChanged(final int progress, final boolean fromUser, final boolean isTracking) {
                if (fromUser) {
                    OneBrandHairDyePanel.this.createLiveFilter();
                    if (!isTracking) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.SHINE_INTENSITY).send();
                    }
                }
            }
        }).setProgress(50);
        this.shineSeekBar.setTitle(R.string.beautifier_hair_dye_shine);
        // The bars are handed to the controller after both titles and starting values are set.
        this.skuController.addSeekBars(this.colorSeekBar, this.shineSeekBar);
    }

    private void setSeekBarVisibility(final int visibility) {
        // resetPanel can run before initSeekBars has created the bars, so a missing bar makes this
        // a no-op.
        if (this.colorSeekBar == null || this.shineSeekBar == null) {
            return;
        }
        this.colorSeekBar.setVisibility(visibility);
        this.shineSeekBar.setVisibility(visibility);
    }

    @Override
    protected SkuUnit2.Builder createSkuUnit() {
        // The base sku unit is limited to HAIR_DYE and given a fresh sku set unit, which
        // loadSkuSets and the sku set methods later read through the controller.
        return super.createSkuUnit().setSupportedMode(SupportedMode.HAIR_DYE).setSkuSetUnit(this.createSkuSetUnit());
    }

    @Override
    YMKTryoutEvent.Page getPage() {
        return YMKTryoutEvent.Page.HAIR_CAM;
    }

    private SkuSetUnit createSkuSetUnit() {
        return new SkuSetUnit.SkuSetUnitBuilder(this.getActivity(), BeautyMode.HAIR_DYE).build();
    }

    private Completable loadSkuSets(final SkuSetUnit skuSetUnit) {
        // The steps are: load the sku set unit, read the controller's styles, and keep going only
        // if hasSkuSets passes. Then, on the main thread, show the tab and build the grid, passing
        // on the first style's vendor as skuGuid. Finally, load that vendor's sku sets. A failed
        // filter ends the chain with no tab shown.
        return skuSetUnit.load().toSingle(() -> this.getSkuStyles()).filter((Predicate<List>) list -> hasSkuSets(skuSetUnit, list)).observeOn(AndroidSchedulers.mainThread()).map(this::showMultiColorTab).flatMapCompletable(skuGuid -> this.toSkuSetCompletable(skuSetUnit, skuGuid));
    }

    private List<SkuStyle> getSkuStyles() throws Exception {
        return this.skuController.getStyles();
    }

    private static boolean hasSkuSets(final SkuSetUnit skuSetUnit, final List list) throws Exception {
        // Only the first style's vendor is checked. An empty style list fails before get(0) is
        // reached.
        return !CollectionUtils.isEmpty((Collection)list) && !CollectionUtils.isEmpty((Collection)skuSetUnit.getSkuSets(((SkuStyle)list.get(0)).getVendor()));
    }

    private String showMultiColorTab(final List<SkuStyle> list) throws Exception {
        // 0 is View.VISIBLE. initCategoryTabs starts the tab as GONE (8), so it appears only here.
        this.categoryTabs.setSelectedTabVisibility(0);
        this.initMultiColorView();
        return list.get(0).getVendor();
    }

    private CompletableSource toSkuSetCompletable(final SkuSetUnit skuSetUnit, final String skuGuid) throws Exception {
        return this.loadSkuSetItems(skuSetUnit, skuGuid);
    }

    private Completable loadSkuSetItems(final SkuSetUnit skuSetUnit, final String skuGuid) {
        // The query runs on the subscribing thread, which is the main thread here. The adapter
        // update and what follows move to the io scheduler. defer makes sure the selected sku set
        // is read only after the items are set, not when the chain is built.
        return Single.fromCallable((Callable<List>) () -> querySkuSets(skuSetUnit, skuGuid)).observeOn(Schedulers.io()).flatMapCompletable(this::setMultiColorItems).observeOn(Schedulers.io()).andThen(Completable.defer((Callable<CompletableSource>) this::prepareSelectedSkuSet));
    }

    private static List querySkuSets(final SkuSetUnit skuSetUnit, final String skuGuid) throws Exception {
        return skuSetUnit.getSkuSets(skuGuid);
    }

    private CompletableSource setMultiColorItems(final List list) throws Exception {
        return this.multiColorAdapter.updateSkuSets(list);
    }

    private CompletableSource prepareSelectedSkuSet() throws Exception {
        return this.skuController.getSkuSetUnit().getSelectedSkuSet().loadPatterns();
    }

    private void initMultiColorView() {
        this.multiColorView = (RecyclerView)this.findChildView(R.id.multiColorGridView);
        // Two item factories feed the adapter: a placeholder layout for the empty entry and a
        // drawable layout for color sets.
        this.multiColorAdapter = new HairDyeSkuSetAdapter(this.getActivity(), new HairDyeSkuSetAdapter.HairDyeViewTypeFactory.PlaceholderItemFactory(rashi.face.beauty.makeup.camera.onetapmakeover.R.layout.item_color_hairdye_sku_set_none_live_y4b), new HairDyeSkuSetAdapter.HairDyeViewTypeFactory.DrawableItemFactory(rashi.face.beauty.makeup.camera.onetapmakeover.R.layout.item_color_hairdye_sku_set_color_live_y4b));
        this.multiColorView.setAdapter(this.multiColorAdapter);
        this.setMultiColorClickListener();
    }

    private void setMultiColorClickListener() {
        this.multiColorAdapter.setAllClickListeners(this::onSkuSetItemClicked);
    }

    private boolean onSkuSetItemClicked(final SelectableAdapter.SelectableViewHolder selectableViewHolder) {
        this.selectSkuSet(selectableViewHolder.getAdapterPosition());
        return true;
    }

    /**
     * Both EMPTY and a vendor without metadata clear the controller's sku set selection and stop.
     * Otherwise the first metadata entry becomes the selected sku, and the selection is stored
     * with the primary pattern's guid, or "" when there is none.
     */
    private void applySkuSetData(final SkuSetUnit.SkuSetData skuSetData) {
        if (skuSetData == SkuSetUnit.SkuSetData.EMPTY) {
            this.skuController.clearSkuSetSelection();
            return;
        }
        final List<SkuMetadata> skuMetadataList = this.skuController.getSkuSetUnit().getMetadata(skuSetData.getSkuSet().getVendor());
        if (CollectionUtils.isEmpty(skuMetadataList)) {
            this.skuController.clearSkuSetSelection();
            return;
        }
        final SkuMetadata skuMetadata = skuMetadataList.get(0);
        this.skuController.setSelectedSku(skuMetadata);
        this.skuController.getSkuSetUnit().setSelectedSkuSet(skuSetData);
        final String patternGuid = (skuSetData.getPrimaryPattern() == null) ? "" : skuSetData.getPrimaryPattern().getPatternGuid();
        this.skuController.getSkuSetUnit().setSelection(new SkuUnit2.SkuSetSelection(SkuSetUnit.getSkuSetGuid(skuSetData), patternGuid, this.getBeautyMode()));
    }

    protected void updateProductInfo(final SkuSetUnit skuSetUnit) {
        // The existing info unit is kept unless there is none yet or it belongs to a different sku
        // set.
        if (this.productInfoUnit == null || this.productInfoUnit.isDifferentSkuSet(skuSetUnit)) {
            this.productInfoUnit = new SkuSetProductItemInfoUnit(this.getActivity(), this.getBeautyMode(), this.getView(), skuSetUnit, false);
        }
        this.productInfoUnit.show();
    }

    protected void showProductInfo() {
        if (this.productInfoUnit != null) {
            this.productInfoUnit.show();
        }
    }

    protected void hideProductInfo() {
        if (this.productInfoUnit != null) {
            this.productInfoUnit.hide();
        }
    }

    private void initCategoryTabs() {
        this.categoryFlipper = (ViewFlipper) this.findChildView(R.id.categoryFlipper);
        // The single color tab shows its flipper page, hides product info and shows the sku panel.
        // The two colors tab does the opposite. The displayed child index comes from the tab unit.
        this.categoryTabs = new CategoryTabUnit(this.getView()) {
            @Override
            void onSingleColorTabSelected(final View view, final int displayedChild, final boolean fromUser) {
                OneBrandHairDyePanel.this.categoryFlipper.setDisplayedChild(displayedChild);
                OneBrandHairDyePanel.this.hideProductInfo();
                OneBrandHairDyePanel.this.skuController.getPanel().show();
            }

            @Override
            void onTwoColorsTabSelected(final View view, final int displayedChild, final boolean fromUser) {
                OneBrandHairDyePanel.this.categoryFlipper.setDisplayedChild(displayedChild);
                OneBrandHairDyePanel.this.showProductInfo();
                OneBrandHairDyePanel.this.skuController.getPanel().hide();
            }
        };
        this.categoryTabs.bindClickListeners();
        // The selection indicator starts GONE, and the single color tab starts selected, until sku
        // sets are found.
        this.categoryTabs.setSelectedTabVisibility(8);
        this.categoryTabs.selectTab(this.categoryTabs.singleColorTab);
    }

    /**
     * Holds exactly two tabs, single color then two colors, and forwards each tab's selection to
     * the matching abstract hook, which the panel implements.
     */
    private abstract static class CategoryTabUnit extends FeatureTabUnit
    {
        private final View selectedTab;
        private final SingleColorTab singleColorTab;
        private final TwoColorTab twoColorsTab;
        private final List<Tab> tabs;

        abstract void onSingleColorTabSelected(final View view, final int position, final boolean fromUser);

        abstract void onTwoColorsTabSelected(final View view, final int position, final boolean fromUser);

        CategoryTabUnit(final View view) {
            super(view);
            this.selectedTab = view.findViewById(R.id.selectedTab);
            this.singleColorTab = new SingleColorTab() {
                @Override
                public void onTabSelected(final View view, final int position, final boolean fromUser) {
                    CategoryTabUnit.this.onSingleColorTabSelected(view, position, fromUser);
                }
            };
            this.twoColorsTab = new TwoColorTab() {
                @Override
                public void onTabSelected(final View view, final int position, final boolean fromUser) {
                    CategoryTabUnit.this.onTwoColorsTabSelected(view, position, fromUser);
                }
            };
            this.tabs = Arrays.asList(this.singleColorTab, this.twoColorsTab);
        }

        @Override
        protected List<Tab> getTabs() {
            return this.tabs;
        }

        final void setSelectedTabVisibility(final int visibility) {
            this.selectedTab.setVisibility(visibility);
        }

        private abstract static class SingleColorTab extends Tab
        {
            SingleColorTab() {
                super(R.id.room_tab_single_color);
            }

            /**
             * Returns the tab's label text from a string resource.
             */
            @Override
            protected String cleanup() {
                return DisplayUtils.getString(R.string.hair_dye_multi_color_tab_single_color);
            }
        }

        private abstract static class TwoColorTab extends Tab
        {
            TwoColorTab() {
                super(R.id.room_tab_two_colors);
            }

            @Override
            protected String cleanup() {
                return DisplayUtils.getString(R.string.hair_dye_multi_color_tab_two_colors);
            }
        }
    }
}
