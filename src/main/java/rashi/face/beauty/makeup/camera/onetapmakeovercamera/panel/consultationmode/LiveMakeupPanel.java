/*
 * Abstract live-camera makeup panel that pairs a palette list with a pattern sub-menu.
 * setupMenuViews binds the pattern button, barrier and product info views and creates both
 * adapters. setFilterApplied then runs prepareData, which rebuilds the adapters, fills the
 * palettes, registers click triggers and reloads patterns, and afterwards restores or resolves a
 * selection on the main thread. A palette click stores that palette on skuController and reloads
 * patterns before applyEffect runs, while a pattern click selects the pattern and applies it at
 * once. Opening or closing the pattern sub-menu plays rotate-then-slide animations; during them a
 * barrier view is shown, and the camera callback toggles touch and grid visibility.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.YMKPrimitiveData;
import com.torletro.clgpuimage.CLMakeupLiveFilter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraBasePanel;

import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.DisplayUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraOverlayCallback;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.EditingSessionAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import w.BarrierView;

public abstract class LiveMakeupPanel extends OneBrandBasePanel {

    RecyclerView paletteRecyclerView;
    RecyclerView subMenuRecyclerView;
    View productItemInfoView;
    View patternButton;
    /**
     * initRecyclerViews replaces both adapters on each call, so any listeners or items set on an
     * earlier instance do not carry over.
     */
    protected OneBrandPatternAdapter patternAdapter;
    protected PaletteAdapter<?, ?> paletteAdapter;
    /**
     * Sends each layout change of the pattern button to onLayoutChanged, which hands the button to
     * the camera overlay's animateView with false.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    private BarrierView barrierView;
    /**
     * Reacts only when the pattern button's visibility differs from the last value seen.
     * lastVisibility starts at VISIBLE, so a change to INVISIBLE or GONE calls notifyPatternButton
     * with true, and a return to VISIBLE only updates the stored value.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        private int lastVisibility = View.VISIBLE;

        @Override
        public void onGlobalLayout() {
            if (patternButton.getVisibility() != lastVisibility) {
                lastVisibility = patternButton.getVisibility();
                if (lastVisibility != View.VISIBLE) {
                    notifyPatternButton(patternButton, true);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout id comes from bindPanel, which subclasses may override; the root is kept in
        // the inherited view field.
        final View v = inflater.inflate(bindPanel(), container, false);
        view = v;

        // On attach, the button is looked up inside the attached view rather than read from the
        // patternButton field. On detach, the two listeners added in bindViews are removed and
        // this listener unregisters itself, so it stops after the first detach.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                View patternButtonView = v.findViewById(R.id.liveCamShowPatternButton);
                if (patternButtonView != null) {
                    notifyPatternButton(patternButtonView, false);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (patternButton != null) {
                    notifyPatternButton(patternButton, true);
                    patternButton.removeOnLayoutChangeListener(layoutChangeListener);
                    patternButton.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                }
                view.removeOnAttachStateChangeListener(this);
            }
        });
        return view;
    }

    @Override
    protected void setupMenuViews() {
        // bindViews runs after the base setup, and the adapters created here are replaced when
        // prepareData calls initRecyclerViews again.
        super.setupMenuViews();
        bindViews();
        initRecyclerViews();
    }

    /**
     * Creates new adapters, fills the palette list right away and returns the pattern-loading
     * Completable. The pattern list is cleared at once, but updatePatternUi waits until the
     * returned Completable is subscribed and the load finishes.
     */
    protected io.reactivex.Completable prepareData() {
        initRecyclerViews();
        loadFilterAsync();
        return logTryoutEvent();
    }

    void loadFilterAsync() {
        // SkuUnit is bound to the new palette adapter before its items are cleared and the
        // palettes from skuController are set. The adapter is attached to the list only after it
        // holds its data.
        new SkuUnit(skuController.getPanel()).bindItem(paletteAdapter);
        paletteAdapter.replaceItems(java.util.Collections.emptyList());
        paletteAdapter.setPalettes(skuController.getPalettes());
        paletteRecyclerView.setAdapter(paletteAdapter);

        // Click triggers must go on this adapter instance, because initRecyclerViews has just
        // replaced the previous one.
        initFromIntent();
    }

    /**
     * Clears the pattern list and reloads it from skuController. updatePatternUi runs only after the
     * load stream.
     */
    io.reactivex.Completable logTryoutEvent() {
        patternAdapter.replaceItems(java.util.Collections.emptyList());
        // Results are observed on the Android main thread so that updatePatternUi, which changes
        // views, runs there; ignoreElement drops the loaded value and keeps only completion or
        // error.
        io.reactivex.Completable shown = patternAdapter.loadPatterns(skuController.getPatterns()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).ignoreElement();
        return shown.andThen(io.reactivex.Completable.fromCallable((Callable<Object>) this::updatePatternUi));
    }

    /**
     * Shows the pattern button only when the adapter holds two or more items. With 0 or 1 item the
     * button is INVISIBLE and an open sub-menu is hidden. The returned object is ignored by
     * Completable.fromCallable.
     */
    private Object updatePatternUi() throws Exception {
        int adapterItemCount = patternAdapter.getItemCount();
        if (adapterItemCount <= 1) {
            patternButton.setVisibility(View.INVISIBLE);
        } else {
            patternButton.setVisibility(View.VISIBLE);
        }
        patternButton.setActivated(subMenuRecyclerView.getVisibility() == View.VISIBLE); //update patternButton isActivate state
        // The adapter and its PATTERN trigger are set again on each reload, since patternAdapter
        // may be a newer instance than the one attached before.
        subMenuRecyclerView.setAdapter(patternAdapter);
        findRecyclerView();

        if (patternButton.getVisibility() != View.VISIBLE) {
            hidePatternPanel();
        }

        return io.reactivex.Completable.complete();
    }

    /**
     * Deactivates the button even when the sub-menu is already hidden; the hide animation plays
     * only when the sub-menu is VISIBLE. Unlike togglePatternPanel, the button stays enabled
     * during the animation.
     */
    void hidePatternPanel() {
        patternButton.setActivated(false);

        if (subMenuRecyclerView.getVisibility() == View.VISIBLE) {
            Animator animator = LiveMakeupPanel.PanelAnimations.createHideAnimator(subMenuRecyclerView, patternButton, productItemInfoView);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // false marks a closing panel: the camera callback gets setTouchEnabled(false)
                    // at start and setGridVisible(false) at end.
                    notifyPanelAnimationEnded(false);
                    hideBarrier();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    showBarrier();
                    notifyPanelAnimationStarted(false);
                }
            });
            animator.start();
        }
    }

    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        notifyPatternButton(v, false);
    }

    /**
     * Returns true for every touch, whatever the event or the outside flag.
     */
    private static boolean onBarrierTouch(View view, MotionEvent event, boolean outside) {
        return true;
    }

    private void bindViews() {
        barrierView = (BarrierView) findChildView(R.id.showAnimBarrierView);
        barrierView.setOnBarrierTouchListener(LiveMakeupPanel::onBarrierTouch);
        productItemInfoView = findChildView(R.id.product_item_info);

        patternButton = findChildView(R.id.liveCamShowPatternButton);
        patternButton.setOnClickListener((View v) -> {
            togglePatternPanel(v);
        });

        // Both listeners are removed in the detach handler registered in onCreateView.
        patternButton.addOnLayoutChangeListener(layoutChangeListener);
        patternButton.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Closes only when the sub-menu is VISIBLE and the button is activated; every other pair plays
     * the show animation. The callbacks get the negation of the visibility before the animation.
     * For example, a hidden sub-menu gives true, while a visible sub-menu with an inactive button
     * plays the show animation with false.
     */
    private void togglePatternPanel(View v) {
        boolean isShowingPanel = subMenuRecyclerView.getVisibility() == View.VISIBLE;
        boolean isActiveButton = v.isActivated();
        boolean closeAction = isShowingPanel && isActiveButton;

        final Animator animator;
        if (closeAction) {
            animator = LiveMakeupPanel.PanelAnimations.createHideAnimator(subMenuRecyclerView, patternButton, productItemInfoView);
        } else {
            animator = LiveMakeupPanel.PanelAnimations.createShowAnimator(subMenuRecyclerView, patternButton, productItemInfoView);
        }

        boolean finalIsShowingPanel = isShowingPanel;
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                notifyPanelAnimationEnded(!finalIsShowingPanel);
                hideBarrier();
                // The button is disabled from animation start to end, so further clicks cannot
                // start another animator while this one runs.
                v.setEnabled(true);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                showBarrier();
                notifyPanelAnimationStarted(!finalIsShowingPanel);
                v.setEnabled(false);
            }
        });
        animator.start();

        // The activated flag flips right after start. For example, with a hidden sub-menu and an
        // inactive button, the show animation plays and the button becomes activated, so the next
        // click closes.
        isActiveButton = !v.isActivated();
        v.setActivated(isActiveButton);
    }

    private void showBarrier() {
        barrierView.setVisibility(View.VISIBLE);
    }

    private void hideBarrier() {
        barrierView.setVisibility(View.GONE);
    }

    /**
     * Each animator first rotates the button by 90 degrees (show) or -90 degrees (hide) over 264
     * ms, then plays the panel, button and info animations together.
     */
    static final class PanelAnimations {

        static Animator createShowAnimator(View panel, View button, View info) {
            AnimatorSet panelAnim = new AnimatorSet();
            // With a null info view only the panel and the button animate.
            if (info == null) {
                panelAnim.playTogether(
                        createSlideInAnimator(panel),
                        createBounceAnimator(button)
                );
            } else {
                panelAnim.playTogether(
                        createSlideInAnimator(panel),
                        createBounceAnimator(button),
                        createBounceAnimator(info)
                );
            }
            panelAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // VISIBLE is set when the parallel part starts, which is after the button
                    // rotation has ended.
                    panel.setVisibility(View.VISIBLE);
                }
            });

            AnimatorSet combine = new AnimatorSet();
            combine.playSequentially(createRotateAnimator(button, 90), panelAnim);
            return combine;
        }

        static Animator createHideAnimator(View panel, View button, View info) {
            AnimatorSet panelAnim = new AnimatorSet();
            if (info == null) {
                panelAnim.playTogether(
                        createFadeOutAnimator(panel),
                        createSlideOutAnimator(button)
                );
            } else {
                panelAnim.playTogether(
                        createFadeOutAnimator(panel),
                        createSlideOutAnimator(button),
                        createSlideOutAnimator(info)
                );
            }
            panelAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // GONE is set only after the fade to alpha 0 ends, so the panel keeps its
                    // layout space while it fades.
                    panel.setVisibility(View.GONE);
                }
            });

            AnimatorSet combine = new AnimatorSet();
            combine.playSequentially(createRotateAnimator(button, -90), panelAnim);
            return combine;
        }

        private static Animator createSlideInAnimator(final View view) {
            // Moves up by t3dp in 231 ms and, when that ends, starts a separate 330 ms move back
            // down by t3dp. Since 231 + 330 = 561 ms, the return ends with the 561 ms fade,
            // although only the first move is inside the returned set.
            Animator slideUp = translateYBy(231L, view, -DisplayUtils.getDimensionPixelSize(R.dimen.t3dp));
            slideUp.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    translateYBy(330, view, DisplayUtils.getDimensionPixelSize(R.dimen.t3dp)).start();
                }
            });
            Animator fadeIn = fadeBy(561L, view, 0, 1);

            AnimatorSet combine = new AnimatorSet();
            combine.playTogether(slideUp, fadeIn);
            return combine;
        }

        private static Animator createFadeOutAnimator(View view) {
            return fadeBy(561L, view, 1, 0);
        }

        private static Animator createRotateAnimator(View view, float degree) {
            return rotateBy(264L, view, degree);
        }

        private static Animator createBounceAnimator(final View view) {
            // Moves up by live_pattern_button_slide in 264 ms, then up by t4dp in 99 ms and back
            // down by t4dp in 132 ms, for 495 ms in all. Only the first step belongs to the
            // returned animator, and the follow-ups start from its end listener.
            Animator bounceUp = translateYBy(264L, view, -DisplayUtils.getDimensionPixelSize(R.dimen.live_pattern_button_slide));
            bounceUp.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    Animator panelBounceUp = translateYBy(99, view, -DisplayUtils.getDimensionPixelSize(R.dimen.t4dp));
                    panelBounceUp.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            translateYBy(132, view, DisplayUtils.getDimensionPixelSize(R.dimen.t4dp)).start();
                        }
                    });
                    panelBounceUp.start();
                }
            });
            return bounceUp;
        }

        private static Animator createSlideOutAnimator(View view) {
            // Moves down by live_pattern_button_slide over 561 ms, matching the net upward shift
            // of createBounceAnimator.
            return translateYBy(561L, view, DisplayUtils.getDimensionPixelSize(R.dimen.live_pattern_button_slide));
        }

        private static Animator translateYBy(long duration, View view, float value) {
            // The target is the translation at creation plus value. Follow-up moves are created
            // inside end listeners, so they add to the position reached at that moment.
            return ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, view.getTranslationY() + value).setDuration(duration);
        }

        private static Animator rotateBy(long duration, View view, float value) {
            // Start and end are both fixed at creation. For example, at rotation 0 a show animator
            // turns the button 0 to 90 degrees, and a hide animator built later at 90 turns it 90
            // to 0.
            return ObjectAnimator.ofFloat(view, View.ROTATION, view.getRotation(), view.getRotation() + value).setDuration(duration);
        }

        private static Animator fadeBy(long duration, View view, float from, float to) {
            // The start alpha is explicit, so the view jumps to from before animating toward to.
            return ObjectAnimator.ofFloat(view, View.ALPHA, from, to).setDuration(duration);
        }
    }

    /**
     * Builds new adapter instances and overwrites the fields on every call; createPatternAdapter
     * receives the sub-menu list it will serve.
     */
    private void initRecyclerViews() {
        paletteRecyclerView = getRecyclerView();
        paletteAdapter = createPaletteAdapter();

        subMenuRecyclerView = (RecyclerView) findChildView(R.id.livePanelSubMenuRecyclerView);

        patternAdapter = createPatternAdapter(subMenuRecyclerView);
    }

    /**
     * Each notify method does nothing unless the camera object implements CameraOverlayCallback.
     * The flag is the state the panel moves toward: true when opening, false when closing.
     */
    protected void notifyPanelAnimationStarted(boolean visible) {
        if (camera instanceof CameraOverlayCallback) {
            CameraOverlayCallback cb = ((CameraOverlayCallback) camera);
            cb.setTouchEnabled(visible);
        }
    }

    protected void notifyPanelAnimationEnded(boolean visible) {
        if (camera instanceof CameraOverlayCallback) {
            CameraOverlayCallback cb = ((CameraOverlayCallback) camera);
            cb.setGridVisible(visible);
        }
    }

    protected void notifyPatternButton(View view, boolean visible) {
        if (camera instanceof CameraOverlayCallback) {
            CameraOverlayCallback cb = ((CameraOverlayCallback) camera);
            cb.animateView(view, visible);
        }
    }

    protected void findRecyclerView() {
        // Only PATTERN view-type items get this trigger; a click logs the shown event and selects
        // the clicked adapter position.
        patternAdapter.setClickListener(OneBrandPatternAdapter.LivePatternAdapter.ViewType.PATTERN.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder vh) {
                LiveBaseFragment.logTryoutShown();
                setPatternIndex(vh.getAdapterPosition());
                return true;
            }
        });
    }

    void initFromIntent() {
        // COLOR items select their palette through setSelectedIndex. The NONE item is selected on
        // its own and then resetPanel runs, which hides the pattern button and empties the pattern
        // list.
        paletteAdapter.setClickListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder vh) {
                LiveBaseFragment.logTryoutShown();
                setSelectedIndex(vh.getAdapterPosition());
                return true;
            }
        });

        paletteAdapter.setClickListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder vh) {
                LiveBaseFragment.logTryoutShown();
                paletteAdapter.selectSingle(vh.getAdapterPosition());
                LiveMakeupPanel.this.resetPanel();
                return true;
            }
        });
    }

    @Override
    protected void setPatternIndex(int index) {
        patternAdapter.selectSingle(index);

        // Position -1 means no palette is selected; in that case item 0 is selected before the
        // effect is applied.
        if (paletteAdapter.getSelectedPosition() == -1) {
            paletteAdapter.selectSingle(0);
        }
        // The scroll waits until the list is laid out, so it also works before the first layout
        // pass.
        RecyclerViewScrollUtils.scrollToPositionWhenLaidOut(subMenuRecyclerView, index);
        applyEffect();
    }

    @Override
    protected void setSelectedIndex(int index) {
        paletteAdapter.selectSingle(index);
        RecyclerViewScrollUtils.scrollToPositionWhenLaidOut(paletteRecyclerView, index);
        SkuUnit2.Palette pa = ((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getPalette();
        skuController.setPalette(pa);
        skuController.setPaletteChanged(true);
        onSeriesSelected(pa);
        applyPaletteColors(pa.getColors());
        // The reload runs only when subscribed here; applyEffect runs on its completion.
        reloadPatterns().subscribe(RxSchedulers.subscriber(LiveMakeupPanel.this::applyEffect));
    }

    protected io.reactivex.Completable reloadPatterns() {
        PaletteAdapter.ActivatedItem palette = (PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem();
        skuController.setPalette(palette.getPalette());
        // skuController receives the palette before logTryoutEvent asks it for patterns;
        // selectInitialPattern runs after updatePatternUi.
        return logTryoutEvent().andThen(io.reactivex.Completable.fromCallable((Callable<Object>) this::selectInitialPattern));
    }

    /**
     * Selects the secondary index when it is 0 or more, otherwise pattern 0.
     */
    private Object selectInitialPattern() throws Exception {
        int secondaryIndex = getSecondaryIndex();
        if (secondaryIndex > -1) {
            patternAdapter.selectSingle(secondaryIndex);
        } else {
            patternAdapter.selectSingle(0);
        }
        return io.reactivex.Completable.complete();
    }

    /**
     * Keeps a selected position above 0, otherwise takes getPrimaryIndex. If the result is still 0
     * or less and SkuManager2 has no virtual try-on result for the current SKU, index 1 is used.
     * Position 0 counts as unset here. Example: selected -1, primary 0, no try-on result gives 1;
     * with a result, 0 is kept and selected.
     */
    protected int resolvePaletteIndex() {
        int index;
        if ((index = paletteAdapter.getSelectedPosition()) <= 0) {
            index = getPrimaryIndex();
        }
        if (index <= 0) {
            if (!SkuManager2.getInstance().hasVirtualTryOnResult(skuController.getSkuType(), skuController.getCurrentSku().getSkuGuid())) {

                index = 1;
            }
        }
        paletteAdapter.selectSingle(index);
        return index;
    }

    /**
     * Same scheme with -1 as the unset mark and 0 as the fallback. Example: selected -1, secondary
     * -1, no try-on result gives 0; with a result, -1 is passed to selectSingle.
     */
    protected int resolvePatternIndex() {
        int index;
        if ((index = patternAdapter.getSelectedPosition()) <= -1) {
            index = getSecondaryIndex();
        }
        if (index <= -1) {
            if (!SkuManager2.getInstance().hasVirtualTryOnResult(skuController.getSkuType(), skuController.getCurrentSku().getSkuGuid())) {
                index = 0;
            }
        }
        patternAdapter.selectSingle(index);
        return index;
    }

    @Override
    protected void resetPanel() {
        super.resetPanel();
        patternButton.setVisibility(View.GONE);
        hidePatternPanel();
        createTryoutEvent();
    }

    protected void createTryoutEvent() {
        patternAdapter.replaceItems(java.util.Collections.emptyList());
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return patternAdapter;
    }

    @Override
    protected RecyclerView getPatternRecyclerView() {
        return subMenuRecyclerView;
    }

    @Override
    protected PaletteAdapter<?, ?> getPrimaryAdapter() {
        return paletteAdapter;
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView view) {
        return new OneBrandPatternAdapter.LivePatternAdapter(this, view);
    }

    @Override
    protected boolean isMakeupEnabled() {
        return true;
    }

    @Override
    protected void setFilterApplied(final boolean animation) {
        final BusySession session = getSupportUnit();
        prepareData().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(session::close).subscribe(RxSchedulers.subscriber(() -> applyPatternSelection(animation)));
    }

    /**
     * The order is: hide the sub-menu, restore the saved selection, then fill any gaps through
     * resolvePaletteIndex and resolvePatternIndex. If no palette is left selected (-1), only the
     * preview is hidden. applyEffect runs only when animation is true.
     */
    private void applyPatternSelection(boolean animation) throws Exception {

        hidePatternPanel();
        restoreSelection();

        resolvePaletteIndex();
        resolvePatternIndex();

        if (paletteAdapter.getSelectedPosition() != -1) {
            onModeIndexChanged(getModeIndex());
            onSeriesSelected(((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getPalette());
            if (animation) {
                applyEffect();
            }
        } else {
            notifyPreviewVisibility(false);
        }
    }

    @Override
    protected boolean hasValidSelection() {
        // Besides the base checks, a pattern adapter must exist and its first selected position
        // must be valid. With no pattern selected, applySelectedProduct therefore returns null.
        boolean patternSelectable = getPatternAdapter() != null && getPatternAdapter().isValidPosition(getPatternAdapter().getFirstSelectedPosition());
        return super.hasValidSelection() && patternSelectable;
    }

    /**
     * Mode 1 rotates the tool view 90 degrees and mode 3 rotates it 270; modes 0, 2 and all others
     * leave it at 0. The palette list's adapter is detached and reattached around
     * setDisplayRotation so its item views are bound again. Whatever getPaletteDataSource returns
     * is attached.
     */
    @Override
    protected void onModeIndexChanged(int mode) {
        if (panelUnit != null) {
            panelUnit.setOrientation(mode);
        }

        EditingSessionAdapter<?, ?> editingAdapter = getPaletteDataSource();
        if (paletteRecyclerView != null && editingAdapter != null) {
            paletteRecyclerView.setAdapter(null);
            EditingSessionAdapter.setDisplayRotation(mode);
            paletteAdapter.notifyDataSetChanged();
            paletteRecyclerView.setAdapter(editingAdapter);
        }
        if (skuController != null && skuController.getPanel() != null) {
            skuController.getPanel().setMode(mode);
        }

        // The view lookups below need the fragment view, so they are skipped before it exists.
        if (getView() == null) {
            return;
        }
        findChildView(R.id.one_brand_back_button_icon);
        View toolView = findChildView(R.id.toolView);
        float degree = 0;
        switch (mode) {
            case 1:
                degree = 90;
                break;
            case 3:
                degree = 270;
                break;
            case 0:
            case 2:
            default:
                break;
        }
        if (toolView != null) {
            toolView.setRotation(degree);
        }
    }

    /**
     * Subclasses may return another adapter; onModeIndexChanged attaches the returned one to the
     * palette list.
     */
    protected EditingSessionAdapter<?, ?> getPaletteDataSource() {
        return paletteAdapter;
    }

    @Override
    public void onPanelShown() {
        if (!isDeepLinkBlocked()) {
            return;
        }
        final int itemCount = paletteAdapter.getItemCount();
        if (itemCount == 0) {
            return;
        }
        logTryoutCompleted();
        setSelectedIndex(randomIndexExcluding(itemCount, paletteAdapter.getSelectedPosition()));
    }

    protected int bindPanel() {
        return R.layout.panel_unit_live_2gridview_onebrand;
    }

    /**
     * Applies the selected palette with the selected pattern and the palette's default product on
     * the live camera, for the one-brand panels' createLiveFilter.
     */
    protected final CLMakeupLiveFilter applySelectedProduct(String logTag) {
        final CLMakeupLiveFilter filter = camera.getCameraConfig().getEffectCtrl().getLiveFilter();
        CLMakeupLiveFilter tempFilter = null;
        // Returns null when there is no live filter or no valid selection.
        if (filter != null && hasValidSelection()) {
            final String primarySku = ((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getSkuKey();
            final String secondarySku = patternAdapter.getFirstSelectedItem().getPattern().getPatternGuid();
            final YMKPrimitiveData.ColorData colorData = resolveDefaultProduct(skuController, getBeautyMode(), paletteAdapter);
            // Without a default color the base applyEffect runs instead, and null is returned.
            if (colorData == null) {
                CameraBasePanel.applyEffect(camera,getBeautyMode());
            } else {
                ApplyEffectCtrl.ConfigurationBuilder builder = camera.getCameraConfig().getEffectCtrl().newConfigurationBuilder()
                        .createFeature(getBeautyMode())
                        .setAllPatternIds(secondarySku)
                        .setAllPaletteIds(primarySku)
                        .setAllColors(Collections.singletonList(colorData));
                // The first feature setting is saved before the configuration is built.
                PanelDataCenter.saveSetting(getBeautyMode(),builder.settingAt(0));
                ApplyEffectCtrl.EffectConfiguration configuration = builder.build();
                try {
                    // get() blocks the calling thread until the asynchronous apply finishes. The
                    // filter is returned only on success; after an interruption or failure the
                    // error is logged and null is returned.
                    camera.getCameraConfig().getEffectCtrl().applyAsync(configuration).get();
                    tempFilter =  filter;
                } catch (InterruptedException e) {
                    Log.e(logTag, "", e);
                } catch (ExecutionException e) {
                    Log.e(logTag, "", e);
                }
            }
        } else {
            tempFilter = null;
        }
        return tempFilter;
    }
}
