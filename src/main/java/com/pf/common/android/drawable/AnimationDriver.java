/*
 * Runs a one-shot AnimationDrawable and notifies a listener after the last frame has been shown
 * for its duration. The driver installs itself as the drawable's callback and forwards every
 * invalidate and schedule request to the callback it replaced. On each invalidation it checks
 * whether the current frame is the last one. start requires a one-shot drawable that is not
 * running, and reinstalls the driver if another callback has taken over.
 */
package com.pf.common.android.drawable;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

public class AnimationDriver implements Drawable.Callback
{
    /**
     * A single main-looper handler shared by all drivers, so finish listeners always run on the
     * main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private final AnimationDrawable drawable;
    private Drawable.Callback originalCallback;
    private OnFinishListener listener;
    private boolean lastFrameShown;


    public AnimationDriver(final AnimationDrawable drawable)
    {
        this.drawable = drawable;
        // Kept so the previous callback still receives invalidations and frame scheduling
        // requests.
        originalCallback = drawable.getCallback();

        drawable.setCallback(this);
    }

    public void start(final OnFinishListener finishListener)
    {
        if (!drawable.isOneShot()) {
            throw new IllegalStateException("The AnimationDrawable is not single shot.");
        } else if (drawable.isRunning()) {
            throw new IllegalStateException("The AnimationDrawable has been started.");
        }

        rehookCallback();

        drawable.start();
        this.listener = finishListener;
        // Recorded after start, so reaching the last frame is reported only by a later
        // invalidation while this is still false.
        lastFrameShown = isShowingLastFrame();
    }

    private void rehookCallback()
    {
        final Drawable.Callback currentCallback = drawable.getCallback();
        // A different callback set since construction becomes the new forwarding target; another
        // AnimationDriver is rejected so that two drivers never forward to each other.
        if (currentCallback != this) {
            if (currentCallback instanceof AnimationDriver) {
                throw new IllegalStateException("You cannot hook multiple "
                        + "AnimationDrawableCallback.Driver to "
                        + "same AnimationDrawable.");
            }

            originalCallback = currentCallback;
            drawable.setCallback(this);
        }
    }

    @Override
    public void invalidateDrawable(final Drawable who)
    {
        if (originalCallback != null) {
            originalCallback.invalidateDrawable(who);
        }

        if (isShowingLastFrame()) {
            if (!lastFrameShown && listener != null) {
                final OnFinishListener finishListener = listener;

                // The delay is the last frame's duration, so the listener runs after that frame
                // has been on screen for its full time; clearing listener afterwards posts the
                // notification only once per start.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        finishListener.onFinished(drawable);
                    }
                }, drawable.getDuration(drawable.getNumberOfFrames() - 1)
                );
                listener = null;
            }
        } else {
            lastFrameShown = false;
        }
    }

    private boolean isShowingLastFrame()
    {
        final Drawable current = drawable.getCurrent();
        // Compares by identity, because getCurrent returns the frame Drawable now being shown.
        return current == drawable.getFrame(drawable.getNumberOfFrames() - 1);
    }

    @Override
    public void scheduleDrawable(final Drawable who, final Runnable what, final long when)
    {
        if (originalCallback != null) {
            originalCallback.scheduleDrawable(who, what, when);
        }
    }

    @Override
    public void unscheduleDrawable(final Drawable who, final Runnable what)
    {
        if (originalCallback != null) {
            originalCallback.unscheduleDrawable(who, what);
        }
    }

    public interface OnFinishListener
    {
        void onFinished(AnimationDrawable drawable);
    }
}
