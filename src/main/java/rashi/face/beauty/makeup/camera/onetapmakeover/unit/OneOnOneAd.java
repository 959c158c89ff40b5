/*
 * Shows a floating ad view and a full-window BarrierView that reports touches. Both are built from
 * a builder and attached at construction. The ad's horizontal offset is always a fraction of its
 * own width. show slides it from 0 to -0.236. A first tap slides it to -1.0 and runs the expand
 * action; the next tap runs the click action. A touch outside while expanded slides it back. After
 * show, if the static enabled flag is still set, a pulse is scheduled that plays three times. Any
 * tap, or the first pulse, clears enabled for every instance in the process.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.common.utility.DisplayUtils;

import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;

import w.BarrierView;

public class OneOnOneAd {
    /**
     * Static, so clearing it in one instance stops pulses for every ad created later in the
     * process.
     */
    private static volatile boolean enabled = true;

    private volatile boolean expanded = false;
    /**
     * Set by show and never reset, so isShown stays true after hide.
     */
    private volatile boolean shown = false;
    private final Activity activity;
    private final int bottomMarginDimen;
    private final ViewManager container;
    private final View adView;
    private final String adText;
    private final Drawable avatarDrawable;

    private final Runnable onClickAction;
    private final Runnable onExpandAction;
    private final long autoHideDelaySeconds;

    /**
     * Keyframes nudge the ad from its resting -0.236 out to -0.336 and back, twice in 400 ms. For
     * a 500 px wide view, that moves translationX between -118 px and -168 px. One animator is
     * shared by all pulses, so cancelPulse strips the listeners that startPulse adds.
     */
    private final ValueAnimator pulseAnimator = ValueAnimator.ofFloat(-0.236f, -0.336f, -0.236f, -0.336f, -0.236f).setDuration(400);

    // Moves the ad horizontally by the animated fraction of its own width.
    private final ValueAnimator.AnimatorUpdateListener translationListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float transRatio = (Float) animation.getAnimatedValue();
            adView.setTranslationX(transRatio * adView.getWidth());
        }
    };

    /**
     * Package-private; instances come from OneOnOneAdBuilder. The view is inflated with no parent
     * and attached right away, before show. Because show does nothing while the view is already
     * VISIBLE, the layout's initial visibility decides whether the first show animates.
     */
    OneOnOneAd(OneOnOneAdBuilder builder) {
        bottomMarginDimen = builder.bottomMarginRes;
        activity = builder.activity;
        avatarDrawable = builder.avatar;
        adText = builder.text;
        adView = activity.getLayoutInflater().inflate(builder.layoutRes, null);
        onClickAction = builder.onClickRunnable;
        onExpandAction = builder.onExpandRunnable;
        autoHideDelaySeconds = builder.autoHideDelay;
        // The container id is unboxed from an Integer, so it must not be null. The found view must
        // implement ViewManager, or the cast throws.
        container = (ViewManager) activity.findViewById(builder.containerId);
        attachToWindow();
    }

    private void attachToWindow() {
        TextView adTextView = (TextView) adView.findViewById(R.id.oneOnOneADText);
        ImageView avatarView = (ImageView) adView.findViewById(R.id.oneOnOneADAvatar);

        // The barrier is added to the window's decor view at MATCH_PARENT, so it covers the whole
        // window. The ad itself goes into the container.
        ViewManager decorView = (ViewManager) activity.getWindow().getDecorView();
        BarrierView barrierView = new BarrierView(activity);
        barrierView.setTargetView(adView);

        adTextView.setText(adText);
        avatarView.setImageDrawable(avatarDrawable);
        adView.setOnClickListener(this::onAdClicked);
        barrierView.setOnBarrierTouchListener(this::onBarrierTouch);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        // The ad is anchored bottom-end, with a caller-chosen bottom margin and a fixed right
        // margin.
        params.bottomMargin = DisplayUtils.getDimensionPixelSize(bottomMarginDimen);
        params.rightMargin = DisplayUtils.getDimensionPixelSize(R.dimen.t_170dp);

        container.addView(adView, params);

        decorView.addView(barrierView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void onAdClicked(View view) {
        // Cleared before either branch, so a pending playPulse does nothing once the user has
        // tapped.
        enabled = false;
        // In the expanded branch, only expanded is cleared and the click action runs. No animation
        // plays, so the ad stays at -1.0 of its width.
        if (expanded) {
            expanded = false;
            if (null != onClickAction) {
                onClickAction.run();
            }
        } else {
            expanded = true;
            if (null != onExpandAction) {
                onExpandAction.run();
            }
            // Stops the pulse first, because both animators write translationX through the same
            // listener and would otherwise fight.
            cancelPulse();
            // Always starts from -0.236, so a tap during the show slide or mid-pulse makes the ad
            // jump to the resting offset first.
            ValueAnimator translation = ValueAnimator.ofFloat(-0.236f, -1.0f).setDuration(500);

            translation.addUpdateListener(translationListener);
            translation.setTarget(adView);
            translation.start();
        }
    }

    private boolean onBarrierTouch(View view, MotionEvent motionEvent, boolean inside) {

        // Slides from -1.0 back to the resting -0.236, only while expanded and only for a touch
        // outside the barrier views.
        if (!inside && expanded) {
            expanded = false;
            ValueAnimator translation = ValueAnimator.ofFloat(-1.0f, -0.236F).setDuration(500);

            translation.addUpdateListener(translationListener);
            translation.setTarget(adView);
            translation.start();
        }
        // Returns false in every case, whether or not the touch changed the ad.
        return false;
    }

    public void show() {
        // Guard that keeps repeated show calls from restarting the slide or scheduling another
        // pulse.
        if (adView.getVisibility() == View.VISIBLE)
            return;
        adView.setVisibility(View.VISIBLE);
        shown = true;
        ValueAnimator translation = ValueAnimator.ofFloat(0.0f, -0.236f).setDuration(1000);

        translation.addUpdateListener(translationListener);
        translation.setTarget(adView);
        translation.start();

        // Adding the listener right after start still works, because ValueAnimator reports the end
        // later, from its frame callbacks.
        translation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (enabled) {
                    startPulse();
                }
            }
        });
    }

    public void hide() {
        adView.setVisibility(View.GONE);
        // Resets the offset so a hidden ad holds no leftover translation.
        adView.setTranslationX(0);
    }

    public boolean isShown() {
        return shown;
    }

    private void startPulse() {
        pulseAnimator.addUpdateListener(translationListener);
        pulseAnimator.setTarget(adView);
        pulseAnimator.addListener(new AnimatorListenerAdapter() {
            // Each listener keeps its own count. The first end sets it to 1 and the second to 2,
            // and both restart the animator; the third end sets it to 3 and stops, so the pulse
            // plays three times.
            int repeatCount = 0;

            @Override
            public void onAnimationEnd(Animator animation) {
                ++repeatCount;
                if (repeatCount < 3) {
                    // Repeats begin 1600 ms after the previous play ends. The delay stays set on
                    // the shared animator afterwards.
                    pulseAnimator.setStartDelay(1600);
                    pulseAnimator.start();
                }
            }
        });

        // The first pulse waits autoHideDelaySeconds, converted to milliseconds. If the builder
        // never set it, the delay is 0 and the pulse is posted immediately.
        Globals.postDelayed(this::playPulse, TimeUnit.SECONDS.toMillis(autoHideDelaySeconds));
    }

    private void playPulse() {
        // Clearing enabled here means only the first playPulse to run in the process starts the
        // pulse.
        if (enabled) {
            enabled = false;
            pulseAnimator.start();
        }
    }

    private void cancelPulse() {
        pulseAnimator.cancel();
        pulseAnimator.removeAllUpdateListeners();
        pulseAnimator.removeAllListeners();
    }

    public static class OneOnOneAdBuilder {
        private final Activity activity;
        private final int layoutRes;
        private final int bottomMarginRes;
        private final Integer containerId;
        private String text;
        private Drawable avatar;
        private Runnable onClickRunnable;
        private Runnable onExpandRunnable;
        private long autoHideDelay;

        /**
         * Layout, text and avatar default from app resources, and autoHideDelay defaults to 0. The
         * optional actions stay null unless set, and the ad checks for null before running them.
         */
        public OneOnOneAdBuilder(Activity activity, int bottomMarginRes, Integer containerId) {
            this.activity = activity;
            layoutRes = R.layout.one_on_one_ad_unit;
            this.bottomMarginRes = bottomMarginRes;
            text = DisplayUtils.getString(R.string.one_on_one_ad_text);
            avatar = DisplayUtils.getDrawable(R.drawable.ico_1on1_newentry_avatar);
            this.containerId = containerId;
        }

        public OneOnOneAdBuilder setOnClickAction(Runnable onClickRunnable) {
            this.onClickRunnable = onClickRunnable;
            return this;
        }

        public OneOnOneAdBuilder setOnExpandAction(Runnable onExpandRunnable) {
            this.onExpandRunnable = onExpandRunnable;
            return this;
        }

        public OneOnOneAdBuilder setAutoHideDelay(long autoHideDelay) {
            this.autoHideDelay = autoHideDelay;
            return this;
        }

        public OneOnOneAd build() {
            return new OneOnOneAd(this);
        }
    }
}
