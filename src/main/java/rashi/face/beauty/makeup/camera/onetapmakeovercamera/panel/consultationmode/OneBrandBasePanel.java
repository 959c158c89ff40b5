/*
 * Base fragment for one-brand live camera makeup panels, with subclasses supplying the beauty
 * mode, adapters, live filter and how the filter is applied. After the activity is created,
 * bindPanel builds a SkuUnit2 controller and seeds BeautyRegistry and LiveMakeupDataBuilder from
 * the launching intent's SKU extras. It applies the resulting template asynchronously behind a
 * busy session, then redraws and reapplies the user's SKU. Left and right flings step the pattern
 * selection with wrap-around, and helper methods reset the panel, restore list selections, order
 * accessibility traversal and report tryout events. The root view must exist before any child
 * lookup, and skuController before any SKU call.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import android.app.Activity;
import android.content.Intent;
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
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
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

public abstract class OneBrandBasePanel extends LiveBaseFragment implements SkuUnit2.ColorCountListener {
    /**
     * Root inflated in onCreateView; findChildView and findRecyclerView dereference it, so they
     * only work after onCreateView has run.
     */
    protected View view;
    /**
     * Built anew by initFromIntent on every bindPanel call; until then it is null, so reapply,
     * reset and selection methods depend on bindPanel having run.
     */
    protected SkuUnit2 skuController;
    private RecyclerView recyclerView;

    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Set to true only when the intent carried a SKU for this panel's mode and none was stored
     * yet; it is handed to reapplyMakeup once init completes.
     */
    private boolean pendingSelection;

    /**
     * Null by default, which leaves the SKU builder without subtypes; getDeepLink calls getKey on
     * this for EYE_LASHES, so a lashes panel must return a non-null value.
     */
    public ItemSubType getItemSubType() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.panel_live_cam_base_onebrand, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume triggers the subclass listener's close report.
        getSkuPanelMode().onClose();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binding waits for this callback because it needs the activity, both for its intent and
        // for the busy session.
        bindPanel();
    }

    @Override
    public boolean isFlingEnabled() {
        return true;
    }

    /**
     * The gate onFling actually checks; isFlingEnabled always answers true to the caller, so
     * subclasses narrow fling through this method instead.
     */
    protected boolean isFlingEnabled2() {
        return true;
    }

    @Override
    public String getLiveTag() {
        return null;
    }

    @Override
    public View getRootView() {
        return findChildView(R.id.container_for_transition);
    }

    /**
     * Lays out the menus, finds the list, then runs the async init chain with a busy session shown
     * until the chain ends either way.
     */
    private void bindPanel() {
        setupMenuViews();

        findRecyclerView();

        boolean tempShadeFinderEnabled = getBeautyMode() == BeautyMode.SKIN_TONER && ConsultationModeUnit.isShadeFinderEnabled();

        // Throws if the fragment has no activity, and the cast requires the host to be a
        // BaseFragmentActivity.
        BusySession busySession = Objects.requireNonNull((BaseFragmentActivity) getActivity()).openDefaultSession();
        // initFromIntent applies the template, toObservable lets a subclass add a step, and the
        // final reapply uses the pendingSelection field rather than the emitted value; errors only
        // get logged.
        addDisposable(
                initFromIntent()
                        .flatMap((io.reactivex.functions.Function<Boolean, io.reactivex.SingleSource<Boolean>>) this::toObservable)
                        .doFinally(busySession::close)
                        .subscribe(result -> {
                                    reapplyMakeup(pendingSelection);
                                },
                                OneBrandBasePanel::logInitError)
        );

    }


    private static void logInitError(Throwable e) throws Exception {
        Log.e("OneBrandBasePanel", "initValue()", e);
    }

    /**
     * Hook in the init chain; the default passes the flag through unchanged, and overrides may
     * return a deferred Single to add work before reapplyMakeup.
     */
    protected io.reactivex.Single<Boolean> toObservable(boolean reapplyMakeup) {
        return io.reactivex.Single.just(reapplyMakeup);
    }


    /**
     * Only a user-chosen, non-default SKU is redrawn and reapplied; the flag is forwarded to the
     * subclass's setFilterApplied.
     */
    protected void reapplyMakeup(boolean reapplyMakeup) {
        if(skuController.isUserSku() && !skuController.isDefaultSku()){
            skuController.redrawPanel();
            setFilterApplied(reapplyMakeup);
        }
    }

    /**
     * Hides the brand view when makeup is disabled, and on a luxury page swaps the pattern icon
     * and menu background; the type and null checks tolerate layouts without these views.
     */
    protected void setupMenuViews() {
        if (!isMakeupEnabled()) {
            setViewsVisibility(View.GONE, R.id.live_brand);
        }

        if(ConsultationModeUnit.hasLuxuryPage()){
            View showPatternButton = findChildView(R.id.liveCamShowPatternButton);
            if(showPatternButton instanceof ImageView){
                ImageView showPatternImageView = (ImageView) showPatternButton;
                showPatternImageView.setImageResource(R.drawable.btn_show_pattern);
            }

            View mainMenuView = findChildView(R.id.live_makeup_main_menu);
            if(mainMenuView!=null){
                mainMenuView.setBackgroundResource(R.color.accessibility_panel_background);
            }
        }
    }

    protected abstract boolean isMakeupEnabled();

    /**
     * Lashes panels identify themselves by subtype key; every other mode uses its beauty mode's
     * deep-link type.
     */
    @Override
    protected String getDeepLink() {
        if (getBeautyMode() == BeautyMode.EYE_LASHES) {
            return getItemSubType().getKey();
        } else {
            return getBeautyMode().getDeepLinkType();
        }
    }


    /**
     * Acts only when the brand list HTML is non-empty and the camera implements
     * CameraOverlayCallback. The zoom flag is true only if visible and the deep link is a valid
     * brand id, and the last argument reports whether the root view is shown.
     */
    protected void notifyPreviewVisibility(boolean visible) {
        if (!CollectionUtils.isEmpty(ConsultationModeUnit.getBrandSetting().getWebBrandListHtml()) && camera instanceof CameraOverlayCallback) {
            ((CameraOverlayCallback) camera).onZoomChanged(visible && ConsultationModeUnit.isBrandIdValid(getDeepLink()), getPanelAlpha(), getRootView()!=null && getRootView().getVisibility()==View.VISIBLE);
        }
    }



    /**
     * The mode is disabled before applyEffect so the re-applied effect drops it; palette and
     * pattern are then cleared, the overlay closed and the preview hidden.
     */
    protected void resetPanel() {
        clearMakeupMode();
        applyEffect();
        panelUnit.reset();
        skuController.setPalette(SkuUnit2.Palette.NONE);
        skuController.setPattern(SkuUnit2.Pattern2.NONE);
        skuController.resetPanel();
        if (camera instanceof CameraOverlayCallback) {
            ((CameraOverlayCallback) camera).onCameraClosed();
        }
        notifyPreviewVisibility(false);
    }


    protected abstract void setFilterApplied(boolean reapplyMakeup);

    /**
     * Screen-reader order in compact layout: top bar, preview text, brand watermark, then the SKU
     * series grid; nothing changes unless the activity passes its hangup filter.
     */
    public static void layoutCompactViews(Activity activity) {
        if (HangupFilters.forActivity(activity).pass()) {
            View cameraTopBar = activity.findViewById(R.id.cameraTopBarContainer);
            View rightContainer = activity.findViewById(R.id.brand_watermark_container);
            View previewTextContainer = activity.findViewById(R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(cameraTopBar, R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(previewTextContainer, R.id.brand_watermark_container);
            AccessibilityUtils.setTraversalBefore(rightContainer, R.id.skuSeriesGridView);
        }
    }

    /**
     * Full layout runs two traversal chains: top bar, preview text, watermark, product info; and
     * menu title, category container, media buttons, mode container.
     */
    public static void layoutFullViews(Activity activity) {
        if (HangupFilters.forActivity(activity).pass()) {
            View cameraTopBar = activity.findViewById(R.id.cameraTopBarContainer);
            View rightContainer = activity.findViewById(R.id.brand_watermark_container);
            View previewTextContainer = activity.findViewById(R.id.consultation_mode_preview_text);
            View menuTitleContainer = activity.findViewById(R.id.live_makeup_main_menu);
            View menuContainer = activity.findViewById(R.id.liveCameraCategoryContainer);
            View brandInfoContainer = activity.findViewById(R.id.cameraMediaButtonContainer);

            AccessibilityUtils.setTraversalBefore(cameraTopBar, R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(previewTextContainer, R.id.brand_watermark_container);
            AccessibilityUtils.setTraversalBefore(rightContainer, R.id.product_item_info);
            AccessibilityUtils.setTraversalBefore(menuTitleContainer, R.id.liveCameraCategoryContainer);
            AccessibilityUtils.setTraversalBefore(menuContainer, R.id.cameraMediaButtonContainer);
            AccessibilityUtils.setTraversalBefore(brandInfoContainer, R.id.cameraModeContainer);
        }
    }

    /**
     * Passed to the overlay's onZoomChanged; the default is 0 and subclasses may override it.
     */
    protected float getPanelAlpha() {
        return 0;
    }

    /**
     * Acts only if the subclass gate allows it, the fling is horizontal, the pattern list has more
     * than one item and a selection, and live makeup is not busy.
     */
    @Override
    public void onFling(final FlingGestureListener.Direction direction) {
        if (!isFlingEnabled2()) {
            return;
        }

        if (direction != FlingGestureListener.Direction.LEFT && direction != FlingGestureListener.Direction.RIGHT) {
            return;
        }

        int patternIndex;
        final OneBrandPatternAdapter patternAdapter = getPatternAdapter();
        if (patternAdapter != null && patternAdapter.getItemCount() > 1 && !patternAdapter.getSelectedPositions().isEmpty() && !LiveMakeupCtrl.isBusy()) {
            patternIndex = getNextPatternIndex(direction, patternAdapter.getItemCount(), (patternAdapter.getSelectedPositions()));
            setPatternIndex(patternIndex);

            // The hint shows a 1-based number, so index 0 is announced as pattern 1.
            String message = String.format(Globals.getInstance().getString(R.string.camera_live_preview_hint_pattern), patternIndex + 1);
            camera.showMessage(message);
        }

    }

    // Steps from the current selection in the fling direction, wrapping around at both ends.
    public static int getNextPatternIndex(FlingGestureListener.Direction direction, int patternCount, Collection<Integer> selections) {
        // Max and min throw on an empty collection, which onFling's isEmpty check prevents. With
        // count 5: selections {2,3} differ by 1, so LEFT starts at 3 giving 4 and RIGHT starts at
        // 2 giving 1. With {0}, RIGHT gives -1, which wraps to 4. With {1,4} both directions start
        // at 4: LEFT gives 5, which wraps to 0, and RIGHT gives 3.
        int maxSelection = Collections.max(selections);
        int minSelection = Collections.min(selections);

        int initialIndex = (maxSelection - minSelection <= 1) ? direction == FlingGestureListener.Direction.LEFT ? maxSelection : minSelection : maxSelection;
        int patternIndex = initialIndex + (direction == FlingGestureListener.Direction.LEFT ? 1 : -1);
        if (patternIndex < 0) {
            patternIndex = patternCount - 1;
        } else if (patternIndex >= patternCount) {
            patternIndex = 0;
        }
        return patternIndex;
    }

    @Override
    public void onFlingStart() {
        // Every fling start rebinds fully: a new SKU controller, a new busy session and a new init
        // chain.
        bindPanel();
    }

    protected abstract OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView);

    protected abstract CLMakeupLiveFilter createLiveFilter();

    protected abstract RecyclerView getPatternRecyclerView();

    protected abstract PaletteAdapter<?, ?> getPrimaryAdapter();

    protected abstract PaletteAdapter<?, ?> createPaletteAdapter();

    protected abstract OneBrandPatternAdapter getPatternAdapter();

    protected abstract void setPatternIndex(int currentIndex);

    /**
     * Binds the panel unit to the selected SKU and the given palette id, so a SKU must already be
     * selected.
     */
    protected void onSeriesSelected(SkuUnit2.Palette series) {

        panelUnit.bindSku(skuController.getSelectedSku().getSkuGuid(), series.getPaletteId());
        panelUnit.refresh();
    }

    /**
     * The colours of the palette just selected, after onSeriesSelected (CameraPatternPalettePanel's
     * hook of the same name). The unit's colours follow its palette, so a one-brand panel has
     * nothing more to show.
     */
    protected void applyPaletteColors(List<YMKPrimitiveData.ColorData> colors) {
    }

    /**
     * The camera menu is hidden (keeping its space) while the SKU menu shows, and the camera deep
     * link is refreshed once the SKU menu is no longer visible.
     */
    @Override
    public void onMenuVisibilityChange(final SkuUnit2 sku, final int visibility) {
        findChildView(R.id.liveCamMenuContainer).setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        updateCameraDeepLink(visibility != View.VISIBLE);
    }

    /**
     * Restores the primary list before the pattern list because getSecondaryIndex reads the
     * primary adapter's new selection; with no match, selection is cleared and the scroll gets -1.
     */
    protected final void restoreSelection() {
        if (getPrimaryAdapter() == null) {
            return;
        }
        final int primarySelection = getPrimaryIndex();
        if (primarySelection > -1) {
            getPrimaryAdapter().selectSingle(primarySelection);
        } else {
            getPrimaryAdapter().clearSelection();
        }
        RecyclerViewScrollUtils.scrollToPosition(getRecyclerView(), primarySelection);

        if (getPatternAdapter() == null) {
            return;
        }
        final int secondarySelection = getSecondaryIndex();
        if (secondarySelection > -1) {
            getPatternAdapter().selectSingle(secondarySelection);
        } else {
            getPatternAdapter().clearSelection();
        }
        RecyclerViewScrollUtils.scrollToPosition(getPatternRecyclerView(), secondarySelection);
    }

    protected int getPrimaryIndex() {
        if (getPrimaryAdapter() == null) {
            return -1;
        }
        return getPrimaryAdapter().positionOfPalette(skuController.getPalette());
    }

    /**
     * Returns -1 whenever nothing is selected in the primary list, so the pattern selection is
     * cleared along with it.
     */
    protected int getSecondaryIndex() {
        if (getPatternAdapter() == null || getPrimaryAdapter().getFirstSelectedPosition() == -1) {
            return -1;
        }
        return getPatternAdapter().positionOf(skuController.getPattern());
    }


    /**
     * Builds the live filter off the calling thread on AsyncTask's default executor; the returned
     * task completes with the filter, or fails with what createLiveFilter threw.
     */
    private ListenableFuture<CLMakeupLiveFilter> loadFilterAsync() {
        final ListenableFutureTask<CLMakeupLiveFilter> task = ListenableFutureTask.create(new Callable<CLMakeupLiveFilter>() {
            @Override
            public CLMakeupLiveFilter call() throws Exception {
                return createLiveFilter();
            }
        });
        AsyncTask.execute(task);
        return task;
    }

    /**
     * True only when the primary adapter exists, its first selected position is valid and the
     * subclass does not report the none item.
     */
    protected boolean hasValidSelection() {
        return getPrimaryAdapter() != null && getPrimaryAdapter().isValidPosition(getPrimaryAdapter().getFirstSelectedPosition())
                && !isPaletteSelectionMissing();
    }

    /** The selected palette item is not a colour (the none item); panels whose adapters tell so override this. */
    protected boolean isPaletteSelectionMissing() {
        return false;
    }

    /**
     * Ignores the filter itself and checks whether the registry still has this mode enabled, which
     * decides both the preview flag and whether the tryout listener starts.
     */
    private final FutureCallback<CLMakeupLiveFilter> filterCallback = new DefaultFutureCallback<CLMakeupLiveFilter>() {
        @Override
        public void onSuccess(final CLMakeupLiveFilter filter) {
            if (BeautyRegistry.getCurrent().isEnabled(getBeautyMode())) {
                notifyPreviewVisibility(true);
                // For a TryoutListener this logs a tryout event.
                getSkuPanelMode().onStart();
            } else {
                Log.d("OneBrandBasePanel", "applyFutureCallback", new IllegalArgumentException("CLMakeupLiveFilter is disabled!"));
                notifyPreviewVisibility(false);
            }
        }
    };



    abstract MakeupState.MakeupItem getEditCenter();

    /**
     * Clears the button controller's SKU item before applying the camera effect for this mode.
     */
    final ListenableFuture<ApplyEffectCtrl.EffectConfiguration> applyEffect() {
        buttonController.setSkuItemGuid("");
        return CameraBasePanel.applyEffect(camera, getBeautyMode(), buttonController.isControlling());
    }

    /**
     * Starts the filter build and attaches filterCallback, which runs when the build completes, on
     * whichever thread completes it.
     */
    protected final void initExclusiveActionButtons() {
        final ListenableFuture<CLMakeupLiveFilter> liveFilterFuture = loadFilterAsync();
        FutureUtils.attachOn(liveFilterFuture, filterCallback, CallingThread.ANY);
    }

    protected abstract void setSelectedIndex(int index);

    final void clearMakeupMode() {
        BeautyRegistry.getCurrent().disable(getBeautyMode());
    }


    /**
     * The controller is built first. The intent extras are used only when their SkuType maps to
     * this panel's mode and no SKU is stored yet; they then record metadata, name, path and label,
     * and may enable the mode. The template is built from the registry afterwards, so it includes
     * these values.
     */
    private io.reactivex.Single<Boolean> initFromIntent() {
        skuController = createSkuUnit().build();
        Intent iQuery = Objects.requireNonNull(getActivity()).getIntent();
        Bundle queryBuilder = iQuery.getExtras();
        BeautyMode beautyMode = (queryBuilder != null) ? BeautyMode.valueOfDeepLinkType(queryBuilder.getString("SkuType")) : BeautyMode.UNDEFINED;
        if (queryBuilder != null && beautyMode == getBeautyMode()) {
            if (LiveMakeupDataBuilder.getSku(getBeautyMode()) == null) {
                pendingSelection = true;
                String sSkuType = queryBuilder.getString("SkuType", "");
                String sSkuGuid = queryBuilder.getString("SkuGuid", "");
                String sItemGuid = queryBuilder.getString("SkuItemGuid", "");
                String sSubitemGuid = queryBuilder.getString("SkuSubitemGuid", "");
                String sName = SkuTemplateUtils.getName(sSkuType, sItemGuid, sSubitemGuid);
                String sPath = SkuTemplateUtils.getPath(sSkuType, sItemGuid, sSubitemGuid);
                LiveMakeupDataBuilder.putSku(beautyMode, SkuManager.getInstance().getMetadata(sSkuGuid, SkuUnit2.isWhiteListed(sSkuGuid)));

                // tryout mode may pass several set guids
                List<String> setlist = queryBuilder.getStringArrayList("SkuSetGuids");

                String sFocusedGuid = queryBuilder.getString("focusSkuSetGuid", "");
                if (!TextUtils.isEmpty(sName))
                    BeautyRegistry.getCurrent().setName(beautyMode, sName);
                if (!TextUtils.isEmpty(sPath))
                    BeautyRegistry.getCurrent().setPath(beautyMode, sPath);

                // The label prefers the focused set guid and falls back to the first of the listed
                // set guids.
                if (!TextUtils.isEmpty(sFocusedGuid))
                    BeautyRegistry.getCurrent().setLabel(beautyMode, sFocusedGuid);
                else if (!CollectionUtils.isEmpty(setlist)) {
                    BeautyRegistry.getCurrent().setLabel(beautyMode, setlist.get(0));
                }

                // The SKU guid is not in this test; for example, an intent with only SkuType and
                // SkuGuid stores the metadata but leaves the mode disabled.
                boolean enable = !TextUtils.isEmpty(sItemGuid) ||
                        !TextUtils.isEmpty(sSubitemGuid) ||
                        !TextUtils.isEmpty(sName) ||
                        !TextUtils.isEmpty(sPath) ||
                        !TextUtils.isEmpty(sFocusedGuid) ||
                        !CollectionUtils.isEmpty(setlist);
                if (enable) {
                    BeautyRegistry.getCurrent().enable(beautyMode);
                }
            }
        }

        // The back button only re-lays out the SKU panel.
        findChildView(R.id.onebrand_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skuController.refreshPanelLayout();
            }
        });

        return skuController.applyTemplateAsync(MakeupTemplate.fromLiveSession(
                BeautyRegistry.getCurrent(), getBeautyMode(), getItemSubType()))
                .doOnSuccess(result -> {
                            // Once the template is applied, the panel unit is bound to the
                            // controller's palette.
                            onSeriesSelected(skuController.getPalette());
                        }
                );
    }

    /**
     * Series changes rebind the unit and reapply the filter. FACE_CONTOUR also gets
     * HIGHLIGHT_CONTOUR as a subtype, and deep links are enabled when the panel allows them.
     */
    protected SkuUnit2.Builder createSkuUnit() {
        SkuUnit2.Builder sukControllerBuilder = new SkuUnit2.Builder(this)
                .setSeriesChangeListener(new SkuUnit2.SeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit2 controller, SkuMetadata metadata, boolean patternReset) {
                        onSeriesSelected(controller.getPalette());
                        setFilterApplied(true);
                    }
                })
                // The unit lists this panel's feature (SkuUnit2.Builder.build queries its SKUs).
                .setBeautyMode(getBeautyMode());
        if (getItemSubType() != null) {
            if(getBeautyMode() == BeautyMode.FACE_CONTOUR){
                sukControllerBuilder.setItemSubTypes(getItemSubType(), ItemSubType.HIGHLIGHT_CONTOUR);
            }else{
                sukControllerBuilder.setItemSubTypes(getItemSubType());
            }
        }

        if (isDeepLinkEnabled()) {
            sukControllerBuilder.enableDeepLink();
        }
        return sukControllerBuilder;
    }

    void applySku(SkuMetadata productSeries) {
        skuController.setPanelSku(productSeries);
    }

    /**
     * Ids not found in the root view are skipped.
     */
    public final void setViewsVisibility(final int visibility, final int... viewIds) {
        for (final int viewId : viewIds) {
            final View view = findChildView(viewId);
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Unchecked cast: a wrong type parameter fails with ClassCastException at the caller.
     */
    public final <V extends View> V findChildView(int id) {
        return (V) view.findViewById(id);
    }

    private void findRecyclerView() {
        recyclerView = (android.support.v7.widget.RecyclerView) view.findViewById(R.id.livePanelMainMenuRecyclerView);
    }

    /**
     * Builds and sends the event on the analytics scheduler, so the UI thread does not wait; the
     * result is discarded.
     */
    private void logTryoutEvent() {
        io.reactivex.Single.fromCallable((Callable<YMKTryoutEvent>) this::createTryoutEvent)
                .subscribeOn(CLFlurryAgentHelper.CONSUMER)
                .subscribe(RxConsumers.ignore());
    }

    /**
     * Fills the event with the current feature state from getEditCenter, then prepares and sends
     * it before returning it.
     */
    private YMKTryoutEvent createTryoutEvent() throws Exception {
        final YMKTryoutEvent event = new YMKTryoutEvent(getBeautyMode().getEventFeature(), getPage());
        YMKApplyBaseEvent.applyFeature(getBeautyMode().getEventFeature(), getEditCenter(), event);
        event.prepare().send();
        return event;
    }

    /**
     * Page reported with tryout events; subclasses in other contexts override it.
     */
    YMKTryoutEvent.Page getPage() {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    /**
     * Listener base whose onStart logs a tryout event; filterCallback calls onStart once the live
     * filter is ready and the mode is enabled.
     */
    public class TryoutListener extends SkuPanel.SkuEventReporter {
        @Override
        public void onStart() {
            logTryoutEvent();
        }
    }
}
