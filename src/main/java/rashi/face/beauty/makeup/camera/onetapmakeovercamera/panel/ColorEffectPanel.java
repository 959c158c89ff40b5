/*
 * Shows a horizontal list of color effects for the live camera and applies the chosen one to the
 * live makeup filter. Taps and flings both set the camera title and then call selectAndApply. That
 * goes through chooseEffectAt, which skips an item that is already selected. It then calls
 * applyEffect, which submits a ColorEffectApplyTask to the camera configuration. When that future
 * succeeds, ApplyEffectCallback turns the flash on for any effect other than the original and off
 * for the original. The fields selectedEffectKey, selectedOffscreen and defaultIndex stay on the
 * fragment instance, and onActivityCreated reads them to decide which item to restore and whether
 * to restore it later.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import com.pf.common.base.Preconditions2;
import com.pf.common.utility.HangupFilters;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.torletro.clgpuimage.IBeautyFilter2;
import com.pf.common.PfCommon;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.EventHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKSelfieCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraPageView;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.FlingGestureListener;

public final class ColorEffectPanel extends LiveBaseFragment implements PanelCallback {

    /**
     * Created in onActivityCreated, so it is null before then; onFling and hideCloseButton check
     * for that.
     */
    private ColorEffectAdapter adapter;
    private RecyclerView effectRecycler;
    /**
     * Written only by updateScrollState: true when the position it last checked lay outside the
     * visible rows, in which case onActivityCreated restores the selection later through
     * Globals.post.
     */
    private boolean selectedOffscreen;
    /**
     * Empty until chooseEffectAt stores an item name here; while it is empty, onActivityCreated
     * selects position 12.
     */
    private String selectedEffectKey = "";
    /**
     * Offset in pixels from the list start, used when the list first scrolls to position 12.
     */
    private static final int edgePadding = DisplayUtils.getDimensionPixelSize(R.dimen.t18dp);

    /**
     * Position restored in onActivityCreated and the position the scroll listener checks for
     * visibility; falls back to 12.
     */
    int defaultIndex = 12;

    /**
     * Its initialPosition and nextPosition turn a fling direction and the item count into the
     * target index used by onFling.
     */
    private final FlingGestureListener.FlingConfigBuilder flingNavigator = FlingGestureListener.FlingConfigBuilder.builder()
            .setPrevious(0)
            .setNext(1)
            .build();

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_selfiecam_color_effect, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built after super.onActivityCreated because it needs the camera field.
        adapter = new ColorEffectAdapter(getActivity(), camera);
        adapter.setAllClickListeners(new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(@NonNull SelectableAdapter.SelectableViewHolder holder) {
                int position = holder.getAdapterPosition();
                // The click event is sent only when a different item is tapped; tapping the
                // selected item still sets the title, but selectAndApply then does nothing because
                // chooseEffectAt returns false.
                if (adapter.getFirstSelectedPosition() != position) {
                    EventHelper.setFeatureName(effectNameOf(adapter.getItem(position)));
                    new YMKLiveCamEvent(YMKLiveCamEvent.Operation.EFFECT_CLICK, camera.getMode(), camera.getTabCategory()).send();
                }
                setEffectKey(adapter.getItem(position).getTitle());
                selectAndApply(position);
                return true;
            }
        });

        effectRecycler = (RecyclerView) Preconditions2.checkNotNull(getView()).findViewById(R.id.stickerRecyclerView);
        effectRecycler.setAdapter(adapter);
        // Clearing first keeps one scrollListener registered even if this method runs again for
        // the same list.
        effectRecycler.clearOnScrollListeners();
        effectRecycler.addOnScrollListener(scrollListener);


        // Select the default effect when none was chosen before.
        if (TextUtils.isEmpty(selectedEffectKey)) {
            defaultIndex = 12;
            // Deferred through Globals.post; scrollToPositionWithOffset places item 12 edgePadding
            // pixels from the start, and selectEffect with scroll false selects it without a
            // second scroll.
            Globals.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) effectRecycler.getLayoutManager();
                    layoutManager.scrollToPositionWithOffset(12, edgePadding);
                    selectEffect(defaultIndex, false);
                }
            });

        } else {
            // findPosition returns -1 for a stored name that is not in the list, and then position
            // 12 is used instead.
            defaultIndex = adapter.findPosition(selectedEffectKey);
            if (defaultIndex == -1) {
                defaultIndex = 12;
            }
            // If the item was visible, it is restored at once, with the scroll done here;
            // otherwise it is restored later through selectAndApply, which also calls
            // scrollToPositionWhenLaidOut.
            if (!selectedOffscreen) {
                effectRecycler.scrollToPosition(defaultIndex);
                selectEffect(defaultIndex, false);
            } else {
                Globals.post(new Runnable() {
                    @Override
                    public void run() {
                        effectRecycler.scrollToPosition(defaultIndex);
                        selectAndApply(defaultIndex);
                    }
                });
            }

        }
    }

    @NonNull
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Override
    public View getRootView() {
        // Returns the effect list rather than the fragment root, and null when the fragment has no
        // view.
        return getView() == null ? null : getView().findViewById(R.id.stickerRecyclerView);
    }

    @Override
    public String getLiveTag() {
        return null;
    }

    /**
     * Records the item for the selfie event first, then submits an enabling task carrying the
     * item's effect mode, or for the original item the disabling task from createApplyTask; the
     * callback's flag matches, so the flash follows whether an effect is on.
     */
    private void applyEffect(@NonNull final ColorEffectAdapter.EffectItem effectItem) {
        YMKSelfieCamEvent.setEffectItem(effectItem);

        final CLMakeupLiveFilter filter = camera.getCameraConfig().getEffectCtrl().getLiveFilter();
        if (effectItem.isOriginal()) {
            FutureUtils.attach(camera.getCameraConfig().applyEffect(createApplyTask(filter)), new ApplyEffectCallback(camera, false));
        } else {
            // Copied into a final local so the anonymous task can read it when the camera
            // configuration runs it.
            final IBeautyFilter2.EffectMode effectMode = effectItem.getEffectMode();
            FutureUtils.attach(camera.getCameraConfig().applyEffect(new ColorEffectApplyTask(filter, true) {
                @Override
                void applyFilter() {
                    filter.setColorEffect(true, effectMode, PfCommon.getContext().getAssets());
                }
            }), new ApplyEffectCallback(camera, true));
        }
    }

    /**
     * Builds the disabling task: setColorEffect(false, null, null), after which apply turns the
     * COLOR feature off and disables COLOR_EFFECT.
     */
    @NonNull
    public static ApplyEffectCtrl.EffectConfiguration createApplyTask(@NonNull final CLMakeupLiveFilter filter) {
        return new ColorEffectApplyTask(filter, false) {
            @Override
            void applyFilter() {
                filter.setColorEffect(false, null, null);
            }
        };
    }

    @Override
    public void resetToDefault() {
        if (!HangupFilters.forFragment(this).pass()) {
            return;
        }
        // Reset selects and applies position 12, scrolls there, and then clears the current look
        // name and the selected look.
        selectAndApply(12);
        RecyclerViewScrollUtils.scrollToPosition(effectRecycler,12);
        refreshCamera();
    }

    /**
     * Always scrolls through chooseEffect; selectEffect lets the caller decide whether to scroll.
     */
    private void selectAndApply(final int position) {
        if (chooseEffect(position)) {
            applyEffect(adapter.getItem(position));
        }
    }

    private void selectEffect(final int postion, boolean b) {
        if (chooseEffectAt(postion, b)) {
            applyEffect(adapter.getItem(postion));
        }
    }

    /**
     * Sets only the camera title, from getTitle; selectedEffectKey is set separately by
     * chooseEffectAt from getName.
     */
    private void setEffectKey(@NonNull final String effectKey) {
        camera.setTitle(effectKey);
    }

    private boolean chooseEffect(final int position) {
        return chooseEffectAt(position, true);
    }

    /**
     * Returns false with no side effects when the position is already selected. Otherwise it
     * stores the item name as selectedEffectKey, which findPosition looks up later, then persists
     * the mode and selects the item alone. position must index effectItems.
     */
    private boolean chooseEffectAt(final int position, boolean scroll) {
        if (adapter.getFirstSelectedPosition() == position) {
            return false;
        }

        final ColorEffectAdapter.EffectItem item = adapter.effectItems.get(position);
        selectedEffectKey = item.getName();

        PreferenceHelper.setColorEffectMode(item.getEffectMode());
        adapter.selectSingle(position);
        // Callers pass false while restoring a selection whose list position they have already
        // scrolled to.
        if (scroll) {
            RecyclerViewScrollUtils.scrollToPositionWhenLaidOut(effectRecycler, position);
        }
        return true;
    }

    /**
     * Every scroll state change recomputes selectedOffscreen for defaultIndex, not for the item
     * currently selected.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            updateScrollState(defaultIndex);
        }
    };

    /**
     * For example, with rows 3 to 8 visible, position 12 gives true and position 5 gives false;
     * when no row is visible the layout manager reports -1, so any position of zero or more counts
     * as offscreen.
     */
    private void updateScrollState(final int position) {
        final RecyclerView.LayoutManager layoutMgr = effectRecycler.getLayoutManager();
        final int firstVisible = ((LinearLayoutManager) layoutMgr).findFirstVisibleItemPosition();
        final int lastVisible = ((LinearLayoutManager) layoutMgr).findLastVisibleItemPosition();

        if (position < firstVisible || position > lastVisible) {
            selectedOffscreen = true;
            return;
        }
        selectedOffscreen = false;
    }

    /**
     * Flings step through the effects (onFling).
     */
    @Override
    public boolean isFlingEnabled() {
        return true;
    }

    @Override
    public void onFling(@NonNull final FlingGestureListener.Direction direction) {
        // Ignore flings while the live makeup is busy.
        if (LiveMakeupCtrl.isBusy()) {
            return;
        }

        if (adapter == null || adapter.getItemCount() <= 0) {
            return;
        }
        final int currentPosition = adapter.getFirstSelectedPosition();
        final int nextPosition;
        // A negative current position means nothing is selected yet, so the navigator picks a
        // starting index instead of stepping.
        if (currentPosition < 0) {
            nextPosition = flingNavigator.initialPosition(direction, adapter.getItemCount());
        } else {
            nextPosition = flingNavigator.nextPosition(direction, adapter.getItemCount(), currentPosition);
        }
        // A negative result means there is no target in that direction.
        if (nextPosition < 0) {
            return;
        }
        if (nextPosition == currentPosition) {
            return;
        }
        // Reuses the shared flag to scroll the list only when the new target is outside the
        // visible rows.
        updateScrollState(nextPosition);
        if (selectedOffscreen) {
            effectRecycler.scrollToPosition(nextPosition);
        }

        setEffectKey(adapter.getItem(nextPosition).getTitle());
        selectAndApply(nextPosition);

        // Sent on every fling that gets this far, as EFFECT_SLIP, while taps send EFFECT_CLICK
        // only for a changed item.
        EventHelper.setFeatureName(effectNameOf(adapter.getItem(nextPosition)));
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.EFFECT_SLIP, camera.getMode(), camera.getTabCategory()).send();
    }

    @NonNull
    private static String effectNameOf(@Nullable final ColorEffectAdapter.EffectItem effectItem) {
        // A missing item and the original item are both reported as "original".
        return effectItem == null ? "original" : effectItem.isOriginal() ? "original" : effectItem.getName();
    }

    /**
     * Casts camera to CameraCtrl, so the panel's camera must be of that type.
     */
    private void refreshCamera() {
        BeautyRegistry.getCurrent().setLookName(null);
        ((CameraCtrl) camera).setSelectedLook(null);
    }

    public void refreshPanel() {
    }

    public boolean isPanelEnabled() {
        return true;
    }

    @Nullable
    public String getPanelTitle() {
        return null;
    }

    /**
     * Effect task run by the camera configuration. apply sets the color effect first, then
     * switches the COLOR feature and the COLOR_EFFECT mode to match enabled. isActive returns the
     * same flag, and no look is attached.
     */
    private static abstract class ColorEffectApplyTask implements ApplyEffectCtrl.EffectConfiguration {
        private final CLMakeupLiveFilter filter;
        private final boolean enabled;

        ColorEffectApplyTask(@NonNull final CLMakeupLiveFilter filter, final boolean enabled) {
            this.filter = filter;
            this.enabled = enabled;
        }

        /**
         * Subclasses set the filter's color effect here; apply calls it before switching the
         * feature flags.
         */
        abstract void applyFilter();

        @Override
        public final void apply() {
            applyFilter();
            if (enabled) {
                filter.setFeatureEnabled(CLMakeupLiveFilter.MakeupLiveFeatures.COLOR, true);
                BeautyRegistry.getCurrent().enable(BeautyMode.COLOR_EFFECT);
            } else {
                filter.setFeatureEnabled(CLMakeupLiveFilter.MakeupLiveFeatures.COLOR, false);
                BeautyRegistry.getCurrent().disable(BeautyMode.COLOR_EFFECT);
            }
        }

        @Override
        public final boolean isActive() {
            return enabled;
        }

        @Override
        public final YMKPrimitiveData.PrimitiveResult getLook() {
            return null;
        }
    }

    /**
     * On success it casts the result to EffectConfiguration and sets the flash to match enable;
     * failures are ignored.
     */
    private static final class ApplyEffectCallback extends DefaultFutureCallback {
        private final CameraPageView cameraCtrl;
        private final boolean enable;

        @Override
        public void onSuccess(Object result) {
            onApplied((ApplyEffectCtrl.EffectConfiguration) result);
        }

        private ApplyEffectCallback(@NonNull final CameraPageView cameraCtrl, final boolean enable) {
            this.cameraCtrl = cameraCtrl;
            this.enable = enable;
        }

        public void onApplied(ApplyEffectCtrl.EffectConfiguration bundle) {
            cameraCtrl.setFlashEnabled(enable);
        }

        @Override
        public void onFailure(Throwable t) {
        }
    }

    /**
     * Only redraws every row, and does nothing before the adapter exists.
     */
    public void hideCloseButton() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPanelHidden() {
    }
}
