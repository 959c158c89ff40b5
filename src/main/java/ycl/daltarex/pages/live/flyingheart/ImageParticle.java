/*
 * A bitmap particle built with of(bitmap) that rises from near the bottom right of the view to the
 * top, swaying and fading out. It follows the same path as CloudFlyingLikeParticle but starts
 * further left, sways wider and lasts longer, 5 to 11 seconds. When its animation ends it
 * decrements FlyingHeartUnit.particleCount.
 */
package ycl.daltarex.pages.live.flyingheart;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.animation.Interpolator;

import com.pf.common.view.Interpolators;
import com.pf.common.view.particle.MatrixParticle;

import java.util.Random;

class ImageParticle extends MatrixParticle {
    private static final Random RANDOM = new Random();
    private static final Interpolator INTERPOLATOR = Interpolators.ACCELERATE_INTERPOLATOR;
    private float startX;
    private float startY;
    private float swayAmplitude;

    /**
     * Random factor in [0, 1) that scales this particle's sway width.
     */
    private final float swayPhase = RANDOM.nextFloat();

    /**
     * Random offset added to the sway time so particles drift out of step.
     */
    private final double phase = RANDOM.nextDouble();
    private final Paint paint = new Paint();
    private Bitmap bitmap;

    private ImageParticle(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static ImageParticle of(Bitmap bitmap) {
        return new ImageParticle(bitmap);
    }

    @Override
    public void onSizeChanged(int w, int h) {
        super.onSizeChanged(w, h);

        startX = w * 0.8f;
        startY = h * 0.85f;
        // For example, w = 1000 and swayPhase 0.5 give 100 px of sway either side of startX = 800.
        swayAmplitude = swayPhase * w * 0.2f
        ;
    }

    @Override
    public ValueAnimator createAnimator() {

        // nextInt(6001) yields 0 to 6000, so durations run from 5000 to 11000 ms.
        int rand = 5000 + RANDOM.nextInt(6001);

        final ValueAnimator a = ValueAnimator.ofFloat(0, 1).setDuration(rand);
        a.setInterpolator(Interpolators.LINEAR_INTERPOLATOR);
        a.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Also runs after a cancel, because Android calls onAnimationEnd then too.
                --FlyingHeartUnit.particleCount;
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        return a;
    }


    @Override
    protected void computeMatrix(ValueAnimator a, Matrix matrix) {
        final float fraction = a.getAnimatedFraction();

        // Horizontal sway follows the play time, vertical movement the animated fraction
        final double time = a.getCurrentPlayTime() / 2000.0 + phase;

        float x = startX;
        // The cosine repeats every 4000 ms of play time.
        x += swayAmplitude * (float) Math.cos(time * Math.PI);
        // y moves linearly from startY to 0 over the animation.
        float y = startY * (1 - fraction);

        matrix.setTranslate(x, y);
        // The particle starts opaque and fades as the interpolated fraction grows.
        paint.setAlpha(Math.round((1 - INTERPOLATOR.getInterpolation(fraction)) * 0xff));
    }

    @Override
    public void draw(Canvas canvas, Paint ignored) {
        // Uses its own paint so the alpha set in computeMatrix applies.
        canvas.drawBitmap(bitmap, copyBaseMatrix(), paint);
    }
}
