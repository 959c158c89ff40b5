/*
 * Factory helpers for view animations: fades, slides, a scale-and-fade pop and a projectile arc.
 * Fades and slides use the older android.view.animation classes and return the Animation
 * unstarted. animatePop returns an unstarted AnimatorSet built from property animators.
 * showWithSlide and animateProjectile start their animations themselves. animateProjectile
 * computes a ballistic path from the start and end points and drives translation, rotation and
 * scale from one ValueAnimator.
 */
package com.pf.common.utility;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

public final class ViewAnimationUtils
{
    /**
     * Keyframe scales for the pop: the view grows to 130%, then 150%, and settles at 100%, while
     * alpha runs from 0 to 1.
     */
    private static final float[] POP_SCALES = {1.3f, 1.5f, 1.0f};
    private static final float[] ALPHA_VALUES = {0.0f, 1.0f};

    public static Animation createSlideAnimation(final SlideDirection slideDirection)
    {
        return SlideDirection.createAnimation(slideDirection, getDefaultDuration());
    }

    public static Animation createSlideAnimation(final SlideDirection slideDirection, final long duration)
    {
        return SlideDirection.createAnimation(slideDirection, duration);
    }

    public static Animation fadeIn()
    {
        // 200 ms, the same default as fadeOut(), and shorter than the 300 ms slide default.
        return fadeIn(200L);
    }

    public static Animation fadeIn(long durationMillis)
    {
        final Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(durationMillis);
        return fadeIn;
    }

    public static Animation fadeOut()
    {
        final Animation fadeIn = new AlphaAnimation(1.0f, 0.0f);
        fadeIn.setDuration(200L);
        return fadeIn;
    }

    public static long getDefaultDuration()
    {
        return 300L;
    }

    public static Animation fadeOut(long durationMillis)
    {
        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(durationMillis);
        return fadeOut;
    }

