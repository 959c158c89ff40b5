/*
 * Drives the wig editing panel: it resets the shared Stylist, binds it to the edit session and
 * face, builds the pattern and color lists, and turns pattern taps, color taps, seek bar drags,
 * preview touches and delete into Stylist settings plus the StatusManager path and tag. Lists are
 * fetched on the io scheduler and bound on the main thread. A load runs loadPatterns, then
 * bindPatterns, changeMenu, loadColorPalette and bindPaletteItems, and a PatternMenuInitType
 * decides how much Stylist state is rebuilt and whether a preview is rendered. selectedSkuId and
 * selectedPaletteId mirror the current choice, and syncStylistState copies them and the Stylist
 * selection into StatusManager and the edit session. The styleApplied flag tells applyPendingTask
 * and applyForOverlay whether the current settings were already committed, so they know whether
 * the task must be reset first.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.wig;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torletro.youcammakeup.jniproxy.WigModelInfo;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.base.Preconditions2;
import com.pf.common.debug.NotAnError;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.ViewChain;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKApplyBaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKHairStoreEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.AssetImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.ImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.ImageViewer;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateChangedEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.SessionState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.MakeupTemplate;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.FeatureTabUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.MakeupSkuHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.MoreButtonController;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.wigpreviewview.WigPreviewManager;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.wigpreviewview.WigView;

import w.BarrierView;
import ui.dialogs.BusyIndicatorDialog;

/**
 * Observes wig warp events to move the Stylist face index forward, and gets pattern download
 * callbacks through onItemDownloaded.
 */
