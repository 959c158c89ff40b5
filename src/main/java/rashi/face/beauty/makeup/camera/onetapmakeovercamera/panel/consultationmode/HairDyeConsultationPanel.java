/*
 * Consultation panel for live hair dye, where a palette list of SKU colors and two seek bars
 * (color intensity and shine) drive the camera effect. Choosing a palette selects its SKU item on
 * skuUnit, loads the seek bar values through HairDyePanel.create, and then attaches the filter
 * callback. Moving a visible bar rebuilds the whole effect at once through createLiveFilter.
 * createLiveFilter copies both bar values into the resolved color, saves the setting in
 * PanelDataCenter and waits for the camera to apply it. The makeup controller's hair dye mode is
 * switched on at activity creation and off on destroy, each only while the device tier preference
 * is off, and the pattern hooks all return null.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.ColorPayload;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import io.reactivex.functions.Action;
import io.reactivex.internal.functions.Functions;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKHairCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKTryoutEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SupportedMode;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.DeviceTierHelper;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraBasePanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.hairdye.HairDyePanel;

public final class HairDyeConsultationPanel extends MultiBrandBasePanel {


    private RecyclerView recyclerView;
    /**
     * Replaced by every initAdapters call, so palettes and click listeners must be set again on
     * each new instance.
     */
    protected PaletteAdapter<?, ?> paletteAdapter;
    /**
     * Both bars are made in createSeekBars during refreshPanel and stay null before then;
     * setSeekBarsProgress checks for that.
     */
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shineSeekBar;

    /**
     * Handed out by getSkuPanelMode and built with this panel as the enclosing instance.
     */
    SkuPanel.SkuEventListener skuListener = new HairDyeEventListener(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the returned view is kept in rootView.
        rootView = inflater.inflate(R.layout.panel_live_cam_base_hair_dye, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The panel switches hair dye mode itself only when the device tier preference is off;
        // onDestroy tests the same condition so that on and off stay paired.
        if (!DeviceTierHelper.isEnabledByPreference())
            camera.getCameraConfig().getMakeupCtrl().setHairDyeMode(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!DeviceTierHelper.isEnabledByPreference())
            camera.getCameraConfig().getMakeupCtrl().setHairDyeMode(false);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }


    /**
     * Empty: this panel has no pattern list, so there is no pattern position to select.
     */
    @Override
    protected void setPatternIndex(int position) {

    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        // Returns null and applies nothing when the makeup controller has no live filter or
        // hasValidPaletteSelection is false.
        CLMakeupLiveFilter liveFilter = camera.getCameraConfig().getMakeupCtrl().getLiveFilter();
        if (liveFilter != null && hasValidPaletteSelection()) {
            List<YMKPrimitiveData.ColorData> colorDatas = new ArrayList<>();
            ColorPayload.ColorPayloadBuilder payloadBuilder = new ColorPayload.ColorPayloadBuilder();
            // The cast relies on the adapter holding ActivatedItem entries. The palette guid
            // becomes the key for both the palette ids and the payload.
            PaletteAdapter.ActivatedItem activatedItem = (PaletteAdapter.ActivatedItem) this.paletteAdapter.getFirstSelectedItem();
            String styleKey = activatedItem.getPalette().getPaletteGuid();
            YMKPrimitiveData.ColorData colorData = resolveDefaultProduct(skuUnit, this.getBeautyMode(), this.paletteAdapter);

            // When no color resolves, CameraBasePanel.applyEffect applies the effect for this beauty mode and
            // no filter is returned.
            if (colorData==null){
                CameraBasePanel.applyEffect(camera,getBeautyMode());
                return null;
            }

            // This mutates the resolved color. The color bar sets its intensity, and the shine bar
            // sets its shine.
            colorData.setIntensity(colorSeekBar.getProgress());
            colorData.setShineIntensity(shineSeekBar.getProgress());
            // One color in the list, paired with the one style key, so names and colors line up by
            // index.
            colorDatas.add(colorData);
            payloadBuilder.setColors(ColorPayload.fromNamesAndColors(Collections.singletonList(styleKey), colorDatas));

            // The pattern hooks return null here, so an empty pattern id goes in alongside the
            // palette guid, the color and the payload.
            ApplyEffectCtrl.EffectConfigurationBuilder builder = camera.getCameraConfig().getEffectCtrl().createFeature(this.getBeautyMode())
                    .setAllPatternIds("")
                    .setAllPaletteIds(styleKey)
                    .setAllColors(colorDatas)
                    .setAllPayloads(payloadBuilder.build());
            // Saved before the apply, so PanelDataCenter keeps this setting even when the apply
            // below fails.
            PanelDataCenter.saveSetting(getBeautyMode(), builder.settingAt(0));
            ApplyEffectCtrl.EffectConfiguration ec = builder.build();

            try {
                // get() blocks the calling thread until the camera has applied the configuration;
                // an interruption or failure is logged and yields null.
                camera.getCameraConfig().applyEffect(ec).get();
            } catch (InterruptedException | ExecutionException e) {
                // make it a fail case
                Log.e("MultiBrandFoundationPanel", "", e);
                return null;
            }

            // The filter read at the start is returned only after a successful apply.
            return liveFilter;
        }

        return null;
    }




    @Override
    public void onPanelShown() {
        super.onPanelShown();
        // Fetches the main menu list and makes a fresh adapter; refreshPanel replaces that adapter
        // again through registerTriggers.
        initAdapters();
    }

    @Override
    protected void refreshPanel() {
        // Must run first, because registerTriggers passes both seek bars to HairDyePanel.create and
        // to skuUnit.
        createSeekBars();
        registerTriggers();
        // Runs after registerTriggers has filled and wired the new adapter.
        restoreSelections();
        // With nothing selected, the effect is left untouched. The check also keeps the cast below
        // from reading a missing item.
        if (paletteAdapter.getFirstSelectedPosition() != AdapterView.INVALID_POSITION) {
            onPaletteChanged(((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getPalette());
            attachFilterCallback();
        }
    }

    @Override
    protected PaletteAdapter<?, ?> getPaletteAdapter() {
        return paletteAdapter;
    }

    @Override
    protected PaletteAdapter<?, ?> createPaletteAdapter() {
        // Hair palette adapter, created new on each call.
        return new MultiBrandPaletteAdapter.LiveHairPaletteAdapter(getActivity());
    }

    @Override
    protected MakeupState.MakeupItem getMakeupItem() {
        return LiveMakeupDataBuilder.buildHairDye();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }

    /**
     * Each call replaces paletteAdapter with a new object, so anything registered on the old one
     * no longer applies.
     */
    private void initAdapters() {
        recyclerView = getMainMenuRecyclerView();
        paletteAdapter = createPaletteAdapter();
    }

    /**
     * Also recreates and fills the palette adapter, then loads seek bar values from skuUnit.
     * Load errors are only logged.
     */
    private void registerTriggers() { 
        initAdapters();
        // Binds a new SkuUnit over the same panel to the fresh adapter before its palettes are
        // set.
        new SkuUnit(skuUnit.getPanel()).bindItem(paletteAdapter);
        paletteAdapter.setPalettes(skuUnit.getPaletteItems());
        // The list shows the new adapter only from this point; setupPaletteListeners then wires
        // the clicks to it.
        recyclerView.setAdapter(paletteAdapter);

        setupPaletteListeners();

        // Loads the bar values for the current SKU without applying the effect; errors are only
        // logged.
        HairDyePanel.create(skuUnit, colorSeekBar, shineSeekBar)
                .subscribe(Functions.EMPTY_ACTION, LogErrorConsumer.INSTANCE);
    }

    private void setupPaletteListeners() { 
        // A tap on a COLOR item goes through setSelectedIndex, which loads the bars and then
        // applies the chosen color.
        paletteAdapter.setClickListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder vh) {
                LiveBaseFragment.logTryoutShown();

                setSelectedIndex(vh.getAdapterPosition());
                return true;
            }
        });

        // A none tap selects that item, then resetPanel hides both seek bars.
        paletteAdapter.setClickListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder vh) {
                LiveBaseFragment.logTryoutShown();

                paletteAdapter.selectSingle(vh.getAdapterPosition());
                resetPanel();
                return true;
            }
        });
    }

    /**
     * The SKU item is set on the panel and on skuUnit before its seek bar values load. The live
     * effect updates only after that load completes, so it uses the new values. On error, the
     * failure is logged and the effect stays as it was.
     */
    @Override
    protected void setSelectedIndex(final int position) {
        // Select the item in the current main adapter
        paletteAdapter.selectSingle(position);
        // Waits for layout before scrolling, so a list not yet measured still reaches the
        // position.
        RecyclerViewScrollUtils.scrollToPositionWhenLaidOut(recyclerView, position);
        onPaletteChanged(((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getPalette());
        skuUnit.selectSkuItem(((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getPalette().getSkuItem());

        HairDyePanel.create(skuUnit, colorSeekBar, shineSeekBar).subscribe(new Action() {
            @Override
            public void run() throws Exception {
                attachFilterCallback();
            }
        }, LogErrorConsumer.INSTANCE);
    }

    @Override
    protected void resetPanel() {
        // After the base reset, both bars are set to INVISIBLE, which hides them and keeps their
        // space in the layout.
        super.resetPanel();
        setSeekBarsProgress(View.INVISIBLE);
    }

    /**
     * Both bars start at 50 until HairDyePanel.create replaces the values. Any change while visible
     * reapplies the whole effect through hideCloseButton, which blocks on the submit.
     */
    private void createSeekBars() {
        colorSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onChanged(int value, boolean visible, boolean fromTouch) {
                if (visible) {
                    // Rebuilds the whole effect from both bars' current values, not only this one.
                    createLiveFilter();

                    // The intensity event is sent only for changes that did not come from touch.
                    if (!fromTouch) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.COLOR_INTENSITY).send();
                    }
                }
            }
        };
        colorSeekBar.setProgress(50);
        colorSeekBar.setTitle(R.string.beautifier_color);

        shineSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onChanged(int value, boolean visible, boolean fromTouch) {
                if (visible) {
                    createLiveFilter();

                    if (!fromTouch) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.SHINE_INTENSITY).send();
                    }
                }
            }
        };
        shineSeekBar.setProgress(50);
        shineSeekBar.setTitle(R.string.beautifier_hair_dye_shine);

        // skuUnit gets the same two objects that HairDyePanel.create later fills, color bar first
        // and shine bar second.
        skuUnit.setSeekBars(colorSeekBar, shineSeekBar);
    }

    /**
     * The argument is a View visibility constant, set on both bars. Before createSeekBars has run,
     * both are null and nothing happens.
     */
    private void setSeekBarsProgress(int value) {
        if (colorSeekBar != null && shineSeekBar != null) {
            colorSeekBar.setVisibility(value);
            shineSeekBar.setVisibility(value);
        }
    }

    @Override
    SkuUnit2.Builder createSkuUnitBuilder() {
        // The base builder, limited to the HAIR_DYE supported mode.
        return super.createSkuUnitBuilder().setSupportedMode(SupportedMode.HAIR_DYE);
    }

    @Override
    YMKTryoutEvent.Page getTryoutPage() {
        // Tryout events from this panel are filed under the hair cam page.
        return YMKTryoutEvent.Page.HAIR_CAM;
    }

    /**
     * Hair dye has no patterns, so the pattern adapter, its list and its accessor all return null.
     */
    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return null;
    }

    @Override
    protected RecyclerView getRecyclerView() {
        return null;
    }

    @Override
 	protected MultiBrandPatternAdapter patternAdapter() {
        return null;
    }

    // No base class asks for it (nothing reads it).
    protected boolean supportsPreview() {
        return true;
    }
}