    public static Animator animatePop(View target, long durationInMillis)
    {
        return animatePop(target, durationInMillis, POP_SCALES, POP_SCALES);
    }
    /**
     * An empty array for either axis makes both axes fall back to the default keyframes.
     */
    public static Animator animatePop(View target, long durationInMillis, float[] scaleXValues, float[] scaleYValues)
    {
        if (scaleXValues.length == 0 || scaleYValues.length == 0)
        {
            return animatePop(target, durationInMillis);
        }

        final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(target, "scaleX", scaleXValues);
        final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(target, "scaleY", scaleYValues);
        final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(target, "alpha", ALPHA_VALUES);
        // setDuration on the set overrides each child's duration, so all three tracks run for
        // durationInMillis.
        final AnimatorSet set = new AnimatorSet()
                .setDuration(durationInMillis);
        set.playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator);
        return set;
    }

    public static void showWithSlide(final View target)
    {
        target.setVisibility(View.VISIBLE);

        final Animation fadeIn = ViewAnimationUtils.fadeIn();
        final Animation slideUp = ViewAnimationUtils.createSlideAnimation(SlideDirection.UP_IN);
        // false lets each child animation keep its own interpolator instead of sharing the set's.
        final AnimationSet animationSet = new AnimationSet(false);
        // The fade runs from 100 to 300 ms and the 300 ms slide from 0 to 300 ms, so both end
        // together.
        fadeIn.setStartOffset(100L);
        fadeIn.setAnimationListener(new NoOpAnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Sets the view's alpha property to 1 once the fade ends.
                target.setAlpha(1f);
            }
        });
        animationSet.addAnimation(fadeIn);
        animationSet.addAnimation(slideUp);

        target.startAnimation(animationSet);
    }

    /**
     * Animate the given view along a parabolic trajectory
     *
     * @param target   the view to animate
     * @param v0       the initial velocity
     * @param startX   the starting x position
     * @param startY   the starting y position
     * @param endX     the ending x position
     * @param endY     the ending y position
     * @param listener the AnimatorListener
     * @param rotation the total rotation, in degrees, reached at the end of the animation
     * @param scale    whether to scale view from 100% to 50%
     */
    public static void animateProjectile(final View target,
                                         float v0,
                                         final float startX,
                                         final float startY,
                                         final float endX,
                                         final float endY,
                                         Animator.AnimatorListener listener,
                                         float rotation,
                                         final boolean scale)
    {
        final float dx = endX - startX;
        final float dy = endY - startY;
        // Gravity takes the sign of dy so the arc bends toward the end point: downward when the
        // target is lower on screen, upward when dy is zero or negative.
        final double g = 9.8f * (dy > 0 ? 1 : -1);
        // Only the magnitude of v0 is used, and only in the denominator of the speed formula
        // below.
        final double v02 = Math.abs(v0);
        final double x = Math.abs(dx);
        final double theta = 45.0; // launch angle, passed to Math.cos/Math.sin as radians
        final double cos_theta = Math.cos(theta);
        final double sin_theta = Math.sin(theta);
        // Launch speed from a range-style formula using x, g and v0; the outer abs keeps sqrt
        // defined when the quotient would be negative.
        final double v = Math.sqrt(Math.abs((x * x * g)
                / (x * Math.sin(2 * theta) + v02 * 2.0 * Math.pow(cos_theta, 2.0))));
        // vx takes the sign of dx and vy is never negative, so with fy = -vy*t + g/2*t*t the view
        // first moves toward smaller y.
        final double vx = Math.cos(theta) * v * (dx > 0 ? 1 : -1);
        final double vy = Math.sin(theta) * v;
        // Time value at which the motion ends, padded by one; the animator's value runs from 0 to
        // this t and feeds the position formulas directly.
        final float t = (float) Math.abs((vy / g
                + Math.sqrt((vy * vy * Math.pow(sin_theta, 2.0) / (g * 2.0)
                + dy) * 2.0 / g))
                + 1);
        final float last_t = t;
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, t);
        // 30 ms per time unit, capped at 800 ms: t = 20 gives 600 ms, while t = 40 would give 1200
        // ms and is capped.
        animator.setDuration(Math.min((long) (30.0f * t), 800L));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                final float t = (float) animation.getAnimatedValue();
                float fx = (float) (vx * t);
                // Once vx*t passes dx the view is pinned at dx for the rest of the run.
                if (vx > 0 && fx > dx || vx < 0 && fx < dx)
                {
                    // don't move the view past the ending X-coord
                    fx = dx;
                }
                target.setTranslationX(fx);
                float fy = (float) (-vy * t + g / 2.0 * t * t);
                // The y clamp mirrors gravity's sign: with dy negative the view may not go above
                // dy, otherwise it may not go below it.
                if (dy < 0)
                {
                    if (fy < dy)
                    {
                        fy = dy;
                    }
                }
                else
                {
                    if (fy > dy)
                    {
                        fy = dy;
                    }
                }
                target.setTranslationY(fy);
                // Rotation grows linearly from 0 to the full rotation at the final value t =
                // last_t.
                target.setRotation(rotation * t / last_t);
                if (scale)
                {
                    // Shrinks linearly from 1.0 at t = 0 to 0.5 at t = last_t, since (last_t -
                    // last_t/2)/last_t = 0.5.
                    target.setScaleX((last_t - (t / 2)) / last_t);
                    target.setScaleY((last_t - (t / 2)) / last_t);
                }
            }
        });
        animator.addListener(listener);
        animator.start();
    }

    public enum SlideDirection
    {
        UP_IN
                {
                    @Override
                    protected Animation createAnimation()
                    {
                        // TranslateAnimation takes x-from, x-to, y-from and y-to, each with its
                        // own type. Here y goes from one own height below to the rest position, so
                        // the view rises into place.
                        return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                                0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
                    }
                },
        DOWN_IN
                {
                    @Override
                    protected Animation createAnimation()
                    {
                        // Starts one own height above and drops into place.
                        return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                                0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
                    }
                },
        UP_OUT
                {
                    @Override
                    protected Animation createAnimation()
                    {
                        // Moves up by its own height, away from its resting place.
                        return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                                0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
                    }
                },
        DOWN_OUT
                {
                    @Override
                    protected Animation createAnimation()
                    {
                        // Moves down by its own height.
                        return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                                0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
                    }
                },
        LEFT_IN
                {
                    @Override
                    protected Animation createAnimation()
                    {
                        // Enters from one own width to the left.
                        return new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF,
                                0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                    }
                },
        LEFT_IN_FROM_PARENT
                {
                    @Override
                    protected Animation createAnimation()
                    {
                        // Same as LEFT_IN but measured in parent widths, so the view starts one
                        // full parent width to the left.
                        return new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_PARENT,
                                0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
                    }
                },
        LEFT_OUT
                {
                    @Override
                    protected Animation createAnimation()
                    {
                        // Leaves toward the left by one own width.
                        return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                                -1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                    }
                },
        RIGHT_IN_LEFT_OUT_FROM_PARENT
                {
                    @Override
                    protected Animation createAnimation()
                    {
                        // Sweeps from one parent width right to one parent width left, crossing
                        // the whole parent in one animation.
                        return new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT,
                                -1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
                    }
                };

        public static Animation createAnimation(SlideDirection slideDirection, long duration) {
            final Animation slideAnimation = slideDirection.createAnimation();
            // Zero or negative durations fall back to the 300 ms default, e.g.
            // createSlideAnimation(UP_IN, 0) lasts 300 ms.
            long duration2 = duration <= 0 ? getDefaultDuration() : duration;
            slideAnimation.setDuration(duration2);
            return slideAnimation;
        }

        protected abstract Animation createAnimation();
    }

    /**
     * Empty callbacks, so callers override only the events they need, as showWithSlide does with
     * onAnimationEnd.
     */
    public static class NoOpAnimationListener implements Animation.AnimationListener{
        @Override public void onAnimationStart(Animation animation) {}

        @Override public void onAnimationEnd(Animation animation) {}

        @Override public void onAnimationRepeat(Animation animation) {}
    }
}