public class WigPanel extends EditingSessionPanel implements StatusManager.WigWarpObserver, BasePatternAdapter.ItemDownloadListener, EditingPanel {
    private RecyclerView patternGridView;
    private RecyclerView colorGridView;
    private WigPatternAdapter patternAdapter;
    private WigPaletteAdapter paletteAdapter;
    private SkuUnit skuUnit;
    private SeekBarUnit seekBarUnit;
    private ViewFlipper categoryFlipper;
    private TemplateButtonHolder templateButtonHolder;
    private FeatureTabUnit featureTabUnit;
    private FeatureTabUnit.PatternTab patternTab;
    private FeatureTabUnit.ColorTab colorTab;
    /**
     * Set when the More button opens the download page; onResume then reloads the patterns once in
     * UPDATE_UI mode and clears the flag.
     */
    private boolean returnedFromEdit = false;
    private MoreButtonController moreButtonController;
    /**
     * Package-private because WigSkuPanelHelper returns it as the primary SKU unit.
     */
    SkuUnit2 skuUnit2;
    /**
     * Read once when the panel is constructed; it is restored on delete, on the none item and when
     * a session state carries no usable wig.
     */
    private final int defaultIntensity = Stylist.getInstance().getDefaultIntensity();
    /**
     * Comes from the applySkuPanel result in prepareTemplate; when true, startPatternMenu ignores
     * the session's wig settings and styleApplied starts false.
     */
    private boolean restoreFromSession;
    /**
     * Guid of the chosen pattern; empty means nothing is chosen, and isPanelReady needs it
     * non-empty and known to PanelDataCenter.
     */
    private String selectedSkuId = "";
    /**
     * Guid of the chosen palette, kept in step with the Stylist palette by applyPalette,
     * restoreSession and initStylistForType.
     */
    private String selectedPaletteId = "";
    /**
     * Makes sure WigPreviewManager.show runs only after the first preview render that succeeds,
     * and never again for this panel.
     */
    private boolean firstPreview = true;
    private final SkuPanel.SkuEventListener skuPanelHelper = new WigSkuPanelHelper(this);
    /**
     * False after any user change and true once the settings are committed; applyPendingTask does
     * the full apply only while it is false.
     */
    private boolean styleApplied;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.WIG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_wig, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Stylist is reset and bound before the views are built, so the seek bar's first intensity
        // and the first pattern go into a freshly prepared Stylist.
        super.onActivityCreated(savedInstanceState);
        prepareStylist();
        setupViews();
    }

    @Override
    public void onDestroyView() {
        // Removes the wig warp observer that prepareStylist registers, so a destroyed view gets no
        // more warp callbacks.
        super.onDestroyView();
        StatusManager.getInstance().removeWigObserver(this);
    }

    private void setupViews() {
        // The order matters: the SKU builder takes seekBarUnit, the tabs are used by onSkuChanged,
        // and SkuUnit needs skuUnit2's panel.
        setupPreview();
        setupSeekBar();
        setupSkuUnit();
        setupTabs();
        skuUnit = new SkuUnit(skuUnit2.getPanel()) {
            @Override
            protected void onItemDeleted(boolean isActiveWatermark, String sku) {
                // Only deleting the watermark that is currently active reloads the menu; any other
                // deleted item leaves the selection alone.
                if (isActiveWatermark) {
                    setStyleApplied(false);
                    changeMenu(PatternMenuInitType.CHANGE_SKU, false).subscribe(RxSchedulers.subscriber());
                }
            }
        };
    }

    private void setupPreview() {
        View topToolBar = Preconditions2.checkNotNull(getActivity()).findViewById(R.id.topToolBar);
        ImageViewer imageView = getActivity().findViewById(R.id.panZoomViewer);
        // Pads the wig preview so it sits below the top toolbar and above the bottom bar plus the
        // minimum panel height.
        findView(R.id.wigPreviewView).setPadding(0, topToolBar.getHeight(), 0, (int) DisplayUtils.sumDimensions(R.dimen.edit_bottom_bar_height, R.dimen.edit_panel_min_height));

        WigView wigView = findView(R.id.wigView);
        // Delete clears the wig state and then resets the selection to the empty pattern through
        // resetSelectionForSku.
        wigView.setOnDeleteClickListener(new WigView.OnDeleteClickListener() {
            @Override
            public void onDeleteClick() {
                beginSession();
                Stylist.getInstance().getWigState().clear();
                resetSelectionForSku().subscribe(RxSchedulers.subscriber());
            }

            @Override
            public boolean canDelete() {
                return Stylist.getInstance().getWigState().canClear();
            }
        });
        wigView.setImageViewer(imageView);
        WigPreviewManager.getInstance().attachView(wigView);
        // Finger-up on the preview marks the style as unapplied and renders again when a pattern
        // and palette are ready.
        wigView.setOnTouchListener((WigView.WigTouchListener) this::onPreviewTouch);
    }

    /**
     * Consumes every touch event; only ACTION_UP triggers work, so moving the wig does not render
     * on each move.
     */
    private boolean onPreviewTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            setStyleApplied(false);
            applyIfPanelReady();
        }
        return true;
    }

    /**
     * Renders only while the activity and fragment filters pass and both the pattern and the
     * palette are valid and available.
     */
    private void applyIfPanelReady() {
        if (canUpdatePanel() && isPanelReady()) {
            applyCurrentStyle();
        }
    }

    /**
     * Shared guard for work that finishes after async steps: if the activity or this fragment no
     * longer passes its filter, panel and session updates are skipped.
     */
    private boolean canUpdatePanel() {
        return HangupFilters.allOf(HangupFilters.forActivity(getActivity()), HangupFilters.forFragment(this)).pass();
    }

    private void applyStyle(boolean reuseResult) {
        refreshAndApply(reuseResult);
    }

    /**
     * Stylist is cleared of pending work, reset, bound to the session and face, prepared, flushed
     * and uncached in that order, then left bypassed and not running so nothing renders until a
     * selection is applied. The panel is marked busy until a commit marks it idle again.
     */
    private void prepareStylist() {
        Stylist stylist = Stylist.getInstance();
        stylist.clearPendingApply();
        stylist.reset();
        stylist.bind(getEditSession(), getFaceIndex());
        stylist.prepare();
        stylist.flush();
        stylist.clearCache();

        WigPreviewManager.getInstance().reset();
        WigPreviewManager.getInstance().setEnabled(false);
        VenusHelper.getInstance().clearCache();

        stylist.setBypassed(true);
        stylist.setRunning(false);

        StatusManager.getInstance().addWigObserver(this);
        StatusManager.getInstance().setPanelIdle(false);
    }

    private Completable startPatternMenu() {
        // Builds the first pattern menu; applyWork means the session's own wig settings are
        // reused.
        MakeupState state = getEditSession();
        boolean applyWork = !restoreFromSession
                && state != null
                && state.getWig() != null
                && state.getWig().getColors() != null
                && !state.getWig().getColors().isEmpty()
                && hasValidPattern();

        SkuUnit2.Pattern2 item = skuUnit2.getPattern();
        this.selectedSkuId = item.getGuid();
        selectPattern(this.selectedSkuId);
        Stylist.getInstance().setPattern(item);
        PatternMenuInitType menuInitType = applyWork
                ? PatternMenuInitType.INIT_AND_USE_MAKEUP_SETTING
                : PatternMenuInitType.INIT;
        return changeMenu(menuInitType, false)
                .doOnComplete(() -> restoreSession(applyWork, state));
    }

    /**
     * Picks the palette from the adapter's selection when session settings apply and a palette is
     * selected, otherwise from skuUnit2.resolvePalette(true). Intensity is the session strength in
     * the first case and the inverse of the seek bar otherwise; for example progress 30 gives
     * intensity 70.
     */
    private void restoreSession(boolean applyWork, MakeupState state) throws Exception {
        int paletteIndex = paletteAdapter.getFirstSelectedPosition();
        SkuUnit2.Palette palette;
        if (applyWork && paletteIndex != -1) {
            PaletteAdapter.ActivatedItem item = (PaletteAdapter.ActivatedItem) paletteAdapter.getItem(paletteIndex);
            palette = item.getPalette();
        } else {
            palette = skuUnit2.resolvePalette(true);
        }

        selectedPaletteId = palette.getGuid();
        selectPalette(selectedPaletteId);
        StatusManager.getInstance().setTag(selectedPaletteId);
        Stylist.getInstance().setPalette(palette);

        int intensity;
        if (applyWork) {
            // The float strength is truncated, so a strength of 72.9 becomes intensity 72.
            intensity = (int) state.getWig().getStrength();
            boolean useEffect = state.getWig().isDefaultSelected();
            Stylist.getInstance().setSelection(selectedSkuId, selectedPaletteId);
            // The session's default-selected flag and overlay flag are replayed on the Stylist, so
            // a restored wig looks as it did when it was saved.
            Stylist.getInstance().setSelectionFlag(selectedSkuId, useEffect);
            Stylist.getInstance().setOverlayEnabled(state.getWig().isEnabledFlag());
        } else {
            // Without session settings the overlay starts off.
            Stylist.getInstance().setOverlayEnabled(false);
            intensity = 100 - seekBarUnit.getProgress();
        }

        List<YMKPrimitiveData.ColorData> list = PanelDataCenter.toColorList((YMKPrimitiveData.ColorDescriptor) palette.getData());
        Stylist.getInstance().setColors(list);
        applyIntensity(intensity);
        syncStylistState();
    }

    private void setupSeekBar() {
        // User drags invert the progress into intensity, so progress 30 applies intensity 70. A
        // render is only attempted when syncStylistState succeeds, and canAdjust is the inverse of
        // notify.
        seekBarUnit = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onChanged(int progress, boolean fromUser, boolean notify) {
                super.onChanged(progress, fromUser, notify);
                if (fromUser) {
                    setStyleApplied(false);
                    beginSession();
                    applyIntensity(100 - progress);
                    boolean dirty = syncStylistState();
                    if (dirty) {
                        applyStylistChange(!notify);
                    }
                }
            }

            @Override
            protected boolean isLocked() {
                return VenusHelper.getInstance().isReady();
            }
        };
        // Starts at the default intensity, so the bar shows 100 minus that value.
        applyIntensity(defaultIntensity);
    }

    private void setupTabs() {
        // The flipper child index follows the tab position, and getTabs lists the pattern tab
        // first and the color tab second.
        categoryFlipper = findView(R.id.categoryFlipper);
        templateButtonHolder = new TemplateButtonHolder();
        colorTab = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(View tabView, int position, boolean initiatedFromUserClick) {
                // Switching to colors scrolls to the selected palette, switches the SKU unit to
                // its custom brand and refreshes the template button.
                categoryFlipper.setDisplayedChild(position);
                if (colorGridView != null) {
                    RecyclerViewScrollUtils.scrollToPosition(colorGridView, ((SelectableAdapter) colorGridView.getAdapter()).getFirstSelectedPosition());
                }

                skuUnit2.setCustomBrand();
                templateButtonHolder.refresh();
            }
        };
        patternTab = new FeatureTabUnit.PatternTab() {
            @Override
            public void onTabSelected(View tabView, int position, boolean initiatedFromUserClick) {
                categoryFlipper.setDisplayedChild(position);
                if (patternGridView != null) {
                    RecyclerViewScrollUtils.scrollToPosition(patternGridView, ((SelectableAdapter) patternGridView.getAdapter()).getFirstSelectedPosition());
                }

                // The pattern tab puts the SKU unit back on its normal brand.
                skuUnit2.setNormalBrand();
            }

            @Override
            protected String cleanup() {
                return FeatureTabUnit.FeatureTab.STYLE.getName();
            }
        };
        findView(R.id.tabContainerView).setVisibility(View.VISIBLE);
        featureTabUnit = new FeatureTabUnit(getView()) {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs() {
                return Arrays.asList(patternTab, colorTab);
            }
        };
        // Click listeners are bound only after featureTabUnit exists, since the tab callbacks use
        // categoryFlipper and the grids.
        featureTabUnit.bindClickListeners();
    }

    private void setupSkuUnit() {
        // seekBarUnit must already exist, since the builder attaches it at index 0.
        skuUnit2 = new SkuUnit2.Builder(this)
                .setOnSkuChangedListener((unit, metadata, notify) -> onSkuChanged(unit, metadata, notify))
                .withSeekBar(0, seekBarUnit)
                .withPerfectStyle()
                .build();
    }

    /**
     * Keeping the same pattern guid only refreshes the UI (UPDATE_UI); a different one rebuilds
     * the Stylist state (CHANGE_SKU). The second argument to loadPatterns is only used on the INIT
     * paths.
     */
    private void onSkuChanged(SkuUnit2 unit, SkuMetadata metadata, boolean selectionChanged) {
        showSkuPanel(unit);
        featureTabUnit.selectTab(patternTab);
        updateTabVisibility();
        PatternMenuInitType type = isSelectedSku(unit) ? PatternMenuInitType.UPDATE_UI : PatternMenuInitType.CHANGE_SKU;
        loadPatterns(type, !isSelectedSku(unit))
                .subscribe(RxSchedulers.subscriber());
    }

    /**
     * COLORED models hide both tabs and force the pattern tab; INVISIBLE keeps their layout space,
     * so the rest of the bar does not shift.
     */
    private void updateTabVisibility() {
        YMKPrimitiveData.WigModelMode mode = ((YMKPrimitiveData.PatternData) skuUnit2.getPattern().getData()).getWigModelMode();
        boolean isSculpt = mode == YMKPrimitiveData.WigModelMode.COLORED;
        featureTabUnit.getTabView(colorTab).setVisibility(isSculpt ? View.INVISIBLE : View.VISIBLE);
        featureTabUnit.getTabView(patternTab).setVisibility(isSculpt ? View.INVISIBLE : View.VISIBLE);
        if (isSculpt) {
            featureTabUnit.selectTab(patternTab);
        }
    }

    private boolean isSelectedSku(SkuUnit2 unit) {
        // Compares the last chosen pattern guid with the SKU unit's current pattern.
        return Preconditions2.equal(selectedSkuId, unit.getPattern().getGuid());
    }

    private static void beginSession() {
        YMKApplyBaseEvent.beginSession();
    }

    /**
     * The none item and pattern items get separate listeners chosen by view type ordinal.
     */
    private void bindPatternAdapter() {
        patternAdapter.setClickListener(WigPatternAdapter.ViewType.NONE.ordinal(), (SelectableAdapter.Trigger) this::onNoneItemClicked);
        patternAdapter.setClickListener(WigPatternAdapter.ViewType.PATTERN.ordinal(), (SelectableAdapter.Trigger) this::onPatternItemClicked);
    }

    private boolean onNoneItemClicked(SelectableAdapter.SelectableViewHolder vh) {
        // The none item clears the selection: resetSelectionForSku ends in changeMenu with
        // clearSelection set, which selects the empty pattern.
        patternAdapter.setSelectedPosition(vh.getPosition());
        beginSession();
        resetSelectionForSku().subscribe(RxSchedulers.subscriber());
        return true;
    }

    private boolean onPatternItemClicked(SelectableAdapter.SelectableViewHolder vh) {
        // The tapped position is selected first so that changeMenu reads it as the adapter's first
        // selected item.
        patternAdapter.setSelectedPosition(vh.getPosition());
        setStyleApplied(false);
        beginSession();
        changeMenu(PatternMenuInitType.CHANGE_SKU, false).subscribe(RxSchedulers.subscriber());
        return true;
    }

    /**
     * Rebuilt each time a new pattern adapter is bound.
     */
    private void setupMoreButton() {
        moreButtonController = new MoreButtonController(Preconditions2.checkNotNull(getView()), BeautyMode.WIG);
        moreButtonController.setClickListener(this::onMoreClicked);
    }

    /**
     * Cancels pending downloads and removes the touch barrier before leaving; returnedFromEdit
     * makes onResume reload the list.
     */
    private void onMoreClicked(View v) {
        patternAdapter.cancelDownloads();
        hideBarrier();
        returnedFromEdit = true;
        YMKHairStoreEvent.setSource(YMKHairStoreEvent.Source.FEATURE_ROOM);
        skuUnit.openDownloadPage(CategoryType.WIGS, getString(R.string.makeup_mode_hair));
    }

    /**
     * Every mode except APPLY_INPLACE_DOWNLOAD makes a new adapter; that mode keeps the current
     * one, so the position onItemDownloaded selected survives and changeMenu picks the downloaded
     * item.
     */
    private Completable loadPatterns(PatternMenuInitType initType, boolean reuseResult) {
        featureTabUnit.selectTab(patternTab);
        if (initType != PatternMenuInitType.APPLY_INPLACE_DOWNLOAD) {
            patternGridView = findView(R.id.patternGridView);
            patternAdapter = new WigPatternAdapter(this, patternGridView);
        }

        // Pattern items are built off the main thread and bound on it.
        return Single.fromCallable((Callable<List>) this::fetchPatternList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(items -> bindPatterns(initType, reuseResult, items));
    }

    /**
     * Runs on the io thread; perfect SKUs add catalog entries for the wig mode, other SKUs get a
     * copy of their own pattern list.
     */
    private List fetchPatternList() throws Exception {
        List items = skuUnit2.getPatterns();
        List options = skuUnit2.isPerfect()
                ? MakeupSkuHelper.withCatalogItems(getBeautyMode(), items)
                : new ArrayList(items);
        return patternAdapter.createPatternItems(options);
    }

    /**
     * Puts the items in the adapter, and for new adapters wires the grid, the More button and the
     * click listeners, then chooses the menu step by type. reuseResult only reaches
     * applyStyleOnInit on the INIT paths.
     */
    private CompletableSource bindPatterns(PatternMenuInitType initType, boolean reuseResult, List items) throws Exception {
        patternAdapter.replaceItems(items);
        if (initType != PatternMenuInitType.APPLY_INPLACE_DOWNLOAD) {
            // The touch gate is active only while the SKU panel is visible; it then shows a
            // barrier over the pattern grid and hides it on release.
            patternGridView.setAdapter(skuUnit.bindTouchGate(patternAdapter, new SkuUnit.TouchGate() {
                @Override
                public boolean isActive() {
                    return skuUnit2.isPanelVisible();
                }

                @Override
                public void addListener(BarrierView.BarrierTouchListener listener) {
                    showBarrier(patternGridView, listener);
                }

                @Override
                public void release() {
                    hideBarrier();
                }
            }));

            setupMoreButton();
            // The More button is shown only for non-SKU content.
            moreButtonController.setVisibility(skuUnit2.isNonSku() ? View.VISIBLE : View.GONE);

            bindPatternAdapter();
            skuUnit.bindAdapter(patternAdapter);
        }

        // An empty list completes at once, so changeMenu never runs without pattern items from
        // this path.
        if (patternAdapter.getListItemCount() == 0) {
            return Completable.complete();
        }

        switch (initType) {
            case INIT:
            case INIT_AND_USE_MAKEUP_SETTING:
                // INIT paths build the menu and then run the first full render, passing
                // reuseResult through.
                return startPatternMenu().doOnComplete(() -> applyStyleOnInit(reuseResult));
            case CHANGE_SKU:
            case APPLY_INPLACE_DOWNLOAD:
                // New or downloaded patterns mark the style as unapplied so the next pending apply
                // commits it again.
                setStyleApplied(false);
                return changeMenu(initType, false);
            case UPDATE_UI:
            case UNDO_REDO:
            default:
                return changeMenu(initType, false);
        }
    }

    private void applyStyleOnInit(boolean reuseResult) throws Exception {
        applyStyle(reuseResult);
    }

    /**
     * The pattern is the empty pattern when clearSelection is set, otherwise the adapter's
     * selection, otherwise skuUnit2's current pattern. UPDATE_UI and UNDO_REDO leave the Stylist
     * palette, colors and intensity as they are; every other type rebuilds them.
     */
    private Completable changeMenu(PatternMenuInitType initType, boolean clearSelection) {
        StatusManager.getInstance().setPanelIdle(false);
        SkuUnit2.Pattern2 item;
        if (clearSelection) {
            item = SkuUnit2.Pattern2.EMPTY;
            selectPattern(item.getGuid());
        } else if (patternAdapter.getFirstSelectedPosition() > -1) {
            WigPatternAdapter.WigPatternItem wp = (WigPatternAdapter.WigPatternItem) patternAdapter.getFirstSelectedItem();
            item = wp.getPattern();
        } else {
            item = skuUnit2.getPattern();
        }

        skuUnit2.setPattern(item);
        Stylist.getInstance().setPattern(item);
        updateTabVisibility();
        switch (initType) {
            case UPDATE_UI:
            case UNDO_REDO:
                break;
            case INIT:
            case INIT_AND_USE_MAKEUP_SETTING:
            case CHANGE_SKU:
            case APPLY_INPLACE_DOWNLOAD:
            default:
                initStylistForType(initType, item.getGuid());
                break;
        }

        // The path is set after initStylistForType so StatusManager sees the pattern the palette
        // load will use.
        StatusManager.getInstance().setPath(item.getGuid());
        return loadColorPalette(initType);
    }

    /**
     * Records the pattern guid and loads colors for the chosen palette. INIT paths keep skuUnit2's
     * palette; other types bypass the Stylist, keep the current preview bitmap as preview source
     * only when a template exists, reset the preview and resolve a palette again.
     */
    private void initStylistForType(PatternMenuInitType type, String path) {
        selectedSkuId = path;
        Stylist.getInstance().clearCache();
        SkuUnit2.Palette palette;
        switch (type) {
            case INIT:
            case INIT_AND_USE_MAKEUP_SETTING:
                palette = skuUnit2.getPalette();
                break;
            case CHANGE_SKU:
            case APPLY_INPLACE_DOWNLOAD:
            case UPDATE_UI:
            case UNDO_REDO:
            default:
                Stylist.getInstance().setBypassed(true);
                Stylist.getInstance().setPreviewSource(VenusHelper.getInstance().getTemplate() == null
                        ? null
                        : WigPreviewManager.getInstance().getPreviewBitmap());
                WigPreviewManager.getInstance().reset();
                VenusHelper.getInstance().clearCache();
                palette = skuUnit2.resolvePalette(true);
                break;
        }

        // An empty pattern guid also clears the wig preview.
        if (TextUtils.isEmpty(path)) {
            WigPreviewManager.getInstance().clear();
        }
        selectedPaletteId = palette.getGuid();
        List<YMKPrimitiveData.ColorData> list = PanelDataCenter.toColorList((YMKPrimitiveData.ColorDescriptor) palette.getData());
        Stylist.getInstance().setColors(list);
        // Intensity is taken back from the seek bar, so switching patterns keeps the user's
        // strength.
        applyIntensity(100 - seekBarUnit.getProgress());
    }

    /**
     * Returns false and changes nothing when the hangup filters fail; callers use the result to
     * decide whether to render.
     */
    private boolean syncStylistState() {
        if (!canUpdatePanel()) {
            return false;
        }

        StatusManager.getInstance().setPath(selectedSkuId);
        StatusManager.getInstance().setTag(selectedPaletteId);
        getEditSession().setWig(Stylist.getInstance().getSelectionState());
        return true;
    }

    /**
     * Renders the current wig state with a reset and cleared task on a copy of the session, with a
     * busy indicator; the first success shows the preview. A throw while building is logged and
     * not rethrown.
     */
    private void updatePreview() {
        Log.d("WigPanel", "updatePreview start");
        showSkuPanel(skuUnit2);
        try {
            BeautifierTaskInfo.Builder builder = buildTaskInfoBuilder().reset().clear();
            BeautifierTaskInfo info = builder.toInfo();
            Stylist.getInstance().clearCache();
            MakeupState state = new MakeupState(getEditSession());
            Stylist.StylistApply apply = new Stylist.StylistApply.ApplyBuilder(state, info).withState(Stylist.getInstance().getWigState()).withBusyIndicator(true).withBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId).build();
            FutureUtils.attach(applyStyle(apply), new DefaultFutureCallback() {
                @Override
                public void onSuccess(Object result) {
                    applyResult((BeautifierTaskInfo) result);
                }

                public void applyResult(BeautifierTaskInfo result) {
                    showPreviewOnce();
                }
            });
        } catch (Throwable t) {
            Log.wtf("WigPanel", "updatePreview", t);
        }
    }

    private void applyStylistChange(boolean canAdjust) {
        // tryEnable is called every time, even with canAdjust false; a render happens only when it
        // returns true and canAdjust is true.
        if (Stylist.getInstance().tryEnable(canAdjust) && canAdjust) {
            applyCurrentStyle();
        }
    }

    /**
     * Applies in two steps: first the session state with defaults and an emptied wig id, then,
     * once the UI is refreshed, the current wig state. The second step is skipped when
     * selectedPaletteId has no palette in PanelDataCenter.
     */
    private void refreshAndApply(boolean reuseResult) {
        Stylist stylist = Stylist.getInstance();
        WigPreviewManager.getInstance().reset();
        stylist.setRunning(false);

        BeautifierTaskInfo info = buildTaskInfoBuilder().withDefaults().toInfo();
        MakeupState state = new MakeupState(getEditSession());
        if (state.getWig() != null) {
            // Blanks the wig id on the state handed to this first apply.
            state.getWig().setWigId("");
        }
        Stylist.StylistApply apply = new Stylist.StylistApply.ApplyBuilder(state, info).withBusyIndicator(true).build();
        applyStyleAsync(apply, new DefaultFutureCallback() {
            @Override
            public void onSuccess(Object result) {
                applyResult((BeautifierTaskInfo) result);
            }

            public void applyResult(BeautifierTaskInfo info) {
                if (canUpdatePanel()) {
                    refreshAll();
                    getEditActivity().hideBusyIndicator();
                    applyStyleAndRefresh(reuseResult);
                }
            }

            private void applyStyleAndRefresh(boolean reuseResult) {
                YMKPrimitiveData.ColorDescriptor palette = PanelDataCenter.getPalette(selectedPaletteId);
                if (palette == YMKPrimitiveData.ColorDescriptor.EMPTY) {
                    return;
                }

                StatusManager.getInstance().setPanelIdle(false);
                BeautifierTaskInfo.Builder builder = buildTaskInfoBuilder();
                // reuseResult adds reset and clear to the second task.
                if (reuseResult) {
                    builder.reset().clear();
                }

                BeautifierTaskInfo info = builder.toInfo();
                Stylist.StylistApply apply = new Stylist.StylistApply.ApplyBuilder(new MakeupState(getEditSession()), info)
                        .withState(Stylist.getInstance().getWigState())
                        .withBusyIndicator(true)
                        .build();
                Log.d("WigPanel", "initWigButNoDisplay start");
                FutureUtils.attach(applyStyle(apply), new DefaultFutureCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        applyResult((BeautifierTaskInfo) result);
                    }

                    public void applyResult(BeautifierTaskInfo result) {
                        showPreviewOnce();
                    }
                });
            }

            @Override
            public void onFailure(Throwable ex) {
                // On failure only the busy indicator is hidden, and the second step does not run.
                getEditActivity().hideBusyIndicator();
            }
        });
    }

    private void showPreviewOnce() {
        if (firstPreview) {
            firstPreview = false;
            WigPreviewManager.getInstance().show();
        }
    }

    /**
     * Skipped while the hangup filters fail, so the chain completes without touching the palette
     * grid. Otherwise a new adapter replaces the old one each time, with item animations turned
     * off.
     */
    private Completable loadColorPalette(PatternMenuInitType initType) {
        if (!canUpdatePanel()) {
            return Completable.complete();
        }

        colorGridView = findView(R.id.colorGridView);
        colorGridView.setItemAnimator(null);
        paletteAdapter = new WigPaletteAdapter(getActivity());
        paletteAdapter.setClickListener(WigPaletteAdapter.ViewType.COLOR.ordinal(), (SelectableAdapter.Trigger) this::onColorItemClicked);
        colorGridView.setAdapter(paletteAdapter);
        return loadPaletteItemsAsync(initType);
    }

    private boolean onColorItemClicked(SelectableAdapter.SelectableViewHolder vh) {
        // This runs before the tapped color is selected, because it may switch to the first
        // non-colored pattern and reset the palette through initStylistForType.
        boolean shouldInit = updateFromPattern();
        paletteAdapter.setSelectedPosition(vh.getPosition());
        PaletteAdapter.ActivatedItem item = (PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem();
        beginSession();

        onPatternSelected();

        skuUnit2.setPalette(item.getPalette());
        Stylist.getInstance().setPalette(item.getPalette());
        // A preview render happens only when the pattern was switched and the session sync passed;
        // otherwise onPatternSelected has already applied the change.
        if (shouldInit && syncStylistState()) {
            updatePreview();
        }
        return true;
    }

    private boolean updateFromPattern() {
        // A selected "none" item keeps the current pattern.
        if (patternAdapter.hasSelection()
                && patternAdapter.getItemViewType(patternAdapter.getFirstSelectedPosition()) == WigPatternAdapter.ViewType.NONE.ordinal()) {
            return false;
        }
        // From here a non-none selection is replaced by the first non-colored pattern, and the
        // Stylist is rebuilt with a resolved palette as if the SKU had changed.
        StatusManager.getInstance().setPanelIdle(false);
        SkuUnit2.Pattern2 item = patternAdapter.getFirstNonColoredPattern();
        selectPattern(item.getGuid());
        skuUnit2.setPattern(item);
        Stylist.getInstance().setPattern(item);
        initStylistForType(PatternMenuInitType.UPDATE_UI, item.getGuid());
        StatusManager.getInstance().setPath(item.getGuid());
        return true;
    }

    /**
     * Called on the io thread by loadPaletteItemsAsync.
     */
    private List getPaletteItems() throws Exception {
        return skuUnit2.getPalettes();
    }

    private Completable loadPaletteItemsAsync(PatternMenuInitType initType) {
        return Single.fromCallable((Callable<List>) this::getPaletteItems)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(items -> bindPaletteItems(initType, items));
    }

    /**
     * UPDATE_UI selects and syncs; UNDO_REDO and INIT_AND_USE_MAKEUP_SETTING only select, and
     * restoreSession syncs the latter; CHANGE_SKU and APPLY_INPLACE_DOWNLOAD also render a
     * preview; INIT leaves the palette choice to restoreSession.
     */
    private CompletableSource bindPaletteItems(PatternMenuInitType type, List paletteItems) throws Exception {
        paletteAdapter.setPalettes(paletteItems);
        switch (type) {
            case UPDATE_UI:
                applyPaletteSelection(type);
                syncStylistState();
                break;
            case UNDO_REDO:
            case INIT_AND_USE_MAKEUP_SETTING:
                applyPaletteSelection(type);
                break;
            case CHANGE_SKU:
            case APPLY_INPLACE_DOWNLOAD:
                applyPaletteSelection(type);
                if (syncStylistState()) {
                    updatePreview();
                }
                break;
            case INIT:
            default:
                break;
        }
        return Completable.complete();
    }

    private void applyPaletteSelection(PatternMenuInitType initType) {
        // The pattern is selected again because the pattern adapter may have been rebuilt in the
        // same load.
        selectPattern(skuUnit2.getPattern().getGuid());
        SkuUnit2.Palette palette;
        // Modes that keep the current state reuse skuUnit2's palette; new patterns resolve one
        // again.
        if (initType == PatternMenuInitType.UPDATE_UI
                || initType == PatternMenuInitType.UNDO_REDO
                || initType == PatternMenuInitType.INIT_AND_USE_MAKEUP_SETTING) {
            palette = skuUnit2.getPalette();
        } else {
            palette = skuUnit2.resolvePalette(true);
        }

        selectPalette(palette.getGuid());
        applyPalette(skuUnit2.getPalette());
    }

    /**
     * Applies the palette now selected in the color grid, refreshes the template button and
     * renders at once when the session sync passes.
     */
    private void onPatternSelected() {
        setStyleApplied(false);
        StatusManager.getInstance().setPanelIdle(false);
        PaletteAdapter.ActivatedItem item = (PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem();
        applyPalette(item.getPalette());

        templateButtonHolder.refresh();
        if (syncStylistState()) {
            applyStylistChange(true);
        }
    }

    /**
     * Keeps selectedPaletteId, skuUnit2, the Stylist palette and its color list in step, then
     * applies the seek bar intensity again so the new colors keep the current strength.
     */
    private void applyPalette(SkuUnit2.Palette palette) {
        selectedPaletteId = palette.getGuid();
        skuUnit2.setPalette(palette);
        Stylist.getInstance().setPalette(palette);
        List<YMKPrimitiveData.ColorData> list = PanelDataCenter.toColorList((YMKPrimitiveData.ColorDescriptor) palette.getData());
        Stylist.getInstance().setColors(list);
        applyIntensity(100 - seekBarUnit.getProgress());
    }

    // The seek bar shows the inverse of the applied intensity.
    private void applyIntensity(int intensity) {
        // Stylist takes one intensity per color entry group; here it always gets one value. For
        // example intensity 70 puts the bar at 30.
        List<Integer> intensities = new ArrayList<>();
        intensities.add(intensity);
        Stylist.getInstance().setIntensities(intensities);
        seekBarUnit.setProgress(100 - intensity);
    }

    private void selectPalette(String palettePath) {
        // When the exact guid is missing but palettes exist, this matches skuUnit2's current
        // palette among the adapter's palettes; with an empty list the position stays -1.
        int position = paletteAdapter.indexOfPalette(palettePath);
        if (position == -1 && paletteAdapter.getListItemCount() > 0) {
            List<SkuUnit2.Palette> items = new LinkedList<>();
            for (int i = 0; i < paletteAdapter.getListItemCount(); i++) {
                PaletteAdapter.ActivatedItem item = (PaletteAdapter.ActivatedItem) paletteAdapter.getItem(i);
                items.add(item.getPalette());
            }
            position = SkuUnit2.indexOfPalette(items, skuUnit2.getPalette());
        }

        paletteAdapter.setSelectedPosition(position);
        RecyclerViewScrollUtils.scrollToPosition(colorGridView, position);
    }

    private void selectPattern(String patternPath) {
        // An unknown guid selects position 0 and sets skuUnit2's pattern to the empty pattern.
        int position = patternAdapter.indexOfId(patternPath);
        if (position <= -1) {
            position = 0;
            skuUnit2.setPattern(SkuUnit2.Pattern2.EMPTY);
        }

        patternAdapter.setSelectedPosition(position);
        RecyclerViewScrollUtils.scrollToPosition(patternGridView, position);
    }

    /**
     * Returns whether skuUnit2's pattern is in the list; when it is not, the first list item's
     * pattern is set on skuUnit2 as a side effect.
     */
    private boolean hasValidPattern() {
        SkuUnit2.Pattern2 item = skuUnit2.getPattern();
        int index = patternAdapter.indexOfId(item.getGuid());
        if (index < 0) {
            index = 0;
            WigPatternAdapter.WigPatternItem wigPatternItem = (WigPatternAdapter.WigPatternItem) patternAdapter.getItem(index);
            skuUnit2.setPattern(wigPatternItem.getPattern());
            return false;
        } else {
            return true;
        }
    }

    /**
     * Releases editing, turns the overlay off, restores the default intensity and rebuilds the
     * menu on the empty pattern.
     */
    private Completable resetSelectionForSku() {
        releaseEditing();
        Stylist.getInstance().setOverlayEnabled(false);
        applyIntensity(defaultIntensity);
        setStyleApplied(false);
        return changeMenu(PatternMenuInitType.CHANGE_SKU, true);
    }

    private void releaseEditing() {
        // Releases VenusHelper, clears the Stylist face index and dispatches the current view
        // buffer.
        VenusHelper.getInstance().release();
        Stylist.getInstance().setFaceIndex(false, 0);
        StatusManager.getInstance().dispatchBuffer(ImageLoader.BufferName.curView);
    }

    @Override
    public void onWigWarp(StatusManager.WigWarpState state) {
        // When a warp ends, the face index becomes the wig state index plus one, so index 0
        // becomes 1.
        if (state == StatusManager.WigWarpState.END) {
            int newIndex = Stylist.getInstance().getWigState().getIndex() + 1;
            Stylist.getInstance().setFaceIndex(true, newIndex);
        }
    }

    private void applyPatternId(String path) {
        // An empty pattern id leaves the session wig untouched; otherwise it is written and the
        // session is pushed to the data edit center.
        if (path.isEmpty()) {
            return;
        }

        getEditSession().getWig().setPatternId(path);
        KernelAccess.statusManager.setDataEditCenter(getEditSession());
    }

    /**
     * Returns -2 when the image state cannot be read, and that value still reaches Stylist.bind
     * and each task builder.
     */
    private int getFaceIndex() {
        try {
            return KernelAccess.getCurrentImageState().selectedIndex;
        } catch (Throwable t) {
            Log.e("WigPanel", "faceIndex exception", t);
        }

        return -2;
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> applyPendingTask() {
        // The first call after a change commits: it syncs, commits pending Stylist work, stores
        // the pattern id, marks the panel idle and applies asynchronously. The future is completed
        // in cleanup with the info built here and not with the render result; onFailure does
        // nothing.
        if (!isStyleApplied()) {
            setStyleApplied(true);
            syncStylistState();
            Stylist.getInstance().commitPending();
            applyPatternId(Stylist.getInstance().getSelectionState().getPatternId());
            Stylist.getInstance().setRunning(true);
            StatusManager.getInstance().setPanelIdle(true);

            BeautifierTaskInfo info = buildTaskInfoBuilder().reset().withDefaults().toInfo();
            Stylist.StylistApply apply = new Stylist.StylistApply.ApplyBuilder(new MakeupState(getEditSession()), info).build();
            SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
            applyStyleAsync(apply, new DefaultFutureCallback() {
                @Override
                public void onSuccess(Object result) {
                    applyResult((BeautifierTaskInfo) result);
                }

                public void applyResult(BeautifierTaskInfo info) {
                    applyTaskResult(info);
                }

                @Override
                public void cleanup() {
                    WigPanel.super.applyPendingTask();
                    future.set(info);
                }

                @Override
                public void onFailure(Throwable ex) {
                }
            });
            return future;
        }

        // When the style is already applied, only the Stylist reset and the base apply run.
        resetStylist();
        return super.applyPendingTask();
    }

    private void applyCurrentStyle() {
        // Runs the current style with a reset task on the current face.
        Stylist.getInstance().runTask(buildTaskInfoBuilder().reset().toInfo());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a return from the download page reloads the pattern list, and only once.
        if (returnedFromEdit) {
            loadPatterns(PatternMenuInitType.UPDATE_UI, false).subscribe(RxSchedulers.subscriber());
        }

        returnedFromEdit = false;
    }

    @Override
    protected Completable prepareTemplate(MakeupTemplate template) {
        // The boolean from applySkuPanel says whether the panel restores from the session.
        return applySkuPanel(skuUnit2)
                .flatMapCompletable(b -> onRestoreFlag(b));
    }

    /**
     * The pattern load starts here but is not part of the returned chain, so template preparation
     * completes before the lists are bound.
     */
    private CompletableSource onRestoreFlag(Boolean b) throws Exception {
        restoreFromSession = b;
        // A session restore starts unapplied so the next pending apply commits it; otherwise it
        // starts applied.
        setStyleApplied(!restoreFromSession);
        loadPatterns(PatternMenuInitType.INIT, restoreFromSession)
                .doOnComplete(() -> refreshPatternView())
                .subscribe(RxSchedulers.subscriber());
        return Completable.complete();
    }

    private void refreshPatternView() throws Exception {
        featureTabUnit.selectTab(patternTab);
        updateTabVisibility();
        showSkuPanel(skuUnit2);
    }

    @Override
    protected void onSessionReady() {
        // Detaches the touch and delete listeners, clears the wig view and unhooks it from the
        // preview manager before the base class finishes the session.
        WigView wigView = findView(R.id.wigView);
        wigView.setOnTouchListener(null);
        wigView.setOnDeleteClickListener(null);
        wigView.clearState();
        WigPreviewManager.getInstance().attachView(null);
        StatusManager.getInstance().setPanelIdle(true);
        WigPreviewManager.getInstance().reset();
        super.onSessionReady();
    }

    /**
     * Commits and applies every time; reset is added only when the style was not yet applied, and
     * styleApplied is then set true. The returned future gets the built info in cleanup.
     */
    public ListenableFuture<BeautifierTaskInfo> applyForOverlay() {
        SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
        syncStylistState();
        Stylist.getInstance().commitPending();
        applyPatternId(Stylist.getInstance().getSelectionState().getPatternId());
        Stylist.getInstance().setRunning(true);
        BeautifierTaskInfo.Builder builder = buildTaskInfoBuilder().withDefaults();
        if (!styleApplied) {
            builder.reset();
        }

        styleApplied = true;
        BeautifierTaskInfo info = builder.toInfo();
        Stylist.StylistApply apply = new Stylist.StylistApply.ApplyBuilder(new MakeupState(getEditSession()), info).build();
        WigPreviewManager.getInstance().reset();
        Log.d("WigPanel", "applyStyleForOverlayPanel start", new NotAnError("triggers applyAndSaveSession"));
        applyStyleAsync(apply, new DefaultFutureCallback() {
            @Override
            public void onSuccess(Object result) {
                applyResult((BeautifierTaskInfo) result);
            }

            public void applyResult(BeautifierTaskInfo info) {
                applyTaskResult(info);
            }

            @Override
            public void cleanup() {
                future.set(info);
            }

            @Override
            public void onFailure(Throwable ex) {
            }
        });
        return future;
    }

    /**
     * Starts refreshAndApply without waiting and returns an already completed future with a fresh
     * task for the current face.
     */
    public ListenableFuture<BeautifierTaskInfo> getCurrentTaskInfo() {
        refreshAndApply(false);
        return Futures.immediateFuture(buildTaskInfoBuilder().toInfo());
    }

    public ListenableFuture<BeautifierTaskInfo> applyFromEditor() {
        return applyForOverlay();
    }

    /**
     * Makes sure the session has a wig item, enabling an existing one or creating an empty one,
     * marks the panel idle unless the SKU is in edit mode, updates the preview and starts a
     * refresh.
     */
    private ListenableFuture<BeautifierTaskInfo> prepareAndGetInfo() {
        if (getEditSession().getWig() != null) {
            getEditSession().getWig().setEnabledFlag(true);
        } else {
            getEditSession().setWig(createWigItem(skuUnit2.getSkuMetadata()));
        }

        if (!getEditSession().getWig().getSkuMetadata().isEditMode()) {
            StatusManager.getInstance().setPanelIdle(true);
        }

        WigPreviewManager.getInstance().update();
        return getCurrentTaskInfo();
    }

    /**
     * Builds an empty wig item: blank ids, no colors, zero strength, a new model info and both
     * flags false.
     */
    private static MakeupState.WigItem createWigItem(SkuMetadata metadata) {
        List<YMKPrimitiveData.ColorData> list = Collections.emptyList();
        WigModelInfo modelInfo = new WigModelInfo();
        return new MakeupState.WigItem(metadata, "", "", list, 0.0F, "", modelInfo, false, false);
    }

    public ListenableFuture<BeautifierTaskInfo> applyAndClose() {
        // finishApply runs on whatever thread completes the overlay future, because of the direct
        // executor.
        return Futures.transform(applyForOverlay(), this::finishApply, MoreExecutors.directExecutor());
    }

    private BeautifierTaskInfo finishApply(BeautifierTaskInfo result) {
        StatusManager.getInstance().setPanelIdle(true);
        WigPreviewManager.getInstance().reset();
        return result;
    }

    @Override
    public boolean isReadyForResult() {
        // Ready only while the hangup filters pass and the SKU unit is not locked.
        return canUpdatePanel() && !skuUnit2.isLocked();
    }

    @SuppressLint("CheckResult")
    @Override
    public void onItemDownloaded(int position) {
        // The downloaded position is selected before the in-place reload so changeMenu applies
        // that pattern; the grid scrolls to it after the chain completes.
        patternAdapter.setSelectedPosition(position);
        loadPatterns(PatternMenuInitType.APPLY_INPLACE_DOWNLOAD, false)
                .subscribe(RxSchedulers.subscriber(() -> scrollPatternTo(position)));
    }

    private void scrollPatternTo(int position) throws Exception {
        patternGridView.scrollToPosition(position);
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuPanelHelper;
    }

    @Override
    public void onMenuVisibilityChange(SkuUnit2 unit, int state) {
        super.onMenuVisibilityChange(unit, state);
        // Any change in menu visibility hides the manual edit button and clears the wig preview.
        ViewChain.withView(getView(), R.id.editingManualButton)
                .setVisibility(View.GONE);
        WigPreviewManager.getInstance().clear();
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        // Events that do not change state are ignored. The vendor is read before the session is
        // applied, so a SKU switch can be told apart from an undo or redo within the same SKU; an
        // error from applySession continues as true.
        super.onImageStateChanged(event);
        final SessionState state = event.getSessionState();
        if (!event.isStateChanged()) {
            return;
        }

        final String previousSku = skuUnit2.getSkuMetadata().getDisplayVendor();
        addDisposable(skuUnit2.applySession(state)
                .onErrorReturnItem(true)
                .flatMapCompletable(b -> applySessionState(state, previousSku, b))
                .subscribe(this::refreshAll, LogErrorConsumer.INSTANCE));
    }

    /**
     * The boolean argument is not read. The Stylist is bound again and prepareAndGetInfo is called
     * for its side effects. With a wig, pattern and palette present, a same-vendor state only
     * reselects, and a new vendor reloads patterns and then palettes. Otherwise everything goes
     * back to the empty choice at default intensity, and the palette list is reloaded with no
     * selection.
     */
    private CompletableSource applySessionState(SessionState state, String previousSku, Boolean ignored) throws Exception {
        String currentSku = skuUnit2.getSkuMetadata().getDisplayVendor();
        Stylist.getInstance().bind(getEditSession(), getFaceIndex());
        prepareAndGetInfo();
        if (state.getEditData() != null && state.getEditData().getWig() != null && skuUnit2.getPattern() != SkuUnit2.Pattern2.EMPTY && skuUnit2.getPalette() != SkuUnit2.Palette.EMPTY) {
            syncIntensityFromState();
            SkuUnit2.Pattern2 item = skuUnit2.getPattern();
            selectedSkuId = item.getGuid();
            selectedPaletteId = skuUnit2.getPalette().getGuid();
            Stylist.getInstance().setPattern(item);
            updateSkuVisibility();

            Completable task = Completable.complete();
            if (currentSku.equals(previousSku)) {
                selectPattern(item.getGuid());
                // An empty pattern guid clears the palette selection instead of loading palettes.
                if (TextUtils.isEmpty(item.getGuid())) {
                    paletteAdapter.clearSelection();
                } else {
                    task = loadPaletteItemsAsync(PatternMenuInitType.UNDO_REDO);
                }
            } else {
                patternAdapter.clearSelection();
                task = loadPatterns(PatternMenuInitType.UPDATE_UI, false)
                        .andThen(loadPaletteItemsAsync(PatternMenuInitType.UNDO_REDO));
            }
            return task;
        } else {
            selectPattern(SkuUnit2.Pattern2.EMPTY.getGuid());
            selectPalette(SkuUnit2.Palette.EMPTY.getGuid());
            selectedSkuId = SkuUnit2.Pattern2.EMPTY.getGuid();
            selectedPaletteId = SkuUnit2.Palette.EMPTY.getGuid();
            updateSkuVisibility();
            Stylist.getInstance().setPattern(SkuUnit2.Pattern2.EMPTY);
            applyIntensity(defaultIntensity);

            restoreLooks()
                    .subscribe(RxSchedulers.subscriber(() -> refreshAll()));
            return Completable.complete();
        }
    }

    /**
     * Fetches palettes for the current selection on the io thread and binds them on the main
     * thread with nothing selected.
     */
    private Completable restoreLooks() {
        return Single.fromCallable((Callable<List>) this::fetchRestoreList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(items -> applyRestoredList(items));
    }

    private List fetchRestoreList() throws Exception {
        return patternAdapter.getPalettesForSelection(skuUnit2);
    }

    private CompletableSource applyRestoredList(List items) throws Exception {
        paletteAdapter.setPalettes(items);
        paletteAdapter.clearSelection();
        return Completable.complete();
    }

    private void updateSkuVisibility() {
        // The seek bar is INVISIBLE rather than GONE while nothing valid is chosen, so the layout
        // does not move.
        if (isPanelReady()) {
            seekBarUnit.setVisibility(View.VISIBLE);
        } else {
            seekBarUnit.setVisibility(View.INVISIBLE);
        }
    }

    private boolean isPanelReady() {
        // Needs both guids non-empty and both known to PanelDataCenter.
        return !TextUtils.isEmpty(selectedSkuId)
                && !TextUtils.isEmpty(selectedPaletteId)
                && PanelDataCenter.isPatternAvailable(selectedSkuId)
                && PanelDataCenter.isPaletteAvailable(selectedPaletteId);
    }

    private void refreshAll() {
        updateTabVisibility();
        showSkuPanel(skuUnit2);
        templateButtonHolder.refresh();
    }

    private void syncIntensityFromState() {
        if (getEditSession().getWig() != null) {
            // The bar is the inverse of strength: strength 70.0 gives progress 30.
            float intensity = 100.0f - getEditSession().getWig().getStrength();
            seekBarUnit.setProgress((int) intensity);
        }
    }

    private void setStyleApplied(boolean applied) {
        styleApplied = applied;
    }

    private boolean isStyleApplied() {
        return styleApplied;
    }

    private BeautifierTaskInfo.Builder buildTaskInfoBuilder() {
        // Every task built here targets the current face index, or -2 when it cannot be read.
        return BeautifierTaskInfo.builder()
                .faceIndex(getFaceIndex())
                .copy();
    }

    /**
     * Shows the thumbnail and name of the current pattern on the template button; an empty pattern
     * falls back to the first non-colored pattern, and nothing happens before the pattern adapter
     * exists.
     */
    private final class TemplateButtonHolder {
        private final AssetImageLoader loader;
        private final ImageView thumbnail;
        private final TextView nameView;

        TemplateButtonHolder() {
            loader = AssetImageLoader.getManager(Preconditions2.checkNotNull(getActivity()));
            View button = findView(R.id.toolView);
            thumbnail = button.findViewById(R.id.panel_beautify_template_button_image);
            nameView = button.findViewById(R.id.panel_beautify_template_item_name);
        }

        final void refresh() {
            YMKPrimitiveData.PatternData patternData = (YMKPrimitiveData.PatternData) skuUnit2.getPattern().getData();
            if (patternData == YMKPrimitiveData.PatternData.EMPTY) {
                if (patternAdapter == null) {
                    return;
                }

                patternData = (YMKPrimitiveData.PatternData) patternAdapter.getFirstNonColoredPattern().getData();
            }

            String path = patternData.getThumbnailPath();
            CharSequence name = getDisplayName(patternData);
            loader.displayImage(path, thumbnail);
            bindName(nameView, name);
        }

        private CharSequence getDisplayName(YMKPrimitiveData.PatternData patternData) {
            try {
                // Custom patterns take the catalog title for the wig mode and others their display
                // text; any exception, including a missing catalog entry caught by requireNonNull,
                // gives an empty name.
                return patternData.isCustom()
                        ? Objects.requireNonNull(MakeupSkuHelper.findCatalogEntry(patternData.getGuid(), getBeautyMode())).getTitle()
                        : patternData.getDisplayInfo().getText();
            } catch (Exception ex) {
                return "";
            }
        }

        private void bindName(TextView nameView, CharSequence name) {
            // An empty name hides the view with INVISIBLE, so the thumbnail keeps its place.
            nameView.setVisibility(!TextUtils.isEmpty(name) ? View.VISIBLE : View.INVISIBLE);
            nameView.setText(name);
        }
    }
}
