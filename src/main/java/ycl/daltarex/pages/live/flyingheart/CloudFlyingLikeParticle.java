/*
 * A heart or gift bitmap that rises from near the bottom right of the particle view to the top,
 * swaying sideways and fading out. The bitmap comes from the shared static bitmapCache when it
 * holds entries, otherwise from a random HeartImage resource. Each animation lasts 3 to 6 seconds
 * and decrements FlyingHeartUnit.particleCount when it ends, balancing the increment made where
 * the particle is added. computeMatrix places the bitmap and sets its alpha for each frame, and
 * draw paints it with that alpha.
 */
package ycl.daltarex.pages.live.flyingheart;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.animation.Interpolator;

import com.pf.common.cache.BitmapCache;
import com.pf.common.cache.WeakLazyValue;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.view.Interpolators;
import com.pf.common.view.particle.MatrixParticle;

import java.util.ArrayList;
import java.util.Random;

import daltarex.DaltaRex;
import daltarex.R;

public class CloudFlyingLikeParticle extends MatrixParticle {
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
     * Random offset in [0, 1) added to the sway time so particles do not sway in step.
     */
    private final double phase = RANDOM.nextDouble();
    private final Paint paint = new Paint();
    private Bitmap bitmap;
    /**
     * Field initialisers run before the constructor body, so this cache exists when the
     * constructor calls chooseBitmap. A miss decodes the enum's bitmap.
     */
    private final BitmapCache<HeartImage> imageCache = new BitmapCache<HeartImage>(256, "CloudFlyingLikeParticle") {
        protected Bitmap create(HeartImage key) {
            return key.getBitmap();
        }
    };
    /**
     * Static and shared by all particles. When it is non-empty, its bitmaps are used instead of
     * the built-in images, and pickRandom also reads it.
     */
    public static ArrayList<Bitmap> bitmapCache = new ArrayList<>();

    CloudFlyingLikeParticle() {
        chooseBitmap();
    }

    public void chooseBitmap() {
        if (!CollectionUtils.isEmpty(bitmapCache)) {
            int index = RANDOM.nextInt(bitmapCache.size());
            bitmap = bitmapCache.get(index);
        } else
            bitmap = imageCache.get(HeartImage.pickRandom());
    }

    @Override
    public void onSizeChanged(int w, int h) {
        super.onSizeChanged(w, h);

        startX = w * 0.88f;
        startY = h * 0.85f;
        // For example, w = 1000 and swayPhase 0.5 give 25 px of sway either side of startX = 880.
        swayAmplitude = swayPhase * w * 0.05f;
    }

    @Override
    public ValueAnimator createAnimator() {
        // nextInt(3001) yields 0 to 3000, so durations run from 3000 to 6000 ms.
        final ValueAnimator a = ValueAnimator.ofFloat(0, 1).setDuration(3000 + RANDOM.nextInt(3001));
        a.setInterpolator(Interpolators.LINEAR_INTERPOLATOR);
        a.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Android also calls onAnimationEnd after a cancel, so cancelled particles are
                // counted down too.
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
        // cos(time·π) repeats every 2 units of time, which is every 4000 ms of play time.
        x += swayAmplitude * (float) Math.cos(time * Math.PI);
        // y falls linearly from startY at fraction 0 to 0 at fraction 1.
        float y = startY * (1 - fraction);

        matrix.setTranslate(x, y);
        // Alpha is 255 times one minus the interpolated fraction, so the particle starts opaque
        // and fades as it rises.
        paint.setAlpha(Math.round((1 - INTERPOLATOR.getInterpolation(fraction)) * 0xff));
    }

    @Override
    public void draw(Canvas canvas, Paint ignored) {
        // The Paint passed in is ignored. This particle's own paint carries the alpha set in
        // computeMatrix.
        canvas.drawBitmap(bitmap, copyBaseMatrix(), paint);
    }

    private enum HeartImage {
        PINK(R.drawable.daltarex_live_like),
        BL(R.drawable.daltarex_btn_ycl_like_bl),
        P(R.drawable.daltarex_btn_ycl_like_p),
        Y(R.drawable.daltarex_btn_ycl_like_y),
        BEAR(R.drawable.daltarex_gift_bear),
        ICECREAM(R.drawable.daltarex_gift_icecrem),
        LIPSTICK(R.drawable.daltarex_gift_lipstick),
        RAINBOW_SHOE(R.drawable.daltarex_gift_rainbow_shoe),
        RAINBOW_UNICORN(R.drawable.daltarex_gift_rainbow_unicorn),
        SHOE(R.drawable.daltarex_gift_shoe),
        STRAWBERRY(R.drawable.daltarex_gift_strawberry);

        final int id;

        /**
         * When brand is "Brand", only the first four constants (PINK, BL, P, Y) can be picked.
         * Otherwise any of the eleven can.
         */
        static HeartImage pickRandom() {
            int index ;
            if("Brand".equals(FlyingHeartUnit.brand) && bitmapCache != null) {
                index = RANDOM.nextInt(4);
            } else
                index = RANDOM.nextInt(values().length);
            return values()[index];
        }

        HeartImage(int id) {
            this.id = id;
        }

        /**
         * Decodes the resource on first use, with the app context and Bitmaps.decodeOptions.
         */
        private final WeakLazyValue<Bitmap> mBitmap = new WeakLazyValue<Bitmap>() {
            @Override
            protected Bitmap load() throws Throwable {
                return decodeBitmap();
            }

            protected Bitmap decodeBitmap() throws Throwable {
                return BitmapFactory.decodeResource(
                        DaltaRex.getAppContext().getResources(), id, Bitmaps.decodeOptions);
            }
        };

        public Bitmap getBitmap() {
            return mBitmap.get();
        }

    }
}
