/*
 * Consultation panel for skin toner, with one palette list of SKU colors, no patterns and no seek
 * bars. Tapping a color selects it, moves the adapter's accessibility position, attaches the
 * filter callback and rebuilds the accessibility traversal order of the camera screen.
 * createLiveFilter applies the selected palette with its default product color, saves the setting
 * in PanelDataCenter and waits for the camera. The traversal order depends on isBrandNameVisible,
 * which checks the vendor names of the current SKU and of the selected palette's SKU.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AccessibilityUtils;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraBasePanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;

public final class SkinTonerConsultationPanel extends MultiBrandBasePanel {


    private RecyclerView recyclerView;
    /**
     * Replaced on each initAdapters call; refreshPanel rebuilds and rewires it.
     */
    protected PaletteAdapter<?, ?> paletteAdapter;
    SkuPanel.SkuEventListener skuListener = new FoundationEventListener(this);


    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_TONER;
    }


    /**
     * Empty: the pattern hooks below return null, so there is no pattern to pick.
     */
    @Override
    protected void setPatternIndex(int position) {

    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        // Returns null without applying when there is no live filter or no valid palette
        // selection.
        CLMakeupLiveFilter liveFilter = camera.getCameraConfig().getMakeupCtrl().getLiveFilter();
        if (liveFilter != null && hasValidPaletteSelection()) {
            PaletteAdapter.ActivatedItem activatedItem = (PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem();
            String styleKey = activatedItem.getPalette().getPaletteGuid();
            YMKPrimitiveData.ColorData colorData = resolveDefaultProduct(skuUnit, this.getBeautyMode(), this.paletteAdapter);
            // When no color resolves, CameraBasePanel.applyEffect applies the effect for this beauty mode and
            // no filter is returned.
            if (colorData==null){
                CameraBasePanel.applyEffect(camera,getBeautyMode());
                return null;
            }
            // No pattern id and no payload: the configuration carries only the palette guid and a
            // one-element list holding the resolved color.
            ApplyEffectCtrl.EffectConfigurationBuilder builder = camera.getCameraConfig().getEffectCtrl().createFeature(getBeautyMode())
                    .setAllPatternIds("")
                    .setAllPaletteIds(styleKey)
                    .setAllColors(Collections.singletonList(colorData));
            // Saved before the apply, so the setting is kept even when applyEffect fails.
            PanelDataCenter.saveSetting(getBeautyMode(), builder.settingAt(0));
            ApplyEffectCtrl.EffectConfiguration ec = builder.build();
            try {
                // Blocks until the camera applies the configuration; an interruption or failure is
                // logged and yields null.
                camera.getCameraConfig().applyEffect(ec).get();
            } catch (InterruptedException | ExecutionException e) {
                // make it a fail case
                Log.e("MultiBrandFoundationPanel", "", e);
                return null;
            }

            return liveFilter;
        }

        return null;
    }


    @Override
    public void onPanelShown() {
        // initAdapters fetches the main menu list and makes a fresh adapter; refreshPanel makes
        // yet another one.
        super.onPanelShown();
        initAdapters();
    }

    @Override
    protected void refreshPanel() {
        // Builds, fills and wires a new adapter before the saved choice is restored into it.
        setupAdapterAndListeners();
        restoreSelections();
        // Applies only when something is selected. The INVALID_POSITION check also keeps the cast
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
        // Palette adapter limited to the SKIN_TONE feature mode.
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.SKIN_TONE);
    }

    @Override
    protected MakeupState.MakeupItem getMakeupItem() {
        return LiveMakeupDataBuilder.buildSkinToner();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }

    /**
     * Each call replaces paletteAdapter, so the listeners set on the old one no longer apply.
     */
    private void initAdapters() {
        recyclerView = getMainMenuRecyclerView();
        paletteAdapter = createPaletteAdapter();
    }

    /**
     * Order: new adapter, a SkuUnit bound over the same panel, all palette items loaded, the
     * adapter shown, then the click triggers registered.
     */
    private void setupAdapterAndListeners() {
        initAdapters();
        new SkuUnit(skuUnit.getPanel()).bindItem(paletteAdapter);
        paletteAdapter.setPalettes(skuUnit.getPaletteItems());
        recyclerView.setAdapter(paletteAdapter);

        registerTriggers();
    }

    private void registerTriggers() {
        // A tap on a COLOR item goes through setSelectedIndex, which also rebuilds the
        // accessibility order.
        paletteAdapter.setClickListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder vh) {
                LiveBaseFragment.logTryoutShown();

                setSelectedIndex(vh.getAdapterPosition());
                return true;
            }
        });

        // A tap on a none item selects it, keeps the accessibility position on it and resets the
        // panel.
        paletteAdapter.setClickListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder vh) {
                LiveBaseFragment.logTryoutShown();

                paletteAdapter.selectSingle(vh.getAdapterPosition());
                paletteAdapter.setAccessibilityPosition(paletteAdapter.getFirstSelectedPosition());
                resetPanel();
                return true;
            }
        });
    }


    @Override
    protected void setSelectedIndex(final int position) {
        // The effect is attached right away, with no seek bar load. The traversal order is rebuilt
        // last because isBrandNameVisible reads the new selection.
        paletteAdapter.selectSingle(position);
        paletteAdapter.setAccessibilityPosition(position);
        RecyclerViewScrollUtils.scrollToPositionWhenLaidOut(recyclerView, position);
        onPaletteChanged(((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getPalette());
        attachFilterCallback();
        layoutFullViews(getActivity());
    }

    @Override
    public void layoutFullViews(Activity activity) {
        // Runs only when HangupFilters passes for this activity; otherwise the order is left as it
        // is.
        if (HangupFilters.forActivity(activity).pass()) {
            View topMenu = activity.findViewById(R.id.cameraTopBarContainer);
            View brandNameContainer = activity.findViewById(R.id.brand_watermark_container);
            View customText = activity.findViewById(R.id.consultation_mode_preview_text);
            View mainMenu = activity.findViewById(R.id.live_makeup_main_menu);
            View effectMenu = activity.findViewById(R.id.liveCameraCategoryContainer);
            View mediaMenu = activity.findViewById(R.id.cameraMediaButtonContainer);
            View closeBtn = activity.findViewById(R.id.liveCamShowPatternButton);

            // Each call pairs a view with the id that follows it. The chains are: top bar, preview
            // text, watermark, then brand name or back button; main menu, category bar, media
            // buttons, mode container; and close button with the sub menu list.
            AccessibilityUtils.setTraversalBefore(topMenu, R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(customText, R.id.brand_watermark_container);
            // The watermark leads to the brand name while isBrandNameVisible holds, and to the
            // back button otherwise.
            AccessibilityUtils.setTraversalBefore(brandNameContainer, isBrandNameVisible() ? R.id.product_brand_name : R.id.onebrand_back_button);
            AccessibilityUtils.setTraversalBefore(mainMenu, R.id.liveCameraCategoryContainer);
            AccessibilityUtils.setTraversalBefore(effectMenu, R.id.cameraMediaButtonContainer);
            AccessibilityUtils.setTraversalBefore(mediaMenu, R.id.cameraModeContainer);
            AccessibilityUtils.setTraversalBefore(closeBtn, R.id.livePanelSubMenuRecyclerView);
        }
    }

    boolean isBrandNameVisible() {
        // Returns false with no adapter or no selection. Otherwise it is true only when the
        // current SKU vendor is non-empty and not the one excluded name, and the selected
        // palette's SKU vendor is non-empty. For example, a set current vendor with an empty
        // palette vendor gives false.
        int pos = paletteAdapter != null ? paletteAdapter.getFirstSelectedPosition() : AdapterView.INVALID_POSITION;
        if (pos != AdapterView.INVALID_POSITION) {
            String commodityName = skuUnit.getCurrentSku().getDisplayVendor();
            String productName = ((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getPalette().getSku().getDisplayVendor();
            // The literal is compared first, so a null vendor passes that test without a
            // NullPointerException and then fails isEmpty.
            return !"Perfect".equals(commodityName) &&
                    !TextUtils.isEmpty(commodityName) &&
                    !TextUtils.isEmpty(productName);
        }
        return false;
    }

    /**
     * Skin toner has no patterns, so the pattern adapter, its list and its accessor all return
     * null.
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
