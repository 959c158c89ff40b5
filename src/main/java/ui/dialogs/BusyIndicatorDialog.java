/*
 * Shows a modal wait dialog whose loading indicator can appear after a delay and, once its loading
 * animation starts, stays up for at least a set time before the real dismiss. onStart schedules
 * showRunnable, which makes the switcher visible and starts the animation when child 0 is
 * displayed. dismiss either closes at once or posts dismissRunnable for the remaining part of that
 * time, measured from shownTimeMillis. Showing custom content through setCustomView clears the
 * start time, so the minimum no longer applies. Each instance is built through Builder and can be
 * started only once.
 */
package ui.dialogs;

import android.app.Activity;
import android.os.SystemClock;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.pf.common.base.Preconditions2;
import com.pf.common.utility.HangupFilters;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.DebugTrace;

import w.BarrierView;
import w.LoadingCircleView;

/**
 * <p>A dialog used to indicate user that there's something is going on, so user should wait
 * until that thing is done.</p>
 *
 * <p>Showing the dialog can be delayed, and once the loading indicator is visible it stays
 * for a minimum time before the dialog is dismissed.</p>
 */
public class BusyIndicatorDialog extends BaseDialog {
	private final LoadingCircleView loadingView;
    private final ViewSwitcher switcher;
    private final BarrierView barrierView;
    /**
     * Minimum milliseconds between startLoading and the real dismiss; zero or less turns the wait
     * off.
     */
    private final long autoDismissDelay;

    @Nullable
    private BackPressListener backPressListener;

    // the touch target receives barrier touches, the owner activity by default
    @NonNull
    private Window.Callback touchEventTarget;

