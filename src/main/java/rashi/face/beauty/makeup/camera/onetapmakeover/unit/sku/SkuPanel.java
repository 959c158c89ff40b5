/*
 * Runs the brand and shade picker that opens from a tool button over a makeup feature: a vendor
 * menu, a grid of one vendor's SKUs (the series), a mask and a close button. A SkuUnit2 controller
 * supplies the SKUs, vendors and current selection. Taps go through applySku to
 * controller.changeSku, and the panel then redraws the series, vendor selection and tool view from
 * the controller's new state. Subclasses for the live camera, one-brand consultation and the
 * editing room set the layouts, animations, vendor menu shape and analytics. Vendor taps and
 * vendor impressions are counted into shared maps that flushEvents sends and clears. setController
 * and setSeekBars have to run before setupPanel, because showing or hiding reaches both the
 * controller and the seek bars.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.PfCommon;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;

import com.pf.common.utility.ViewChain;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.BannerClickEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.BrandDownloadEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.BrandIconEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.BrandListEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomBrandIconEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomBrandIconEvent2;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomBrandListEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomBrandProductEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.HairCamBrandIconEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.HairCamBrandIconImpression;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.HairCamBrandListEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.HairCamBrandListImpression;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamBrandIconImpression;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamBrandListImpression;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.ProductEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.SkuBrandShowEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKFeatureRoomOperationEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.records.BannerContent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.AssetImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.EventPreferenceHolder;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photozoompage.imageworker.ImageWorker;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ExclusiveModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.VisibleItemTracker;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AccessibilityUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.CustomerLogoFetcher;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SkuDownloader;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.banner.BannerPreferences;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.model.MeetingInfo;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.BaseCameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraBasePanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.MultiBrandBasePanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.OneBrandBasePanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.WatermarkToolbar;

import w.IndicatorView;

/**
 * Subclasses call setController, then setupPanel, which binds clicks, builds the menus and series,
 * and ends with show or hide. The views found in the constructor may be null when the layout lacks
 * them, and most setters check for that.
 */
public abstract class SkuPanel {

    /**
     * A full-screen layer behind the panel. Tapping it commits the series selection and hides the
     * panel, the same as the close button.
     */
    private final View maskView;
    protected final View menuContainer;
    protected final View vendorMenuContainer;
    protected final RecyclerView vendorMenu;
    protected final IndicatorView vendorIndicator;
    protected final SkuToolView toolView;
    protected final View seriesContainer;
    protected final RecyclerView seriesGrid;
    private final View closeButtonContainer;

    /**
     * Assigned only by setController. Nearly every method dereferences it, so no panel method may
     * run before it is set.
     */
    protected SkuUnit2 controller;
    /**
     * Created in setupVendorMenu. Until then trackVisibleVendors and resetVisibleTracker do
     * nothing.
     */
    protected VisibleItemTracker menuUnit;

    /**
     * Static, so every panel instance in the process shares and increments one counter.
     * updateBrandVisibility reads it.
     */
    protected static int clickCount = 0;

    /**
     * The SKU guid last seen by refreshToolView or onHide. They compare it case-insensitively with
     * the controller's current SKU to log events only when the selection changed. Starting from ""
     * means the first refresh logs unless the guid is empty.
     */
    protected String selectedSkuId = "";
    protected final Map<Long, Integer> skuIdCounts = new HashMap<>();
    /**
     * Vendor name to tap count and vendor name to id string, filled by recordVendorSelection when
     * a vendor row is tapped.
     */
    protected final Map<String, Integer> vendorCounts = new HashMap<>();
    protected final Map<String, String> vendorStates = new HashMap<>();
    protected final Map<Long, Integer> longCounts = new HashMap<>();
    /**
     * Same shape as the vendor maps, but filled from vendor rows scrolled into view (impressions)
     * through recordBrandSelection. onSkuSelected reads these two maps, and flushEvents clears
     * them.
     */
    protected final Map<String, Integer> brandCounts = new HashMap<>();
    protected final Map<String, String> brandStates = new HashMap<>();

    /**
     * Set when a series tap or markBackPending will close the panel. onHide in the live and
     * consultation panels takes and clears it with getAndSet(false) and moves accessibility focus
     * to the back button.
     */
    protected AtomicBoolean backPending = new AtomicBoolean(false);
    /**
     * Blocks the "try more" hint in updateBrandVisibility. Each refreshToolView override that
     * calls setRestricted resets it to false.
     */
    protected boolean restricted;

    private SkuVisibilityController seekBarSync;
    /**
     * Passed to the layout's setVideoMode in getSkuResourceId before the series item layout id is
     * read.
     */
    private boolean useAltStyle;
    private int mode;

    private final Fragment fragment;
    private final View rootView;

    /**
     * The clickCount values at which the feature room shows its "try more" hint.
     */
    private static final Set<Integer> TRIGGER_CLICK_COUNTS = ImmutableSet.of(1, 5, 10);

