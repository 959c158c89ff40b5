/*
 * Drives the accessory editing panel (hats and similar overlays) and leaves the details of the
 * edited item to concrete subclasses through abstract hooks. Setup starts in onActivityCreated: it
 * finds the views and builds the more button, the draggable accessory view, the pattern and color
 * tabs and the SKU controller. A SKU change, a template or an image state change runs
 * prepareItems: the pattern list is loaded off the main thread and the pattern adapter is built,
 * then on the main thread the first call fully applies state and later calls only reselect the
 * item. A pattern pick loads that pattern's color list, picks a mask and renders through
 * updatePreview. Renders use the Stylist singleton and the static AccessoryDrawingCtrl, and the
 * pendingApply flag decides whether the next confirm or pending apply resets the task first.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.accessory;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.torletro.youcammakeup.jniproxy.AccessoryInfo;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.base.Preconditions2;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.utility.ClickThrottler;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSchedulers;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKApplyBaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.ImageViewer;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateChangedEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.SessionState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.MakeupTemplate;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.FeatureTabUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.MoreButtonController;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SkuItemFilter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2.Pattern2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.DownloadUseUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.accessorypreviewview.AccessoryDrawingCtrl.AccessoryType;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.accessorypreviewview.AccessoryView;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter.SelectableViewHolder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.PanelCallbacks;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ReadyCheckablePanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.accessory.AccessoryPatternAdapter.PatternItem;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.TopToolBar;

import w.BarrierView;
import ui.dialogs.BusyIndicatorDialog;

import static com.pf.common.utility.HangupFilters.allOf;
import static com.pf.common.utility.HangupFilters.forActivity;
import static com.pf.common.utility.HangupFilters.forFragment;

/**
 * This panel is responsible for control accessory.
 * Every accessory is managed by AccessoryDrawingCtrl class.
 * It turns on/off accessory's visibility
 * and flush the result to kernel for beautifying.
 */