    /**
     * Runs either inside onStart or after minShowDuration. The animation and its clock start only
     * while the switcher displays child 0.
     */
    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            switcher.setVisibility(View.VISIBLE);
            if (isContentHidden()) {
                startLoading();
            }
        }
    };

    // when it's shown and be requested to dismiss immediately, we add a delay to it.
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            // When HangupFilters does not pass for the owning activity, the posted dismiss does
            // nothing and the dialog stays shown.
            if (HangupFilters.forActivity(BusyIndicatorDialog.this.getActivity()).pass()) {
                BusyIndicatorDialog.super.dismiss();
            }
        }
    };

    /**
     * Delay in milliseconds before showRunnable makes the indicator visible; zero or less shows it
     * during onStart.
     */
    private final long minShowDuration;
    /**
     * Uptime at which the loading animation last started. -1 means it has not started or custom
     * content replaced it, and dismiss then closes at once.
     */
    private long shownTimeMillis = -1;
    /**
     * True until the first onStart; any later start throws.
     */
    private boolean startedOnce = true;

    private BusyIndicatorDialog(Builder builder) {
        super(builder.activity, R.layout.busy_indicator_dialog);
        final DebugTrace.TraceSection s0 = DebugTrace.start("BusyIndicatorDialog", "BusyIndicatorDialog::constructor");
        this.minShowDuration = builder.minDuration;
        this.autoDismissDelay = builder.autoDismissDelay;
        DebugTrace.TraceSection s = DebugTrace.start("BusyIndicatorDialog", "setWindowAnimations");
        // checkNotNull fails early if the dialog has no window to set the fade-out animation on.
        Preconditions2.checkNotNull(getWindow()).setWindowAnimations(R.style.WindowFadeOutAnimationFast);
        s.close();
        // Not cancelable, so Dialog's default back handling does not close it; a BackPressListener
        // can still react to back.
        setCancelable(false);

        s = DebugTrace.start("BusyIndicatorDialog", "findViewById(R.id.busy_indicator_switcher)");
        this.switcher = (ViewSwitcher) findViewById(R.id.busy_indicator_switcher);
        s.close();

        s = DebugTrace.start("BusyIndicatorDialog", "createLoadingCircleView");
        this.loadingView = createLoadingCircleView();
        s.close();

        s = DebugTrace.start("BusyIndicatorDialog", "findViewById(R.id.barrier_view)");
        this.barrierView = (BarrierView) findViewById(R.id.barrier_view);
        s.close();
        // Touch forwarding defaults to the owning activity until setTouchEventTarget replaces it.
        touchEventTarget = getActivity();

        s0.close();
    }

    private LoadingCircleView createLoadingCircleView() {
        DebugTrace.TraceSection s = DebugTrace.start("BusyIndicatorDialog", "setWindowAnimations");
        // The loading view is inflated for, and added to, the builtIn frame of the content layout.
        FrameLayout builtIn = (FrameLayout) findViewById(R.id.builtIn);
        s.close();
        s = DebugTrace.start("BusyIndicatorDialog", "LoadingCircleView.create()");
        LoadingCircleView loadingView = LoadingCircleView.inflateView(getActivity(), builtIn);
        s.close();
        s = DebugTrace.start("BusyIndicatorDialog", "builtIn.addView()");
        builtIn.addView(loadingView);
        s.close();
        return loadingView;
    }

    private void startLoading() {
        loadingView.startLoading();
        // Uptime clock, unaffected by wall-clock changes; this marks the start of the minimum
        // display time that dismiss enforces.
        shownTimeMillis = SystemClock.uptimeMillis();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A second onStart, for example showing again after a dismiss, throws before anything is
        // scheduled.
        if (!startedOnce) {
            throw new IllegalStateException("Can't show same instance again!!!");
        }
        startedOnce = false;

        scheduleShow();
    }

    private void scheduleShow() {
        // Removes any pending show first, so showRunnable never runs twice from repeated
        // scheduling.
        Globals.removeCallbacks(showRunnable);

        // With minShowDuration 500, the indicator appears 500 ms after onStart unless onStop
        // removes the callback first.
        if (minShowDuration > 0) {
            // delay showing the indicator
            Globals.postDelayed(showRunnable, minShowDuration);
        } else {
            showRunnable.run();
        }
    }

    @Override
    protected void onStop() {
        // Drops a pending delayed show so it cannot run after the dialog stops.
        Globals.removeCallbacks(showRunnable);
        super.onStop();
    }

    @Override
    public void dismiss() {
        // Does nothing when the dialog is not showing.
        if (!isShowing()) {
            return;
        }

        // A new request replaces any pending delayed dismiss and recomputes the remaining time.
        Globals.removeCallbacks(dismissRunnable);
        final long now = SystemClock.uptimeMillis();
        long shownDuration = now - shownTimeMillis;
        // With autoDismissDelay 1000, loading started at 5000 and dismiss called at 5300,
        // shownDuration is 300, so dismissRunnable is posted for 700 ms. Called at 6200, it closes
        // at once. A start time of -1 also closes at once.
        if (autoDismissDelay <= 0 || shownTimeMillis < 0 || shownDuration >= autoDismissDelay) {
            // hide immediately
            super.dismiss();
        } else {
            Globals.postDelayed(dismissRunnable, autoDismissDelay - shownDuration);
        }
    }

    @Override
    public void onBackPressed() {
        // A listener that returns true consumes the press; otherwise the default handling runs.
        if (!(backPressListener != null && backPressListener.onBackPressed())) {
            super.onBackPressed();
        }
    }

    public void setContentLayout(@LayoutRes int contentLayoutId) {
        // builtIn is passed only so the layout params resolve; the view is not attached there, and
        // setCustomView puts it into the custom frame.
        setCustomView(LayoutInflater.from(getContext())
                .inflate(contentLayoutId, (ViewGroup) findViewById(R.id.builtIn), false));
    }

    /**
     * A non-null view shows child 1 with that view as the only child of custom, and clears the
     * start time. Null goes back to child 0 only if custom content was displayed. It restarts the
     * animation now if the switcher is visible; otherwise showRunnable starts it later.
     */
    public void setCustomView(View view) {
        if (view != null) {
            switcher.setDisplayedChild(1);
            FrameLayout custom = (FrameLayout) findViewById(R.id.custom);
            custom.removeAllViews();
            custom.addView(view);
            shownTimeMillis = -1;
        } else {
            if (!isContentHidden()) {
                switcher.setDisplayedChild(0);
                if (switcher.getVisibility() == View.VISIBLE) {
                    startLoading();
                }
            }
        }
    }

    /**
     * BarrierView decides which views pass through. Touches it reports as handled are forwarded to
     * touchEventTarget, and the flag is returned unchanged.
     */
    public void setTouchPassThroughViews(Iterable<View> views) {
        barrierView.setPassThroughViews(views);
        barrierView.setOnBarrierTouchListener(new BarrierView.BarrierTouchListener() {
            @Override
            public boolean onBarrierTouch(View barrier, MotionEvent event, boolean handled) {
                if (handled) {
                    touchEventTarget.dispatchTouchEvent(event);
                }
                return handled;
            }
        });
    }

    // FIXME: choose to have multiple listener or just not set listener.
    public void setBackPressListener(BackPressListener backPressListener) {
        this.backPressListener = backPressListener;
    }

    public void setTouchEventTarget(Window.Callback t) {
        // Null throws with this message, which keeps touchEventTarget non-null.
        touchEventTarget = Preconditions2.checkNotNull(t, "touchEventDispatchingTarget can't be null");
    }

    private boolean isContentHidden() {
        // Child 0 is the state the loading animation runs in; child 1 shows custom content.
        return switcher.getDisplayedChild() == 0;
    }

    @Deprecated
    public enum Text {
        /**
         * Each constant holds a string resource id for a waiting message.
         */
        LOOKS(R.string.waiting_cursor_apply_look_effect),
        PROCESSING(R.string.waiting_cursor_processing_effect),
        ACCESSORY(R.string.waiting_cursor_apply_accessory_effect),
        FACE_SCANNING(R.string.waiting_cursor_face_scanning),
        KAI_EYEBROW(R.string.kai_calculating),
        NO_CHANGE(-1000);

		public final int stringResId;

		Text(int stringResId) {
			this.stringResId = stringResId;
		}
	}

    /**
     * Both durations default to zero, so a plain build shows the indicator at once and dismisses
     * at once.
     */
    public static final class Builder {
        private final Activity activity;
        private long minDuration;
        private long autoDismissDelay;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public BusyIndicatorDialog build() {
            final DebugTrace.TraceSection s = DebugTrace.start("BusyIndicatorDialog", "BusyIndicatorDialog::Builder::build");
            BusyIndicatorDialog r = new BusyIndicatorDialog(this);
            s.close();
            return r;
        }

        // the indicator won't show before min duration.
        // 0 will turn off this function
        public Builder setMinDuration(long minDuration) {
            this.minDuration = minDuration;
            return this;
        }


        // the indicator  won't hide before min duration.
        // 0 will turn off this function
        public Builder setAutoDismissDelay(long autoDismissDelay) {
            this.autoDismissDelay = autoDismissDelay;
            return this;
        }
    }
}
