/*
 * Base fragment for the edit-view toolbars. It inflates the layout a subclass names, and it
 * listens to StatusManager for makeup-mode changes from onActivityCreated until onDestroyView. It
 * fades its root view in or out over 300 ms. While a fade runs, animating is true and the panel is
 * marked not idle. When the fade ends, the caller's listener runs first, then the flag clears,
 * registered ToolbarListeners are notified through a main-looper post, and the panel is marked
 * idle again. Static helpers compare the template in use against the current makeup and beauty
 * modes.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.ClickThrottler;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.DownloadUseUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;

/**
 * Base class of the toolbar fragments shown in the edit view.
 */
public abstract class ToolbarFragment extends EditViewActivity.EditHost {

    /**
     * Set by registerStatusListener and nulled on unregister. The same reference must reach
     * removeMakeupModeObserver, so it is kept instead of being rebuilt.
     */
    private StatusManager.MakeupModeObserver statusListener;
    /**
     * Guarded by synchronized (this) in add, remove and notify.
     */
    private final List<ToolbarListener> listeners = new ArrayList<>();
    /**
     * Bound to the main looper, so listener notification runs on the UI thread after the animation
     * callback that scheduled it has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from the start of a real fade in show or hide until that fade's end listener runs.
     */
    private boolean animating;

    public interface ToolbarListener {
        void onStateChanged();
    }

