/*
 * Drives a live-camera makeup panel that pairs a pattern grid with a color grid for one beauty
 * mode, with subclasses supplying the layout, data editor, pattern-index hook and refresh step.
 * Once the activity exists, a posted task sets up both grids, binds click and touch listeners,
 * selects the starting color and pattern in a subclass-chosen order, and then applies any
 * deep-link SKU aimed at this mode. The two adapters' selected positions and the BeautyRegistry
 * entries for the mode form shared state: picking a pattern pulls the color off the none/default
 * slot, and picking the default color clears the pattern. Clicks log a tryout, update the
 * selection and end in refreshPanel.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.utility.HangupFilters;
import io.reactivex.Single;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.CLFlurryAgentHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKApplyBaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKTryoutEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState.MakeupItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.FlingGestureListener;

import com.pf.common.rx.RxConsumers;

import w.AdapterView;
import w.HorizontalGridView;

abstract class AbstractLiveMakeupPanel extends LiveBaseFragment {

    protected View rootView;

    HorizontalGridView colorGrid;

    HorizontalGridView patternGrid;

    BeautyModePanelAdapter patternAdapter;

    BeautyToolPanelAdapter colorAdapter;

    private View topView;

    private View touchEventReceiver;

    abstract MakeupItem getDataEditor();

    abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because getRootView, initViews and the posted setup task all look views
        // up from it later.
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The setup is posted so it runs after the inflated layout is attached, and it is wrapped
        // in a filter tied to this fragment.
        rootView.post(HangupFilters.wrapRunnable(HangupFilters.forFragment(this), new Runnable() {
            @Override
            public void run() {
                initViews();
                bindListeners();

                // sequence is important
                if (isPatternFirst()) {
                    // The two selectors interact: selectColor can reset or restore the pattern, so
                    // whichever runs second decides the final pattern state.
                    selectInitialColor();
                    selectInitialPattern();
                } else {
                    selectInitialPattern();
                    selectInitialColor();
                }
                onViewsReady();

                // The extras are read only when the intent's SkuType maps to this panel's beauty
                // mode, so other panels sharing the same intent skip this block.
                if (isDeepLinkSku() && getActivity() != null) {
                    Bundle bundle = getActivity().getIntent().getExtras();

                    if (bundle != null) {
                        String skuType = bundle.getString("SkuType", "");
                        String patternGuid = bundle.getString("PatternGuid", "");
                        String paletteGuid = bundle.getString("PaletteGuid", "");

                        BeautyMode beautyMode = BeautyMode.valueOfDeepLinkType(skuType);

                        // SkuManager2.init() runs before SKU metadata is fetched and stored. The
                        // pattern and palette GUIDs are then written to the registry, and
                        // refreshPanel re-renders the panel from them.
                        SkuManager2.init();
                        LiveMakeupDataBuilder.putSku(beautyMode, SkuManager.getInstance().getMetadata(""));
                        BeautyRegistry.getInstance().setPath(beautyMode, patternGuid);
                        BeautyRegistry.getInstance().setName(beautyMode, paletteGuid);
                        refreshPanel();
                    }
                }
            }
        }));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the SKU panel mode that the panel is visible again on every resume, not only on
        // first creation.
        getSkuPanelMode().onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the forwarding touch listener so topView stops sending events to the receiver of a
        // destroyed view hierarchy.
        unbindTouchListener();
    }

    @Override
    public View getRootView() {
        return rootView.findViewById(R.id.container_for_transition);
    }

    private void initViews() {
        colorGrid = rootView.findViewById(R.id.cameraColorGridArea);
        colorGrid.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        patternGrid = rootView.findViewById(R.id.cameraPatternGridArea);
        patternGrid.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // Both adapters must exist before getSavedPatternPosition runs, because it reads the color
        // adapter's selection and searches the pattern adapter.
        patternAdapter = createPatternAdapter();
        colorAdapter = createColorAdapter();
        int patternPos = getSavedPatternPosition();

        patternAdapter.setSelectedPosition(patternPos);
        setPatternIndex(patternPos);

        colorGrid.setAdapter(colorAdapter);
        patternGrid.setAdapter(patternAdapter);

        topView = rootView.findViewById(R.id.panelTopView);
        touchEventReceiver = rootView.findViewById(R.id.touchEventReceiver);

        onInitPanel();
    }

    void onInitPanel() {
    }

    private void bindListeners() {
        patternGrid.setOnItemClickListener(patternItemClickListener);

        colorGrid.setOnItemClickListener(colorItemClickListener);

        if (topView != null) {
            topView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Forwards every touch on the top strip to the receiver view, and its return
                    // value tells the top view whether the event was consumed.
                    return touchEventReceiver.dispatchTouchEvent(event);
                }
            });
        }
        hideCloseButton(true);
    }

    boolean isDeepLinkSku() {
        // True only when the activity, intent and extras are present, SkuType is non-empty, and
        // SkuType maps to the same BeautyMode as this panel. Any missing link yields false.
        return getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null ? !TextUtils.isEmpty(getActivity().getIntent().getExtras().getString("SkuType", "")) && getBeautyMode() == BeautyMode.valueOfDeepLinkType(getActivity().getIntent().getExtras().getString("SkuType", "")) : false;
    }

    BeautyToolPanelAdapter createColorAdapter() {
        return new BeautyToolPanelAdapter(getActivity(), getBeautyMode());
    }

    BeautyModePanelAdapter createPatternAdapter() {
        return new BeautyModePanelAdapter(getActivity(), getBeautyMode());
    }

    private void selectInitialPattern() {
        // A deep link overrides both the saved position and the none slot (-1).
        int pos = hasSavedMakeup() ? getSavedPatternPosition() : getNoneIndex();

        if (isDeepLinkSku()) {
            pos = getDeepLinkPatternIndex();
        }

        patternAdapter.setSelectedPosition(pos);
        patternGrid.setSelection(pos);
        patternGrid.smoothSelect(pos, true);
    }

    private void selectInitialColor() {
        // With saved makeup the registry color is matched against the adapter. Otherwise the
        // default slot (0) is used, which through selectColor also clears the pattern.
        int pos = hasSavedMakeup() ? findSavedColorIndex() : getDefaultIndex();
        if (isDeepLinkSku()) {
            pos = getDeepLinkPaletteIndex();
        }
        selectColor(pos);
    }

    private void unbindTouchListener() {
        if (topView != null) {
            topView.setOnTouchListener(null);
        }
    }

    protected int getNoneIndex() {
        return -1;
    }

    protected int getDefaultIndex() {
        return 0;
    }

    protected boolean isPatternFirst() {
        return true;
    }

    protected void onViewsReady() {
    }

    /**
     * Without an activity the first pattern (0) is used. An unmatched GUID also falls back to 0
     * through indexOfPatternGuid.
     */
    private int getDeepLinkPatternIndex() {
        if (getActivity() == null) {
            return 0;
        }
        Bundle bundle = getActivity().getIntent().getExtras();
        String guid = bundle != null ? bundle.getString("PatternGuid", "") : "";
        return indexOfPatternGuid(guid);
    }

    int getDeepLinkPaletteIndex() {
        if (getActivity() == null) {
            return getDefaultIndex();
        }
        Bundle bundle = getActivity().getIntent().getExtras();
        String guid = bundle != null ? bundle.getString("PaletteGuid", "") : "";
        return indexOfColorGuid(guid);
    }

    /**
     * Returns the none slot (-1) when the mode has no color effect and the color grid sits on the
     * default slot, and 0 when no pattern path is stored. Otherwise it returns the index of the
     * stored path, which is 0 if no item matches.
     */
    int getSavedPatternPosition() {
        if (BeautyRegistry.getInstance().getEffect(getBeautyMode()) == null && colorAdapter.getSelectedPosition() == getDefaultIndex()) {
            return getNoneIndex();
        }
        String guid = BeautyRegistry.getInstance().getPath(getBeautyMode());
        if (guid == null) {
            return 0;
        }
        return indexOfPatternGuid(guid);
    }

    /**
     * Returns the first position whose imagePath equals the GUID. Null items are skipped, and 0 is
     * returned when nothing matches.
     */
    private int indexOfPatternGuid(String guid) {
        for (int position = 0; position < patternAdapter.getCount(); ++position) {
            if (patternAdapter.getItemAt(position) != null && patternAdapter.getItemAt(position).imagePath.equals(guid)) {
                return position;
            }
        }
        return 0;
    }

    /**
     * Matches the registry's ColorData with equals against each adapter color and falls back to
     * the default slot when the effect is absent or unmatched.
     */
    int findSavedColorIndex() {
        YMKPrimitiveData.ColorData color = BeautyRegistry.getInstance().getEffect(getBeautyMode());
        if (color == null) {
            return getDefaultIndex();
        }

        for (int position = 0; position < colorAdapter.getCount(); ++position) {
            if (colorAdapter.getColorAt(position) != null && colorAdapter.getColorAt(position).equals(color)) {
                return position;
            }
        }

        return getDefaultIndex();
    }

    /**
     * Compares item names, not colors. This is the lookup used for deep-link palette GUIDs.
     */
    private int indexOfColorGuid(String guid) {
        for (int position = 0; position < colorAdapter.getCount(); ++position) {
            if (colorAdapter.getItemName(position) != null && colorAdapter.getItemName(position).equals(guid)) {
                return position;
            }
        }
        return getDefaultIndex();
    }

    @Override
    public void onFlingStart() {
    }

    @Override
    public boolean isFlingEnabled() {
        return true;
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {

    }

    /**
     * Example: if the color grid is on slot -1 or 0 and a pattern is clicked, the color jumps to
     * slot 1 so the pattern has a color to render with.
     */
    void selectPattern(final int index, final PatternItemView patternItem) {
        patternAdapter.setSelectedPosition(index);
        setPatternIndex(index);

        // a pattern needs a color, so leave the "none"/default color slot
        if (colorAdapter.getSelectedPosition() == getNoneIndex() || colorAdapter.getSelectedPosition() == getDefaultIndex()) {
            colorAdapter.setSelectedPosition(1);
            colorGrid.smoothSelect(1, true);
        }

        // The new-item icon is cleared in a post, so it happens after the current click handling
        // finishes.
        patternItem.post(new Runnable() {
            @Override
            public void run() {
                patternItem.setNewIconVisible(false);
                patternAdapter.setItemSelected(index, false);
            }
        });
    }

    void onColorItemSelected(int index) {
        // Clicking the already-selected color is ignored, so no tryout is logged and no refresh
        // happens.
        if (index == colorAdapter.getSelectedPosition()) {
            return;
        }
        logTryoutShown();
        selectColor(index);
        refreshPanel();
    }

    /**
     * Example: selectColor(0) clears the registry path, moves the pattern to -1 and calls
     * setPatternIndex(-1). selectColor(3) while the pattern is at -1 restores
     * getSavedPatternPosition(). Any other case leaves the pattern untouched.
     */
    void selectColor(int index) {
        colorAdapter.setSelectedPosition(index);
        colorGrid.setSelection(index);
        colorGrid.smoothSelect(index, true);
        colorGrid.requestFocusAt(index);

        if (index == getDefaultIndex()) {
            BeautyRegistry.getInstance().setPath(getBeautyMode(), (String) null);
            patternAdapter.setSelectedPosition(getNoneIndex());
            patternGrid.smoothSelect(getNoneIndex(), true);
            setPatternIndex(-1);
        } else if (patternAdapter.getSelectedPosition() == getNoneIndex()) {
            int pos = getSavedPatternPosition();
            patternAdapter.setSelectedPosition(pos);
            patternGrid.smoothSelect(pos, true);
            setPatternIndex(pos);
        }
    }

    abstract void setPatternIndex(int pos);

    /**
     * Mirrors onColorItemSelected: a repeat click is ignored, otherwise the tryout is logged
     * before selection and refresh.
     */
    private final AdapterView.OnItemClickListener patternItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int index, long id) {
            if (index == patternAdapter.getSelectedPosition()) {
                return;
            }
            logTryoutShown();
            selectPattern(index, (PatternItemView) view);
            refreshPanel();
        }
    };

    private final AdapterView.OnItemClickListener colorItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
            onColorItemSelected(index);
        }
    };

    /**
     * A valid configuration notifies the SKU panel mode that the effect was applied. An invalid
     * one is only logged, with an exception attached for its stack trace, and failures are
     * ignored.
     */
    final FutureCallback<ApplyEffectCtrl.EffectConfiguration> applyFutureCallback = new FutureCallback<ApplyEffectCtrl.EffectConfiguration>() {
        @Override
        public void onSuccess(ApplyEffectCtrl.EffectConfiguration config) {
            if (config.isValid()) {
                getSkuPanelMode().onApplied();
            } else {
                Log.d("LivePatternColorPanel", "applyFutureCallback",
                        new IllegalArgumentException("Configuration is invalid!"));
            }
        }

        @Override
        public void onFailure(Throwable t) {
        }
    };

    @Override
    public String getLiveTag() {
        return null;
    }

    /**
     * Reports the start of a SKU panel session as a tryout event.
     */
    public class TryoutSkuListener extends SkuPanel.SkuEventReporter {
        @Override
        public void onStart() {
            startTryoutEvent();
        }
    }

    final boolean hasPanelTitle() {
        // Looks up the palette by the name stored in the registry for this mode and reports
        // whether that palette has a non-empty name.
        return !TextUtils.isEmpty(PanelDataCenter.getPalette(BeautyRegistry.getInstance().getName(getBeautyMode())).getName());
    }

    final boolean hasSavedMakeup() {
        return BeautyRegistry.getInstance().isEnabled(getBeautyMode());
    }

    final void clearSavedMakeup() {
        BeautyRegistry.getInstance().disable(getBeautyMode());
    }

    /**
     * Builds a configuration for this panel's mode from the effect controller and applies it.
     */
    final void applyCurrentEffect() {
        ApplyEffectCtrl.EffectConfiguration config = applyEffectCtrl.newModeBuilder(getBeautyMode()).build();
        applyEffectCtrl.apply(config);
    }

    final void startTryoutEvent() {
        // Event creation and sending run on the tryout logger's scheduler, and the emitted event
        // is discarded, so callers return without waiting.
        Single.fromCallable((Callable<YMKTryoutEvent>) this::createTryoutEvent)
                .subscribeOn(CLFlurryAgentHelper.tryoutLogger)
                .subscribe(RxConsumers.ignore());
    }

    /**
     * Runs on the logger scheduler, so getDataEditor and the event feature are read off the
     * calling thread.
     */
    private YMKTryoutEvent createTryoutEvent() throws Exception {
        YMKTryoutEvent event = new YMKTryoutEvent(getBeautyMode().getEventFeature(), getTryoutPage());
        YMKApplyBaseEvent.applyFeature(getBeautyMode().getEventFeature(), getDataEditor(), event);
        event.prepare().send();
        return event;
    }

    @Override
    public void onPanelShown() {
        // The panel proceeds only when isDeepLinkBlocked() is true, and it also stops when the
        // color grid is empty.
        if (!isDeepLinkBlocked()) {
            return;
        }

        int max = colorAdapter.getCount();
        if (max == 0) {
            return;
        }
        logTryoutCompleted();
        // Picks a random color index other than the current selection, and passes it through
        // onColorItemSelected so the usual logging, selection and refresh all happen.
        final int index = randomIndexExcluding(max, colorAdapter.getSelectedPosition());
        onColorItemSelected(index);
    }

    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    abstract void refreshPanel();
}
