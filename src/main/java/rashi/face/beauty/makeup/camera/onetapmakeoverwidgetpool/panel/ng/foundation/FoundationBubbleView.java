/*
 * Draws a bitmap "bubble" wherever the view receives ACTION_DOWN. The bubble grows and shrinks
 * around the touch point through a pulse animation followed by a bounce. Each touch also plays a
 * short vibration and calls release on the controller. Two Handler timers follow: after 1.5 s the
 * bubble stops being drawn, and after 3.5 s the vibration and animations are cancelled and the
 * controller gets onBubbleIdle. A new touch restarts both timers. anchorRect holds the unscaled
 * bubble position fixed at touch time, and every animation frame rebuilds bubbleRect from it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.foundation;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public class FoundationBubbleView extends View {
    /**
     * The pattern alternates off and on durations: start at once, buzz 100 ms, pause 200 ms, buzz
     * 100 ms.
     */
    private static final long[] VIBRATION_PATTERN = {0, 100, 200, 100};

    FoundationBubbleController controller;

    private Bitmap bubbleBitmap;
    private final RectF anchorRect = new RectF();
    private final RectF bubbleRect = new RectF();
    /**
     * The scale overshoots to 1.5, then swings through 1.0, 1.2 and 0.8 in 300 ms. The bounce then
     * settles from 0.8 to 1.0 over 200 ms, leaving the bubble at full bitmap size.
     */
    private final ValueAnimator pulseAnimator = ValueAnimator.ofFloat(1.5F, 1.0F, 1.2F, 0.8F).setDuration(300);
    private final ValueAnimator bounceAnimator = ValueAnimator.ofFloat(0.8F, 1.0F).setDuration(200);
    private final AnimatorSet animatorSet = new AnimatorSet();
    private Vibrator vibrator;
    private boolean visible;
    final Handler handler = new Handler();

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            vibrator.cancel();
            animatorSet.cancel();
            if (controller != null) {
                controller.onBubbleIdle();
            }
            invalidate();
        }
    };

    private final Runnable resetVisibleRunnable = new Runnable() {
        @Override
        public void run() {
            visible = false;
            invalidate();
        }
    };

    private final ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            final float scale = (float) animation.getAnimatedValue();
            final float deltaScale = 1.0f - scale;
            // Scaling is kept centred on the anchor. For a 100 px wide bitmap at scale 1.5,
            // deltaScale is -0.5, so dx = -25 and the rect spans 150 px starting 25 px left of the
            // anchor.
            final float dx = deltaScale * bubbleBitmap.getWidth() / 2;
            final float dy = deltaScale * bubbleBitmap.getHeight() / 2;
            bubbleRect.left = anchorRect.left + dx;
            bubbleRect.top = anchorRect.top + dy;
            bubbleRect.right = bubbleRect.left + bubbleBitmap.getWidth() * scale;
            bubbleRect.bottom = bubbleRect.top + bubbleBitmap.getHeight() * scale;
            invalidate();
        }
    };

    public FoundationBubbleView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FoundationBubbleView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout editor skips loading the vibrator and bitmap and wiring the animators.
        if (isInEditMode()) {
            return;
        }

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.bubbleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pad);

        pulseAnimator.addUpdateListener(updateListener);
        // A null interpolator makes the pulse linear.
        pulseAnimator.setInterpolator(null);
        bounceAnimator.addUpdateListener(updateListener);
        bounceAnimator.setInterpolator(new BounceInterpolator());
        animatorSet.playSequentially(pulseAnimator, bounceAnimator);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            handleTouchDown(event);
            // Returning true claims the gesture, so later events of the same touch are delivered
            // here.
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void handleTouchDown(final MotionEvent event) {
        bubbleRect.left = event.getX() - bubbleBitmap.getWidth() / 2.0f;
        bubbleRect.top = event.getY() - bubbleBitmap.getHeight() / 2.0f;
        bubbleRect.right = bubbleRect.left + bubbleBitmap.getWidth();
        bubbleRect.bottom = bubbleRect.top + bubbleBitmap.getHeight();

        // The anchor keeps this unscaled, touch-centred rect for the update listener to scale
        // from.
        anchorRect.set(bubbleRect);

        visible = true;

        // Cancelling first makes a tap during an animation restart it from the first keyframe.
        animatorSet.cancel();
        animatorSet.start();

        vibrator.vibrate(VIBRATION_PATTERN, -1);

        if (controller != null) {
            controller.release();
        }

        // stop drawing the bubble after 1.5 s
        handler.removeCallbacks(resetVisibleRunnable);
        handler.postDelayed(resetVisibleRunnable, 1500);

        // Hiding comes 2 s after the bubble disappears, so vibration and animation cleanup and the
        // idle callback happen last.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 3500);
    }

    /**
     * Stops the vibration and the animations and notifies the controller.
     */
    void hideBubble() {
        // This runs synchronously and leaves the visible flag unchanged; only resetVisibleRunnable
        // or detaching clears it.
        hideRunnable.run();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (visible) {
            // A null source rect draws the whole bitmap stretched into the current scaled
            // bubbleRect.
            canvas.drawBitmap(bubbleBitmap, null, bubbleRect, null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending timers are removed so they cannot fire after detach; hideBubble then performs
        // the cleanup and notifies the controller at once.
        handler.removeCallbacks(resetVisibleRunnable);
        handler.removeCallbacks(hideRunnable);
        visible = false;
        hideBubble();
        super.onDetachedFromWindow();
    }
}
