/*
 * A base camera panel for applying one makeup mode from several brands' SKUs. It inflates the
 * shared layout, then setupPanelFlow builds the main menu, calls the onSetup hook, creates the
 * SkuUnit2 and applies a template asynchronously while a busy session is open, and finally calls
 * onDataLoaded. Subclasses supply the palette and pattern adapters and createLiveFilter.
 * attachFilterCallback runs createLiveFilter off the main thread and hands the result to
 * applyCallback on the main thread. applyCallback decides from the BeautyRegistry whether the
 * filter counts as applied and, if so, starts the SKU panel listener. Flings step through
 * patterns.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxConsumers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.CLFlurryAgentHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKApplyBaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKTryoutEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.MakeupTemplate;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AccessibilityUtils;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraOverlayCallback;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.FlingGestureListener;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraBasePanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;

public abstract class MultiBrandBasePanel extends LiveBaseFragment implements SkuUnit2.ColorCountListener {
    protected SkuUnit2 skuUnit;
    protected View rootView;
    private RecyclerView mainMenuRecyclerView;

    /**
     * Gets the result of createFilterFuture on the main thread. Only BeautyRegistry decides the
     * outcome: if this mode is still enabled when the result arrives, the filter counts as applied
     * and the panel listener's onStart runs. For PanelEventListener, onStart logs a tryout event.
     * A null filter from a subclass goes down the same path.
     */
    private final FutureCallback<CLMakeupLiveFilter> applyCallback = new DefaultFutureCallback() {
        @Override
        public void onSuccess(Object result) {
            applyResult((CLMakeupLiveFilter) result);
        }

        public void applyResult(CLMakeupLiveFilter liveFilter) {
            if (BeautyRegistry.getCurrent().isEnabled(getBeautyMode())) {
                setFilterApplied(true);
                getSkuPanelMode().onStart();
            } else {
                // The exception is built only so the log carries a stack trace; nothing is thrown.
                // The overlay is then told the filter is not applied.
                Log.d("MultiBrandBasePanel", "applyFutureCallback", new IllegalArgumentException("CLMakeupLiveFilter is disabled!"));
                setFilterApplied(false);
            }
        }
    };

    protected RecyclerView getMainMenuRecyclerView() {
        return mainMenuRecyclerView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_live_cam_base, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs before setupPanelFlow. The base version only logs an error, so subclasses override
        // it to set the accessibility reading order.
        layoutFullViews(getActivity());
        setupPanelFlow();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume calls the listener's onClose. In the blush panel this sends a page-view
        // event.
        getSkuPanelMode().onClose();
    }

    @Override
    public void onPause() {
        super.onPause();
        // For PanelEventListener, onStop pushes the SKU unit's state back to its panel through
        // updatePanel.
        getSkuPanelMode().onStop();
    }

    /**
     * Returns the whole root when the vendor menu is on screen, and otherwise the transition
     * container. setFilterApplied checks this view's visibility.
     */
    @Override
    public View getRootView() {
        final View shown = findView(R.id.skuVendorMenu);
        return (shown != null && shown.isShown())
                ? rootView
                : findView(R.id.container_for_transition);
    }

    /**
     * The order matters. The recycler view is found before onSetup so subclasses can use
     * getMainMenuRecyclerView there, and skuUnit is built inside setupTemplates. doFinally closes
     * the busy session on success, on error and on disposal. refresh reruns this whole flow, which
     * replaces skuUnit.
     */
    private void setupPanelFlow() {
        setupMainMenu();
        findRecyclerView();
        onSetup();
        // Throws NullPointerException if the fragment is no longer attached to an activity.
        final BusySession session = ((BaseFragmentActivity) Objects.requireNonNull(getActivity())).openDefaultSession();
        addDisposable(setupTemplates()
                .doFinally(session::close)
                .subscribe(this::onTemplatesLoaded, MultiBrandBasePanel::logInitError));
    }

    private static void logInitError(Throwable e) throws Exception {
        Log.e("MultiBrandBasePanel", "initValue()", e);
    }

    /**
     * The Boolean from the template load is ignored. The subclass hook runs first, then the
     * selection refresh for user SKUs.
     */
    private void onTemplatesLoaded(Boolean aBoolean) throws Exception {
        onDataLoaded();
        refreshIfUserSku();
    }

    /** Runs once the panel's views are found, before the SKU templates load. */
    protected void onSetup() {
    }

    /** Runs once the SKU templates are loaded and applied. */
    protected void onDataLoaded() {
    }

    /**
     * Only user SKUs get their selections restored here. Otherwise the series-change listener
     * calls refreshPanel later.
     */
    private void refreshIfUserSku() {
        if (!skuUnit.isUserSku()) {
            return;
        }
        refreshPanel();
    }

    /**
     * Every view lookup is null-guarded, so layouts without these ids are left untouched. The
     * luxury restyle applies only when ConsultationModeUnit reports a luxury page.
     */
    protected void setupMainMenu() {
        if (!isMakeupEnabled()) {
            setViewsVisibility(View.GONE, R.id.live_brand);
        }
        if (ConsultationModeUnit.hasLuxuryPage()) {
            final View showPattern = findView(R.id.liveCamShowPatternButton);
            if (showPattern instanceof ImageView) {
                ((ImageView) showPattern).setImageResource(R.drawable.btn_show_pattern);
            }
            final View hidePanel = findView(R.id.live_makeup_main_menu);
            if (hidePanel != null) {
                hidePanel.setBackgroundResource(R.color.accessibility_panel_background);
            }
        }
    }

    @Override
    protected String getDeepLink() {
        // The EYE_LASHES branch needs getItemSubType to be overridden with a non-null value,
        // because the base version returns null.
        return (getBeautyMode() == BeautyMode.EYE_LASHES) ? getItemSubType().getKey() : getBeautyMode().getDeepLinkType();
    }

    @Override
    public boolean isFlingEnabled() {
        return true;
    }

    /**
     * isFlingEnabled lets the gesture reach the panel. This second check gates onFling itself, and
     * the blush panel narrows it.
     */
    protected boolean isFlingEnabled2() {
        return true;
    }

    @Override
    public String getLiveTag() {
        return null;
    }

    /**
     * Notifies the overlay only when the brand list HTML is non-empty and the camera implements
     * CameraOverlayCallback. The first flag is true only if the filter is applied and the
     * deep-link brand id is valid. The alpha comes from getPanelAlpha, which defaults to 0. The
     * last flag says whether getRootView is visible.
     */
    protected void setFilterApplied(boolean filterApplied) {
        if (!CollectionUtils.isEmpty((Collection<?>) ConsultationModeUnit.getBrandSetting().getWebBrandListHtml()) && camera instanceof CameraOverlayCallback) {
            ((CameraOverlayCallback) camera).onZoomChanged(filterApplied && ConsultationModeUnit.isBrandIdValid(getDeepLink()), getPanelAlpha(), getRootView() != null && getRootView().getVisibility() == View.VISIBLE);
        }
    }

    /**
     * The mode is disabled in the registry before applyEffect runs. The palette and pattern are
     * then emptied, the panel unit and overlay are reset, and the accessibility order is laid out
     * again. The future from applyEffect is not awaited.
     */
    protected void resetPanel() {
        disableMode();
        applyEffect();
        skuUnit.setPalette(SkuUnit2.Palette.EMPTY);
        skuUnit.setPattern(SkuUnit2.Pattern2.EMPTY);
        panelUnit.reset();

        if (camera instanceof CameraOverlayCallback) {
            ((CameraOverlayCallback) camera).onCameraClosed();
        }
        setFilterApplied(false);
        layoutFullViews(getActivity());
    }

    final ListenableFuture<ApplyEffectCtrl.EffectConfiguration> applyEffect() {
        // Clears the controller's SKU item guid before the effect is reapplied for this mode.
        buttonController.setSkuItemGuid("");
        return CameraBasePanel.applyEffect(camera, getBeautyMode(), buttonController.isControlling());
    }

    SkuUnit2.Builder createSkuUnitBuilder() {
        // A series change first rebinds the panel unit to the new palette, then restores the list
        // selections.
        SkuUnit2.Builder builder = new SkuUnit2.Builder(this)
                .setSeriesChangeListener(new SkuUnit2.SeriesChangeListener() {
            @Override
            public void onSeriesChange(SkuUnit2 skuUnit, SkuMetadata selectedSku, boolean isNeedScroll) {
                onPaletteChanged(skuUnit.getPalette());
                refreshPanel();
            }
        });
        // Subtypes are set only when getItemSubType is non-null, which the base never is. Face
        // contour also gets HIGHLIGHT_CONTOUR as a second subtype.
        if (getItemSubType() != null) {
            if (getBeautyMode() == BeautyMode.FACE_CONTOUR) {
                builder.setItemSubTypes(getItemSubType(), ItemSubType.HIGHLIGHT_CONTOUR);
            } else {
                builder.setItemSubTypes(getItemSubType());
            }
        }
        if (isDeepLinkEnabled()) {
            builder.enableDeepLink();
        }
        return builder;
    }

    /**
     * Builds skuUnit and preselects an SKU from the launching intent. This happens only if the
     * extras exist, their SkuType maps to this panel's mode, and no SKU is yet stored for that
     * mode.
     */
    private io.reactivex.Single<Boolean> setupTemplates() {
        skuUnit = createSkuUnitBuilder().build();
        Bundle extras = Objects.requireNonNull(getActivity()).getIntent().getExtras();
        BeautyMode modeType = BeautyMode.UNDEFINED;
        if (extras != null) {
            modeType = BeautyMode.valueOfDeepLinkType(extras.getString("SkuType"));
        }
        // Preselect the SKU passed in through the launching intent
        if (extras != null && modeType == getBeautyMode() && LiveMakeupDataBuilder.getSku(getBeautyMode()) == null) {
            String itemType = extras.getString("SkuType", "");
            String guid = extras.getString("SkuGuid", "");
            String itemGuid = extras.getString("SkuItemGuid", "");
            String subItemGuid = extras.getString("SkuSubitemGuid", "");
            String subItemName = SkuTemplateUtils.getName(itemType, itemGuid, subItemGuid);
            String itemPath = SkuTemplateUtils.getPath(itemType, itemGuid, subItemGuid);
            LiveMakeupDataBuilder.putSku(modeType, SkuManager.getInstance().getMetadata(guid, SkuUnit2.isWhiteListed(guid)));
            if (!TextUtils.isEmpty(subItemName)) {
                BeautyRegistry.getCurrent().setName(modeType, subItemName);
            }
            if (!TextUtils.isEmpty(itemPath)) {
                BeautyRegistry.getCurrent().setPath(modeType, itemPath);
            }
            // The mode is enabled only when the intent named more than the SKU. For example,
            // SkuGuid "g" with SkuItemGuid "i" stores the SKU and enables the mode. SkuGuid alone,
            // with an empty name and path, stores the SKU but leaves the mode disabled.
            boolean isDefault = !TextUtils.isEmpty(itemGuid) || !TextUtils.isEmpty(subItemGuid) || !TextUtils.isEmpty(subItemName) || !TextUtils.isEmpty(itemPath);
            if (isDefault) {
                BeautyRegistry.getCurrent().enable(modeType);
            }
        }
        findView(R.id.onebrand_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skuUnit.refreshPanelLayout();
            }
        });
        // The template is built from the live registry after any preselection above, so values
        // from the intent are included. On success, onTemplateApplied binds the panel unit to the
        // resulting palette.
        return skuUnit
                .applyTemplateAsync(MakeupTemplate.fromLiveSession(BeautyRegistry.getCurrent(), getBeautyMode(), getItemSubType()))
                .doOnSuccess(this::onTemplateApplied);
    }

    private void onTemplateApplied(Boolean aBoolean) throws Exception {
        onPaletteChanged(skuUnit.getPalette());
    }

    public ItemSubType getItemSubType() {
        return null;
    }

    private void findRecyclerView() {
        mainMenuRecyclerView = rootView.findViewById(R.id.livePanelMainMenuRecyclerView);
    }

    /**
     * The unchecked cast trusts the caller's expected view type, and the result is null when the
     * id is not in rootView.
     */
    @SuppressWarnings("unchecked")
    public final <V extends View> V findView(int id) {
        return (V) rootView.findViewById(id);
    }

    final void disableMode() {
        BeautyRegistry.getCurrent().disable(getBeautyMode());
    }

    /**
     * Does nothing when the subclass disables it, when there is no pattern adapter, when there are
     * fewer than two patterns, or while LiveMakeupCtrl is busy. The hint shows the index counted
     * from 1, so newIndex 2 is shown as 3.
     */
    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        if (!isFlingEnabled2()) {
            return;
        }
        final MultiBrandPatternAdapter adapter = patternAdapter();
        if (adapter == null || adapter.getItemCount() <= 1 || LiveMakeupCtrl.isBusy()) {
            return;
        }
        final int newIndex = OneBrandBasePanel.getNextPatternIndex(direction, adapter.getItemCount(), Collections.singletonList(adapter.getFirstSelectedPosition()));
        setPatternIndex(newIndex);
        String hint = String.format(Globals.getInstance().getString(R.string.camera_live_preview_hint_pattern), newIndex + 1);
        camera.showMessage(hint);
    }

    protected abstract MultiBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView);

    protected abstract void setPatternIndex(int index);

    protected abstract void setSelectedIndex(int newSelectedIndex);

    protected abstract CLMakeupLiveFilter createLiveFilter();

    /** The palette and pattern lists show the unit's current palette and pattern. */
    protected void refreshPanel() {
        restoreSelections();
    }

    protected abstract RecyclerView getRecyclerView();

    protected abstract PaletteAdapter<?, ?> getPaletteAdapter();

    protected abstract PaletteAdapter<?, ?> createPaletteAdapter();

    protected abstract MultiBrandPatternAdapter patternAdapter();

    @Override
    public void refresh() {
        setupPanelFlow();
    }

    /** Makeup is on for the panel; subclasses narrow it (MultiBrandPanelBase needs a pattern too). */
    protected boolean isMakeupEnabled() {
        return true;
    }

    protected float getPanelAlpha() {
        return 0F;
    }

    /**
     * Needs skuUnit to have a selected SKU. The panel unit is rebound to that SKU's guid and the
     * palette guid, then refreshed.
     */
    protected void onPaletteChanged(SkuUnit2.Palette palette) {
        panelUnit.bindSku(skuUnit.getSelectedSku().getSkuGuid(), palette.getGuid());
        panelUnit.refresh();
    }

    @Override
    public void onMenuVisibilityChange(SkuUnit2 view, int visibility) {
        // The menu container becomes INVISIBLE rather than GONE while the SKU menu shows, so it
        // keeps its space. The camera deep link is updated with true when the menu is hidden.
        findView(R.id.liveCamMenuContainer).setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        updateCameraDeepLink(visibility != View.VISIBLE);
    }

    protected abstract MakeupState.MakeupItem getMakeupItem();

    /**
     * Palettes are on the main menu list and patterns on getRecyclerView. An index of -1 clears
     * that list's selection, and the scroll call still receives -1. The palette is selected first
     * because getPatternIndex checks the palette adapter's selection.
     */
    protected void restoreSelections() {
        if (getPaletteAdapter() == null) {
            return;
        }
        int paletteIndex = getPaletteIndex();
        if (paletteIndex > -1) {
            getPaletteAdapter().selectSingle(paletteIndex);
        } else {
            getPaletteAdapter().clearSelection();
        }
        RecyclerViewScrollUtils.scrollToPosition(getMainMenuRecyclerView(), paletteIndex);
        if (patternAdapter() == null) {
            return;
        }
        int patternIndex = getPatternIndex();
        if (patternIndex > -1)
            patternAdapter().selectSingle(patternIndex);
        else
            patternAdapter().clearSelection();
        RecyclerViewScrollUtils.scrollToPosition(getRecyclerView(), patternIndex);
    }

    protected int getPaletteIndex() {
        if (getPaletteAdapter() == null) {
            return -1;
        }
        return getPaletteAdapter().positionOfPalette(skuUnit.getPalette());
    }

    /**
     * Returns -1 when no palette is selected, so clearing the palette also clears the pattern in
     * restoreSelections.
     */
    protected int getPatternIndex() {
        if (patternAdapter() == null || getPaletteAdapter().getSelectedPosition() == -1) {
            return -1;
        }
        return patternAdapter().positionOf(skuUnit.getPattern());
    }

    /**
     * Wraps createLiveFilter in a ListenableFutureTask on AsyncTask's default executor. This keeps
     * the work off the main thread, so subclasses may block inside it. Each call starts a new
     * task.
     */
    private ListenableFuture<CLMakeupLiveFilter> createFilterFuture() {
        Callable<CLMakeupLiveFilter> logic = new Callable<CLMakeupLiveFilter>() {
            @Override
            public CLMakeupLiveFilter call() throws Exception {
                return createFilterInBackground();
            }

            public CLMakeupLiveFilter createFilterInBackground() throws Exception {
                return createLiveFilter();
            }
        };
        ListenableFutureTask<CLMakeupLiveFilter> task = ListenableFutureTask.create(logic);
        AsyncTask.execute(task);
        return task;
    }

    /**
     * True when a palette adapter exists, its first selected position is valid, and the subclass
     * does not report the selection as the none item.
     */
    protected boolean hasValidPaletteSelection() {
        return getPaletteAdapter() != null
                && getPaletteAdapter().isValidPosition(getPaletteAdapter().getFirstSelectedPosition())
                && !isSelectionMissing();
    }

    /** The selected palette item is not a colour (the none item); panels whose adapters tell so override this. */
    protected boolean isSelectionMissing() {
        return false;
    }

    /**
     * Starts a new filter build each time it is called. The result is delivered to applyCallback
     * on the main thread.
     */
    protected final void attachFilterCallback() {
        FutureUtils.attachOn(createFilterFuture(), applyCallback, CallingThread.MAIN);
    }

    /**
     * Ids not found in the layout are skipped.
     */
    public final void setViewsVisibility(final int visibility, final int... viewIds) {
        for (int viewId : viewIds) {
            final View view = findView(viewId);
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * onStart fires from applyCallback once a filter is applied. onStop fires from onPause.
     */
    public class PanelEventListener extends SkuPanel.SkuEventReporter {
        @Override
        public void onStart() {
            logTryoutEvent();
        }

        @Override
        public void onStop() {
            skuUnit.updatePanel();
        }
    }

    private void logTryoutEvent() {
        // The event is built and sent on the analytics scheduler, and the emitted value is
        // ignored.
        io.reactivex.Single.fromCallable(this::createTryoutEvent).subscribeOn(CLFlurryAgentHelper.SCHEDULER).subscribe(RxConsumers.ignore());
    }

    private YMKTryoutEvent createTryoutEvent() throws Exception {
        // Runs on the analytics scheduler thread, so getMakeupItem is called there too.
        YMKTryoutEvent event = new YMKTryoutEvent(getBeautyMode().getEventFeature(), getTryoutPage());
        YMKApplyBaseEvent.applyFeature(getBeautyMode().getEventFeature(), getMakeupItem(), event);
        event.prepare().send();
        return event;
    }

    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    /**
     * Subclasses are expected to override this with their own traversal order.
     */
    public void layoutFullViews(Activity activity) {
        Log.e("MultiBrandBasePanel", "Please override this function or accessibility reading order will be wrong!");
    }

    // Sets the accessibility reading order of the camera top bar views
    public static void layoutCompactViews(Activity activity) {
        // Does nothing when the hang-up filter rejects the activity. Otherwise the reading order
        // becomes camera top bar, then preview text, then brand watermark, then the SKU vendor
        // menu.
        if (!HangupFilters.forActivity(activity).pass()) {
            return;
        }
        final View cameraTop = activity.findViewById(R.id.cameraTopBarContainer);
        final View webContainer = activity.findViewById(R.id.brand_watermark_container);
        final View shade = activity.findViewById(R.id.consultation_mode_preview_text);
        AccessibilityUtils.setTraversalBefore(cameraTop, R.id.consultation_mode_preview_text);
        AccessibilityUtils.setTraversalBefore(shade, R.id.brand_watermark_container);
        AccessibilityUtils.setTraversalBefore(webContainer, R.id.skuVendorMenu);
    }
}
