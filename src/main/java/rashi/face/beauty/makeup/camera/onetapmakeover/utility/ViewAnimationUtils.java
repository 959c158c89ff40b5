/*
 * Builds reusable view animations: short tween fades and slides, and property-animator effects
 * that fade, pulse and shake a view. Slides come from the SlideDirection enum, where each constant
 * supplies its own translation. ShakeAnimatorFactory assembles the shake from rotate and scale
 * steps that play one after another. addScaleAnimations is the shared piece that ties matching X
 * and Y scale animators onto an AnimatorSet builder.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

public final class ViewAnimationUtils {
    /**
     * Scale keyframes for the pulse: the view starts at 1.3, swells to 1.5 and settles back to its
     * normal size of 1.0.
     */
    private static final float[] pulseScales = new float[]{1.3F, 1.5F, 1.0F};
    private static final float[] alphaValues = new float[]{0.0F, 1.0F};

    public static Animation createSlideAnimation(ViewAnimationUtils.SlideDirection direction) {
        return SlideDirection.createTimedAnimation(direction);
    }

    public static Animation fadeIn() {
        // The default length is 200 ms, and each call returns a new AlphaAnimation, so one
        // instance is never shared between views.
        return fadeIn(200L);
    }

    public static Animation fadeIn(long duration) {
        Animation fadeIn = new AlphaAnimation(0.0F, 1.0F);
        fadeIn.setDuration(duration);
        return fadeIn;
    }

    public static Animation fadeOut() {
        return fadeOut(200L);
    }

    public static Animation fadeOut(long duration) {
        Animation fadeOut = new AlphaAnimation(1.0F, 0.0F);
        fadeOut.setDuration(duration);
        return fadeOut;
    }

    public static Animator fadeInAndPulse(View view, long duration) {
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", alphaValues);
        AnimatorSet fadeInAndPulse = new AnimatorSet();
        // The set's duration overrides each child's, so the alpha animator and both scale
        // animators run in parallel for the same length of time.
        fadeInAndPulse.setDuration(duration);
        addScaleAnimations(fadeInAndPulse.play(fadeIn), view, pulseScales);
        return fadeInAndPulse;
    }

    public static void addScaleAnimations(AnimatorSet.Builder builder, View view, float... scaleValues) {
        // Both axes get the same values, which keeps the aspect ratio, and with() attaches them to
        // the builder's anchor so they start together with it.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", scaleValues);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", scaleValues);
        builder.with(scaleX).with(scaleY);
    }

    public static Animator createShakeAnimator(final View view) {
        // Keeps the pivot at the view's centre whenever its layout changes
        ViewTreeObserver.OnGlobalLayoutListener layoutChangeListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // For a 200 by 80 pixel view the pivot becomes (100, 40), so rotation and scaling
                // happen around the centre.
                float pivotX = (float)view.getWidth() * 0.5F;
                float pivotY = (float)view.getHeight() * 0.5F;
                view.setPivotX(pivotX);
                view.setPivotY(pivotY);
            }
        };
        // Called once right away because the listener fires only on the next layout pass, and the
        // view may already be laid out.
        layoutChangeListener.onGlobalLayout();
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutChangeListener);
        return (new ViewAnimationUtils.ShakeAnimatorFactory(view)).shake();
    }

    public static void playAnimation(View view, int animId) {
        if(view != null) {
            // Clearing first cancels any running tween, so the loaded animation starts from its
            // own beginning.
            view.clearAnimation();
            view.startAnimation(AnimationUtils.loadAnimation(Globals.getInstance(), animId));
        }

    }

    public static void showWithFade(View view, long duration) {
        // The view is made visible before the fade starts, so it is drawn while alpha rises from
        // 0.
        view.setVisibility(View.VISIBLE);
        view.clearAnimation();
        view.startAnimation(fadeIn(duration));
    }

    public static void hideWithFade(View view, long duration) {
        view.setVisibility(View.INVISIBLE);
        view.clearAnimation();
        view.startAnimation(fadeOut(duration));
    }

    /**
     * Implements every callback as empty, so subclasses override only the ones they need.
     */
    public static class AnimationListenerAdapter implements Animation.AnimationListener {
        public AnimationListenerAdapter() {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    private static class ShakeAnimatorFactory {
        private final View view;

        private ShakeAnimatorFactory(View view) {
            this.view = view;
        }

        private Animator fadeIn(long duration) {
            AnimatorSet animator = new AnimatorSet();
            // With a single value, each animator runs from the property's current value to 1.0,
            // which restores full opacity and normal scale.
            ObjectAnimator alpha = ObjectAnimator.ofFloat(this.view, "alpha", new float[]{1.0F});
            AnimatorSet.Builder builder = animator.play(alpha);
            ViewAnimationUtils.addScaleAnimations(builder, this.view, new float[]{1.0F});
            return animator.setDuration(duration);
        }

        private Animator rotate(long duration, float angle, float scale) {
            AnimatorSet animatorSet = new AnimatorSet();
            // These are single-value targets, so rotation and scale move from wherever the
            // previous step left them to the given angle and scale.
            ObjectAnimator rotation = ObjectAnimator.ofFloat(this.view, "rotation", new float[]{angle});
            AnimatorSet.Builder builder = animatorSet.play(rotation);
            ViewAnimationUtils.addScaleAnimations(builder, this.view, new float[]{scale});
            return animatorSet.setDuration(duration);
        }

        private Animator shake() {
            AnimatorSet animatorSet = new AnimatorSet();
            // Rocks through -9, 0, 9, 0, -9, 0, 9, 0 degrees at scale 1.1 and returns to scale 1.0
            // on the last rotate step. The rotation steps take 150 + 6 × 100 + 150 = 900 ms, then
            // the 3400 ms fadeIn step brings alpha and scale to 1.0, for 4300 ms in all.
            animatorSet.playSequentially(new Animator[]{this.rotate(150L, -9.0F, 1.1F), this.rotate(100L, 0.0F, 1.1F), this.rotate(100L, 9.0F, 1.1F), this.rotate(100L, 0.0F, 1.1F), this.rotate(100L, -9.0F, 1.1F), this.rotate(100L, 0.0F, 1.1F), this.rotate(100L, 9.0F, 1.1F), this.rotate(150L, 0.0F, 1.0F), this.fadeIn(3400L)});
            // The interpolator set on the AnimatorSet is applied to every child, so each swing
            // moves at constant speed.
            animatorSet.setInterpolator(new LinearInterpolator());
            return animatorSet;
        }
    }

    public enum SlideDirection {
        UP_IN {
            @Override
            protected Animation createAnimation() {
                // Type 1 is Animation.RELATIVE_TO_SELF, so the values are fractions of the view's
                // own size: Y goes from one full height below its place to 0, sliding up into
                // view.
                return new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 1.0F, 1, 0.0F);
            }
        },
        DOWN_IN {
            @Override
            protected Animation createAnimation() {
                // Starts one height above its place (-1.0) and ends in place.
                return new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, -1.0F, 1, 0.0F);
            }
        },
        UP_OUT {
            @Override
            protected Animation createAnimation() {
                // Moves from its place to one height above, sliding out upward.
                return new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 0.0F, 1, -1.0F);
            }
        },
        DOWN_OUT {
            @Override
            protected Animation createAnimation() {
                // Moves from its place to one height below, sliding out downward.
                return new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 0.0F, 1, 1.0F);
            }
        };

        public static Animation createTimedAnimation(ViewAnimationUtils.SlideDirection slideDirection) {
            Animation animation = slideDirection.createAnimation();
            // Every slide lasts 300 ms, and each call builds a new Animation.
            animation.setDuration(300L);
            return animation;
        }

        protected abstract Animation createAnimation();
    }
}