    /**
     * Adding the same listener twice keeps one entry, so it is notified once per state change.
     */
    public void addListener(final ToolbarListener listener) {
        synchronized (this) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(final ToolbarListener listener) {
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns true only when a template is in use, the current modes are supported, and the
     * template's makeup or beauty mode differs from the current one. For example, a LOOKS template
     * while the status is LOOKS with an UNDEFINED beauty mode gives false when the template's
     * beauty mode is also UNDEFINED, and true otherwise.
     */
    public static boolean isTemplateOutOfSync(final Activity activity) {
        final MakeupMode makeup = StatusManager.getInstance().getMakeupMode();
        final BeautyMode beauty = StatusManager.getInstance().getBeautyMode();
        final DownloadUseUtils.UseTemplate template = DownloadUseUtils.getUseTemplate(activity);

        // An accessory template stored without a beauty mode takes it from its pattern, looked up
        // by typeGUID. It is written into the template object returned above, so the comparison
        // below uses the pattern's beauty mode instead of UNDEFINED.
        if (template != null && template.makeupMode == MakeupMode.ACCESSORY && template.beautyMode == BeautyMode.UNDEFINED) {
            YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPattern(template.typeGUID);
            if (patternData != null) {
                template.beautyMode = patternData.getBeautyMode();
            }
        }

        if (template == null || !isModeSupported(makeup, beauty)) {
            // There is no mode selected
            // Or the selected mode is currently not supported to apply existing template
            // Either way - It is not out-of-sync.
            return false;
        }

        boolean outOfSync = false;
        if (template.makeupMode != makeup
                || template.beautyMode != beauty) {
            outOfSync = true;
        }
        return outOfSync;
    }

    // To determine whether the current makeup mode and beauty mode are supported to apply template
    public static boolean isModeSupported(final MakeupMode makeupMode, final BeautyMode beautyMode) {
        // Returns true when both modes are set, or when the makeup mode is LOOKS with no beauty
        // mode. For example, LOOKS with UNDEFINED gives true, while any other makeup mode with
        // UNDEFINED gives false.
        if (makeupMode != MakeupMode.UNDEFINED && beautyMode != BeautyMode.UNDEFINED)
            return true; // both modes are selected
        if (makeupMode == MakeupMode.LOOKS && makeupMode != MakeupMode.UNDEFINED)
            return true; // looks mode alone is supported as well
        return false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Paired with the removal in onDestroyView, so the observer lives only as long as the
        // view.
        registerStatusListener();
    }

    /**
     * {@inheritDoc}
     * Need to unregister listener here
     * @see #registerStatusListener
     */
    @Override
    public void onDestroyView() {
        unregisterStatusListener();
        super.onDestroyView();
    }

    private void registerStatusListener() {
        // Method reference bound to this fragment. StatusManager then calls onModeChanged on each
        // mode change.
        statusListener = this::onModeChanged;
        StatusManager.getInstance().addMakeupModeObserver(statusListener);
    }

    private void unregisterStatusListener() {
        StatusManager.getInstance().removeMakeupModeObserver(statusListener);
        statusListener = null;
    }

    /**
     * Called by the status manager when the current makeup mode changes.
     *
     * @param current the current makeup mode
     */
    protected abstract void onModeChanged(MakeupMode current);

    protected abstract int getLayoutResId();

    /**
     * Switches visibility at once. GONE also removes the view from layout, and neither the
     * animating flag nor the listeners are touched.
     */
    protected void setHidden(final boolean hidden) {
        final View view = getView();
        if (view != null) {
            view.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Fades the root view in. If the view is missing or already visible, alpha is set to 1 where
     * possible and the listener is called at once with a null animation, so callers must accept
     * null there. On that path, animating and the panel idle state stay as they are and no
     * ToolbarListener is notified.
     */
    void show(final Animator.AnimatorListener listener) {
        final View view = getView();
        if (view == null || view.getVisibility() == View.VISIBLE) {
            if (view != null) {
                view.setAlpha(1f);
            }
            if (listener != null) {
                listener.onAnimationEnd(null);
            }
            return;
        }

        animating = true;
        StatusManager.getInstance().setPanelIdle(false);
        // Order on end: caller first, then the flag is cleared, listener notification is posted,
        // and the panel is set idle.
        final Animator.AnimatorListener endListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
                animating = false;
                scheduleListenerNotify();
                StatusManager.getInstance().setPanelIdle(true);
            }
        };

        // Fade in once the view has been laid out
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removed on its first call so later layouts of the view do not restart the fade.
                view.removeOnLayoutChangeListener(this);
                view.animate().alpha(1).setDuration(300).setListener(endListener).start();
            }
        });
        // Making the view visible and asking for layout triggers the layout-change listener above,
        // which starts the fade from the view's current alpha, for example 0 after a hide.
        view.setVisibility(View.VISIBLE);
        view.requestLayout();
    }

    /**
     * Fades the root view to alpha 0 over 300 ms but leaves it VISIBLE, so a later show takes the
     * immediate path and sets alpha 1 without fading. With no view, nothing runs and the listener
     * is not called.
     */
    void hide(final Animator.AnimatorListener listener) {
        final View view = getView();
        if (view != null) {
            animating = true;
            StatusManager.getInstance().setPanelIdle(false);
            final Animator.AnimatorListener endListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }
                    animating = false;
                    scheduleListenerNotify();
                    StatusManager.getInstance().setPanelIdle(true);
                }
            };
            view.animate().alpha(0).setDuration(300).setListener(endListener);
        }
    }

    public boolean isAnimating() {
        return animating;
    }

    /** The click throttle of the activity this toolbar is in. */
    protected ClickThrottler getThrottle() {
        // Casts the host activity; a ClassCastException follows if it does not implement
        // ClickThrottler.ThrottleHolder.
        return ((ClickThrottler.ThrottleHolder) getActivity()).getThrottle();
    }

    /** A busy session of the editor: its busy indicator shows until the session is closed. */
    protected BusySession getBusySession() {
        return getEditActivity().getBusySession();
    }

    /** The editor's top toolbar (the fragment at topToolBar), or null when there is none. */
    protected TopToolBar getTopToolBar() {
        final FragmentManager fm = getFragmentManager();
        // The instanceof check also yields null when the container holds a fragment of another
        // type.
        final Fragment fragment = fm != null ? fm.findFragmentById(R.id.topToolBar) : null;
        return fragment instanceof TopToolBar ? (TopToolBar) fragment : null;
    }

    @Override
    public void onPause() {
        if (getView() != null) {
            // Stops a show or hide fade still running on the root view before the fragment pauses.
            getView().animate().cancel();
        }
        super.onPause();
    }

    private void scheduleListenerNotify() {
        handler.post(this::notifyListeners);
    }

    private void notifyListeners() {
        final List<ToolbarListener> copy;
        synchronized (this) {
            // Listeners are copied under the lock and called outside it, so a listener may add or
            // remove listeners inside onStateChanged without disturbing the loop.
            copy = new ArrayList<>(listeners);
        }
        for (final ToolbarListener listener : copy) {
            listener.onStateChanged();
        }
    }

    /**
     * Options describing how the edit panel is shown.
     */
    public static class PanelOptions {
        public boolean showBasicEditMenu;

        public boolean showBasicBeautifierMenu;

        /**
         * Only this flag defaults to true; the other three start false.
         */
        public boolean showBottomBar = true;

        public boolean removePanel;

        @Override
        public String toString() {
            return "bShowEditViewBottomBar = " + showBottomBar +
                   "bRemovePanel = " + removePanel +
                   "bShowBasicEditMenu = " + showBasicEditMenu +
                   "bShowBasicBeautifierMenu = " + showBasicBeautifierMenu;
        }
    }
}
