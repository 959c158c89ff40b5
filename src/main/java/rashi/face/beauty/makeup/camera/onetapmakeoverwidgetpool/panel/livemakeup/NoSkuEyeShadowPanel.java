/*
 * Drives the eye-shadow live-camera fragment with a palette grid and a pattern grid; choosing a
 * palette rebuilds the pattern adapter filtered to that palette. On the first global layout it
 * sets the initial selection, taken from deep-link extras (SkuType, PatternGuid, PaletteGuid) when
 * they name this mode and from BeautyRegistry otherwise, then binds listeners. For a deep link it
 * also writes the pattern and palette guids into the registry and applies them. Changes end in
 * applySelection, which fetches intensities, saves the setting and applies a configuration with a
 * payload, and then in scheduleTryoutEvent. A shimmer switch sets the shimmer flag on all
 * palettes' colors.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;

import com.pf.common.rx.RxConsumers;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.CLFlurryAgentHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKApplyBaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKTryoutEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.FlingGestureListener;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.EyeShadowPanel2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.MakeupFlingListener;

import w.AdapterView;
import w.HorizontalGridView;

public final class NoSkuEyeShadowPanel extends LiveBaseFragment implements MakeupFlingListener {
    private View rootView;
    private HorizontalGridView colorGrid;
    private HorizontalGridView patternGrid;
    private BeautyModePanelAdapter patternAdapter;
    private EyeShadowAdapter colorAdapter;
    private View topView;
    private View shimmerSwitch;
    private View touchEventReceiver;
    /**
     * Stays false until the shimmer switch is clicked. After that, shimmerValue forces 100 or 0
     * instead of keeping each color's own shimmer intensity.
     */
    private boolean userToggled;

    private final AdapterView.OnItemClickListener patternItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
            // Tapping the already-selected pattern returns here, so nothing is reapplied and no
            // tryout event is sent.
            if (position == patternAdapter.getSelectedPosition()) {
                return; /* Already selected. */
            }

            logTryoutShown();

            patternAdapter.setSelectedPosition(position);

            // Posted so it runs after the click has been handled: it hides the new badge and
            // clears the item's selected flag.
            view.post(new Runnable() {
                @Override
                public void run() {
                    PatternItemView pattern = (PatternItemView) view;
                    pattern.setNewIconVisible(false);
                    patternAdapter.setItemSelected(position, false);
                }
            });
            applySelection();
            scheduleTryoutEvent();

        }
    };

    private final AdapterView.OnItemClickListener colorItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // This runs before the early return, so tapping the current palette still syncs the
            // shimmer switch and clears the highlight. Only a different palette rebuilds the
            // pattern adapter and reapplies the effect.
            selectPaletteItem(view, position);
            if (position == colorAdapter.getSelectedIndex()) {
                return;
            }

            logTryoutShown();
            selectPaletteCategory(position, view.getContext());
            applySelection();
            scheduleTryoutEvent();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_camera_livemakeup_eye_shadow, container, false);
        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        colorGrid = rootView.findViewById(R.id.cameraEyeShadowGridArea);
        colorGrid.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        patternGrid = rootView.findViewById(R.id.cameraPatternGridArea);
        patternGrid.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        FragmentActivity activity = getActivity();
        patternAdapter = new EyeShadowPanelAdapter(activity, getBeautyMode(), null, null);
        colorAdapter = new EyeShadowAdapter(activity);

        topView = rootView.findViewById(R.id.panelTopView);
        shimmerSwitch = rootView.findViewById(R.id.eyeShadowShimmerSwitcherBtn);
        touchEventReceiver = rootView.findViewById(R.id.touchEventReceiver);

        // The listener removes itself first, so the initial selection and listener binding run
        // only on the first layout pass.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                applyInitialSelection();
                bindListeners();

                // applyInitialSelection has already chosen the deep-link indices. This block then
                // stores the pattern guid as the registry path and the palette guid as the
                // registry name before applying, so later registry lookups match the link.
                if (hasDeepLinkSku() && getActivity() != null) {
                    Bundle bundle = getActivity().getIntent().getExtras();
                    if (bundle != null) {
                        String skuType = bundle.getString("SkuType", "");
                        String patternGuid = bundle.getString("PatternGuid", "");
                        String paletteGuid = bundle.getString("PaletteGuid", "");

                        BeautyMode mode = BeautyMode.valueOfDeepLinkType(skuType);
                        //load config
                        SkuManager2.init();
                        LiveMakeupDataBuilder.putSku(mode, SkuManager.getInstance().getMetadata(""));
                        BeautyRegistry.getInstance().setPath(mode,patternGuid);
                        BeautyRegistry.getInstance().setName(mode,paletteGuid);
                        applySelection();
                        scheduleTryoutEvent();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the touch and shimmer listeners set in bindListeners.
        unbindListeners();
    }

    @Override
    public View getRootView() {
        return rootView.findViewById(R.id.container_for_transition);
    }

    private void applyInitialSelection() {
        int patternIndex;
        if (hasDeepLinkSku()) {
            patternIndex = deepLinkPatternIndex();
        } else {
            patternIndex = defaultPatternIndex();
        }

        int colorIndex;
        if (hasDeepLinkSku()) {
            colorIndex = deepLinkPaletteIndex();
        } else {
            colorIndex = defaultPaletteIndex();
        }

        // Both adapters are attached before selection and checking, so the indices refer to the
        // items that are shown.
        colorGrid.setAdapter(colorAdapter);
        patternGrid.setAdapter(patternAdapter);

        colorGrid.setSelection(colorIndex);
        colorGrid.setItemChecked(colorIndex, true);
        patternGrid.setSelection(patternIndex);
        patternGrid.setItemChecked(patternIndex, true);

        // The palette index can fall outside the adapter's range, so the item is read only when it
        // is in range.
        if (colorIndex >= 0 && colorIndex < colorAdapter.getCount()) {
            EyeShadowAdapter.MakeupItem item = colorAdapter.getItemAt(colorIndex);
            List<YMKPrimitiveData.ColorData> colorDatas = BeautyRegistry.getInstance().getEffects(getBeautyMode());
            // Nothing is done when the registry holds no effects or the item is EMPTY.
            if (colorDatas == null || item == EyeShadowAdapter.MakeupItem.EMPTY) {
            } else {
                // Copies each stored color's shimmer flag onto the item's color at the same
                // position. The loop is bounded by the registry list, so the item must hold at
                // least that many colors.
                for (int i = 0; i < colorDatas.size(); i++) {
                    item.colors.get(i).setShimmer(colorDatas.get(i).isShimmer());
                }
                // getView with a null parent yields a fresh view. It is used only for the shimmer
                // sync and the posted highlight reset in selectPaletteItem.
                selectPaletteItem(colorAdapter.getView(colorIndex, null, null), colorIndex);
                colorAdapter.notifyDataSetChanged();
            }
        }

        if (hasDeepLinkSku()) {
            // For a deep link, the pattern adapter is rebuilt to show the linked palette's
            // patterns.
            selectPaletteCategory(colorIndex, colorGrid.getContext());
        }

    }

    private void bindListeners() {
        patternGrid.setOnItemClickListener(patternItemListener);
        colorGrid.setOnItemClickListener(colorItemListener);
        if (topView != null) {
            // Touches on the top view are forwarded to touchEventReceiver, and its handled result
            // is returned.
            topView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return touchEventReceiver.dispatchTouchEvent(event);
                }
            });
        }

        shimmerSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the toggle as user-driven before flipping, so shimmerValue forces 100 or 0
                // from now on. needApply true reapplies the effect.
                userToggled = true;
                if (shimmerSwitch.isSelected()) {
                    setShimmer(false, true);
                } else {
                    setShimmer(true, true);
                }
            }
        });
    }

    private boolean hasDeepLinkSku() {
        // True only when the extras carry a non-empty SkuType whose deep-link mode equals this
        // panel's EYE_SHADOW.
        return getActivity() != null && getActivity().getIntent() != null
                && getActivity().getIntent().getExtras() != null
                && !TextUtils.isEmpty(getActivity().getIntent().getExtras().getString("SkuType", ""))
                && getBeautyMode() == BeautyMode.valueOfDeepLinkType(getActivity().getIntent().getExtras().getString("SkuType", ""));
    }

    private int deepLinkPatternIndex() {
        if (getActivity() == null) {
            return indexOfPatternGuid("");
        }

        Bundle bundle = getActivity().getIntent().getExtras();
        return indexOfPatternGuid(bundle != null ? bundle.getString("PatternGuid", "") : "");
    }

    private int deepLinkPaletteIndex() {
        if (getActivity() == null) {
            return indexOfPaletteGuid("");
        }

        Bundle bundle = getActivity().getIntent().getExtras();
        return indexOfPaletteGuid(bundle != null ? bundle.getString("PaletteGuid", "") : "");
    }

    /**
     * Matches a pattern by imagePath. If nothing matches, it returns noneIndex (-1), while the
     * palette lookup below falls back to 0.
     */
    private int indexOfPatternGuid(String guid) {
        for (int i = 0; i < patternAdapter.getCount(); i++) {
            if (patternAdapter.getItemAt(i) != null && patternAdapter.getItemAt(i).imagePath.equals(guid)) {
                return i;
            }
        }
        return noneIndex();
    }

    private int indexOfPaletteGuid(String guid) {
        for (int i = 0; i < colorAdapter.getCount(); i++) {
            if (colorAdapter.getItemAt(i) != null && colorAdapter.getItemAt(i).key.equals(guid)) {
                return i;
            }
        }
        return defaultIndex();
    }

    @Override
    public void onResume() {
        super.onResume();
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeShadow).send();
        // defaultPaletteIndex never returns less than 0, so this branch runs on every resume. It
        // re-checks the palette, re-syncs shimmer and rebuilds the pattern adapter.
        int pos = defaultPaletteIndex();
        if (pos > -1) {
            colorGrid.setItemChecked(pos, true);
            View v = colorAdapter.getView(pos, null, null);
            selectPaletteItem(v, pos);
            selectPaletteCategory(pos, v.getContext());
        }
    }

    private void setShimmer(Boolean shimmer, boolean needApply) {
        // A null shimmer, meaning the palette's colors disagree, turns the switch off and skips
        // the apply step below.
        if (shimmer != null && shimmer) {
            shimmerSwitch.setSelected(true);
        } else {
            shimmerSwitch.setSelected(false);
        }

        if (shimmer != null && needApply) {
            int colorIndex = colorAdapter.getSelectedIndex();
            // The selected index only gates the loop. The loop then updates every non-EMPTY
            // palette's colors, not just the selected one.
            if (colorIndex >= 0 && colorIndex < colorAdapter.getCount()) {
                for (int i=0; i< colorAdapter.getCount(); i++) {
                    EyeShadowAdapter.MakeupItem item = colorAdapter.getItemAt(i);
                    if (item == EyeShadowAdapter.MakeupItem.EMPTY) {
                        continue;
                    }
                    for(YMKPrimitiveData.ColorData colorData: item.colors) {
                        colorData.setShimmer(shimmer);
                        colorData.setShimmerIntensity(shimmerValue(colorData));
                    }
                }
            }
            colorAdapter.notifyDataSetChanged();
            applySelection();

            scheduleTryoutEvent();
        }
    }

    private void unbindListeners() {
        if (topView != null) {
            topView.setOnTouchListener(null);
        }
        shimmerSwitch.setOnClickListener(null);
    }

    protected int defaultPatternIndex() {
        // With no stored effects and palette 0 selected, no pattern is selected (-1). Otherwise
        // the stored path is matched against each pattern. A missing path or no match gives 0; a
        // path equal to item 2's imagePath gives 2.
        if (BeautyRegistry.getInstance().getEffects(getBeautyMode()) == null && colorAdapter.getSelectedIndex() == defaultIndex()) {
            return noneIndex();
        }

        String filePath = BeautyRegistry.getInstance().getPath(getBeautyMode());
        if (filePath == null) {
            return zeroIndex();
        }

        for (int i = 0; i < patternAdapter.getCount(); i++) {
            if (patternAdapter.getItemAt(i) != null && patternAdapter.getItemAt(i).imagePath.equals(filePath)) {
                return i;
            }
        }
        return zeroIndex();
    }

    protected int defaultPaletteIndex() {
        // A disabled mode, or one with no stored effects, falls back to palette 0. Otherwise the
        // registry name is matched against each non-EMPTY item's key, and no match also gives 0.
        if ( !isModeEnabled() ) {
            return defaultIndex();
        }

        if (BeautyRegistry.getInstance().getEffects(getBeautyMode()) == null) {
            return defaultIndex();
        } else {
            String name = BeautyRegistry.getInstance().getName(getBeautyMode());
            for (int i = 0; i < colorAdapter.getCount(); i++) {
                if (colorAdapter.getItemAt(i) == EyeShadowAdapter.MakeupItem.EMPTY) {
                    continue;
                }
                if (colorAdapter.getItemAt(i).key.equals(name)) {
                    return i;
                }
            }
        }
        return defaultIndex();
    }

    private static int noneIndex() {
        return -1;
    }

    private static int zeroIndex() {
        return 0;
    }

    /**
     * Palette 0 acts as the no-palette slot. selectPaletteCategory gives it an unfiltered pattern
     * adapter, and selectPaletteItem ignores it.
     */
    private static int defaultIndex() {
        return 0;
    }

    private int shimmerValue(YMKPrimitiveData.ColorData colorData) {
        // Before any user toggle, each color keeps its own shimmer intensity. After one, the
        // switch state gives 100 (on) or 0 (off).
        if ( !userToggled ) {
            return colorData.getShimmerIntensity();
        } else {
            return shimmerSwitch.isSelected() ? 100 : 0;
        }
    }

    @Override
    public boolean isFlingEnabled() {
        return true;
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        // No-op
    }

    private void applySelection() {
        int colorIndex = colorAdapter.getSelectedIndex();
        EyeShadowAdapter.MakeupItem makeupItem = colorAdapter.getItemAt(colorIndex);
        int patternIndex = patternAdapter.getSelectedPosition();

        PatternItemView.PatternData pd = patternAdapter.getItemAt(patternIndex);
        // When there is no pattern at the selected position, the mode's default configuration is
        // applied and no setting is saved.
        if (pd == null) {
            ApplyEffectCtrl.EffectConfiguration config = applyEffectCtrl.newModeBuilder(getBeautyMode()).buildDefault();
            applyEffectCtrl.apply(config);
            return;
        }

        // A palette without a title uses the whole palette's intensities, and a titled one uses
        // the sub-palette's. blockingGet blocks the calling thread until the lookup finishes.
        List<Integer> builtEntries = TextUtils.isEmpty(makeupItem.title)
                ? PanelDataCenter.getColorIntensities(pd.imagePath, makeupItem.key).blockingGet()
                : PanelDataCenter.getSubPaletteIntensities(pd.imagePath, makeupItem.key, makeupItem.title).blockingGet();
        // Writes the fetched intensities into the item's colors, starting at index 0.
        TemplateConsts.PrimitiveDefaults.fillFromList(makeupItem.colors, builtEntries, 0);
        ApplyEffectCtrl.ConfigurationBuilder configBuilder = applyEffectCtrl.newModeBuilder(getBeautyMode())
                .setAllPatternIds(pd.imagePath).setAllPaletteIds(makeupItem.key).setAllColors(makeupItem.colors);
        // The setting is stored before payloads are added and before build().
        PanelDataCenter.saveSetting(getBeautyMode(), configBuilder.settingAt(0));
        ApplyEffectCtrl.EffectConfiguration config = configBuilder
                 .setAllPayloads(EyeShadowPanel2.createPayload(pd.imagePath, makeupItem.key, makeupItem.colors, Collections.emptyList()))
                 .build();

        // The returned result is not observed here, unlike the panels that attach
        // applyFutureCallback.
        applyEffectCtrl.apply(config);
    }


    private void selectPaletteItem(final View target, final int position) {
        // Only palettes above index 0 and within the adapter count are handled. The switch is
        // synced to the palette's common shimmer without reapplying, and the posted runnable
        // clears the view's highlight and the item's checked flag.
        if (position > 0 && colorAdapter.getCount() > position) {
            EyeShadowAdapter.MakeupItem item = colorAdapter.getItemAt(position);
            if (item != EyeShadowAdapter.MakeupItem.EMPTY) {
                setShimmer(commonShimmer(item.colors), false);
            }
            if (target != null) {
                target.post(new Runnable() {
                    @Override
                    public void run() {
                        ((CheckableItemView) target).setHighlighted(false);
                        colorAdapter.setItemChecked(position, false);
                    }
                });
            }
        }
    }

    private void selectPaletteCategory(int position, Context context) {
        // The selected index is set first because defaultPatternIndex reads it. Palette 0 gets an
        // unfiltered adapter with no pattern selected. Any other palette gets an adapter filtered
        // by its key and pattern filter, and the pattern index is then computed and checked
        // against that filtered list.
        colorAdapter.setSelectedIndex(position);

        if (position == 0) {
            patternAdapter = new EyeShadowPanelAdapter(context, getBeautyMode(), null, null);
            patternGrid.setAdapter(patternAdapter);
        } else {
            patternAdapter = new EyeShadowPanelAdapter(context, getBeautyMode(), colorAdapter.getItemAt(position).key, colorAdapter.getItemAt(position).getPatternFilter());
            int patternIndex;
            if (hasDeepLinkSku()) {
                patternIndex = deepLinkPatternIndex();
            } else {
                patternIndex = defaultPatternIndex();
            }
            patternGrid.setAdapter(patternAdapter);
            patternAdapter.setSelectedPosition(patternIndex);
            patternGrid.setItemChecked(patternIndex, true);
        }
    }




    private static Boolean commonShimmer(List<YMKPrimitiveData.ColorData> colorDataList) {
        // Returns the shared shimmer flag, or null when the list is empty or the flags differ.
        // Example: [true, true] gives true, and [true, false] gives null.
        if ( colorDataList.isEmpty() ) {
            return null;
        }
        boolean result = colorDataList.get(0).isShimmer();
        for ( int i = 1; i < colorDataList.size(); ++i ) {
            if ( colorDataList.get(i).isShimmer() != result ) {
                return null;
            }
        }
        return result;
    }

    private boolean isModeEnabled() {
        return BeautyRegistry.getInstance().isEnabled(getBeautyMode());
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }

    public void reset() {}

    @Override
    public String getLiveTag() {
        return null;
    }

    private MakeupState.MakeupItem buildEyeShadowData() {
        return LiveMakeupDataBuilder.buildEyeShadow();
    }

    private void scheduleTryoutEvent() {
        // The callable builds and sends the event itself on the analytics scheduler. The returned
        // event is ignored, as are any errors.
        io.reactivex.Single.fromCallable(this::buildTryoutEvent)
                .subscribeOn(CLFlurryAgentHelper.SCHEDULER)
                .subscribe(RxConsumers.ignore());
    }

    private YMKTryoutEvent buildTryoutEvent() throws Exception {
        YMKTryoutEvent event = new YMKTryoutEvent(getBeautyMode().getEventFeature(), YMKTryoutEvent.Page.LIVE_CAM);
        // The event's features are filled from freshly built eye-shadow data, not from the
        // adapter's selection.
        YMKApplyBaseEvent.applyFeature(getBeautyMode().getEventFeature(), buildEyeShadowData(), event);

        event.prepare().send();
        return event;
    }
}