    /**
     * fragment is assigned before SkuToolView is built because the tool view's constructor calls
     * getActivity, which reads the fragment.
     */
    SkuPanel(Fragment fragment, View rootView) {
        this.fragment = fragment;
        this.rootView = rootView;
        this.toolView = new SkuToolView(getActivity(), this.rootView);
        this.maskView = this.rootView.findViewById(R.id.skuMaskView);
        this.menuContainer = this.rootView.findViewById(R.id.sku_menu_container);
        this.vendorMenuContainer = this.rootView.findViewById(R.id.skuVendorMenuContainer);
        this.vendorMenu = (RecyclerView) this.rootView.findViewById(R.id.skuVendorMenu);
        this.vendorIndicator = (IndicatorView) this.rootView.findViewById(R.id.skuVendorMenuIndicatorView);
        this.seriesContainer = this.rootView.findViewById(R.id.skuSeriesContainer);
        this.seriesGrid = (RecyclerView) this.rootView.findViewById(R.id.skuSeriesGridView);
        this.closeButtonContainer = this.rootView.findViewById(R.id.skuCloseBtnContainer);

        if (this.maskView != null) {
            // The mask only catches taps, so screen readers skip it.
            this.maskView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        if (this.closeButtonContainer != null) {
            this.closeButtonContainer.setContentDescription(PfCommon.getContext().getString(R.string.content_desc_app_camera_hide_brand_selector));
        }
    }

    /**
     * Each subclass's setupPanel calls this first. Without it, the tool, mask and close button do
     * nothing.
     */
    protected void bindClicks() {
        this.toolView.setClickListener((v) -> {
            this.onToolClicked(v);
        });
        if (this.maskView != null) {
            this.maskView.setOnClickListener((v) -> {
                this.onMaskClicked(v);
            });
        }
        if (this.closeButtonContainer != null) {
            this.closeButtonContainer.setOnClickListener((v) -> {
                this.onCloseClicked(v);
            });
        }
    }

    /**
     * The selection is committed before hiding, so a series item the user highlighted is applied
     * even when the panel is dismissed without tapping it.
     */
    private void onMaskClicked(View v) {
        this.commitSeriesSelection();
        this.hide();
    }

    private void onCloseClicked(View v) {
        this.commitSeriesSelection();
        this.hide();
    }

    void setTouchListener(View.OnTouchListener listener) {
        this.toolView.setTouchListener(listener);
    }

    /**
     * Fragment.getActivity returns null while the fragment is detached, and callers such as
     * SkuToolView's constructor pass the result on unchecked.
     */
    final Activity getActivity() {
        return this.fragment.getActivity();
    }

    final void startActivity(Intent intent) {
        this.fragment.startActivity(intent);
    }

    /**
     * The controller learns about this panel before the click counter moves. FeatureRoomSkuPanel's
     * override skips the count for eyelash sub types.
     */
    void setController(SkuUnit2 controller) {
        this.controller = controller;
        controller.attachPanel(this);
        incrementClickCount();
    }

    /**
     * The show animation is started but not awaited: onShow and the controller's onPanelShown run
     * right away, while the panel is still sliding in.
     */
    public void show() {
        AnimatorSet set = this.createShowAnimator();
        if (set != null) {
            set.start();
        }

        this.onShow();
        this.controller.onPanelShown();
    }

    /**
     * Unlike show, onHide waits for the hide animation to end. The controller's onPanelHidden
     * still runs at once, so with an animation it is told before onHide runs; without one, onHide
     * runs first.
     */
    public void hide() {
        AnimatorSet set = this.createHideAnimator();
        if (set != null) {
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    SkuPanel.this.onHide();
                }
            });
            set.start();
        } else {
            this.onHide();
        }

        this.controller.onPanelHidden();
    }

    /**
     * Sets every panel part to one visibility. ConsultationSkuPanel overrides it to touch only the
     * series.
     */
    protected void applyVisibility(int visibility) {
        this.setVendorMenuVisibility(visibility);
        this.setSeriesVisibility(visibility);
        this.setCloseButtonVisibility(visibility);
        // In accessibility mode the mask stays GONE whatever visibility is requested, so it
        // never covers the screen.
        int maskVisibility = ConsultationModeUnit.hasLuxuryPage() ? View.GONE : visibility;
        this.setMaskVisibility(maskVisibility);
    }

    protected final SkuToolView getToolView() {
        return this.toolView;
    }

    /**
     * Binds the brand page chosen by getBrandUi, the vendor image and brand name. The
     * colorful-thumbs flag of the selected SKU decides whether the thumbnail or the plain tool
     * image holds the picture. It then starts the shimmer pulse.
     */
    void refreshToolView() {
        this.toolView.bindBrand(this.getBrandUi(), this.controller.getBrandImageUrl(), this.controller.getBrandName(), SkuUnit2.isColorfulThumbs(this.controller.getSelectedSku()));
        this.toolView.startShimmer();
    }

    /**
     * Does nothing outside exclusive mode. It hides or disables only: nothing here makes the views
     * visible or clickable again when the vendor count grows.
     */
    void refreshExclusiveState() {
        if (!ExclusiveModeUnit.isActive()) {
            return;
        }
        // "SKU_SET_SKU_ID" marks the two-color set. In exclusive mode the whole tool button is
        // removed for it.
        if ("SKU_SET_SKU_ID".equals(this.controller.getSelectedSku().getSkuGuid())) {
            this.toolView.setFlipperVisibility(View.GONE);
            return;
        }
        // With zero or one vendor there is nothing to switch to, so the brand indicator, hint and
        // vendor count are hidden and the button stops taking clicks.
        if (this.getVendorCount() <= 1) {
            this.toolView.setBrandIndicatorVisibility(View.INVISIBLE);
            this.toolView.setTryMoreVisibility(View.INVISIBLE);
            this.toolView.setBrandNumberVisibility(View.INVISIBLE);
            this.toolView.setClickableState(false);
        }
    }

    void updateSelectedSkuId() {
        this.selectedSkuId = this.controller.getSelectedSku().getSkuGuid();
    }

    // Applies the series item the user left selected when the panel is dismissed.
    private void commitSeriesSelection() {
        if (this.seriesGrid != null) {
            // A grid without an adapter means showSeries never ran. This is logged with a stack
            // trace, and nothing is applied.
            if (this.seriesGrid.getAdapter() == null) {
                Log.e("SkuPanel", "Series Adapter shouldn't be null", new Throwable());
                return;
            }
            SkuSeriesAdapter adapter = (SkuSeriesAdapter) this.seriesGrid.getAdapter();
            // Applies the highlighted item only when its guid differs from the controller's SKU.
            // selectSku rebuilds the series, the vendor row and the tool view.
            if (adapter.getSelectedCount() > 0) {
                SkuMetadata selected = ((SkuItem) adapter.getFirstSelectedItem()).skuMetadata;
                if (!this.controller.getSelectedSku().getSkuGuid().equals(selected.getSkuGuid())) {
                    this.selectSku(((SkuItem) adapter.getFirstSelectedItem()).skuMetadata);
                }
            }
        }
    }

    /**
     * Nothing changes when the fragment's hang-up filter fails, and the controller is then not
     * told either.
     */
    final void setVendorMenuVisibility(int visibility) {
        if (this.vendorMenuContainer != null) {
            if (HangupFilters.forFragment(this.fragment).pass()) {
                this.vendorMenuContainer.setVisibility(visibility);
                // Opening the menu records the vendors now on screen as impressions and hides the
                // seek bars under it. Closing resets the tracker, so the next opening counts its
                // rows again, and lets updateSeekBar decide whether the bars return.
                if (visibility == View.VISIBLE) {
                    this.trackVisibleVendors();
                    this.seekBarSync.setVisible(false);
                } else {
                    this.resetVisibleTracker();
                    this.updateSeekBar();
                }

                this.controller.onVendorMenuVisibilityChanged(visibility);
            }
        }
    }

    /**
     * Gated by the same fragment filter as the vendor menu. The controller hears about the change
     * only when it was applied.
     */
    final void setSeriesVisibility(int visibility) {
        if (this.seriesContainer != null) {
            if (HangupFilters.forFragment(this.fragment).pass()) {
                this.seriesContainer.setVisibility(visibility);
                this.controller.onSeriesVisibilityChanged(visibility);
            }
        }
    }

    public final void setCloseButtonVisibility(int visibility) {
        if (this.closeButtonContainer != null) {
            this.closeButtonContainer.setVisibility(visibility);
        }
    }

    /**
     * Used to stop dismissing the panel, for example while the controller is locked in
     * LiveCameraSkuPanel.onShow.
     */
    public final void setButtonsEnabled(boolean enabled) {
        if (this.closeButtonContainer != null) {
            this.closeButtonContainer.setEnabled(enabled);
        }
        if (this.maskView != null) {
            this.maskView.setEnabled(enabled);
        }
    }

    public final void setMaskVisibility(int visibility) {
        if (this.maskView != null) {
            this.maskView.setVisibility(visibility);
        }
    }

    /**
     * Needs showSeries to have set the adapter, since it casts and dereferences it. The grid is
     * redrawn only when clearing actually removed a selection.
     */
    protected final void refreshSeries() {
        if (this.seriesGrid != null) {
            SkuSeriesAdapter adapter = (SkuSeriesAdapter) this.seriesGrid.getAdapter();
            if (adapter.clearSelection()) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Highlights the item for the given SKU without applying it. The grid is redrawn only when
     * selectSingle reports a change.
     */
    final void selectSeriesItem(SkuMetadata sku) {
        if (this.seriesGrid != null && this.seriesGrid.getAdapter() != null) {
            SkuSeriesAdapter adapter = (SkuSeriesAdapter) this.seriesGrid.getAdapter();
            if (adapter.selectSingle(adapter.indexOf(sku))) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the controller's SKUs and selection again, as applySku does after a change: the series,
     * the vendor, the tool view and the exclusive state.
     */
    void refreshPanel() {
        // The series is rebuilt first from the controller's SKU. The vendor row and tool view then
        // read the same selection.
        this.showSeries(this.controller.getSelectedSku());
        this.refreshVendorSelection();
        this.refreshToolView();
        this.refreshExclusiveState();
    }

    /**
     * Matches the vendor row by the selected SKU's display vendor name. The adapter has to exist,
     * so setupVendorMenu must have run.
     */
    void refreshVendorSelection() {
        if (this.vendorMenu != null) {
            SkuVendorAdapter adapter = (SkuVendorAdapter) this.vendorMenu.getAdapter();
            adapter.selectSingle(adapter.indexOfVendor(this.controller.getSelectedSku().getDisplayVendor()));
        }
    }

    /**
     * Only the first two bars are used: one or zero arguments throw
     * ArrayIndexOutOfBoundsException, and further ones are ignored.
     */
    void setSeekBars(SeekBarUnit... seekBars) {
        this.seekBarSync = new SkuVisibilityController(seekBars[0], seekBars[1]);
    }

    /**
     * The tool's brand page: the custom one for a custom brand, "more" while no SKU is selected,
     * else the brand's own (the app's own SKU named as its brand, "Perfect Style").
     */
    final BrandUI getBrandUi() {
        if (this.controller.isCustomized()) {
            return BrandUI.CUSTOM;
        }
        // Example: a default SKU that is not the controller's "perfect" one gives MORE. The
        // perfect one, or any chosen brand SKU, gives NORMAL.
        return this.controller.isDefaultSku() && !this.controller.isPerfect() ? BrandUI.MORE : BrandUI.NORMAL;
    }

    void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    /**
     * The live camera's display rotation (0 to 3) the owner panel turned to. The owner turns the
     * tool view itself, so the panel only keeps it.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Called from setController. Because the counter is static, several panels created in a row
     * each add one.
     */
    protected void incrementClickCount() {
        ++clickCount;
    }

    /**
     * Counts a tapped vendor by name and records its id state, both for the next flush.
     */
    protected void recordVendorSelection(SkuStyle vendor) {
        incrementCount(this.vendorCounts, vendor);
        updateState(this.vendorStates, vendor);
    }

    /**
     * Counts a vendor row that came into view, for the impression log flushed by flushEvents.
     */
    private void recordBrandSelection(SkuStyle vendor) {
        incrementCount(this.brandCounts, vendor);
        updateState(this.brandStates, vendor);
    }

    /**
     * Vendors with an empty name are not counted. Example: tapping vendor "A" twice and "B" once
     * leaves {A=2, B=1}.
     */
    private static void incrementCount(Map<String, Integer> result, SkuStyle vendor) {
        if (!vendor.getName().isEmpty()) {
            Integer previous = result.get(vendor.getName());
            if (previous != null) {
                result.put(vendor.getName(), previous + 1);
            } else {
                result.put(vendor.getName(), 1);
            }
        }
    }

    // A non-default vendor that shares the default vendor's id is reported as -2.
    private static void updateState(Map<String, String> stateList, SkuStyle vendor) {
        // Empty names are skipped, and a later call for the same name overwrites the earlier
        // state. Example: a vendor named "A" carrying DEFAULT's id stores "-2", while a vendor
        // with id 42 stores "42".
        if (!vendor.getName().isEmpty()) {
            if (!SkuStyle.DEFAULT.getName().equals(vendor.getName()) && vendor.getId() == SkuStyle.DEFAULT.getId()) {
                stateList.put(vendor.getName(), String.valueOf(-2L));
            } else {
                stateList.put(vendor.getName(), String.valueOf(vendor.getId()));
            }
        }
    }

    /**
     * Each position the tracker reports as newly visible is looked up in the vendor adapter, and
     * its vendor is counted once. Scrolling back and forth counts only rows that the tracker
     * treats as new again.
     */
    private void trackVisibleVendors() {
        if (this.menuUnit == null) {
            return;
        }
        for (Integer index : this.menuUnit.getNewlyVisiblePositions()) {
            this.recordBrandSelection(((SkuVendorAdapter) this.vendorMenu.getAdapter()).getItem(index.intValue()).getVendor());
        }
    }

    private void resetVisibleTracker() {
        if (this.menuUnit != null) {
            this.menuUnit.reset();
        }
    }

    /**
     * Two modes are split by sub type for analytics. Eyelashes with the EYELASHES sub type report
     * FakeEyelashes, and face contour with HIGHLIGHT reports FaceHighlight. Every other case uses
     * the beauty mode's own feature.
     */
    protected YMKFeatures.EventFeature getEventFeature() {
        if (this.getBeautyMode() == BeautyMode.EYE_LASHES && this.controller.hasSubType(ItemSubType.EYELASHES)) {
            return YMKFeatures.EventFeature.FakeEyelashes;
        } else {
            return this.getBeautyMode() == BeautyMode.FACE_CONTOUR && this.controller.hasSubType(ItemSubType.HIGHLIGHT) ? YMKFeatures.EventFeature.FaceHighlight : this.getBeautyMode().getEventFeature();
        }
    }

    /** The SKU mode of the panel's feature and sub type. */
    final SkuBeautyMode.FeatureMode getFeatureMode() {
        ItemSubType subType = this.getItemSubType();
        // A null sub type is looked up as ItemSubType.NONE, so panels whose fragment supplies no
        // sub type still resolve a mode.
        return SkuTemplateUtils.getFeatureMode(this.getBeautyMode().getFeatureType().toString(), (subType != null ? subType : ItemSubType.NONE).getKey());
    }

    /**
     * Eye lash modes are identified by their sub mode id, everything else by the feature type
     * name. showSeries and bindBrand look this id up in the brand-language list.
     */
    private String getFeatureModeId() {
        SkuBeautyMode.FeatureMode featureMode = this.getFeatureMode();
        return featureMode.getFeatureType() == SkuBeautyMode.FeatureType.EYE_LASH ? featureMode.getSubMode().getId() : featureMode.getFeatureType().toString();
    }

    /**
     * Every scroll of the vendor menu may bring new rows into view, and each one is counted as an
     * impression.
     */
    protected void addVendorScrollListener() {
        this.vendorMenu.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                SkuPanel.this.trackVisibleVendors();
            }
        });
    }

    /**
     * The seek bars show only when the SKU has an adjustable intensity, the vendor menu is closed
     * or absent, and the selection is not the two-color set. They then receive the sub type and
     * both intensities; otherwise they are hidden.
     */
    void updateSeekBar() {
        if (this.controller.hasIntensity() && (this.vendorMenuContainer == null || this.vendorMenuContainer.getVisibility() != View.VISIBLE) && !"SKU_SET_SKU_ID".equals(this.controller.getSelectedSku().getSkuGuid()) && this.controller.isIntensityAdjustable()) {
            this.seekBarSync.applyToUnits(this.getItemSubType(), this.controller.getPrimaryIntensity(), this.controller.getSecondaryIntensity());
        } else {
            this.seekBarSync.setVisible(false);
        }
    }

    /**
     * Two-color SKUs of the selected vendor come first, all labeled with the same two-colors
     * string and the hair set icon. Regular SKUs are added unless the color-picker downloader is
     * active and two-color SKUs exist. For the default vendor the only regular candidate is
     * DEFAULT_SKU. Otherwise the controller's SKUs are kept when their display vendor equals the
     * selected one. Example: vendor "A" with two two-color SKUs and three regular ones gives five
     * items, or two while the color picker is active.
     */
    List<SkuItem> buildSeriesItems(SkuMetadata selectedSku) {
        List<SkuItem> metas = new ArrayList<>();
        List<SkuMetadata> twoColorSkus = this.controller.getTwoColorSkus().findByVendor(selectedSku.getDisplayVendor());
        if (!CollectionUtils.isEmpty(twoColorSkus)) {
            for (SkuMetadata meta : twoColorSkus) {
                metas.add(new SkuItem(meta, ResourceUtils.getString(R.string.hair_dye_multi_color_tab_two_colors), SkuSetUnit.hairSkuIconPath, true));
            }
        }

        if (!SkuDownloader.ColorPickerSkuDownloader.isActive() || CollectionUtils.isEmpty(twoColorSkus)) {
            List<SkuMetadata> sourceSkus = SkuStyle.DEFAULT.getName().equals(selectedSku.getDisplayVendor()) ? Collections.singletonList(SkuManager2.DEFAULT_SKU) : this.controller.getSkus();
            for (SkuMetadata meta : sourceSkus) {
                if (meta.getDisplayVendor().equals(selectedSku.getDisplayVendor())) {
                    metas.add(new SkuItem(meta, this.controller.getSkuName(meta), this.controller.getSkuIconUrl(meta), SkuUnit2.isColorfulThumbs(meta)));
                }
            }
        }

        return metas;
    }

    /**
     * Builds a new adapter on every call, from buildSeriesItems, with a layout id chosen by
     * whether the SKU is the perfect one. Item text is styled with the multi-language header when
     * the feature mode id is in the brand-language list. The adapter is created even when the
     * layout has no grid, but it is attached only when a grid exists.
     */
    void showSeries(SkuMetadata selectedSku) {
        List<String> headNameList = ConsultationModeUnit.getBrandSetting().getBrandLanguages();
        boolean headOverMultiLanguages = (!CollectionUtils.isEmpty(headNameList) ? headNameList.contains(getFeatureModeId()) : false);
        final SkuSeriesAdapter adapter = new SkuSeriesAdapter(this.getActivity(), this.buildSeriesItems(selectedSku), getSkuResourceId(SkuManager2.isPerfect(selectedSku)), headOverMultiLanguages);
        int index = adapter.indexOf(selectedSku);
        // The passed SKU is highlighted before display, so opening the grid shows the current
        // choice.
        adapter.selectSingle(index);
        adapter.setClickListener(0, new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                adapter.selectSingle(holder.getAdapterPosition());
                // updateSeries is false because the grid already shows this vendor's items.
                SkuPanel.this.applySku(((SkuItem) adapter.getFirstSelectedItem()).skuMetadata, true, false, SkuUnit2.SeriesCallback.NONE);
                // Marks the upcoming hide as coming from a tap, so onHide moves focus to the back
                // button.
                SkuPanel.this.backPending.set(true);

                // The animator built here only tests whether this panel animates and is then
                // dropped; hide builds its own. When it animates, the hide is posted 100 ms later;
                // otherwise it happens at once.
                if (SkuPanel.this.createHideAnimator() != null) {
                    Globals.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SkuPanel.this.hide();
                        }
                    }, 100L);
                } else {
                    SkuPanel.this.hide();
                }

                return true;
            }
        });
        if (this.seriesGrid != null) {
            Log.d("SkuPanel", "seriesAdapter.getItemCount(): " + adapter.getItemCount());
            this.seriesGrid.setAdapter(adapter);
            // Scrolls so the highlighted item is on screen. The index may be -1 when the SKU is
            // not among the items.
            RecyclerViewScrollUtils.scrollToPosition(this.seriesGrid, index);
        }
    }

    /**
     * setVideoMode changes the shared Layout object before the id is read, so the current
     * useAltStyle always decides which variant is returned.
     */
    protected int getSkuResourceId(boolean perfect) {
        SkuResources.Layout layout = SkuResources.findByMode(this.getBeautyMode()).getLayout();
        layout.setVideoMode(this.useAltStyle);
        return perfect ? layout.getPerfectLayoutResId() : layout.getLayoutResId();
    }

    /**
     * A user-tagged change that also rebuilds the series, with no series callback.
     */
    protected void selectSku(SkuMetadata sku) {
        this.applySku(sku, true, true, SkuUnit2.SeriesCallback.NONE);
    }

    /**
     * The title is set even when the SKU is unchanged. The check is by object identity: the same
     * instance only fires onSameSku, while an equal but different instance goes through changeSku.
     * changeSku runs first, so the series, vendor row and tool view redraw from the new selection,
     * and the watermark flag is updated last.
     */
    protected void applySku(SkuMetadata sku, boolean userTagged, boolean updateSeries, SkuUnit2.SeriesCallback callback) {
        this.controller.setPanelTitle(sku.getSkuGuid());
        if (this.controller.getSelectedSku() == sku) {
            callback.onSameSku();
        } else {
            this.controller.changeSku(sku, userTagged, callback);
            if (updateSeries) {
                this.showSeries(this.controller.getSelectedSku());
            }

            this.refreshVendorSelection();
            this.refreshToolView();
            this.refreshExclusiveState();
            updateWatermark(sku);
        }
    }

    /**
     * Sets the shared watermark state. A SKU without a display vendor has no customer logo.
     * Otherwise the logo path is looked up for a consultation or general series, with the
     * quick-launch session's region or the saved region, and a non-empty path counts as having a
     * logo.
     */
    private static void updateWatermark(SkuMetadata sku) {
        if (TextUtils.isEmpty(sku.getDisplayVendor())) {
            WatermarkToolbar.State.setHasCustomerLogo(false);
        } else {
            CustomerLogoFetcher.SkuSeriesType type = QuickLaunchPreferenceHelper.Session.isActive() ? CustomerLogoFetcher.SkuSeriesType.CONSULTATION : CustomerLogoFetcher.SkuSeriesType.GENERAL;
            String region = QuickLaunchPreferenceHelper.Session.isActive() ? QuickLaunchPreferenceHelper.Session.getRegion() : PreferenceHelper.getRegion();
            String path = CustomerLogoFetcher.getLogoPath(type, sku.getDisplayVendor(), region);
            WatermarkToolbar.State.setHasCustomerLogo(!TextUtils.isEmpty(path));
        }
    }

    /**
     * Returns 0 when the layout has no vendor menu or the menu has no adapter yet, so
     * single-vendor checks also hold before setup.
     */
    int getVendorCount() {
        return this.vendorMenu != null && this.vendorMenu.getAdapter() != null ? this.vendorMenu.getAdapter().getItemCount() : 0;
    }

    /**
     * Unlike getVendorCount, this needs both the grid and its adapter to exist.
     */
    int getSeriesCount() {
        return this.seriesGrid.getAdapter().getItemCount();
    }

    final boolean canShowSeries(boolean isColorfulThumbs) {
        // && binds tighter than ||. Example: colorful thumbs, alternatives, no quick-launch
        // session, 3 vendors and the icon never clicked gives true. In a meeting with 2 SKUs it is
        // also true, even with one vendor.
        return isColorfulThumbs && this.controller.hasAlternatives(this.controller.getSkus()) && !QuickLaunchPreferenceHelper.Session.isActive() && (this.getVendorCount() > 1 && !this.isSavedSelected() || VideoConsultationUtility.isInMeeting() && this.controller.getSkus().size() > 1);
    }

    /**
     * The vendor count and its badge show only when canShowSeries allows it; otherwise they stay
     * INVISIBLE and keep their space.
     */
    final void setSeriesButtonVisible(boolean isColorfulThumbs) {
        this.getToolView().setBrandNumberVisibility(this.canShowSeries(isColorfulThumbs) ? View.VISIBLE : View.INVISIBLE);
    }

    void setUseAltStyle(boolean useAltStyle) {
        this.useAltStyle = useAltStyle;
    }

    /**
     * The adapter is detached and attached again so the RecyclerView drops its item views and
     * creates them with the new lane layout. Any other adapter type is left alone.
     */
    public void updateSeriesAdapter(int laneCount) {
        if (this.seriesGrid != null && this.seriesGrid.getAdapter() != null) {
            if (this.seriesGrid.getAdapter() instanceof SkuSeriesAdapter) {
                SkuSeriesAdapter adapter = (SkuSeriesAdapter) this.seriesGrid.getAdapter();
                this.seriesGrid.setAdapter(null);
                adapter.setLayoutType(laneCount);
                this.seriesGrid.setAdapter(adapter);
            }
        }
    }

    /**
     * For callers outside the panel that close it, so onHide still moves focus to the back button.
     */
    public void markBackPending() {
        this.backPending.set(true);
    }

    abstract BeautyMode getBeautyMode();

    /**
     * The tool button's click, wired in bindClicks.
     */
    abstract void onToolClicked(View v);

    /**
     * Receives a SKU id, and the implementations build a product event from the vendor impression
     * maps.
     */
    abstract void onSkuSelected(String skuId);

    abstract ItemSubType getItemSubType();

    /**
     * Called by show right after the show animation starts.
     */
    abstract void onShow();

    /**
     * Called by hide, after the hide animation when there is one.
     */
    abstract void onHide();

    /**
     * Each implementation binds clicks, builds the menus and series, refreshes the tool view, then
     * calls show or hide.
     */
    abstract void setupPanel();

    abstract SkuEventListener getEventListener();

    /**
     * Sends the counted vendor data and clears the maps.
     */
    abstract void flushEvents();

    abstract void logEvents();

    /**
     * Whether the tool icon was already clicked for this mode. A true value keeps the series
     * button hidden in canShowSeries.
     */
    abstract boolean isSavedSelected();

    /**
     * Null means no animation, so show and hide act at once.
     */
    protected AnimatorSet createShowAnimator() {
        return null;
    }

    protected AnimatorSet createHideAnimator() {
        return null;
    }

    /**
     * Pulses a view, one or more times in a row. The view is held weakly so posted runs do not
     * keep it alive, and the gate is checked before each run is posted.
     */
    public static final class PulseAnimator {
        private final WeakReference<View> viewRef;
        private final HangupFilters.HangupFilter gate;
        /**
         * Runs still to play. Each animation end takes one off and schedules the next while any
         * remain. Example: startRepeated(2) plays, drops to 1 and schedules, plays again, drops to
         * 0 and stops.
         */
        private int delayCount;
        private final Runnable pulseRunnable = new Runnable() {
            @Override
            public void run() {
                // createAnimator already starts the set. A null result means the view is gone,
                // which ends the sequence.
                Animator animator = createAnimator();
                if (animator == null) {
                    return;
                }

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        delayCount--;
                        if (delayCount > 0) {
                            scheduleRun(delayCount);
                        }
                    }
                });
            }
        };

        public PulseAnimator(View view, HangupFilters.HangupFilter gate) {
            this.viewRef = new WeakReference<>(view);
            this.gate = gate;
        }

        public void start() {
            startRepeated(1);
        }

        /**
         * Posting is delayed, so the first pulse starts 100 ms after this call.
         */
        public void startRepeated(int count) {
            this.scheduleRun(count);
        }

        /**
         * When the gate fails or the view was collected, nothing is posted and the remaining runs
         * are dropped.
         */
        private void scheduleRun(int count) {
            this.delayCount = count;
            View view = this.viewRef.get();
            if (this.gate.pass() && view != null) {
                view.postDelayed(this.pulseRunnable, 100L);
            }
        }

        /**
         * Pivots and offsets come from the view's current size, which is why
         * SkuToolView.startShimmer waits for layout.
         */
        private Animator createAnimator() {
            View view = this.viewRef.get();
            if (view == null) {
                return null;
            } else {
                float pivotX = view.getWidth() / 2.0F;
                float pivotY = view.getHeight() / 2.0F;
                view.setPivotX(pivotX);
                view.setPivotY(pivotY);
                AnimatorSet set = new AnimatorSet();
                // Over 720 ms the view moves from minus to plus half its size on each axis, scales
                // 0 to 3 to 0, and fades from 0.8 to 0.7. Example: a 40 px wide view goes from
                // translationX -20 to 20.
                Animator pulse = ObjectAnimator.ofPropertyValuesHolder(view, new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat("Alpha", new float[]{0.8F, 0.75F, 0.7F}), PropertyValuesHolder.ofFloat("TranslationX", new float[]{-pivotX, pivotX}), PropertyValuesHolder.ofFloat("TranslationY", new float[]{-pivotY, pivotY}), PropertyValuesHolder.ofFloat("ScaleX", new float[]{0.0F, 3.0F, 0.0F}), PropertyValuesHolder.ofFloat("ScaleY", new float[]{0.0F, 3.0F, 0.0F})}).setDuration(720L);
                // An animator with no properties, played after the pulse, so the end of the set
                // (and the next scheduled run) comes 600 ms later.
                Animator cancel = ObjectAnimator.ofPropertyValuesHolder(view, new PropertyValuesHolder[0]).setDuration(600L);
                set.playSequentially(new Animator[]{pulse, cancel});
                set.start();
                return set;
            }
        }
    }

    /**
     * The tool button and its decorations. It is an inner class because bindBrand and startShimmer
     * reach the outer panel's feature mode id and fragment.
     */
    class SkuToolView {
        private final ViewFlipper flipper;
        private final ImageView toolImage;
        private final ImageView thumbnailImage;
        private final TextView toolText;
        private final View brandIndicator;
        private final View brandNumberIndicator;
        private final TextView brandNumberText;
        private final View tryMoreView;
        private final Animation tryMoreAnimation;
        private final View shimmerView;
        private final View brandBackground;
        private final AssetImageLoader imageLoader;
        private final int defaultTextColor;
        /**
         * Captured at construction, before any luxury or accessibility background is applied, so
         * useDefaultBackground and useDefaultTextColor can restore the originals.
         */
        private final Drawable defaultTextBackground;
        private final Drawable defaultBrandBackground;
        /**
         * Read once at construction from the brand setting. bindBrand checks whether it holds the
         * current feature mode id.
         */
        private final List<String> highlightedSkuIds;

        private SkuToolView(Activity activity, View rootView) {
            this.flipper = (ViewFlipper) rootView.findViewById(R.id.toolView);
            this.toolImage = (ImageView) rootView.findViewById(R.id.toolViewImage);
            this.thumbnailImage = (ImageView) rootView.findViewById(R.id.toolViewThumbnailImage);
            this.toolText = (TextView) rootView.findViewById(R.id.toolViewText);
            this.brandIndicator = rootView.findViewById(R.id.brandIndicator);
            this.brandNumberIndicator = rootView.findViewById(R.id.brandNumberIndicator);
            this.brandNumberText = (TextView) rootView.findViewById(R.id.brandNumberIndicatorText);
            this.tryMoreView = rootView.findViewById(R.id.skuBrandTryMore);
            this.tryMoreAnimation = AnimationUtils.loadAnimation(Globals.getAppContext(), R.anim.brand_try_more);
            this.shimmerView = rootView.findViewById(R.id.shimmer_animation);
            this.brandBackground = rootView.findViewById(R.id.brandBackground);
            this.imageLoader = AssetImageLoader.getManager(activity);
            // toolText and brandBackground are dereferenced here, so the root view has to contain
            // both.
            this.defaultTextColor = this.toolText.getCurrentTextColor();
            this.defaultTextBackground = this.toolText.getBackground();
            this.defaultBrandBackground = this.brandBackground.getBackground();
            this.highlightedSkuIds = ConsultationModeUnit.getBrandSetting().getBrandLanguages();
            this.tryMoreAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The hint shows for one run of its animation and hides itself when the
                    // animation ends.
                    setTryMoreVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        public final void setClickListener(View.OnClickListener listener) {
            this.flipper.setOnClickListener(listener);
        }

        public final void setTouchListener(View.OnTouchListener listener) {
            this.flipper.setOnTouchListener(listener);
        }

        public final void setClickableState(boolean isClickable) {
            this.flipper.setClickable(isClickable);
        }

        public final void setFlipperVisibility(int flipperVisibility) {
            this.flipper.setVisibility(flipperVisibility);
        }

        public final void setBrandIndicatorVisibility(int brandVisibility) {
            this.brandIndicator.setVisibility(brandVisibility);
        }

        public final void setBrandNumber(CharSequence brandNumber) {
            this.brandNumberText.setText(brandNumber);
        }

        public final void setBrandNumberVisibility(int brandNumberVisibility) {
            // The count text and its badge always change together.
            this.brandNumberText.setVisibility(brandNumberVisibility);
            this.brandNumberIndicator.setVisibility(brandNumberVisibility);
        }

        /**
         * Each VISIBLE call restarts the animation from the start. Other values stop it before
         * changing visibility.
         */
        public final void setTryMoreVisibility(int tryMoreVisibility) {
            if (tryMoreVisibility == View.VISIBLE) {
                this.tryMoreView.startAnimation(this.tryMoreAnimation);
            } else {
                this.tryMoreView.clearAnimation();
            }

            this.tryMoreView.setVisibility(tryMoreVisibility);
        }

        /**
         * Colorful thumbs show the thumbnail image and hide the plain tool image, and the icon is
         * loaded into whichever one shows. headOverMultiLanguages goes in as updateBrandText's
         * last argument. In NORMAL, during a quick-launch session, that argument chooses between
         * the two-line small text and the one-line text.
         */
        public final void bindBrand(BrandUI brandUI, String vendorIcon, String brandText, boolean isColorfulThumbs) {
            this.thumbnailImage.setVisibility(isColorfulThumbs ? View.VISIBLE : View.INVISIBLE);
            this.toolImage.setVisibility(isColorfulThumbs ? View.INVISIBLE : View.VISIBLE);
            boolean headOverMultiLanguages = false;
            if (!CollectionUtils.isEmpty(this.highlightedSkuIds)) {
                headOverMultiLanguages = this.highlightedSkuIds.contains(SkuPanel.this.getFeatureModeId());
            }

            brandUI.showFlipperPage(this.flipper);
            brandUI.loadBrandImage(this.imageLoader, isColorfulThumbs ? this.thumbnailImage : this.toolImage, vendorIcon);
            brandUI.updateBrandText(this.toolText, brandText, headOverMultiLanguages);
        }

        public final void useLightText() {
            // -1 is the ARGB int for opaque white, for text on the dark luxury background.
            this.toolText.setTextColor(-1);
        }

        public final void useDefaultTextColor() {
            this.toolText.setTextColor(this.defaultTextColor);
        }

        final void useLuxuryBackground() {
            this.toolText.setBackgroundResource(R.drawable.bg_item_luxury_template_text);
            this.brandBackground.setBackgroundResource(R.drawable.image_selector_item_sku_series_luxury_selected);
        }

        final void useAccessibilityBackground() {
            this.toolText.setBackgroundResource(R.drawable.bg_item_accessibility_template_text);
            this.brandBackground.setBackgroundResource(R.drawable.image_selector_item_sku_live_brand_accessibility);
        }

        final void useDefaultBackground() {
            this.toolText.setBackground(this.defaultTextBackground);
            this.brandBackground.setBackground(this.defaultBrandBackground);
        }

        public final boolean isToolShown() {
            // View.isShown is true only when the flipper and all its ancestors are visible and
            // attached, so events are not logged for a hidden tool button.
            return this.flipper.isShown();
        }

        /**
         * The pulse needs the shimmer view's size, so it waits for the first layout when it has
         * none yet. The listener removes itself so it runs once. In a quick-launch session the
         * shimmer is removed instead of pulsed. Otherwise it pulses twice.
         */
        void startShimmer() {
            if (this.shimmerView.isLaidOut()) {
                if (!QuickLaunchPreferenceHelper.Session.isActive()) {
                    (new PulseAnimator(this.shimmerView, HangupFilters.forFragment(SkuPanel.this.fragment))).startRepeated(2);
                } else {
                    this.shimmerView.setVisibility(View.GONE);
                }

            } else {
                this.shimmerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        v.removeOnLayoutChangeListener(this);
                        if (!QuickLaunchPreferenceHelper.Session.isActive()) {
                            (new PulseAnimator(SkuToolView.this.shimmerView, HangupFilters.forFragment(SkuPanel.this.fragment))).startRepeated(2);
                        } else {
                            SkuToolView.this.shimmerView.setVisibility(View.GONE);
                        }

                    }
                });
            }
        }
    }

    /**
     * Each constant shows one flipper page: 0 for a brand, 1 for "more", 2 for a custom look. Only
     * NORMAL loads an image and writes text; the others leave the last image and text in place.
     */
    enum BrandUI {
        NORMAL {
            // One cropper for all NORMAL loads, passed to the image loader with every brand icon.
            private final ImageWorker.BitmapProcessor CROP_BRAND_IMAGE = new ImageWorker.BitmapCropper(9);

            @Override
            void showFlipperPage(ViewFlipper flipper) {
                flipper.setDisplayedChild(0);
            }

            @Override
            void loadBrandImage(AssetImageLoader imageLoader, ImageView brandImage, String icon) {
                imageLoader.loadImage(icon, brandImage, this.CROP_BRAND_IMAGE);
                // Shown right away, before the image finishes loading, since bindBrand may have
                // hidden the view.
                brandImage.setVisibility(View.VISIBLE);
            }

            @Override
            void updateBrandText(TextView brandText, String text, boolean isColorfulThumbs) {
                // Text size and lines change only in a quick-launch session. Outside one they keep
                // whatever they were last set to.
                if (QuickLaunchPreferenceHelper.Session.isActive()) {
                    if (isColorfulThumbs) {
                        // In a quick-launch session a true flag gives 6 dp over two lines and false
                        // gives 9 dp on one line.
                        brandText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.getDimensionPixelSize(R.dimen.t6dp));
                        brandText.setLines(2);
                    } else {
                        brandText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.getDimensionPixelSize(R.dimen.t9dp));
                        brandText.setLines(1);
                    }
                }

                // Empty text hides the view as INVISIBLE, so it still takes up its space.
                brandText.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE);
                brandText.setText(text);
            }
        },
        MORE {
            @Override
            void showFlipperPage(ViewFlipper flipper) {
                flipper.setDisplayedChild(1);
            }

            @Override
            void updateBrandText(TextView brandText, String text, boolean isColorfulThumbs) {
            }

            @Override
            void loadBrandImage(AssetImageLoader imageLoader, ImageView brandImage, String icon) {
            }
        },
        CUSTOM {
            @Override
            void showFlipperPage(ViewFlipper flipper) {
                flipper.setDisplayedChild(2);
            }

            @Override
            void updateBrandText(TextView brandText, String text, boolean isColorfulThumbs) {
            }

            @Override
            void loadBrandImage(AssetImageLoader imageLoader, ImageView brandImage, String icon) {
            }
        };

        abstract void updateBrandText(TextView brandText, String text, boolean isColorfulThumbs);

        abstract void showFlipperPage(ViewFlipper flipper);

        abstract void loadBrandImage(AssetImageLoader imageLoader, ImageView brandImage, String icon);
    }

    /**
     * One series grid entry. In every caller in this file the subtitle holds an icon URL or path,
     * and isCorner receives the SKU's colorful-thumbs flag.
     */
    static class SkuItem implements BaseRecyclerAdapter.ListItem {
        SkuMetadata skuMetadata;
        String title;
        String subtitle;
        boolean isCorner;

        public SkuItem(SkuMetadata skuMetadata, String title, String subtitle, boolean isCorner) {
            this.skuMetadata = skuMetadata;
            this.title = title;
            this.subtitle = subtitle;
            this.isCorner = isCorner;
        }
    }

    /**
     * Panel for one-brand consultation. It has no vendor menu and lists all of the controller's
     * SKUs. The tool button is activated and disabled as soon as the panel is built.
     */
    static class ConsultationSkuPanel extends LiveMakeupSkuPanel {
        ConsultationSkuPanel(OneBrandBasePanel fragment) {
            super(fragment);
            this.toolView.flipper.setActivated(true);
            this.toolView.flipper.setEnabled(false);
        }

        @Override
        ItemSubType getItemSubType() {
            // Null when the fragment is not a OneBrandBasePanel, which getFeatureMode treats as
            // ItemSubType.NONE.
            return this.liveFragment instanceof OneBrandBasePanel ? ((OneBrandBasePanel) this.liveFragment).getItemSubType() : null;
        }

        @Override
        void onToolClicked(View v) {
            this.show();
        }

        @Override
        void onShow() {
            // Only the series changes visibility, through this class's applyVisibility.
            // Accessibility focus then goes to the first grid item.
            this.applyVisibility(View.VISIBLE);
            AccessibilityUtils.sendFocusEvent(this.seriesGrid.getChildAt(0));
        }

        @Override
        void onHide() {
            this.applyVisibility(View.INVISIBLE);
            // Focus moves to the back button only when a tap set backPending; the flag is cleared
            // either way.
            if (this.backPending.getAndSet(false)) {
                AccessibilityUtils.focusView(this.getActivity(), R.id.onebrand_back_button);
            }

        }

        /**
         * No vendor menu is built here, and the panel starts open, where the other panels end
         * setup hidden.
         */
        @Override
        protected void setupPanel() {
            this.bindClicks();
            this.showSeries(this.controller.getSelectedSku());
            this.refreshToolView();
            this.refreshExclusiveState();
            this.show();
        }

        @Override
        public void show() {
            super.show();
            // The fragment's views are rearranged for the open panel here, and back to full layout
            // in hide.
            OneBrandBasePanel.layoutCompactViews(this.getActivity());
        }

        @Override
        public void hide() {
            super.hide();
            OneBrandBasePanel.layoutFullViews(this.getActivity());
        }

        @Override
        protected int getSkuResourceId(boolean perfect) {
            SkuResources.Layout layout = SkuResources.findByMode(this.getBeautyMode()).getLayout();
            boolean isMeeting = ConsultationModeUnit.hasLuxuryPage();
            // The layout depends only on whether a luxury page is active, not on the perfect flag.
            return layout.getLiveOneBrandLayoutResId(isMeeting);
        }

        @Override
        protected void applyVisibility(int visibility) {
            // Leaves the vendor menu, close button and mask untouched, since this panel only uses
            // the series grid.
            this.setSeriesVisibility(visibility);
        }

        @Override
        List<SkuItem> buildSeriesItems(SkuMetadata selectedSku) {
            List<SkuItem> metas = new ArrayList<>();
            for (SkuMetadata meta : this.controller.getSkus()) {
                metas.add(new SkuItem(meta, this.controller.getSkuName(meta), this.controller.getSkuIconUrl(meta), SkuUnit2.isColorfulThumbs(meta)));
            }

            return metas;
        }

        @Override
        void refreshToolView() {
            this.toolView.bindBrand(this.getBrandUi(), this.controller.getSkuImageUrl(), this.controller.getSkuName(this.controller.getSelectedSku()), false);
            this.toolView.setBrandIndicatorVisibility(View.GONE);
            this.toolView.setFlipperVisibility(this.getFeatureMode() != SkuBeautyMode.FeatureMode.EYE_SHADOW && this.getFeatureMode() != SkuBeautyMode.FeatureMode.EYE_LASHES ? View.VISIBLE : View.GONE);
            this.toolView.startShimmer();
            if (ConsultationModeUnit.hasLuxuryPage()) {
                this.toolView.useAccessibilityBackground();
            } else if (QuickLaunchPreferenceHelper.Session.isActive() && SkuUnit2.isLuxurySku(this.controller.getSelectedSku())) {
                this.toolView.useLightText();
                this.toolView.useLuxuryBackground();
            } else {
                this.toolView.useDefaultTextColor();
                this.toolView.useDefaultBackground();
            }

        }

        @Override
        void flushEvents() {
        }

        @Override
        void logEvents() {
        }
    }

    /**
     * Live camera panel whose vendor menu is a horizontal, paged grid with a page indicator. It
     * slides the menu in from below, and hides the camera's surrounding controls from
     * accessibility while open.
     */
    static class LiveCameraSkuPanel extends LiveMakeupSkuPanel {
        private final MultiBrandBasePanel multiBrandPanel;
        private final ViewChain viewChain;

        LiveCameraSkuPanel(MultiBrandBasePanel fragment) {
            super(fragment);
            this.multiBrandPanel = fragment;
            this.toolView.flipper.setActivated(true);
            this.toolView.flipper.setEnabled(false);
            // These four containers are hidden from accessibility in show and made important again
            // in hide.
            this.viewChain = ViewChain.withActivity(this.getActivity(), R.id.liveCameraCategoryContainer, R.id.cameraMediaButtonContainer, R.id.cameraBottomBarContainer, R.id.consultationCameraButtonContainer);
        }

        @Override
        void onToolClicked(View v) {
            this.logToolClick();
            this.show();
        }

        @Override
        ItemSubType getItemSubType() {
            return this.liveFragment instanceof MultiBrandBasePanel ? ((MultiBrandBasePanel) this.liveFragment).getItemSubType() : null;
        }

        @Override
        void onShow() {
            this.applyVisibility(View.VISIBLE);
            // applyVisibility has just made the vendor menu visible. It is set again so a single
            // vendor outside multi-brand mode hides it. A locked controller disables the mask and
            // close button, and the grid scrolls to the page holding the selected vendor.
            this.setVendorMenuVisibility(this.controller.getVendors().size() <= 1 && !ConsultationModeUnit.isMultiBrandMode() ? View.GONE : View.VISIBLE);
            this.setButtonsEnabled(!this.controller.isLocked());
            this.scrollToPage(SkuVendorAdapter.Live.pageIndexOf(((SelectableAdapter) this.vendorMenu.getAdapter()).getFirstSelectedPosition()));
        }

        @Override
        void onHide() {
            this.applyVisibility(View.INVISIBLE);
            // Events are logged only when the SKU changed since the last recorded guid. The guid
            // is then stored, so a second hide with the same SKU logs nothing.
            if (!this.selectedSkuId.equalsIgnoreCase(this.controller.getSelectedSku().getSkuGuid())) {
                this.logEvents();
            }

            this.updateSelectedSkuId();
            // A tap-triggered hide moves focus to the back button. Any other hide tells the
            // camera, when one exists, that focus was lost.
            if (this.backPending.getAndSet(false)) {
                AccessibilityUtils.focusView(this.getActivity(), R.id.onebrand_back_button);
            } else {
                BaseCameraCtrl cameraCtrl = this.liveFragment.getCamera();
                if (cameraCtrl != null) {
                    cameraCtrl.onFocusLost();
                }
            }

        }

        @Override
        protected void setupPanel() {
            this.bindClicks();
            this.setupVendorMenu();
            this.showSeries(this.controller.getSelectedSku());
            this.refreshToolView();
            this.refreshExclusiveState();
            this.show();
        }

        @Override
        public void show() {
            super.show();
            // super.show runs first, so the slide-in has started before the surrounding containers
            // leave the accessibility tree.
            this.viewChain.applyActions(new ViewChain.ViewAction[]{view -> hideFromAccessibility(view)});
            MultiBrandBasePanel.layoutCompactViews(this.getActivity());
        }

        private static void hideFromAccessibility(View view) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }

        @Override
        public void hide() {
            super.hide();
            this.viewChain.applyActions(new ViewChain.ViewAction[]{view -> restoreAccessibility(view)});
            this.multiBrandPanel.layoutFullViews(this.getActivity());
        }

        private static void restoreAccessibility(View view) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        @Override
        List<SkuItem> buildSeriesItems(SkuMetadata selectedSku) {
            List<SkuItem> metas = new ArrayList<>();
            String vendorNick;
            if (!SkuStyle.DEFAULT.getName().equals(selectedSku.getDisplayVendor())) {
                vendorNick = selectedSku.getDisplayVendor();
            } else {
                vendorNick = ((SkuVendorAdapter) this.vendorMenu.getAdapter()).getItem(0).getVendor().getName();
            }

            long sellerId;
            if (!SkuStyle.DEFAULT.getName().equals(selectedSku.getDisplayVendor())) {
                sellerId = selectedSku.getCustomerId();
            } else {
                sellerId = ((SkuVendorAdapter) this.vendorMenu.getAdapter()).getItem(0).getVendor().getId();
            }

            for (SkuMetadata meta : this.controller.getSkus()) {
                if (!TextUtils.isEmpty(vendorNick) && meta.getDisplayVendor().equals(vendorNick)) {
                    metas.add(new SkuItem(meta, this.controller.getSkuName(meta), this.controller.getSkuIconUrl(meta), SkuUnit2.isColorfulThumbs(meta)));
                }
            }

            if (!CollectionUtils.isEmpty(metas)) {
                return metas;
            }

            for (SkuMetadata meta : this.controller.getSkus()) {
                if (TextUtils.isEmpty(vendorNick) && sellerId != 0L && meta.getCustomerId().longValue() == sellerId) {
                    metas.add(new SkuItem(meta, this.controller.getSkuName(meta), this.controller.getSkuIconUrl(meta), SkuUnit2.isColorfulThumbs(meta)));
                }
            }

            return metas;
        }

        @Override
        protected AnimatorSet createShowAnimator() {
            AnimatorSet set = (new AnimatorSet()).setDuration(200L);
            PropertyValuesHolder holder = PropertyValuesHolder.ofFloat("TranslationY", new float[]{(float) this.menuContainer.getHeight(), 0.0F});
            ObjectAnimator mover = ObjectAnimator.ofPropertyValuesHolder(this.menuContainer, new PropertyValuesHolder[]{holder});
            set.playTogether(new Animator[]{mover});
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    AccessibilityUtils.performAction(LiveCameraSkuPanel.this.vendorMenu.getChildAt(0), 64, null);
                }
            });
            return set;
        }

        @Override
        protected AnimatorSet createHideAnimator() {
            AnimatorSet set = (new AnimatorSet()).setDuration(200L);
            PropertyValuesHolder holder = PropertyValuesHolder.ofFloat("TranslationY", new float[]{0.0F, (float) this.menuContainer.getHeight()});
            ObjectAnimator mover = ObjectAnimator.ofPropertyValuesHolder(this.menuContainer, new PropertyValuesHolder[]{holder});
            set.playTogether(new Animator[]{mover});
            return set;
        }

        @Override
        protected int getSkuResourceId(boolean perfect) {
            SkuResources.Layout layout = SkuResources.findByMode(this.getBeautyMode()).getLayout();
            boolean isMeeting = ConsultationModeUnit.hasLuxuryPage();
            // Chosen only by whether a luxury page is active; the perfect flag is ignored.
            return layout.getLiveLayoutResId(isMeeting);
        }

        @Override
        void refreshToolView() {
            String brand = TextUtils.isEmpty(this.controller.getCustomTitle()) && this.controller.beautyMode != BeautyMode.EYE_SHADOW ? this.controller.getSkuName(this.controller.getSelectedSku()) : this.controller.getCustomTitle();
            this.toolView.bindBrand(this.getBrandUi(), this.controller.getSkuImageUrl(), brand, false);
            this.toolView.setBrandNumberVisibility(View.GONE);
            this.toolView.setBrandIndicatorVisibility(View.GONE);
            this.toolView.startShimmer();
            if (ConsultationModeUnit.hasLuxuryPage()) {
                this.toolView.useAccessibilityBackground();
            } else if (QuickLaunchPreferenceHelper.Session.isActive() && SkuUnit2.isLuxurySku(this.controller.getSelectedSku())) {
                this.toolView.useLightText();
                this.toolView.useLuxuryBackground();
            } else {
                this.toolView.useDefaultTextColor();
                this.toolView.useDefaultBackground();
            }

        }

        // Flings and idle scrolls snap the vendor grid to whole pages.
        @Override
        protected void addVendorScrollListener() {
            super.addVendorScrollListener();
            this.vendorMenu.setOnTouchListener(new View.OnTouchListener() {
                GestureDetector detector = new GestureDetector(LiveCameraSkuPanel.this.getActivity(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        View pageStart = LiveCameraSkuPanel.this.findPageStartChild();
                        int dx;
                        if (velocityX < 0.0F) {
                            dx = pageStart.getLeft() + LiveCameraSkuPanel.this.vendorMenu.getWidth();
                        } else {
                            dx = pageStart.getLeft() - LiveCameraSkuPanel.this.vendorMenu.getWidth();
                        }

                        if (dx > LiveCameraSkuPanel.this.vendorMenu.getWidth()) {
                            dx -= LiveCameraSkuPanel.this.vendorMenu.getWidth();
                        }

                        if (dx < -LiveCameraSkuPanel.this.vendorMenu.getWidth()) {
                            dx += LiveCameraSkuPanel.this.vendorMenu.getWidth();
                        }

                        LiveCameraSkuPanel.this.vendorMenu.smoothScrollBy(dx, 0);
                        return true;
                    }
                });

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The detector's result is returned, so touches it does not use still reach
                    // the RecyclerView's own scrolling.
                    return this.detector.onTouchEvent(event);
                }
            });
            this.vendorMenu.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Once scrolling stops, a page start
                    // resting at any offset other than 0 or 2 is moved by its own left offset.
                    // Otherwise the indicator is synced to the current page.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        View pageStart = LiveCameraSkuPanel.this.findPageStartChild();
                        if (pageStart.getLeft() != 0 && pageStart.getLeft() != 2) {
                            LiveCameraSkuPanel.this.vendorMenu.smoothScrollBy(pageStart.getLeft(), 0);
                        } else {
                            LiveCameraSkuPanel.this.vendorIndicator.setIndex(LiveCameraSkuPanel.this.getCurrentPage());
                        }
                    }

                }
            });
        }

        /**
         * Builds the paged vendor grid from the sorted vendors and sets up the page indicator.
         * Tapping a vendor applies that vendor's first SKU straight away, without waiting for a
         * series tap.
         */
        @Override
        void setupVendorMenu() {
            this.menuUnit = new VisibleItemTracker(this.vendorMenu);
            final SkuVendorAdapter.Live adapter = new SkuVendorAdapter.Live(this.getActivity(), this.getSortedVendors());
            // The span count from the adapter sets how many rows each page stacks.
            this.vendorMenu.setLayoutManager(new GridLayoutManager(this.getActivity(), adapter.getRowCount(), GridLayoutManager.HORIZONTAL, false));
            this.vendorMenu.setAdapter(adapter);
            this.addVendorScrollListener();
            this.refreshVendorSelection();
            Resources resources = this.vendorIndicator.getResources();
            // Each dot is 5 dp wide and tall with 10 dp between dots.
            float dotSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0F, resources.getDisplayMetrics());
            this.vendorIndicator.setNormalDot(resources.getDrawable(R.drawable.shape_indicator_dot_n_vendor_menu), dotSize, dotSize, 0);
            this.vendorIndicator.setSelectedDot(resources.getDrawable(R.drawable.shape_indicator_dot_p_vendor_menu), dotSize, dotSize, 0);
            this.vendorIndicator.setSpacing(dotSize * 2.0F, 0);
            // The indicator always has at least one dot and is removed when everything fits on one
            // page.
            this.vendorIndicator.setCount(Math.max(adapter.getPageCount(), 1));
            this.vendorIndicator.setVisibility(adapter.getPageCount() <= 1 ? View.GONE : View.VISIBLE);
            adapter.setClickListener(SkuVendorAdapter.Live.ViewType.VENDOR.ordinal(), new SelectableAdapter.Trigger() {
                @Override
                public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                    adapter.selectSingle(holder.getAdapterPosition());
                    SkuStyle vendor = adapter.getItem(adapter.getFirstSelectedPosition()).getVendor();
                    LiveCameraSkuPanel.this.recordVendorSelection(vendor);
                    // The buttons are enabled again, since onShow may have disabled them for a
                    // locked controller.
                    LiveCameraSkuPanel.this.setButtonsEnabled(true);
                    // Finds the first SKU whose vendor name matches the tapped vendor. When none
                    // matches, DEFAULT_SKU is used instead.
                    Iterator<SkuMetadata> iterator = LiveCameraSkuPanel.this.controller.getSkus().iterator();
                    SkuMetadata metadata;
                    do {
                        if (!iterator.hasNext()) {
                            metadata = SkuManager2.DEFAULT_SKU;
                            break;
                        }
                        metadata = iterator.next();
                    } while (!metadata.getDisplayVendor().equals(vendor.getName()));
                    if (LiveCameraSkuPanel.this.seriesGrid != null) {
                        // The series is first shown for the found SKU. selectSku then rebuilds it
                        // from the controller's new selection.
                        LiveCameraSkuPanel.this.showSeries(metadata);
                    }
                    LiveCameraSkuPanel.this.selectSku(metadata);
                    LiveCameraSkuPanel.this.controller.onVendorChanged(metadata);
                    return true;
                }
            });
        }

        // Vendors are ordered by their position in the configured brand list; unknown ones come first.
        List<SkuStyle> getSortedVendors() {
            List<Long> versionBrandList = ConsultationModeUnit.getBrandSetting().checkBrandSettingUpdate();
            List<SkuInfo2> defaultBrandList = ConsultationModeUnit.getBrandSetting().getCustomerLogoSkus();
            List<Long> showBrandList = !CollectionUtils.isEmpty(versionBrandList) ? versionBrandList : (!CollectionUtils.isEmpty(defaultBrandList) ? Lists.<SkuInfo2, Long>transform(defaultBrandList, skuInfo -> toCustomerId(skuInfo)) : Collections.<Long>emptyList());
            List<SkuStyle> sortBrandlist = this.controller.getVendors();
            List<Long> finalShowBrandList = showBrandList;
            // Collections.sort works on the list returned by getVendors itself and does not make
            // its own copy. Being stable, it keeps the given order among vendors with equal
            // indexes.
            Collections.sort(sortBrandlist, new Comparator<SkuStyle>() {
                @Override
                public int compare(SkuStyle seller1, SkuStyle seller2) {
                    return this.getSortIndex(seller1) - this.getSortIndex(seller2);
                }

                int getSortIndex(SkuStyle key) {
                    for (int i = 0; i < finalShowBrandList.size(); ++i) {
                        if (key.getId() == finalShowBrandList.get(i).longValue()) {
                            return i;
                        }
                    }

                    return -1;
                }
            });
            return sortBrandlist;
        }

        private static Long toCustomerId(SkuInfo2 skuInfo) {
            // A null entry in the logo list throws here instead of producing a null id.
            return Preconditions2.checkNotNull(skuInfo).id;
        }

        /**
         * Scans the attached children in layout order and returns the first whose adapter position
         * starts a page, or null when none is attached.
         */
        View findPageStartChild() {
            LinearLayoutManager layoutManager = (LinearLayoutManager) this.vendorMenu.getLayoutManager();

            for (int i = 0; i < layoutManager.getChildCount(); ++i) {
                View child = layoutManager.getChildAt(i);
                if (SkuVendorAdapter.Live.isPageStart(layoutManager.getPosition(child))) {
                    return child;
                }
            }

            return null;
        }

        /**
         * Like findPageStartChild, but returns the child's index among the attached children, or
         * -1.
         */
        int findPageStartIndex() {
            LinearLayoutManager layoutManager = (LinearLayoutManager) this.vendorMenu.getLayoutManager();

            for (int i = 0; i < layoutManager.getChildCount(); ++i) {
                if (SkuVendorAdapter.Live.isPageStart(layoutManager.getPosition(layoutManager.getChildAt(i)))) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * With no children, -1 is passed to pageIndexOf. Otherwise the adapter position of the
         * page-start child found by findPageStartIndex is converted to a page number.
         */
        int getCurrentPage() {
            return SkuVendorAdapter.Live.pageIndexOf(this.vendorMenu.getChildCount() > 0 ? this.vendorMenu.getChildAdapterPosition(this.vendorMenu.getChildAt(this.findPageStartIndex())) : -1);
        }

        /**
         * The current page is read now, and the indicator jumps to the target page at once. The
         * scroll is posted so it runs after pending layout. Example: from page 0 to page 2 with
         * width 300 scrolls 600 px.
         */
        void scrollToPage(int page) {
            int currentPage = this.getCurrentPage();
            this.vendorIndicator.setIndex(page);
            this.vendorMenu.post(new Runnable() {
                @Override
                public void run() {
                    LiveCameraSkuPanel.this.vendorMenu.smoothScrollBy((page - currentPage) * LiveCameraSkuPanel.this.vendorMenu.getWidth(), 0);
                }
            });
        }
    }

    /**
     * Live makeup panel with a vertical vendor list. The launch kind (deep link, preview, quick
     * launch) and the meeting's business flag are read once from the activity's intent and decide
     * the tool button's badges and clickability.
     */
    static class LiveMakeupSkuPanel extends SkuPanel {
        final LiveBaseFragment liveFragment;
        private boolean deepLinked;
        private boolean previewLaunch;
        private boolean quickLaunch;
        private boolean businessAccount;

        LiveMakeupSkuPanel(LiveBaseFragment fragment) {
            super(fragment, fragment.getView());
            this.liveFragment = fragment;
            // checkNotNull makes a detached fragment fail here, not later inside the CameraCtrl
            // checks.
            Activity activity = Preconditions2.checkNotNull(this.liveFragment.getActivity());
            this.deepLinked = CameraCtrl.isDeepLinkLaunch(activity.getIntent());
            this.previewLaunch = CameraCtrl.isPreviewLaunch(activity.getIntent());
            this.quickLaunch = CameraCtrl.isQuickLaunch(activity.getIntent());
            // Without a "MEETING_INFO" extra the account is treated as non-business.
            MeetingInfo info = (MeetingInfo) activity.getIntent().getParcelableExtra("MEETING_INFO");
            this.businessAccount = info != null && info.isBusinessAccount;
        }

        @Override
        BeautyMode getBeautyMode() {
            return this.liveFragment.getBeautyMode();
        }

        @Override
        ItemSubType getItemSubType() {
            return this.liveFragment instanceof CameraBasePanel ? ((CameraBasePanel) this.liveFragment).getItemSubType() : null;
        }

        @Override
        void onToolClicked(View v) {
            // The tool opens when this side controls the meeting or is not only watching it.
            if (this.liveFragment.buttonController.isControlling() || !this.liveFragment.buttonController.isViewerMode()) {
                this.logToolClick();
                // The click is saved before the series button is hidden. isSavedSelected will then
                // keep that button hidden in later canShowSeries checks.
                this.saveLivePreference();
                this.setSeriesButtonVisible(false);
                this.show();
            }
        }

        @Override
        void onShow() {
            this.applyVisibility(View.VISIBLE);
            SelectableAdapter adapter = (SelectableAdapter) this.vendorMenu.getAdapter();
            // All vendor rows are redrawn before the list scrolls to the selected one. Without a
            // selection (-1) the list stays where it was.
            adapter.notifyDataSetChanged();
            if (adapter.getFirstSelectedPosition() != -1) {
                this.vendorMenu.scrollToPosition(adapter.getFirstSelectedPosition());
            }

        }

        @Override
        void onHide() {
            this.applyVisibility(View.INVISIBLE);
            // Every hide logs the show and banner events when the tool button is visible. In a
            // meeting the series button follows the business flag; otherwise exclusive mode, deep
            // links and quick launch hide it.
            this.logEvents();
            if (VideoConsultationUtility.isInMeeting()) {
                this.setSeriesButtonVisible(this.businessAccount);
            } else {
                this.setSeriesButtonVisible(!ExclusiveModeUnit.isActive() && !this.deepLinked && !this.quickLaunch);
            }

        }

        @Override
        protected void setupPanel() {
            this.bindClicks();
            this.setupVendorMenu();
            this.showSeries(this.controller.getSelectedSku());
            this.refreshToolView();
            this.refreshExclusiveState();
            this.hide();
        }

        /**
         * The same rule as SkuPanel.buildSeriesItems: two-color SKUs first, then the vendor's
         * regular SKUs unless the color picker is active and two-color SKUs exist.
         */
        @Override
        List<SkuItem> buildSeriesItems(SkuMetadata selectedSku) {
            List<SkuItem> metas = new ArrayList<>();
            List<SkuMetadata> twoColorSkus = this.controller.getTwoColorSkus().findByVendor(selectedSku.getDisplayVendor());
            if (!CollectionUtils.isEmpty(twoColorSkus)) {
                for (SkuMetadata meta : twoColorSkus) {
                    metas.add(new SkuItem(meta, ResourceUtils.getString(R.string.hair_dye_multi_color_tab_two_colors), SkuSetUnit.hairSkuIconPath, true));
                }
            }

            if (!SkuDownloader.ColorPickerSkuDownloader.isActive() || CollectionUtils.isEmpty(twoColorSkus)) {
                List<SkuMetadata> sourceSkus = SkuStyle.DEFAULT.getName().equals(selectedSku.getDisplayVendor()) ? Collections.singletonList(SkuManager2.DEFAULT_SKU) : this.controller.getSkus();
                for (SkuMetadata meta : sourceSkus) {
                    if (meta.getDisplayVendor().equals(selectedSku.getDisplayVendor())) {
                        metas.add(new SkuItem(meta, this.controller.getSkuName(meta), this.controller.getSkuIconUrl(meta), SkuUnit2.isColorfulThumbs(meta)));
                    }
                }
            }

            return metas;
        }

        @Override
        SkuEventListener getEventListener() {
            return this.liveFragment.getSkuPanelMode();
        }

        @Override
        void flushEvents() {
            this.flushSelectionLog();
            this.flushSeriesLog();
        }

        @Override
        void logEvents() {
            // Nothing is logged while the tool button is hidden, for example after
            // hideToolForPreview.
            if (this.getToolView().isToolShown()) {
                this.logShowEvent();
                this.logBannerEvent();
            }

        }

        private void logShowEvent() {
            if (CameraCtrl.isHairCam(this.getActivity().getIntent())) {
                (new HairCamBrandIconImpression(this.controller.getSelectedSku().getSkuGuid())).send();
            } else {
                (new LiveCamBrandIconImpression(this.controller.getSelectedSku().getSkuGuid(), this.getEventFeature())).send();
            }

        }

        /**
         * Looks up the banners for the landing brands and sends one click event for the first
         * whose SKU guid equals the current SKU. It is tagged "haircam" in hair dye mode and
         * "livecam" otherwise. Nothing is sent when the map or banner list is empty.
         */
        private void logBannerEvent() {
            Map<String, List<BannerContent.Banner>> stringListMap = BannerPreferences.getDefaultLandingBrands();
            if (!CollectionUtils.isEmpty(stringListMap)) {
                List<BannerContent.Banner> bannerList = this.controller.findBanners(stringListMap);
                if (!CollectionUtils.isEmpty(bannerList)) {
                    for (BannerContent.Banner b : bannerList) {
                        if (b != null && b.getSKUGUID().equals(this.controller.getSelectedSku().getSkuGuid())) {
                            switch (this.getBeautyMode()) {
                                case HAIR_DYE:
                                    (new BannerClickEvent(b.getAdUnitItemID(), "haircam")).send();
                                    break;
                                default:
                                    BannerClickEvent event = new BannerClickEvent(b.getAdUnitItemID(), "livecam");
                                    event.send();
                            }

                            return;
                        }
                    }

                }
            }
        }

        @Override
        void refreshToolView() {
            super.refreshToolView();
            this.toolView.setTryMoreVisibility(View.INVISIBLE);
            this.toolView.setBrandNumber(String.valueOf(this.getVendorCount()));
            this.setSeriesButtonVisible(!VideoConsultationUtility.isInMeeting() || this.businessAccount);
            this.toolView.setBrandIndicatorVisibility(this.getVendorCount() > 1 && (!VideoConsultationUtility.isInMeeting() && !this.deepLinked || VideoConsultationUtility.isInMeeting() && this.businessAccount) ? View.VISIBLE : View.INVISIBLE);
            this.updateToolClickable();
            if (!this.selectedSkuId.equalsIgnoreCase(this.controller.getSelectedSku().getSkuGuid())) {
                this.logEvents();
            }

            this.updateSelectedSkuId();
            this.setRestricted(false);
            this.hideToolForPreview();
        }

        void updateToolClickable() {
            // Deep-linked and quick-launch sessions cannot open the panel from the tool button.
            this.toolView.setClickableState(!this.deepLinked && !this.quickLaunch);
        }

        /**
         * A vertical list in the controller's vendor order, unlike the sorted paged grid of the
         * live camera panel.
         */
        void setupVendorMenu() {
            if (this.vendorMenu != null) {
                this.menuUnit = new VisibleItemTracker(this.vendorMenu);
                SkuVendorAdapter.Edit adapter = new SkuVendorAdapter.Edit(this.getActivity(), this.controller.getVendors());
                this.vendorMenu.setLayoutManager(new LinearLayoutManager(this.getActivity(), LinearLayoutManager.VERTICAL, false));
                this.vendorMenu.setAdapter(adapter);
                this.refreshVendorSelection();
                this.bindVendorListeners(adapter);
                this.addVendorScrollListener();
            }
        }

        /**
         * The perfect, luxury and regular vendor rows all go through the same handler.
         */
        private void bindVendorListeners(SkuVendorAdapter adapter) {
            adapter.setClickListener(SkuVendorAdapter.Edit.ViewType.PERFECT.ordinal(), new SelectableAdapter.Trigger() {
                @Override
                public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                    LiveMakeupSkuPanel.this.handleVendorTrigger(adapter, holder);
                    return true;
                }
            });
            adapter.setClickListener(SkuVendorAdapter.Edit.ViewType.LUXURY.ordinal(), new SelectableAdapter.Trigger() {
                @Override
                public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                    LiveMakeupSkuPanel.this.handleVendorTrigger(adapter, holder);
                    return true;
                }
            });
            adapter.setClickListener(SkuVendorAdapter.Edit.ViewType.VENDOR.ordinal(), new SelectableAdapter.Trigger() {
                @Override
                public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                    LiveMakeupSkuPanel.this.handleVendorTrigger(adapter, holder);
                    return true;
                }
            });
        }

        /**
         * Finds the vendor's first SKU, or DEFAULT_SKU with an error log when it has none.
         * Example: vendor "A" with SKUs a1 and a2 gives a1. The default vendor applies DEFAULT_SKU
         * and closes the panel. Another vendor with a series grid only shows its series, and
         * nothing is applied until an item is tapped or the panel is dismissed. Without a grid the
         * first SKU is applied at once. The default vendor is matched by identity.
         */
        private void handleVendorTrigger(SkuVendorAdapter adapter, SelectableAdapter.SelectableViewHolder holder) {
            adapter.selectSingle(holder.getAdapterPosition());
            SkuStyle vendor = adapter.getFirstSelectedItem().getVendor();
            this.recordVendorSelection(vendor);
            SkuMetadata activatedSku = null;
            Collection<SkuMetadata> sourceSkus = vendor == SkuStyle.DEFAULT ? Collections.singletonList(SkuManager2.DEFAULT_SKU) : this.controller.getSkus();

            for (SkuMetadata sku : sourceSkus) {
                if (sku.getDisplayVendor().equals(vendor.getName())) {
                    activatedSku = sku;
                    break;
                }
            }

            if (activatedSku == null) {
                Log.e("SkuPanel", "activatedSku == null, vendor is " + vendor.getName() + ", skus.size(): " + sourceSkus.size(), new Throwable());
                activatedSku = SkuManager2.DEFAULT_SKU;
            }

            if (this.seriesGrid != null) {
                this.showSeries(activatedSku);
            }

            if (vendor == SkuStyle.DEFAULT) {
                this.selectSku(SkuManager2.DEFAULT_SKU);
                this.hide();
            } else if (this.seriesGrid == null) {
                this.selectSku(activatedSku);
            }

            this.controller.onVendorChanged(activatedSku);
        }

        /**
         * The tap is logged with the SKU selected before the panel opens, as a hair cam event or
         * as a brand icon event with the feature.
         */
        void logToolClick() {
            if (CameraCtrl.isHairCam(this.getActivity().getIntent())) {
                (new HairCamBrandIconEvent(this.controller.getSelectedSku().getSkuGuid())).send();
            } else {
                (new BrandIconEvent(this.controller.getSelectedSku().getSkuGuid(), this.getEventFeature())).send();
            }

        }

        private void flushSelectionLog() {
            // skuIdCounts only decides whether to send: the event carries just the vendor maps.
            // All three maps are cleared whether or not anything was sent.
            if (!this.skuIdCounts.isEmpty() || !this.vendorCounts.isEmpty() || !this.vendorStates.isEmpty()) {
                if (CameraCtrl.isHairCam(this.getActivity().getIntent())) {
                    (new HairCamBrandListEvent(this.vendorCounts, this.vendorStates)).send();
                } else {
                    (new BrandListEvent(this.vendorCounts, this.vendorStates, this.getEventFeature())).send();
                }

            }

            this.skuIdCounts.clear();
            this.vendorCounts.clear();
            this.vendorStates.clear();
        }

        private void flushSeriesLog() {
            // Same pattern for impressions: longCounts gates sending but is not passed, and
            // everything is cleared afterwards.
            if (!this.longCounts.isEmpty() || !this.brandCounts.isEmpty() || !this.brandStates.isEmpty()) {
                if (CameraCtrl.isHairCam(this.getActivity().getIntent())) {
                    (new HairCamBrandListImpression(this.brandCounts, this.brandStates)).send();
                } else {
                    (new LiveCamBrandListImpression(this.brandCounts, this.brandStates, this.getEventFeature())).send();
                }

            }

            this.longCounts.clear();
            this.brandCounts.clear();
            this.brandStates.clear();
        }

        private void saveLivePreference() {
            // A global flag and one for this beauty mode. isSavedSelected reads only the per-mode
            // one.
            PreferenceHelper.setLiveBrandIconClicked(true);
            PreferenceHelper.setLiveBrandIconClicked(this.getBeautyMode(), true);
        }

        @Override
        boolean isSavedSelected() {
            return PreferenceHelper.isLiveBrandIconClicked(this.getBeautyMode());
        }

        @Override
        void onSkuSelected(String skuId) {
            // Without impressions no product event is built. The two-color set is marked as such,
            // the other listed literal id builds nothing, and any other id goes in as the SKU
            // guid.
            if (!CollectionUtils.isEmpty(this.brandCounts) && !CollectionUtils.isEmpty(this.brandStates)) {
                ProductEvent.Builder product = (new ProductEvent.Builder(this.getEventFeature())).withVendorCustomer(this.brandCounts, this.brandStates);
                switch (skuId) {
                    case "SKU_SET_SKU_ID":
                        product.withTwoColors().build();
                        break;
                    case "Perfect":
                        break;
                    default:
                        product.withSkuGuid(skuId).build();
                        break;
                }
            }
        }

        /**
         * Preview launches remove the tool button entirely, which also stops logEvents, since it
         * checks isToolShown.
         */
        void hideToolForPreview() {
            if (this.previewLaunch) {
                this.getToolView().setFlipperVisibility(View.GONE);
            }
        }
    }

    /**
     * Panel for the photo editing session. It shares the vertical vendor list with the live panel,
     * uses preference keys of its own, and can show the "try more" hint on set click counts.
     */
    static class FeatureRoomSkuPanel extends SkuPanel {
        final EditingSessionPanel panel;

        FeatureRoomSkuPanel(EditingSessionPanel panel, View view) {
            super(panel, view);
            this.panel = panel;
        }

        @Override
        BeautyMode getBeautyMode() {
            return this.panel.getBeautyMode();
        }

        @Override
        ItemSubType getItemSubType() {
            return this.panel.getItemSubType();
        }

        @Override
        public void onToolClicked(View v) {
            this.logFirstClick();
            this.saveBrandIconClicked();
            this.setSeriesButtonVisible(false);
            this.updateBrandVisibility(false);
            this.show();
        }

        @Override
        public void onShow() {
            this.applyVisibility(View.VISIBLE);
            SelectableAdapter adapter = (SelectableAdapter) this.vendorMenu.getAdapter();
            adapter.notifyDataSetChanged();
            if (adapter.getFirstSelectedPosition() != -1) {
                this.vendorMenu.scrollToPosition(adapter.getFirstSelectedPosition());
            }

        }

        @Override
        public void onHide() {
            this.applyVisibility(View.INVISIBLE);
            // Only exclusive mode keeps the series button hidden after closing; canShowSeries
            // still decides.
            this.setSeriesButtonVisible(!ExclusiveModeUnit.isActive());
        }

        @Override
        protected void setupPanel() {
            this.bindClicks();
            this.setupVendorMenu();
            this.showSeries(this.controller.getSelectedSku());
            this.refreshToolView();
            this.refreshExclusiveState();
            this.hide();
        }

        @Override
        public SkuEventListener getEventListener() {
            return this.panel.getSkuEventListener();
        }

        @Override
        void flushEvents() {
            // Sends the impression log, then the vendor-tap log, and each clears its maps
            // afterwards.
            this.logSeriesEvents();
            this.logFeatureRoomEvents();
        }

        @Override
        void refreshToolView() {
            super.refreshToolView();
            this.toolView.setBrandNumber(String.valueOf(this.getVendorCount()));
            this.setSeriesButtonVisible(true);
            this.updateBrandIndicator();
            if (!this.selectedSkuId.equalsIgnoreCase(this.controller.getSelectedSku().getSkuGuid())) {
                this.updateBrandVisibility(this.controller.isUserSelected());
                this.logEvents();
            }

            this.updateSelectedSkuId();
            this.setRestricted(false);
        }

        @Override
        protected void incrementClickCount() {
            // Eyelash-subtype panels do not move the shared counter, so they cannot shift when the
            // hint appears.
            if (this.controller.hasSubType(ItemSubType.EYELASHES)) {
                return;
            }
            super.incrementClickCount();
        }

        /**
         * Same construction as LiveMakeupSkuPanel.setupVendorMenu, bound to this class's handler.
         */
        void setupVendorMenu() {
            if (this.vendorMenu != null) {
                this.menuUnit = new VisibleItemTracker(this.vendorMenu);
                SkuVendorAdapter.Edit adapter = new SkuVendorAdapter.Edit(this.getActivity(), this.controller.getVendors());
                this.vendorMenu.setLayoutManager(new LinearLayoutManager(this.getActivity(), LinearLayoutManager.VERTICAL, false));
                this.vendorMenu.setAdapter(adapter);
                this.refreshVendorSelection();
                this.bindVendorListeners(adapter);
                this.addVendorScrollListener();
            }
        }

        private void bindVendorListeners(SkuVendorAdapter adapter) {
            adapter.setClickListener(SkuVendorAdapter.Edit.ViewType.PERFECT.ordinal(), new SelectableAdapter.Trigger() {
                @Override
                public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                    FeatureRoomSkuPanel.this.handleVendorTrigger(adapter, holder);
                    return true;
                }
            });
            adapter.setClickListener(SkuVendorAdapter.Edit.ViewType.LUXURY.ordinal(), new SelectableAdapter.Trigger() {
                @Override
                public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                    FeatureRoomSkuPanel.this.handleVendorTrigger(adapter, holder);
                    return true;
                }
            });
            adapter.setClickListener(SkuVendorAdapter.Edit.ViewType.VENDOR.ordinal(), new SelectableAdapter.Trigger() {
                @Override
                public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                    FeatureRoomSkuPanel.this.handleVendorTrigger(adapter, holder);
                    return true;
                }
            });
        }

        /**
         * Same lookup as the live panel. The default vendor here calls the controller's
         * selectPerfect and keeps the panel open. Without a series grid the found SKU is applied
         * and the panel closes.
         */
        private void handleVendorTrigger(SkuVendorAdapter adapter, SelectableAdapter.SelectableViewHolder holder) {
            adapter.selectSingle(holder.getAdapterPosition());
            SkuStyle vendor = adapter.getFirstSelectedItem().getVendor();
            this.recordVendorSelection(vendor);
            SkuMetadata activatedSku = null;
            Collection<SkuMetadata> sourceSkus = vendor == SkuStyle.DEFAULT ? Collections.singletonList(SkuManager2.DEFAULT_SKU) : this.controller.getSkus();

            for (SkuMetadata sku : sourceSkus) {
                if (sku.getDisplayVendor().equals(vendor.getName())) {
                    activatedSku = sku;
                    break;
                }
            }

            if (activatedSku == null) {
                Log.e("SkuPanel", "activatedSku == null, vendor is " + vendor.getName() + ", skus.size(): " + sourceSkus.size(), new Throwable());
                activatedSku = SkuManager2.DEFAULT_SKU;
            }

            if (this.seriesGrid != null) {
                this.showSeries(activatedSku);
            }

            if (vendor == SkuStyle.DEFAULT) {
                this.controller.selectPerfect();
            } else if (this.seriesGrid == null) {
                this.selectSku(activatedSku);
                this.hide();
            }

            this.controller.onVendorChanged(activatedSku);
        }

        protected void saveBrandIconClicked() {
            PreferenceHelper.setBoolean("IS_BRAND_ICON_CLICK", true);
            // The per-mode key is "IS_BRAND_ICON_CLICK_" followed by the beauty mode's string
            // form.
            PreferenceHelper.setBoolean(getBrandIconClickKey(this.getBeautyMode()), true);
        }

        private static String getBrandIconClickKey(BeautyMode beautyMode) {
            return "IS_BRAND_ICON_CLICK_" + beautyMode;
        }

        /**
         * True until any feature-room tool click saved the global flag.
         */
        private static boolean getIsBrandIconUnclicked() {
            return !PreferenceHelper.getBoolean("IS_BRAND_ICON_CLICK", false);
        }

        @Override
        boolean isSavedSelected() {
            return PreferenceHelper.getBoolean(getBrandIconClickKey(this.getBeautyMode()), false);
        }

        @Override
        void onSkuSelected(String skuId) {
            if (!CollectionUtils.isEmpty(this.brandCounts) && !CollectionUtils.isEmpty(this.brandStates)) {
                FeatureRoomBrandProductEvent.Builder product = (new FeatureRoomBrandProductEvent.Builder(this.getEventFeature())).setVendorCustomer(this.brandCounts, this.brandStates);
                switch (skuId) {
                    case "SKU_SET_SKU_ID":
                        product.markTwoColors().track();
                        break;
                    case "Perfect":
                        break;
                    default:
                        product.setSkuGuid(skuId).track();
                        break;
                }
            }
        }

        // The "try more" hint is only shown on the first, fifth and tenth panel opening.
        void updateBrandVisibility(boolean seriesVisible) {
            // All six must hold. Example: a user-picked SKU with alternatives, icon never clicked,
            // clickCount 5, not restricted, no quick-launch session shows the hint; clickCount 6
            // hides it.
            boolean showTryMore = seriesVisible && this.controller.hasAlternatives(this.controller.getSkus()) && getIsBrandIconUnclicked() && TRIGGER_CLICK_COUNTS.contains(clickCount) && !this.restricted && !QuickLaunchPreferenceHelper.Session.isActive();
            this.getToolView().setTryMoreVisibility(showTryMore ? View.VISIBLE : View.INVISIBLE);
        }

        void updateBrandIndicator() {
            // More than one vendor shows the indicator. Otherwise it is INVISIBLE and keeps its
            // space.
            this.getToolView().setBrandIndicatorVisibility(this.getVendorCount() > 1 ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        void logEvents() {
            if (this.getToolView().isToolShown() && !this.controller.getSkus().isEmpty()) {
                FeatureRoomBrandIconEvent event = new FeatureRoomBrandIconEvent(this.controller.getSelectedSku().getSkuGuid(), this.getEventFeature());
                event.send();
            }

            Map<String, List<BannerContent.Banner>> stringListMap = BannerPreferences.getDefaultLandingBrands();
            if (stringListMap != null) {
                List<BannerContent.Banner> bannerList = this.controller.findBanners(stringListMap);
                if (CollectionUtils.isEmpty(bannerList)) {
                    return;
                }

                for (BannerContent.Banner b : bannerList) {
                    if (b != null && b.getSKUGUID().equals(this.controller.getSelectedSku().getSkuGuid())) {
                        BannerClickEvent event = new BannerClickEvent(b.getAdUnitItemID(), "featureroom");
                        event.send();
                        break;
                    }
                }
            }

        }

        /**
         * Unlike the live panel, this event also carries skuIdCounts. All three maps are cleared
         * after the check.
         */
        private void logFeatureRoomEvents() {
            if (!this.skuIdCounts.isEmpty() || !this.vendorCounts.isEmpty() || !this.vendorStates.isEmpty()) {
                FeatureRoomBrandListEvent event = new FeatureRoomBrandListEvent(this.skuIdCounts, this.vendorCounts, this.vendorStates, this.getEventFeature());
                event.send();
            }

            this.skuIdCounts.clear();
            this.vendorCounts.clear();
            this.vendorStates.clear();
        }

        private void logSeriesEvents() {
            // Carries longCounts along with the impression maps, then clears all three.
            if (!this.longCounts.isEmpty() || !this.brandCounts.isEmpty() || !this.brandStates.isEmpty()) {
                SkuBrandShowEvent event = new SkuBrandShowEvent(this.longCounts, this.brandCounts, this.brandStates, this.getEventFeature());
                event.send();
            }

            this.longCounts.clear();
            this.brandCounts.clear();
            this.brandStates.clear();
        }

        private void logFirstClick() {
            // The icon event is sent on every click. The download event is sent only on the first
            // click ever recorded in the event preferences, and only with a vendor adapter. It
            // carries the row count minus one, for example 3 for 4 rows, and the flag is then
            // cleared so it never repeats.
            FeatureRoomBrandIconEvent2 event2 = new FeatureRoomBrandIconEvent2(this.controller.getSelectedSku().getSkuGuid(), this.getEventFeature());
            event2.send();
            if (EventPreferenceHolder.getEventPreferences().getBoolean("FIRST_CLICK_BRAND_ICON", true) && this.vendorMenu != null && this.vendorMenu.getAdapter() != null) {
                BrandDownloadEvent.BrandDownloadBuilder event = new BrandDownloadEvent.BrandDownloadBuilder(this.getEventFeature(), this.vendorMenu.getAdapter().getItemCount() - 1);
                event.send();
                EventPreferenceHolder.getEventPreferences().putBoolean("FIRST_CLICK_BRAND_ICON", false);
            }

        }
    }

    /**
     * The default listener: each report sends one promotion-button event with its kind, its URL
     * check and the feature, and the lifecycle callbacks do nothing.
     */
    public static class SkuEventReporter implements SkuEventListener {
        @Override
        public void reportPurchase(SkuUnit2.ItemHolder<?> channel, YMKFeatures.EventFeature feature) {
            // A custom, purchasable holder reports its own item guid. Any other uses the guid of
            // the SKU item it holds.
            if (channel.isCustomItem() && channel.isPurchasable()) {
                (new YMKClickFeatureRoomPromotionButtonEvent.Builder(channel.getSkuGuid(), channel.getItemGuid(), "purchase")).setHasUrl(SkuUnit.isValidUri(channel.getUri())).build().setFeature(feature).send();
            } else {
                SkuMetadata.Item item = channel.getSkuItem();
                (new YMKClickFeatureRoomPromotionButtonEvent.Builder(channel.getSkuGuid(), item.getItemGuid(), "purchase")).setHasUrl(SkuUnit.isValidUri(channel.getUri())).build().setFeature(feature).send();
            }

        }

        @Override
        public void reportFreeSample(SkuUnit2.ItemHolder<?> channel, YMKFeatures.EventFeature feature) {
            SkuMetadata.Item item = channel.getSkuItem();
            (new YMKClickFeatureRoomPromotionButtonEvent.Builder(channel.getSkuGuid(), item.getItemGuid(), "free_sample")).setHasUrl(SkuUnit.isValidUri(channel.getFreeSampleUri())).build().setFeature(feature).send();
        }

        @Override
        public void reportMoreInfo(SkuUnit2.ItemHolder<?> holder, YMKFeatures.EventFeature eventFeature) {
            SkuMetadata.Item item = holder.getSkuItem();
            (new YMKClickFeatureRoomPromotionButtonEvent.Builder(holder.getSkuGuid(), item.getItemGuid(), "more_info")).setHasUrl(SkuUnit.isValidUri(holder.getMoreInfoUri())).build().setFeature(eventFeature).send();
        }

        @Override
        public void reportProductReview(SkuUnit2.ItemHolder<?> channel, YMKFeatures.EventFeature feature) {
            // Always reports a URL, without checking any link.
            SkuMetadata.Item item = channel.getSkuItem();
            (new YMKClickFeatureRoomPromotionButtonEvent.Builder(channel.getSkuGuid(), item.getItemGuid(), "product_review")).setHasUrl(true).build().setFeature(feature).send();
        }

        @Override
        public void reportDownload() {
            (new YMKFeatureRoomOperationEvent.FeatureRoomEventBuilder(YMKFeatureRoomOperationEvent.Operation.DOWNLOAD)).send();
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onClose() {
        }

        @Override
        public void onApplied() {
        }
    }

    public interface SkuEventListener {
        /**
         * One shared reporter instance for callers that have no listener of their own.
         */
        SkuEventListener DEFAULT = new SkuEventReporter();

        void onStart();

        void reportPurchase(SkuUnit2.ItemHolder<?> holder, YMKFeatures.EventFeature feature);

        void onStop();

        void reportFreeSample(SkuUnit2.ItemHolder<?> holder, YMKFeatures.EventFeature feature);

        void onClose();

        /** A configuration the panel applied was valid and is on the image. */
        void onApplied();

        void reportMoreInfo(SkuUnit2.ItemHolder<?> holder, YMKFeatures.EventFeature feature);

        void reportDownload();

        void reportProductReview(SkuUnit2.ItemHolder<?> holder, YMKFeatures.EventFeature feature);
    }
}
