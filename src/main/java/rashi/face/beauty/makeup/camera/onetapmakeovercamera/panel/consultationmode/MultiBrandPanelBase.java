/*
 * Runs a two-level live makeup panel: a palette list in the main menu, and a pattern sub-menu that
 * a toggle button slides in and out. Loading is reactive: onDataLoaded rebuilds both adapters,
 * binds the palettes and loads the sku unit's patterns, then finishes on the main thread in
 * onPanelLoaded while a busy session stays open. Picking a palette copies it into the shared sku
 * unit, reloads that palette's patterns and picks a default pattern, and only then attaches the
 * filter; picking a pattern sets it on the sku unit directly. A barrier view covers the panel
 * during the show and hide animations, and makeup counts as enabled only while a pattern is
 * selected.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.Objects;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AccessibilityUtils;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraOverlayCallback;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter.ActivatedItem;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.HangupFilters;

import w.BarrierView;

public abstract class MultiBrandPanelBase extends MultiBrandBasePanel {
    /**
     * Shown over the panel while an animation runs so that touches are consumed, then hidden again
     * at the end.
     */
    private BarrierView barrierView;
    RecyclerView paletteRecyclerView;
    RecyclerView subMenuRecyclerView;
    /**
     * Toggles the pattern sub-menu; its activated state tracks whether the sub-menu is meant to be
     * open.
     */
    View patternButton;
    View itemInfoView;
    protected PaletteAdapter<?, ?> paletteAdapter;
    protected MultiBrandPatternAdapter patternAdapter;
    /**
     * Kept in a field so the same instance can be removed when the root view detaches. Any layout
     * change of the pattern button animates it back to unselected.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> this.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    /**
     * Remembers the pattern button's last visibility, starting at VISIBLE (0), and acts only on a
     * change; when the button becomes INVISIBLE or GONE it is animated to the selected state.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        private int visibility = 0;

        @Override
        public void onGlobalLayout() {
            if (MultiBrandPanelBase.this.patternButton.getVisibility() != this.visibility) {
                this.visibility = MultiBrandPanelBase.this.patternButton.getVisibility();
                if (this.visibility != 0) {
                    MultiBrandPanelBase.this.setViewSelected(MultiBrandPanelBase.this.patternButton, true);
                }
            }

        }
    };

    public MultiBrandPanelBase() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(this.getLayoutId(), container, false);
        // Pairs with bindViews: on attach it deselects the pattern button, and on detach it
        // reselects the button and unregisters both layout listeners.
        this.rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                View patternButton = v.findViewById(R.id.liveCamShowPatternButton);
                if (patternButton != null) {
                    MultiBrandPanelBase.this.setViewSelected(patternButton, false);
                }

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (MultiBrandPanelBase.this.patternButton != null) {
                    MultiBrandPanelBase.this.setViewSelected(MultiBrandPanelBase.this.patternButton, true);
                    MultiBrandPanelBase.this.patternButton.removeOnLayoutChangeListener(MultiBrandPanelBase.this.layoutChangeListener);
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(MultiBrandPanelBase.this.globalLayoutListener);
                }

                // Removes itself on the first detach, so a later re-attach of the same root gets
                // no callbacks.
                MultiBrandPanelBase.this.rootView.removeOnAttachStateChangeListener(this);
            }
        });
        return this.rootView;
    }

    protected int getLayoutId() {
        return R.layout.panel_unit_live_2gridview;
    }

    @Override
    protected void onSetup() {
        super.onSetup();
        // bindViews needs the inflated layout, so onSetup must run after onCreateView.
        this.bindViews();
        this.initAdapters();
    }

    protected io.reactivex.Completable prepareAndLoad() {
        // The adapters are created again here, replacing those from onSetup. The pattern adapter
        // must exist before createLoadObservable clears and fills it.
        this.initAdapters();
        this.initPaletteAdapter();
        return this.createLoadObservable();
    }

    void initPaletteAdapter() {
        (new SkuUnit(this.skuUnit.getPanel())).bindItem(this.paletteAdapter);
        // The selection is cleared before the palettes are set, so after a load no palette is
        // selected until a tap or onPanelShown picks one.
        this.paletteAdapter.clearSelection();
        this.paletteAdapter.setPalettes(this.skuUnit.getDefaultPalettes());
        this.paletteRecyclerView.setAdapter(this.paletteAdapter);
        this.setupPaletteListeners();
    }

    io.reactivex.Completable createLoadObservable() {
        // Clearing first means the pattern selection stays empty until selectDefaultPattern or a
        // tap sets one.
        this.patternAdapter.clearSelection();
        // The result of loadPatterns is discarded and only its completion matters; refreshPatterns
        // then runs on the main thread because it touches views.
        return this.patternAdapter.loadPatterns(this.skuUnit.getPatterns()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).ignoreElement().andThen(io.reactivex.Completable.fromCallable((Callable<Object>) this::refreshPatterns));
    }

    private Object refreshPatterns() throws Exception {
        // With 0 or 1 patterns the button is INVISIBLE; with 2 or more it is VISIBLE.
        this.patternButton.setVisibility(this.patternAdapter.getItemCount() <= 1 ? View.INVISIBLE : View.VISIBLE);
        this.patternButton.setActivated(this.subMenuRecyclerView.getVisibility() == 0);
        // The listener is installed on each refresh because prepareAndLoad may have created a new
        // pattern adapter.
        this.subMenuRecyclerView.setAdapter(this.patternAdapter);
        this.setupPatternListener();
        // A hidden button also closes an open sub-menu, so the sub-menu cannot stay open without
        // its toggle.
        if (this.patternButton.getVisibility() != 0) {
            this.hidePatternPanel();
        }

        return io.reactivex.Completable.complete();
    }

    void hidePatternPanel() {
        // The button is deactivated at once even when nothing is open; the animation runs only if
        // the sub-menu is currently VISIBLE.
        this.patternButton.setActivated(false);
        if (this.subMenuRecyclerView.getVisibility() == 0) {
            Animator animator = LiveMakeupPanel.PanelAnimations.createHideAnimator(this.subMenuRecyclerView, this.patternButton, this.itemInfoView);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    MultiBrandPanelBase.this.setPatternVisible(false);
                    MultiBrandPanelBase.this.hideBarrier();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    // While hiding, camera touches are turned off and the barrier is raised; at
                    // the end the grid is hidden and the barrier dropped.
                    MultiBrandPanelBase.this.showBarrier();
                    MultiBrandPanelBase.this.setPaletteVisible(false);
                }
            });
            animator.start();
        }

    }

    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        this.setViewSelected(v, false);
    }

    private void bindViews() {
        this.barrierView = (BarrierView) this.findView(R.id.showAnimBarrierView);
        // barrierWhileHide is ignored, so touches are consumed both while showing and while
        // hiding.
        this.barrierView.setOnBarrierTouchListener((v, event, barrierWhileHide) -> onBarrierTouch(v, event, barrierWhileHide));
        this.itemInfoView = this.findView(R.id.product_item_info);
        this.patternButton = this.findView(R.id.liveCamShowPatternButton);
        this.patternButton.setOnClickListener(v -> this.togglePatternPanel(v));
        this.patternButton.addOnLayoutChangeListener(this.layoutChangeListener);
        this.patternButton.getViewTreeObserver().addOnGlobalLayoutListener(this.globalLayoutListener);
    }

    // Swallows touches while the panel animation runs.
    private static boolean onBarrierTouch(View v, MotionEvent event, boolean barrierWhileHide) {
        return true;
    }

    private void togglePatternPanel(View v) {
        // wasVisible is captured once and used by both animation callbacks, so they act on the
        // state from before the toggle.
        final boolean wasVisible = this.subMenuRecyclerView.getVisibility() == 0;
        Animator animator;
        // Hides only when the button is activated and the sub-menu is visible. Any other
        // combination shows it; for example, a visible sub-menu with a deactivated button is shown
        // again rather than hidden.
        if (v.isActivated() && wasVisible) {
            animator = LiveMakeupPanel.PanelAnimations.createHideAnimator(this.subMenuRecyclerView, this.patternButton, this.itemInfoView);
        } else {
            animator = LiveMakeupPanel.PanelAnimations.createShowAnimator(this.subMenuRecyclerView, this.patternButton, this.itemInfoView);
        }

        final View finalV = v;
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                MultiBrandPanelBase.this.showBarrier();
                MultiBrandPanelBase.this.setPaletteVisible(!wasVisible);
                // The button is disabled for the whole animation so that a second tap cannot start
                // a competing one.
                finalV.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                MultiBrandPanelBase.this.setPatternVisible(!wasVisible);
                MultiBrandPanelBase.this.hideBarrier();
                finalV.setEnabled(true);
                if (!wasVisible) {
                    // After opening, accessibility focus moves to the first pattern cell.
                    AccessibilityUtils.sendFocusEvent(MultiBrandPanelBase.this.subMenuRecyclerView.getChildAt(0));
                }
                layoutFullViews(getActivity());
            }
        });
        animator.start();
        // Activation flips right after the animation starts, not at its end, so it reflects the
        // target state during the animation.
        v.setActivated(!v.isActivated());
        String showPatternStr = this.getResources().getString(R.string.content_desc_app_camera_show_pattern);
        String hidePatternStr = this.getResources().getString(R.string.content_desc_app_camera_hide_pattern);
        // The label describes the next action: after opening it says hide, and after closing it
        // says show.
        this.patternButton.setContentDescription(wasVisible ? showPatternStr : hidePatternStr);
    }

    private void showBarrier() {
        this.barrierView.setVisibility(View.VISIBLE);
    }

    private void hideBarrier() {
        this.barrierView.setVisibility(View.GONE);
    }

    /**
     * The main menu list holds the palettes, and the sub-menu list holds the patterns.
     */
    private void initAdapters() {
        this.paletteRecyclerView = this.getMainMenuRecyclerView();
        this.paletteAdapter = this.createPaletteAdapter();
        this.subMenuRecyclerView = (RecyclerView) this.findView(R.id.livePanelSubMenuRecyclerView);
        this.patternAdapter = this.createPatternAdapter(this.subMenuRecyclerView);
    }

    /**
     * This helper and the two below act only when the camera implements CameraOverlayCallback;
     * otherwise they do nothing. Palette visibility maps to camera touch, and pattern visibility
     * maps to the grid.
     */
    protected void setPaletteVisible(boolean visible) {
        if (this.camera instanceof CameraOverlayCallback) {
            ((CameraOverlayCallback) this.camera).setTouchEnabled(visible);
        }

    }

    protected void setPatternVisible(boolean visible) {
        if (this.camera instanceof CameraOverlayCallback) {
            ((CameraOverlayCallback) this.camera).setGridVisible(visible);
        }

    }

    protected void setViewSelected(View button, boolean selected) {
        if (this.camera instanceof CameraOverlayCallback) {
            ((CameraOverlayCallback) this.camera).animateView(button, selected);
        }

    }

    protected void setupPatternListener() {
        // Pattern taps go through setPatternIndex, which does not reload the patterns.
        this.patternAdapter.setClickListener(MultiBrandPatternAdapter.LivePatternAdapter.ViewType.PATTERN.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                LiveBaseFragment.logTryoutShown();
                MultiBrandPanelBase.this.setPatternIndex(holder.getAdapterPosition());
                return true;
            }
        });
    }

    void setupPaletteListeners() {
        this.paletteAdapter.setClickListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                LiveBaseFragment.logTryoutShown();
                MultiBrandPanelBase.this.setSelectedIndex(holder.getAdapterPosition());
                return true;
            }
        });
        // The NONE cell clears everything to do with patterns: it hides the button, closes the
        // sub-menu and clears the pattern selection that isMakeupEnabled checks.
        this.paletteAdapter.setClickListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                LiveBaseFragment.logTryoutShown();
                MultiBrandPanelBase.this.paletteAdapter.selectSingle(holder.getAdapterPosition());
                MultiBrandPanelBase.this.paletteAdapter.setAccessibilityPosition(MultiBrandPanelBase.this.paletteAdapter.getFirstSelectedPosition());
                MultiBrandPanelBase.this.resetPanel();
                MultiBrandPanelBase.this.patternButton.setVisibility(View.GONE);
                MultiBrandPanelBase.this.hidePatternPanel();
                MultiBrandPanelBase.this.patternAdapter.clearSelection();
                return true;
            }
        });
    }

    @Override
    protected void setPatternIndex(final int selectedItemPosition) {
        this.patternAdapter.selectSingle(selectedItemPosition);
        this.patternAdapter.setAccessibilityPosition(selectedItemPosition);
        // A pattern needs a palette: when none is selected (-1), the first palette is selected,
        // without calling onPaletteChanged or updating the sku unit's palette.
        if (this.paletteAdapter.getFirstSelectedPosition() == -1) {
            this.paletteAdapter.selectSingle(0);
        }

        this.skuUnit.setPattern(this.patternAdapter.getFirstSelectedItem().getPattern());
        RecyclerViewScrollUtils.scrollToPositionWhenLaidOut(this.subMenuRecyclerView, selectedItemPosition);
        // The filter is attached synchronously here, unlike setSelectedIndex, which waits for the
        // patterns to reload.
        this.attachFilterCallback();
    }

    @Override
    protected void setSelectedIndex(final int selectedItemPosition) {
        this.paletteAdapter.selectSingle(selectedItemPosition);
        this.paletteAdapter.setAccessibilityPosition(selectedItemPosition);
        RecyclerViewScrollUtils.scrollToPositionWhenLaidOut(this.paletteRecyclerView, selectedItemPosition);
        // These steps run synchronously before the reload; layoutFullViews comes after the
        // selection so that hasBrandName reads the new palette.
        this.onPaletteChanged(((ActivatedItem) this.paletteAdapter.getFirstSelectedItem()).getPalette());
        this.layoutFullViews(this.getActivity());
        // attachFilterCallback runs only after the patterns are reloaded and a default pattern is
        // selected, since isMakeupEnabled needs a selected pattern.
        this.onSelectedLoad().subscribe(RxSchedulers.subscriber(this::attachFilterCallback));
    }

    protected io.reactivex.Completable onSelectedLoad() {
        // The sku unit must hold the new palette before createLoadObservable reads its patterns.
        this.skuUnit.applySelection(((ActivatedItem) this.paletteAdapter.getFirstSelectedItem()).getPalette());
        this.skuUnit.getDefaultPattern(true);
        return this.createLoadObservable().andThen(io.reactivex.Completable.fromCallable((Callable<Object>) this::selectDefaultPattern));
    }

    private Object selectDefaultPattern() throws Exception {
        int index = this.getPatternIndex();
        // Uses the stored pattern index when there is one; when getPatternIndex() returns -1,
        // index 0 is selected.
        if (index > -1) {
            Objects.requireNonNull(this.patternAdapter()).selectSingle(index);
        } else {
            this.patternAdapter.selectSingle(0);
        }

        return io.reactivex.Completable.complete();
    }

    @Override
    protected MultiBrandPatternAdapter patternAdapter() {
        return this.patternAdapter;
    }

    @Override
    protected RecyclerView getRecyclerView() {
        return this.subMenuRecyclerView;
    }

    // No base class asks for it (nothing reads it).
    protected boolean isSkuEnabled() {
        return true;
    }

    @Override
    protected PaletteAdapter<?, ?> getPaletteAdapter() {
        return this.paletteAdapter;
    }

    @Override
    protected void onDataLoaded() {
        BusySession session = this.getSupportUnit();
        // The busy session closes in doFinally, so it ends on success, on error and on dispose;
        // onPanelLoaded runs on the main thread.
        this.prepareAndLoad().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(session::close).subscribe(RxSchedulers.subscriber(this::onPanelLoaded));
    }

    private void onPanelLoaded() throws Exception {
        // The sub-menu always starts closed after a load.
        this.hidePatternPanel();
        this.refreshPanel();
        // With a palette selected the effect is re-attached; otherwise the filter is marked as not
        // applied.
        if (this.paletteAdapter.getFirstSelectedPosition() != -1) {
            this.onPaletteChanged(((ActivatedItem) this.paletteAdapter.getFirstSelectedItem()).getPalette());
            this.attachFilterCallback();
        } else {
            this.setFilterApplied(false);
        }
    }

    @Override
    protected boolean isMakeupEnabled() {
        // Makeup needs both the base condition and a valid selected position in the pattern
        // adapter; with no pattern adapter it is off.
        boolean patternSelected = this.patternAdapter() != null && this.patternAdapter().isValidPosition(this.patternAdapter().getFirstSelectedPosition());
        return super.isMakeupEnabled() && patternSelected;
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView patternRecyclerView) {
        return new MultiBrandPatternAdapter.LivePatternAdapter(this, patternRecyclerView);
    }

    // Selects a random palette other than the current one.
    @Override
    public void onPanelShown() {
        // Acts only when isDeepLinkBlocked is true and the palette list is not empty.
        // logTryoutCompleted runs first, then setSelectedIndex, which also reloads the patterns.
        if (this.isDeepLinkBlocked()) {
            int count = this.paletteAdapter.getItemCount();
            if (count != 0) {
                logTryoutCompleted();
                int selection = this.paletteAdapter.getFirstSelectedPosition();
                // The current selection, which is -1 when nothing is selected, is passed as the
                // index to exclude.
                int index = randomIndexExcluding(count, selection);
                this.setSelectedIndex(index);
            }
        }
    }

    // Chains the accessibility traversal order of the camera views.
    @Override
    public void layoutFullViews(Activity activity) {
        if (HangupFilters.forActivity(activity).pass()) {
            View cameraTopBarContainer = activity.findViewById(R.id.cameraTopBarContainer);
            View brandWaterMarkContainer = activity.findViewById(R.id.brand_watermark_container);
            View previewText = activity.findViewById(R.id.consultation_mode_preview_text);
            View cameraMainMenu = activity.findViewById(R.id.live_makeup_main_menu);
            View cameraCategoryContainer = activity.findViewById(R.id.liveCameraCategoryContainer);
            View cameraMediaButtonContainer = activity.findViewById(R.id.cameraMediaButtonContainer);
            View patternBtn = activity.findViewById(R.id.liveCamShowPatternButton);
            View subMenuLayout = activity.findViewById(R.id.livePanelSubMenuRecyclerView);
            // The chain runs top bar, preview text, watermark, then brand name or back button. The
            // sub-menu list comes before the back button, and the pattern button before the main
            // menu. The main menu then leads to category, media buttons and mode container.
            AccessibilityUtils.setTraversalBefore(cameraTopBarContainer, R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(previewText, R.id.brand_watermark_container);
            AccessibilityUtils.setTraversalBefore(brandWaterMarkContainer, this.hasBrandName() ? R.id.product_brand_name : R.id.onebrand_back_button);
            AccessibilityUtils.setTraversalBefore(subMenuLayout, R.id.onebrand_back_button);
            AccessibilityUtils.setTraversalBefore(patternBtn, R.id.live_makeup_main_menu);
            AccessibilityUtils.setTraversalBefore(cameraMainMenu, R.id.liveCameraCategoryContainer);
            AccessibilityUtils.setTraversalBefore(cameraCategoryContainer, R.id.cameraMediaButtonContainer);
            AccessibilityUtils.setTraversalBefore(cameraMediaButtonContainer, R.id.cameraModeContainer);
        }
    }

    boolean hasBrandName() {
        // No adapter or no selection gives -1, which returns false.
        int position = this.paletteAdapter != null ? this.paletteAdapter.getFirstSelectedPosition() : -1;
        if(position != -1) {
            String liveBrand = this.skuUnit.getSelectedSku().getSkuName();
            String livePattern = ((ActivatedItem) this.paletteAdapter.getFirstSelectedItem()).getPalette().getName();
            // True only for a non-empty sku name other than "Perfect" together with a non-empty
            // palette name.
            return !"Perfect".equals(liveBrand) && !TextUtils.isEmpty(liveBrand) && !TextUtils.isEmpty(livePattern);
        } else {
            return false;
        }
    }
}