/* package */ abstract class AccessoryPanel extends EditingSessionPanel implements BasePatternAdapter.ItemDownloadListener, ReadyCheckablePanel, PanelCallbacks {

    private static final String TAG = "AccessoryPanel";
    /**
     * True until loadInitialStateOnce has run the full apply path once, and isFirstLoadDone
     * reports its inverse; later loads only reselect the current pattern.
     */
    private boolean firstLoad = true;

    /**
     * Captured when the panel is constructed; several other lines call Stylist.getInstance()
     * directly rather than reading this field.
     */
    protected final Stylist stylist = Stylist.getInstance();
    /** The accessory the sub-panel edits, between the makeup state and the drawing. */
    final AccessoryEditor accessoryEditor = new AccessoryEditor();
    /**
     * Created eagerly but only usable after the activity exists, because its click wrapper and
     * delete path read getActivity and getCurrentItem.
     */
    private final SessionHelper sessionHelper = new SessionHelper();
    /*package*/ SkuUnit2 skuController;
    private RecyclerView patternRecyclerView;
    private AccessoryPatternAdapter patternAdapter;
    private RecyclerView colorRecyclerView;
    private AccessoryColorAdapter colorAdapter;
    private MoreButtonController moreButton;
    private ViewFlipper categoryFlipper;
    private FeatureTabUnit.PatternTab tabListener;
    private FeatureTabUnit tabUnit;

    /**
     * When true, applyPendingTask only delegates to the superclass and confirmApply keeps the
     * builder unreset. Any new pattern, color or drag edit sets it false, confirmApply and
     * applyPendingTask set it true, and prepareTemplate sets it to the inverse of
     * isDefaultSelected.
     */
    private boolean pendingApply;

    /**
     * Built during field initialisation; the accessor binds itself to this panel as its enclosing
     * instance.
     */
    private final SkuPanel.SkuEventListener skuListener = new AccessoryPanelSkuAccessor(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_accessory, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the superclass has set up the activity, because the init steps look up views
        // in both the fragment and the hosting activity.
        resetSessionState();
    }

    /**
     * Puts the stylist into a clean state: preview off, subclass template created, pending work
     * cleared and committed, drawings hidden. When the subclass has no current item, every
     * accessory type of this beauty mode is also deactivated.
     */
    private void applyAccessoryState(boolean isDefaultSelected) {
        // Set stylist's default values
        stylist.setPreviewEnabled(false);

        createTemplate();
        stylist.clearPendingApply();
        stylist.commitPending();

        hideAccessoryDrawings();

        // In the case of no item selected, disable all accessories.
        if (getCurrentItem() == null) {
            for (AccessoryType type : AccessoryDrawingCtrl.typesFor(getBeautyMode())) {
                AccessoryDrawingCtrl.get(type).setActive(false);
            }
        }

        setPreviewVisible(true);

        getToolBar().setApplyEnabled(true);

        // For a default selection the SKU's own pattern is looked up in the adapter by id; if the
        // adapter lacks it the method returns before touching the stylist or refreshState.
        if (isDefaultSelected) {
            String itemName = skuController.getPattern().getId();
            int pos = patternAdapter.indexOf(itemName);
            if (pos == -1) {
                return;
            }
            Stylist.getInstance().setPattern(((PatternItem) patternAdapter.getItem(pos)).getPattern());
            refreshState();
        }
    }

    /**
     * Does nothing when the list is null or empty or its first entry is null; otherwise stores the
     * mask at position colorId on the stylist under itemName.
     */
    private void applyPanelMask(String itemName, PanelDataCenter.ColoredMaskList coloredMaskList, int colorId) {
        if (coloredMaskList != null && coloredMaskList.size() > 0 && coloredMaskList.get(0) != null) {
            stylist.setMask(itemName, coloredMaskList.get(colorId));
        }
    }

    /**
     * With no selected pattern name, the SKU controller's pattern is only marked in the list and
     * the stylist's pattern is left unchanged. Otherwise the name becomes the status path, is
     * marked, and the adapter's first selection (or Pattern2.EMPTY) goes to the stylist.
     */
    private void applySelectedPattern(boolean isDefaultSelected) {
        if (TextUtils.isEmpty(getSelectedPatternName())) {
            showPanel(skuController.getPattern().getId(), false);
        } else {
            StatusManager.getInstance().setPath(getSelectedPatternName());

            showPanel(getSelectedPatternName(), false);

            Pattern2 pattern = patternAdapter.hasSelection() ? ((PatternItem) patternAdapter.getFirstSelectedItem()).getPattern() : Pattern2.EMPTY;
            Stylist.getInstance().setPattern(pattern);
        }

        // Taken from the adapter after showPanel has marked an item, so it is the marked pattern's
        // id, or the empty pattern's id when nothing is selected.
        String colorPalletteId = (patternAdapter.hasSelection() ? ((PatternItem) patternAdapter.getFirstSelectedItem()).getPattern() : Pattern2.EMPTY).getId();

        // The color list for that id is loaded asynchronously; only once it is in the color
        // adapter can a color be chosen and the edit applied.
        addDisposable(
                loadPanelData(colorPalletteId)
                        .subscribe(() -> applyColorAndPattern(colorPalletteId, isDefaultSelected), LogErrorConsumer.INSTANCE));
    }

    /**
     * A mask the subclass already has selected is kept. With none and a non-null id, the first
     * color of the freshly loaded list is used. A null id with no mask passes a null mask to the
     * stylist.
     */
    private void applyColorAndPattern(String itemName, boolean isDefaultSelected) throws Exception {
        // select default color if needed
        YMKPrimitiveData.Mask mask = getSelectedMask();
        if(mask == null && itemName != null) {
            applyPanelMask(itemName, colorAdapter.getDataCenter(), 0);
        }
        else {
            stylist.setMask(itemName, mask);
        }
        selectColorFor(itemName);
        applyEdit(isDefaultSelected);
    }

    /**
     * Reads the face index selected in the current image state; any throwable is logged and turned
     * into -1, so task builders still get an index.
     */
    static int saveLookData() {
        try {
            return KernelAccess.getCurrentImageState().selectedIndex;
        } catch (Throwable e) {
            Log.e(TAG, "faceIndex exception: " + e);
            return -1;
        }
    }

    /**
     * Runs two applies in sequence: first the subclass's makeup state with a copied task, then,
     * once that succeeds and the panel is still alive, the edit session's state with the stylist
     * state.
     */
    private void applyEdit(final boolean isDefaultSelected) {
        // With no available pattern on the SKU controller, all drawn accessories are reset before
        // rendering.
        if (!hasSelectedAccessory()) {
            AccessoryDrawingCtrl.reset();
        }

        hideAccessoryDrawings();

        final BeautifierTaskInfo taskInfo = getTaskBuilder().copy().build();
        Stylist.StylistApply apply = new Stylist.StylistApply.ApplyBuilder(createMakeupState(), taskInfo).withBusyIndicator(true).build();
        applyStyleWithBusy(apply, new DefaultFutureCallback<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo result) {
                // The callback arrives after asynchronous rendering, by which time the fragment or
                // activity may be gone; the follow-up touches views and the toolbar.
                if (isPanelAlive()) {
                    applyResult(isDefaultSelected);
                }
            }

            private void applyResult(boolean isDefaultSelected) {
                showPanel(getSelectedPatternName(), false);

                Pattern2 pattern = patternAdapter.hasSelection() ? ((PatternItem) patternAdapter.getFirstSelectedItem()).getPattern() : Pattern2.EMPTY;
                Stylist.getInstance().setPattern(pattern);

                // Without an accessory item the second apply is skipped, though the pattern has
                // already been pushed to the stylist. A panel that no template set up (the photo has
                // none of its accessory) then takes the photo's state: onImageStateChanged, whose
                // prepareForEdit gives it a fresh item, so that a tap puts one on.
                if (getCurrentItem() == null) {
                    if (!isDefaultSelected) {
                        getEditActivity().loadImageState();
                    }
                    return;
                }

                BeautifierTaskInfo.Builder builder = getTaskBuilder();
                // For a default selection the second task drops the copied settings and starts
                // from the builder defaults.
                if (isDefaultSelected) {
                    builder.reset().applyDefaults();
                }

                BeautifierTaskInfo taskInfo = builder.build();
                // Pending stylist changes are committed before the second apply reads the
                // session's makeup state.
                stylist.commitPending();

                getToolBar().setApplyEnabled(true);
                Stylist.StylistApply apply = new Stylist.StylistApply.ApplyBuilder(new MakeupState(getEditSession()), taskInfo)
                        .withState(getStylistState())
                        .withBusyIndicator(true)
                        .build();
                applyStyle(apply);
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    /**
     * Order matters: moreButton, categoryFlipper and the tab listener are created before the SKU
     * controller, so they exist by the time its change callback reaches updateMoreVisibility and
     * prepareItems.
     */
    private void resetSessionState() {
        findView(R.id.editingManualButton).setVisibility(View.GONE);

        // Find views...
        patternRecyclerView = findView(R.id.patternRecyclerView);
        colorRecyclerView = findView(R.id.colorRecyclerView);

        initModeButton();
        initAccessoryView();
        initTabs();
        initSkuController();
    }

    private void initModeButton() {
        moreButton = new MoreButtonController(findView(R.id.moreButtonView), getBeautyMode());
        // Despite the method name, this is the more button's handler, passed through the
        // activity's click throttle when there is one.
        moreButton.setClickListener(getSessionHelper().wrapClickListener(this::onColorPickerClose));
    }

    /**
     * Drops the pattern selection and the touch barrier, reports a download through the SKU
     * listener, then opens the download screen.
     */
    private void onColorPickerClose(View view) {
        patternAdapter.clearSelection();
        hideBarrier();

        skuListener.reportDownload();

        openDownloadActivity();
    }

    private void updateMoreVisibility() {
        moreButton.setVisibility(isMoreButtonShown() ? View.VISIBLE : View.GONE);
    }

    /**
     * The more button appears only for the default SKU, and never in HAT mode.
     */
    private boolean isMoreButtonShown() {

        return skuController.isDefaultSku()
                && getBeautyMode() != BeautyMode.HAT;
    }

    /**
     * Sizes the accessory overlay to the area between the top toolbar and the bottom panel, and
     * wires delete and touch handling to the session and stylist.
     */
    private void initAccessoryView() {
        ImageViewer viewer = Preconditions2.checkNotNull(getActivity()).findViewById(R.id.panZoomViewer);
        View topToolBar = getActivity().findViewById(R.id.topToolBar);
        View previewView = findView(R.id.accessoryPreviewView);

        // aligning accessory view
        int tbHeight = topToolBar.getHeight();
        int bottomPadding = (int) DisplayUtils.sumDimensions(new int[]{R.dimen.edit_bottom_bar_height, R.dimen.edit_panel_min_height});
        previewView.setPadding(0, tbHeight, 0, bottomPadding);

        AccessoryView aView = previewView.findViewById(R.id.accessoryView);

        aView.setOnDeleteClickListener(new AccessoryView.DeleteClickListener() {
            @Override
            public void onDelete() {
                AccessoryPanel.logApplyEvent();

                getSessionHelper().delete();

                // Deleting always returns the flipper to its first child, the pattern list.
                if (categoryFlipper.getDisplayedChild() != 0) {
                    categoryFlipper.setDisplayedChild(0);
                }
                // Clearing is posted through Globals.post rather than done inside the delete
                // callback, so it runs after the view has finished handling the delete.
                Globals.post(this::clearAccessoryDeferred);
            }

            private void clearAccessoryDeferred() {
                clearAccessory();
            }

            @Override
            public boolean canDelete() {
                return getSessionHelper().canDelete();
            }
        });
        aView.setImageViewer(viewer);
        AccessoryDrawingCtrl.setView(aView);

        aView.setOnTouchListener(new AccessoryView.TouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only a finger lift commits a drag: positions are pushed to the stylist,
                // pendingApply is cleared and the presence check is started; every event is
                // reported as consumed.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    applyAccessories();
                    pendingApply = false;
                    subscribeResult();
                }
                return true;
            }

            // For each accessory type of this mode that VenusHelper reports as present, the
            // drawing's current AccessoryInfo is written to the static store and the stylist, and
            // the drawing is deactivated and hidden.
            private void applyAccessories() {
                for (AccessoryType type : AccessoryDrawingCtrl.typesFor(getBeautyMode())) {
                    if (!VenusHelper.getInstance().hasAccessory(type)) {
                        continue;
                    }

                    AccessoryDrawingCtrl drawingCtrl = AccessoryDrawingCtrl.get(type);
                    AccessoryInfo accessory = drawingCtrl.getAccessory();
                    AccessoryDrawingCtrl.setAccessory(type, accessory);
                    drawingCtrl.setActive(false);
                    drawingCtrl.hide();

                    Stylist.getInstance().setAccessory(type, accessory);
                }
            }

            private void subscribeResult() {
                // The presence check runs on the background scheduler and its result returns on
                // the main thread, where a reset task goes to global history only if an accessory
                // is selected and the panel is still alive.
                addDisposable(Single.fromCallable(this::isAccessoryPresent)
                        .subscribeOn(AppSchedulers.BACKGROUND)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onResult));
            }

            private Boolean isAccessoryPresent() throws Exception {
                return hasSelectedAccessory();
            }

            private void onResult(Boolean b) throws Exception {
                if (!isPanelAlive()) {
                    return;
                }
                if (b) {
                    commitResetTask();
                }
            }
        });
    }

    /** The editor's top toolbar (the fragment at topToolBar), which holds the apply button. */
    private TopToolBar getToolBar() {
        return (TopToolBar) getFragmentManager().findFragmentById(R.id.topToolBar);
    }

    private SessionHelper getSessionHelper() {
        return sessionHelper;
    }

    /** The panel's part in the edit session: clicks throttled as the editor throttles them, and deleting its accessory. */
    private final class SessionHelper {
        /**
         * Falls back to the plain delegate when the activity does not hold a ClickThrottler.
         */
        View.OnClickListener wrapClickListener(View.OnClickListener delegate) {
            return getActivity() instanceof ClickThrottler.ThrottleHolder
                    ? ((ClickThrottler.ThrottleHolder) getActivity()).getThrottle().throttleClick(delegate) : delegate;
        }

        /** Takes the accessory's pattern off the edited makeup. */
        void delete() {
            // Requires a current item; callers should check canDelete first, which also requires
            // the item to be valid.
            getCurrentItem().setPatternId("");
        }

        boolean canDelete() {
            return getCurrentItem() != null && getCurrentItem().isValid();
        }
    }

    /**
     * Passes only when both the hosting activity and this fragment pass their hang-up filters;
     * asynchronous callbacks check it before touching views.
     */
    private boolean isPanelAlive() {
        return allOf(forActivity(getActivity()), forFragment(this)).pass();
    }


    /**
     * True only when the SKU controller's pattern id is non-empty and PanelDataCenter reports that
     * pattern as available.
     */
    private boolean hasSelectedAccessory() {
        return !TextUtils.isEmpty(skuController.getPattern().getId())
                && PanelDataCenter.isPatternAvailable(skuController.getPattern().getId());
    }

    /**
     * Marks the first available list item, hides the color tabs (a null list always hides them),
     * resets drawings, empties the pattern in both SKU controller and stylist, then re-renders
     * through updatePreview.
     */
    private void clearAccessory() {
        clearPatternSelection();

        updateTabVisibility(null);

        AccessoryDrawingCtrl.reset();
        resetSku();
        updatePreview();
    }

    private void resetSku() {
        skuController.setPattern(Pattern2.EMPTY);
        Stylist.getInstance().setPattern(Pattern2.EMPTY);
    }

    private void clearPatternSelection() {
        // Scans from the top and marks the first available position; e.g. if position 0 is
        // unavailable and 1 is available, 1 is marked and scrolled to. With none available the
        // selection is left as it was.
        for (int newPatternPos = 0; newPatternPos < patternAdapter.getItemCount(); newPatternPos++) {
            if (patternAdapter.isAvailable(newPatternPos)) {

                patternAdapter.selectSingle(newPatternPos);
                RecyclerViewScrollUtils.postScrollToPosition(patternRecyclerView, newPatternPos, true);
                break;
            }
        }
    }

    private void initSkuController() {
        skuController = new SkuUnit2.Builder(this)
                .setOnSkuChangedListener((s, pair, firstTime) -> onSkuChanged(s, pair, firstTime))
                .withDefaultItems()
                .build();
    }

    /**
     * The list is rebuilt with isDefaultSelected true only when the selected pattern name differs
     * from the previous controller's pattern id.
     */
    private void onSkuChanged(SkuUnit2 oldValue, SkuMetadata t, boolean firstTime) {
        showSkuPanel(oldValue);
        updateMoreVisibility();

        prepareItems(!isCurrentSku(oldValue), false)
            .subscribe(RxSchedulers.subscriber());
    }

    private boolean isCurrentSku(SkuUnit2 oldValue) {
        return Preconditions2.equal(getSelectedPatternName(), oldValue.getPattern().getId());
    }

    @Override
    public void onMenuVisibilityChange(SkuUnit2 selection, int visibility) {
        super.onMenuVisibilityChange(selection, visibility);
        // Opening or closing the SKU menu always drops drawn accessories and hides the manual
        // editing button.
        AccessoryDrawingCtrl.reset();
        findView(R.id.editingManualButton).setVisibility(View.GONE);
    }

    /**
     * Pipeline: the SKU list is read on the io scheduler, the adapter list is built, then work
     * moves to the main thread for the initial state. The busy session is closed on completion,
     * error or dispose. With reuseAdapter true the existing adapter is rebuilt instead of a new
     * one being created, so patternAdapter must already exist.
     */
    private Completable prepareItems(final boolean isDefaultSelected, final boolean reuseAdapter) {
        // Must run on the main thread before the chain starts, because it touches the flipper
        // directly.
        if(isDefaultSelected) {
            categoryFlipper.setDisplayedChild(0);
        }
        // Opened when the method is called, not when the chain is subscribed; doFinally closes it
        // on completion, error or dispose of the subscription.
        final BusySession busySession = openBusySession();
        return Single.fromCallable(this::loadSkuList)
                .subscribeOn(Schedulers.io())
                .flatMapCompletable(skuPatterns -> prepareItemsFor(reuseAdapter, skuPatterns))
                .observeOn(AndroidSchedulers.mainThread())
                .andThen(Completable.fromCallable(() -> loadInitialStateOnce(isDefaultSelected)))
                .doFinally(busySession::close);
    }

    private List<Pattern2> loadSkuList() throws Exception {
        return skuController.getPatterns();
    }

    private CompletableSource prepareItemsFor(boolean reuseAdapter, List<Pattern2> skuPatterns) throws Exception {
        List<Pattern2> patterns;
        // Only for the SKU whose guid is "Perfect" is the list filtered by the current beauty
        // mode; any other SKU gets an unfiltered copy.
        if ("Perfect".equals(skuController.getSelectedSku().getSkuGuid())) {
            patterns = SkuItemFilter.filterForMode(getBeautyMode(), skuPatterns);
        } else {
            patterns = new ArrayList<>(skuPatterns);
        }
        // Reusing rebuilds the existing adapter's list and keeps its callbacks; otherwise a new
        // adapter is created and wired.
        return reuseAdapter? patternAdapter.buildPatternList(patterns).ignoreElement(): setupPatternAdapter(patterns);
    }

    /**
     * Each call reselects the pattern tab. The first call applies state and the selected pattern
     * in that order, so the template and pending state exist before the pattern is pushed; later
     * calls only mark the SKU pattern, through a full selection when isDefaultSelected is true.
     */
    private Object loadInitialStateOnce(boolean isDefaultSelected) throws Exception {
        tabUnit.selectTab(tabListener);
        if (firstLoad) {
            applyAccessoryState(isDefaultSelected);
            applySelectedPattern(isDefaultSelected);
            firstLoad = false;
        } else {
            showPanel(skuController.getPattern().getId(), isDefaultSelected);
        }
        // Completable.fromCallable discards this value; only normal return or an exception
        // matters.
        return Completable.complete();
    }

    @Override
    public boolean isFirstLoadDone() {
        return !firstLoad;
    }

    private Completable setupPatternAdapter(List<Pattern2> patternList) {
        // Replaces any earlier adapter; callbacks and the RecyclerView binding are set only after
        // the list is built, on the main thread.
        patternAdapter = new AccessoryPatternAdapter(this, patternRecyclerView);
        return patternAdapter
                .buildPatternList(patternList)
                .ignoreElement()
                .observeOn(AndroidSchedulers.mainThread())
                .andThen(Completable.fromCallable(this::setupPatternCallbacks));
    }

    private Object setupPatternCallbacks() throws Exception {
        // Click handlers are keyed by view type, so the none item and pattern items take separate
        // paths.
        patternAdapter.setClickListener(AccessoryPatternAdapter.ViewType.NONE.ordinal(), this::onNoneItemSelected);
        patternAdapter.setClickListener(AccessoryPatternAdapter.ViewType.PATTERN.ordinal(), this::onPatternItemPicked);

        SkuUnit skuUnit = new SkuUnit(skuController.getPanel()) {
            @Override
            protected void onSkuChanged(boolean download, String skuId) {
                // When the SKU panel reports a download, the currently selected item is shown
                // again with override, which runs a full pattern selection.
                if (download) {
                    PatternItem selected = (PatternItem) patternAdapter.getFirstSelectedItem();
                    showPanel(selected.getName(), true);
                }
            }
        };
        // While the SKU panel is visible, touches on the pattern list go to a barrier over the
        // list; release removes it.
        skuUnit.bindTouchGate(patternAdapter, new SkuUnit.TouchGate() {
            @Override
            public boolean isActive() {
                return skuController.isPanelVisible();
            }

            @Override
            public void addListener(BarrierView.BarrierTouchListener barrier) {
                AccessoryPanel.this.showBarrier(patternRecyclerView, barrier);
            }

            @Override
            public void release() {
                hideBarrier();
            }
        });
        skuUnit.bindAdapter(patternAdapter);
        // The adapter is attached last, after its handlers and SKU bindings exist.
        patternRecyclerView.setAdapter(patternAdapter);
        return Completable.complete();
    }

    private boolean onNoneItemSelected(SelectableViewHolder vh) {
        // Tapping the none item when it is already selected does nothing; otherwise the accessory
        // is cleared. The tap is reported as handled either way.
        if (vh.getPosition() != patternAdapter.getFirstSelectedPosition()) {
            // no pattern selected
            logApplyEvent();
            clearAccessory();
        }
        return true;
    }

    private boolean onPatternItemPicked(SelectableViewHolder vh) {
        logApplyEvent();
        selectPatternIndex(vh.getPosition());
        return true;
    }

    /**
     * A pattern must be selected, since the mask is stored under the selected pattern's name. The
     * chosen color's mask replaces the stored one, pending apply is cleared, drawings are hidden
     * and the preview is re-rendered.
     */
    private void applyColorIndex(int index) {
        colorAdapter.selectSingle(index);
        pendingApply = false;

        String patternId = ((PatternItem) patternAdapter.getItem(patternAdapter.getFirstSelectedPosition())).getName();
        applyPanelMask(patternId, colorAdapter.getDataCenter(), index);
        setPreviewVisible(true);
        hideAccessoryDrawings();
        onPatternSelected(patternId);
        updatePreview();
    }

    private void initTabs() {
        categoryFlipper = findView(R.id.categoryFlipper);
        // Tabs are listed pattern first and color second, and each tab's position is used as the
        // flipper child index, so the flipper's children must be in that same order.
        FeatureTabUnit.Tab standardTabListener = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(View tab, int pos, boolean lastSelected) {
                categoryFlipper.setDisplayedChild(pos);

                if (colorRecyclerView != null) {
                    RecyclerViewScrollUtils.scrollToPosition(colorRecyclerView, ((SelectableAdapter) colorRecyclerView.getAdapter()).getFirstSelectedPosition());
                }
            }
        };
        tabListener = new FeatureTabUnit.PatternTab() {
            @Override
            public void onTabSelected(View tab, int position, boolean lastSelected) {
                categoryFlipper.setDisplayedChild(position);

                if (patternRecyclerView != null) {
                    RecyclerViewScrollUtils.scrollToPosition(patternRecyclerView, ((SelectableAdapter) patternRecyclerView.getAdapter()).getFirstSelectedPosition());
                }
            }
        };

        // Needs getView, so tabs can only be built once the fragment's view exists.
        tabUnit = new FeatureTabUnit(getView()) {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs() {
                return Arrays.asList(tabListener, standardTabListener);
            }
        };
        tabUnit.bindClickListeners();
    }

    private void openDownloadActivity() {
        Intent intent = new Intent();
        configureDownloadIntent(intent);
        // Tells the download screen not to go back to the main screen when it closes.
        intent.putExtra("KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN", false);

        DownloadUseUtils.applyDownloadFlags(intent, true);
        startActivity(intent);
    }

    // Load metadata for applying styles
    private Completable loadPanelData(String patternId) {
        return Single.fromCallable(() -> fetchPanelData(patternId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(this::setupColorAdapter)
                .compose(RxHangUpCompletable.of(allOf(forFragment(this), forActivity(getActivity()))));
    }

    private static PanelDataCenter.ColoredMaskList fetchPanelData(String patternId) throws Exception {
        return PanelDataCenter.getColoredMask2(patternId);
    }

    private CompletableSource setupColorAdapter(PanelDataCenter.ColoredMaskList coloredMaskList) throws Exception {
        FragmentActivity activity = getActivity();
        // If the activity no longer passes its filter, the old color adapter is kept and the step
        // still completes.
        if (forActivity(activity).pass()) {
            colorAdapter = new AccessoryColorAdapter(activity, coloredMaskList);
            colorAdapter.setClickListener(AccessoryColorAdapter.ViewType.COLOR.ordinal(), this::onColorItemSelected);
            colorRecyclerView.setAdapter(colorAdapter);

            // Tabs use the new list, so they show only for a selected accessory with two or more
            // colors.
            updateTabVisibility(colorAdapter.getDataCenter());
        }
        return Completable.complete();
    }

    private boolean onColorItemSelected(SelectableViewHolder vh) {
        // Tapping the color that is already selected is ignored and reported as not handled, so no
        // re-render happens.
        if (vh.getPosition() == colorAdapter.getFirstSelectedPosition()) {
            return false;
        }
        logApplyEvent();
        applyColorIndex(vh.getPosition());
        return true;
    }

    /**
     * Ignored when the panel is gone or the position is already selected. The adapter, SKU
     * controller, status path and stylist are updated at once; color data loads asynchronously and
     * finishPatternSelect completes the selection.
     */
    private void selectPatternIndex(int newPos) {
        if (!isPanelAlive() || newPos == patternAdapter.getFirstSelectedPosition()) {
            return;
        }
        pendingApply = false;
        final TopToolBar toolbar = getToolBar();
        // setBusy(false) here is paired with setBusy(true) in finishPatternSelect, which runs
        // whether or not the panel is still alive.
        toolbar.setBusy(false);

        patternAdapter.selectSingle(newPos);
        PatternItem item = (PatternItem) patternAdapter.getItem(newPos);
        item.select();
        skuController.setPattern(item.getPattern());

        final String patternId = item.getName();
        StatusManager.getInstance().setPath(patternId);
        Stylist.getInstance().setPattern(((PatternItem) patternAdapter.getFirstSelectedItem()).getPattern());
        loadPanelData(patternId).subscribe(RxSchedulers.subscriber(() -> finishPatternSelect(toolbar, patternId)));
    }

    /**
     * A mask already stored for the pattern is re-applied through the selected color, which also
     * clears pendingApply; otherwise the first color is stored and the same preview steps run
     * without changing the color selection.
     */
    private void finishPatternSelect(final TopToolBar toolbar, String patternId) throws Exception {
        toolbar.setBusy(true);
        if (!isPanelAlive()) {
            return;
        }
        selectColorFor(patternId);
        if (stylist.getMask(patternId) != null) {
            applyColorIndex(colorAdapter.getFirstSelectedPosition());
        } else {
            applyPanelMask(patternId, colorAdapter.getDataCenter(), 0);
            setPreviewVisible(true);
            hideAccessoryDrawings();
            onPatternSelected(patternId);
            updatePreview();
        }
    }

    private void hideAccessoryDrawings() {
        for (AccessoryType type : AccessoryDrawingCtrl.typesFor(getBeautyMode())) {
            AccessoryDrawingCtrl.get(type).hide();
        }
    }

    private void updateTabVisibility(PanelDataCenter.ColoredMaskList coloredMaskList) {
        // E.g. a selected accessory with 3 colors shows the tabs; with 1 color, no selection or a
        // null list they are hidden.
        boolean showTabs = hasSelectedAccessory() && coloredMaskList != null && coloredMaskList.size() > 1;
        findView(R.id.tabContainerView).setVisibility(showTabs ? View.VISIBLE : View.GONE);
    }

    private void refreshSelection() {
        // No selection (-1) or an available selected item shows the selected SKU by its guid; an
        // unavailable selected item brings up the SKU panel for the controller instead.
        final int selectedIndex = patternAdapter.getFirstSelectedPosition();
        if (selectedIndex == -1 || patternAdapter.isAvailable(selectedIndex)) {
            showPanel(skuController.getSelectedSku().getSkuGuid(), "");
        } else {
            showSkuPanel(skuController);
        }
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        SessionState sessionState = event.getSessionState();
        // Unchanged states are ignored; otherwise the SKU controller loads the new session, then
        // the item is prepared for editing and the lists are reloaded.
        if (!event.isStateChanged()) {
            return;
        }
        addDisposable(skuController.loadSession(sessionState).subscribe(
                this::onSkuSessionLoaded,
                LogErrorConsumer.INSTANCE
        ));
    }

    private void onSkuSessionLoaded() throws Exception {
        prepareForEdit();
        reloadPatternsAndRefresh();
    }

    private void reloadPatternsAndRefresh() {
        prepareItems(false, false)
                .subscribe(RxSchedulers.subscriber(this::refreshAfterLoad));
    }

    private void refreshAfterLoad() throws Exception {
        // Colors for the SKU pattern load asynchronously; refreshSelection below runs right away
        // without waiting for them.
        addDisposable(loadPanelData(skuController.getPattern().getId())
                .subscribe(this::selectLoadedMask, LogErrorConsumer.INSTANCE));

        refreshSelection();
    }

    private void selectLoadedMask() throws Exception {
        // The color matches the current item's mask, and that lookup runs only when the subclass
        // reports a selected mask.
        if (getSelectedMask() != null) {
            selectColorForMask(getCurrentItem().getMask());
        }
    }

    /**
     * Re-renders with a full reset task and default settings after committing pending stylist
     * changes. The toolbar's setBusy(false) is undone in the future's cleanup, or at once if
     * building or starting the apply throws.
     */
    private void updatePreview() {
        final TopToolBar toolbar = getToolBar();
        toolbar.setBusy(false);

        refreshSelection();
        refreshState();

        getToolBar().setApplyEnabled(true);

        try {
            BeautifierTaskInfo task = getTaskBuilder().reset().applyDefaults().build();
            stylist.commitPending();

            ListenableFuture<BeautifierTaskInfo> future = applyStyle(new Stylist.StylistApply.ApplyBuilder(new MakeupState(getEditSession()), task)
                    .withState(getStylistState())
                    .withBusyIndicator(true)
                    .withBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
                    .build());

            FutureUtils.attach(future, new DefaultFutureCallback<BeautifierTaskInfo>() {
                @Override
                public void cleanup() {
                    toolbar.setBusy(true);
                }
            });
        } catch (Throwable t) {
            Log.wtf(TAG, "updatePreview", t);
            toolbar.setBusy(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter exists only after prepareItems has built it; a resume before that skips the
        // refresh.
        if (patternAdapter != null) {
            patternAdapter.refresh();
        }
    }

    @Override
    protected Completable prepareTemplate(MakeupTemplate template) {
        // applySkuPanel yields whether the default item is selected; that sets pendingApply to its
        // inverse before the list is prepared, and the more button and selection refresh after
        // everything completes.
        return applySkuPanel(skuController)
                .flatMapCompletable(this::loadPatternsFor)
                .doOnComplete(this::onTemplateApplied);
    }

    private CompletableSource loadPatternsFor(Boolean isDefaultSelected) throws Exception {
        pendingApply = !isDefaultSelected;
        return prepareItems(isDefaultSelected, false);
    }

    private void onTemplateApplied() throws Exception {
        updateMoreVisibility();
        refreshSelection();
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> applyPendingTask() {
        // With pendingApply already true, only the template download mark is reset before
        // delegating; no render is started.
        if (pendingApply) {
            resetTemplateDownloaded();
            return super.applyPendingTask();
        }
        pendingApply = true;
        refreshState();

        // Otherwise the flag is set, apply is disabled and a reset task is rendered; the
        // superclass apply and the returned future both run in cleanup, and the future holds this
        // task rather than the render result.
        getToolBar().setApplyEnabled(false);

        final BeautifierTaskInfo taskInfo = getTaskBuilder().reset().copy().build();
        MakeupState makeupState = new MakeupState(getEditSession());

        Stylist.StylistApply apply = new Stylist.StylistApply.ApplyBuilder(makeupState, taskInfo).build();
        SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();

        applyStyleWithBusy(apply, new DefaultFutureCallback<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo result) {
                AccessoryPanel.this.applyTaskResult(result);
            }

            @Override
            public void cleanup() {
                AccessoryPanel.super.applyPendingTask();
                future.set(taskInfo);
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
        return future;
    }

    private void commitResetTask() {
        // Stores a reset task, carrying only the face index, in global history.
        saveGlobalHistory(getTaskBuilder().reset().build());
    }

    @Override
    public void onSessionReady() {
        ((AccessoryView) findView(R.id.accessoryView)).close();
        AccessoryDrawingCtrl.setView(null);

        getToolBar().setApplyEnabled(false);

        hideAccessoryDrawings();
        setPreviewVisible(true);
        stylist.release();
        super.onSessionReady();
    }

    private void showPanel(String itemName, boolean override) {
        // Clears the selection, then marks the named item. If it is missing, nothing is marked
        // unless the list is non-empty and the SKU is the default, which falls back to position 1;
        // e.g. an absent name in a default SKU with 5 items marks position 1. With override a full
        // selectPatternIndex runs; without it the item is only marked.
        int index = patternAdapter.indexOf(TextUtils.isEmpty(itemName) ? "" : itemName);
        patternAdapter.clearSelection();
        if (index == -1) {
            if (patternAdapter.getItemCount() <= 0 || !skuController.isDefaultSku()) {
                return;
            }
            index = 1;
        }
        RecyclerViewScrollUtils.scrollToPosition(patternRecyclerView, index);

        if (override) {
            selectPatternIndex(index);
        } else {
            patternAdapter.selectSingle(index);
        }
    }

    private void selectColorFor(String patternId) {
        // Picks the color of the mask stored for the pattern; no stored mask, or a mask not in the
        // list (-1), falls back to color 0 and scrolls there.
        YMKPrimitiveData.Mask mask = stylist.getMask(patternId);
        int colorId = 0;
        if (mask != null) {
            colorId = colorAdapter.getMaskColor(mask);
            if (colorId == -1) {
                colorId = 0;
            }
        }
        colorAdapter.selectSingle(colorId);
        colorRecyclerView.scrollToPosition(colorId);
    }

    private void selectColorForMask(YMKPrimitiveData.Mask mask) {
        int colorId;
        colorId = colorAdapter.getMaskColor(mask);
        // Unlike selectColorFor, an unknown mask clears the color selection rather than picking
        // the first color.
        if (colorId == -1) {
            colorAdapter.clearSelection();
            return;
        }
        colorAdapter.selectSingle(colorId);
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> confirmApply() {
        SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
        // A gone panel yields an already failed future and renders nothing.
        if (!isPanelAlive()) {
            future.setException(new Throwable("activity or panel is not available."));
            return future;
        }

        refreshState();

        BeautifierTaskInfo.Builder builder = getTaskBuilder().copy();
        // Work since the last apply (pendingApply false) is rendered from a reset builder;
        // afterwards the flag is set, so a following applyPendingTask only delegates.
        if (!pendingApply) {
            builder.reset();
        }

        pendingApply = true;

        final BeautifierTaskInfo taskInfo = builder.build();
        applyStyleWithBusy(new Stylist.StylistApply.ApplyBuilder(new MakeupState(getEditSession()), taskInfo).build(), new DefaultFutureCallback<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo result) {
                applyTaskResult(result);
            }

            @Override
            public void cleanup() {
                // The future is completed from cleanup with the built task, not the render result.
                future.set(taskInfo);
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });

        return future;
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }

    protected void onTaskCompleted() {
        // Rebuilds the existing pattern adapter's list rather than creating a new adapter.
        prepareItems(false, true)
                .subscribe(RxSchedulers.subscriber());
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> applyCurrentState() {
        // applyEdit renders asynchronously; the returned future is already done and holds a fresh
        // task with only the face index.
        applyEdit(false);
        return Futures.immediateFuture(getTaskBuilder().build());
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> applyOnExit() {
        return confirmApply();
    }

    private ListenableFuture<BeautifierTaskInfo> prepareForEdit() {

        // With no current item the selected SKU metadata goes to the subclass, after which a
        // current item must exist, because it is checked for validity next. Apply stays enabled
        // only for a valid item.
        if (getCurrentItem() != null) {
            getToolBar().setApplyEnabled(true);
        } else {
            onSkuMetadataLoaded(skuController.getSelectedSku());
        }

        if (!getCurrentItem().isValid()) {
            getToolBar().setApplyEnabled(false);
        }

        // The subclass re-applies its accessory, drawings are finished, then the current state is
        // rendered.
        reapplyAccessory();

        endAccessoryDrawing();

        return applyCurrentState();
    }

    private void endAccessoryDrawing() {
        for (AccessoryType type : AccessoryDrawingCtrl.typesFor(getBeautyMode())) {
            AccessoryDrawingCtrl.get(type).finish();
        }
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> applyAndHide() {
        // Runs on the thread that completes confirmApply's future; apply is disabled and drawings
        // hidden before the task passes through unchanged.
        return Futures.transform(confirmApply(), this::finishApply, MoreExecutors.directExecutor());
    }

    private BeautifierTaskInfo finishApply(BeautifierTaskInfo taskInfo) {
        getToolBar().setApplyEnabled(false);
        hideAccessoryDrawings();
        return taskInfo;
    }

    private static void logApplyEvent() {
        YMKApplyBaseEvent.beginSession();
    }

    private static BeautifierTaskInfo.Builder getTaskBuilder() {
        // Every task this panel builds starts from the current face index, -1 when the image state
        // could not be read.
        return BeautifierTaskInfo.builder().faceIndex(saveLookData());
    }

    /**
     * Hooks each concrete accessory sub-panel supplies for its own item, mask, stylist state and
     * preview.
     */
    abstract void setPreviewVisible(boolean visible);

    abstract void setupNewColorPicker();

    abstract Stylist.AccessoryStylistState getStylistState();

    abstract void refreshState();

    abstract void createTemplate();

    abstract MakeupState.AccessoryItem getCurrentItem();

    abstract YMKPrimitiveData.Mask getSelectedMask();

    abstract void configureDownloadIntent(Intent intent);

    abstract void onPatternSelected(String patternId);

    abstract void onSkuMetadataLoaded(SkuMetadata skuMetadata);

    abstract String getSelectedPatternName();

    abstract MakeupState createMakeupState();

    /** The editing session's makeup state, which the sub-panel's accessory item lives in. */
    MakeupState getMakeupState() {
        return getEditSession();
    }

    abstract void reapplyAccessory();

    @Override
    public boolean isReady() {
        // Ready only when the panel is alive and the top toolbar is not showing.
        return isPanelAlive() && !getToolBar().isShowing();
    }

    @Override
    public boolean isReadyForResult() {
        return isReady();
    }

    @Override
    public void onItemDownloaded(int pos) {
        // A finished download scrolls to the new item and runs a full selection, which is skipped
        // if that item is already selected.
        patternRecyclerView.scrollToPosition(pos);
        selectPatternIndex(pos);
    }
}
