/*
 * Drives the live-camera hair dye panel: a category tab switches between single-color and
 * two-color palettes, and each switch prepares the palette assets and then rebuilds the color
 * grid. User seek bar changes and switch presses call refreshPanel, which builds a color payload,
 * saves the setting and applies it asynchronously through applyEffectCtrl. Single-color items take
 * their intensity and shine from the two seek bars. Two-color items take their pattern, palette
 * colors, shine values, softness and strength from PanelDataCenter, and an enabled flag from
 * BeautyRegistry. Effects stay paused from activity creation to destruction when
 * DeviceTierHelper.isEnabledByPreference returns false.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.makeupcam.camera.ColorPayload;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKHairCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKTryoutEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.FeatureTabUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.DeviceTierHelper;

public final class HairDyePanel2 extends AbstractLiveMakeupPanel {
    //HANDLES
    private SeekBarUnit colorSeekBar;
    /**
     * The shine bar and the color bar declared above it are only created in bindListeners, so they
     * are null until onActivityCreated has run; refreshPanel and loadSelectedIntensities both read
     * them.
     */
    private SeekBarUnit shineSeekBar;
    private FeatureTabUnit.Tab singleColorTab;
    private FeatureTabUnit.Tab twoColorsTab;
    private View categoryTab;
    /**
     * Each click flips a BeautyRegistry flag keyed by the selected item's name; refreshPanel
     * passes the flag stored under the palette guid to the two-color payload.
     */
    private View switchColorButton;

    SkuPanel.SkuEventListener skuListener=new HairDyeTryoutSkuListener(this);

    @Override
    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.HAIR_CAM;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    /**
     * Rebuilds the hair dye effect from the current selection: the selected palette's guid becomes
     * the palette id, the payload depends on whether the palette holds two colors or one, and the
     * result is saved through PanelDataCenter before it is applied.
     */
    @Override
    void refreshPanel() {
        //adjust colors
        YMKPrimitiveData.ColorPalette desc=((HairDyePanelAdapter)colorAdapter).getSelectedSource();
        String assetKey=desc.getGuid();
        String patternId="";
        //make color payload
        ColorPayload.ColorPayloadBuilder payBuilder=new ColorPayload.ColorPayloadBuilder();
        List<YMKPrimitiveData.ColorData> colorsToPayload=new ArrayList<>();
        if(desc.getColorCount()==2){
            colorsToPayload.addAll(((HairDyePanelAdapter)colorAdapter).getSourceColors(desc));

            // The pattern, its color ids and the palette colors are fetched by blocking on each
            // future in turn on the calling thread; only the first color id is used, so an empty
            // id list throws IndexOutOfBoundsException here.
            YMKPrimitiveData.PatternData data=FutureUtils.getUnchecked(PanelDataCenter.getPatternAsync(assetKey).toFuture());
            List<String> colorIds=FutureUtils.getUnchecked(PanelDataCenter.getPatternIdsAsync(assetKey).toFuture());
            List<YMKPrimitiveData.ColorData> colors=FutureUtils.getUnchecked(PanelDataCenter
                    .getPaletteColorsAsync(data.getGuid(),assetKey,colorIds.get(0)).toFuture());

            //parse shine intensities
            PatternRecord.MakeupParams rawParams=PanelDataCenter.getMakeupParams(data.getGuid(),assetKey);
            // Shine intensities arrive as one comma-separated string, e.g. "40, 60" becomes [40,
            // 60]; spaces are trimmed, but a non-numeric entry makes parseInt throw
            // NumberFormatException.
            List<Integer> parsedShineIntensities=new ArrayList<>();
            for(String shine : rawParams.getShineIntensities().split(",")){
                parsedShineIntensities.add(Integer.parseInt(shine.trim()));
            }

            //config other params to payload
            float softness=data.getSoftness();
            // A value of -1 means the pattern sets no softness or strength, so the matching setter
            // is skipped.
            float strength=data.getStrength();
            if(-1f!=softness){
                payBuilder.setSoftness(softness);
            }
            if(-1f!=strength){
                payBuilder.setStrength(strength);
            }
            // All palette colors go into a single payload entry named by the palette guid, and the
            // parsed shine list is passed alongside them.
            payBuilder.setColors(ColorPayload.fromNamesAndValues(Collections.singletonList(assetKey),Lists.transform(colors,YMKPrimitiveData.ColorData::getColor),parsedShineIntensities));
            // The enabled state is read from the BeautyRegistry flag stored under the palette
            // guid.
            payBuilder.setEnabled(BeautyRegistry.getCurrent().getFlag(assetKey));

            //use the pattern of the two-color palette
            patternId=data.getGuid();
        }
        else{
            //set payload for single color
            int pos=colorAdapter.getSelectedPosition();
            // Single-color path: the grid's selected position picks the color, and getColorAt can
            // yield null, which is handled below.
            YMKPrimitiveData.ColorData selectedColor=colorAdapter.getColorAt(pos);

            //prepare color selection
            YMKPrimitiveData.ColorData register=BeautyRegistry.getCurrent().getEffect(getBeautyMode());
            if(register!=null&&register.equals(selectedColor)){
                //prefer register data to keep last adjustment
                selectedColor=register;
            }
            //fallback when no color
            if(null==selectedColor){
                // With no color to apply, the current effect is reapplied and nothing is saved.
                applyCurrentEffect();
                return;
            }

            //apply extra settings
            selectedColor.setIntensity(colorSeekBar.getProgress());
            // The seek bar values are written into the color object itself, which may be the
            // registry's instance chosen above, so the adjustment stays on that object.
            selectedColor.setShineIntensity(shineSeekBar.getProgress());
            //add color
            colorsToPayload.add(selectedColor);

            //change payload color
            payBuilder.setColors(ColorPayload.fromNamesAndColors(Collections.singletonList(assetKey),colorsToPayload));
        }


        // Every field of the mode configuration gets the same palette id, pattern id, color list
        // and payload; in single-color mode the pattern id is the empty string.
        ApplyEffectCtrl.ConfigurationBuilder builder = this.applyEffectCtrl
                .newModeBuilder(getBeautyMode())
                .setAllPaletteIds(assetKey)
                .setAllPatternIds(patternId)
                .setAllColors(colorsToPayload)
                .setAllPayloads(payBuilder.build());

        //save data
        PanelDataCenter.saveSetting(getBeautyMode(),builder.settingAt(0));
        //apply action
        ApplyEffectCtrl.EffectConfiguration configuration = builder.build();
        // The first setting has already been saved before the configuration is built.
        // CallingThread.ANY lets applyFutureCallback run on whichever thread completes the apply
        // future, so nothing in this method waits for the effect.
        FutureUtils.attachOn(applyEffectCtrl.apply(configuration), this.applyFutureCallback, CallingThread.ANY);
    }

    @Override
    MakeupState.MakeupItem getDataEditor() {
        return LiveMakeupDataBuilder.buildHairDye();
    }

    @Override
    BeautyToolPanelAdapter createColorAdapter() {
        // The adapter starts with one color per item; loadColors later replaces it with one built
        // for the selected tab's color count.
        return new HairDyePanelAdapter(getActivity(), getBeautyMode(),1);
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super.onCreateView must run first, because it sets the rootView used for the lookup
        // below.
        super.onCreateView(inflater, container, savedInstanceState);
        this.categoryTab=this.rootView.findViewById(R.id.categoryTab);
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Effects are paused for the panel's lifetime when the device tier preference is off;
        // onDestroy undoes this under the same check.
        if (!DeviceTierHelper.isEnabledByPreference()) {
            AppController.getInstance().getSettings().setEffectsPaused(true);
        }
        // The seek bars and the switch button are bound here rather than in onCreateView, because
        // bindListeners builds them from getView().
        bindListeners();
        bindSwitchButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!DeviceTierHelper.isEnabledByPreference()) {
            AppController.getInstance().getSettings().setEffectsPaused(false);
        }
        ((HairDyePanelAdapter)colorAdapter).dispose();

    }

    @Override
    void selectColor(int pos) {
        super.selectColor(pos);
        // The seek bars are loaded from the newly selected color before their visibility is set.
        loadSelectedIntensities();
        // Position 0 or below hides both controls. Any later position shows the seek bars in
        // single-color mode, or the switch in two-color mode; for example, position 3 with two
        // colors hides the bars and shows the switch.
        int colorVisibility = pos > 0 && !this.isTwoColorMode() ? View.VISIBLE : View.INVISIBLE;
        this.setSeekBarsVisibility(colorVisibility);
        colorVisibility = pos > 0 && this.isTwoColorMode() ? View.VISIBLE : View.INVISIBLE;
        this.setSwitchVisibility(colorVisibility);
    }

    @Override
    void onInitPanel() {
        setupCategoryTabs();
    }

    private boolean isTwoColorMode() {
        // Two-color mode is read from the adapter's panel size, so it follows whichever adapter
        // loadColors installed last.
        return ((HairDyePanelAdapter)this.colorAdapter).getPanelSize() == 2;
    }

    private void bindListeners() {
        // Both bars refresh the effect only when fromUser is true, and they send an analytics
        // event only when the change did not come from a click.
        this.colorSeekBar = new SeekBarUnit.SecondSeekBarUnit(this.getView()) {
            @Override
            protected void onChanged(int progress, boolean fromUser, boolean fromClick) {
                if (fromUser) {
                    HairDyePanel2.this.refreshPanel();
                    if (!fromClick) {
                        (new YMKHairCamEvent(YMKHairCamEvent.Operation.COLOR_INTENSITY)).send();
                    }
                }

            }
        };
        // Both bars start at 50, which is the same fallback that loadSelectedIntensities uses.
        this.colorSeekBar.setProgress(50);
        this.colorSeekBar.setTitle(R.string.beautifier_color);
        this.shineSeekBar = new SeekBarUnit.FirstSeekBarUnit(this.getView()) {
            @Override
            protected void onChanged(int progress, boolean fromUser, boolean fromClick) {
                if (fromUser) {
                    HairDyePanel2.this.refreshPanel();
                    if (!fromClick) {
                        (new YMKHairCamEvent(YMKHairCamEvent.Operation.SHINE_INTENSITY)).send();
                    }
                }

            }
        };
        this.shineSeekBar.setProgress(50);
        this.shineSeekBar.setTitle(R.string.beautifier_hair_dye_shine);
    }

    private void bindSwitchButton() {
        this.switchColorButton = this.rootView.findViewById(R.id.switchColorButton);
        // The click passes through hangup filters built for both the activity and this fragment
        // before onSwitchClicked runs.
        this.switchColorButton.setOnClickListener(HangupFilters.wrapClickListener(HangupFilters.allOf(HangupFilters.forActivity(this.getActivity()), HangupFilters.forFragment(this)), (view) -> {
            HairDyePanel2.this.onSwitchClicked(view);
        }));
    }

    private void onSwitchClicked(View view) {
        int pos = this.colorAdapter.getSelectedPosition();
        String name = this.colorAdapter.getItemName(pos);
        // A null or empty name leaves the flag untouched and skips the refresh.
        if (!TextUtils.isEmpty(name)) {
            // The flag is inverted and written back, and then refreshPanel reapplies the effect
            // with the new state.
            boolean flag = !BeautyRegistry.getCurrent().getFlag(name);
            BeautyRegistry.getCurrent().setFlag(name, flag);
            refreshPanel();
        }
    }

    private void setSwitchVisibility(int visibility) {
        // Does nothing while the button is still unbound.
        if (this.switchColorButton != null) {
            this.switchColorButton.setVisibility(visibility);
        }
    }

    /**
     * Each tab reloads the grid with its own color count: 1 for single color and 2 for two colors.
     */
    private void setupCategoryTabs() {
        this.singleColorTab = new FeatureTabUnit.Tab(R.id.room_tab_single_color) {
            @Override
            public void onTabSelected(View oldTab, int oldColor, boolean selectionChanged) {
                HairDyePanel2.this.loadColors(1);
            }

            @Override
            protected String cleanup() {
                return null;
            }
        };
        this.twoColorsTab = new FeatureTabUnit.Tab(R.id.room_tab_two_colors) {
            @Override
            public void onTabSelected(View oldTab, int oldColor, boolean selectionChanged) {
                HairDyePanel2.this.loadColors(2);
            }

            @Override
            protected String cleanup() {
                return null;
            }
        };
        FeatureTabUnit categoryTabUnit = new FeatureTabUnit(this.categoryTab) {
            @Override
            protected List<Tab> getTabs() {
                return Arrays.asList(HairDyePanel2.this.singleColorTab, HairDyePanel2.this.twoColorsTab);
            }
        };
        categoryTabUnit.bindClickListeners();
        // The panel opens on the two-color tab.
        categoryTabUnit.selectTab(this.twoColorsTab);
    }

    /**
     * colorCount is the color count per item (1 or 2). Assets are prepared first, and the grid is
     * rebuilt afterwards.
     */
    private void loadColors(final int colorCount) {
        // Holds the palette guids for this mode and color count; Lists.transform returns a lazy
        // view, so each guid is read from its descriptor on access.
        List<String> assets = Lists.transform(PanelDataCenter.getPalettes(this.getBeautyMode(), null, colorCount), YMKPrimitiveData.ColorDescriptor::getGuid);
        // The subscription is registered through addDisposable, and results are observed on the
        // main thread so the grid can be touched.
        addDisposable(VenusHelper.getInstance().prepareHairDyePalettes(assets)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    // doFinally runs after success, error or disposal, so the adapter is rebuilt
                    // even when preparation fails; the old adapter is disposed before it is
                    // replaced.
                    Log.d("HairDyeEffectPanel", "updateColorAdapter initHairDyeColorThumbnails doFinally.");
                    ((HairDyePanelAdapter) HairDyePanel2.this.colorAdapter).dispose();
                    // A fresh adapter for colorCount is installed on the grid, and then
                    // selectInitialColor picks the starting item.
                    HairDyePanel2.this.colorAdapter = new HairDyePanelAdapter(HairDyePanel2.this.getActivity(), HairDyePanel2.this.getBeautyMode(), colorCount);
                    HairDyePanel2.this.colorAdapter.notifyDataSetChanged();
                    HairDyePanel2.this.colorGrid.setAdapter(HairDyePanel2.this.colorAdapter);
                    HairDyePanel2.this.selectInitialColor();
                })
                .subscribe((success) -> {
                            Log.d("HairDyeEffectPanel", "updateColorAdapter initHairDyeColorThumbnails succeed.");
                        },
                        LogErrorConsumer.INSTANCE));
    }

    private void loadSelectedIntensities() {
        int pos = this.colorAdapter.getSelectedPosition();
        YMKPrimitiveData.ColorData colorData = this.colorAdapter.getColorAt(pos);
        if (colorData != null) {
            // Stored values of zero or below fall back to 50, e.g. intensity 0 shows 50 while 70
            // shows 70; a null color leaves both bars unchanged.
            this.colorSeekBar.setProgress(colorData.getIntensity() > 0 ? colorData.getIntensity() : 50);
            this.shineSeekBar.setProgress(colorData.getShineIntensity() > 0 ? colorData.getShineIntensity() : 50);
        }
    }

    private void setSeekBarsVisibility(int visibility) {
        this.colorSeekBar.setVisibility(visibility);
        this.shineSeekBar.setVisibility(visibility);
    }

    private void selectInitialColor() {
        // The starting position is the index of the registry's saved name when saved makeup
        // exists, or the default index otherwise; a deep-link SKU overrides both.
        int pos = this.hasSavedMakeup() ? ((HairDyePanelAdapter) this.colorAdapter).indexOfName(BeautyRegistry.getCurrent().getName(this.getBeautyMode())) : this.getDefaultIndex();
        if (this.isDeepLinkSku()) {
            pos = this.getDeepLinkPaletteIndex();
        }

        // selectColor runs first; then the adapter and the grid are set to the same position and
        // the item is centered.
        this.selectColor(pos);
        this.colorAdapter.setSelectedPosition(pos);
        this.colorGrid.setSelection(pos);
        this.colorGrid.centerItem(pos, true);
    }

    /**
     * No pattern selection is used here; two-color palettes take their pattern inside
     * refreshPanel.
     */
    @Override
    void setPatternIndex(int index) {
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_hair_dye;
    }

}
