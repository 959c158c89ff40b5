/*
 * Loading indicator that plays a one-shot intro of 15 frames and then switches to a 5-frame loop
 * that repeats. Frame bitmaps are decoded from resources once and kept in a cache shared by all
 * instances. Each instance wraps them in its own drawables and tints them when a tint color is
 * set. startLoading shows the intro and hands it to an AnimationDriver, whose finish callback
 * replaces it with the loop drawable.
 */
package w;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pf.common.PfCommon;
import com.pf.common.android.drawable.AnimationDriver;
import com.pf.common.android.drawable.AnimationDriver.OnFinishListener;
import com.pf.common.cache.BitmapCache;
import com.pf.common.utility.Log;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public class LoadingCircleView extends ImageView {
    /**
     * Static, so the value read by the most recently constructed instance is what addFrames
     * applies to frames built after it.
     */
    private static int tintColor;
    
    /**
     * Holds untinted decoded bitmaps keyed by drawable resource id; the tint goes on each
     * BitmapDrawable wrapper, so one bitmap serves any tint.
     */
    private static final BitmapCache<Integer> frameCache
        = new BitmapCache<Integer>(6 * 1000, "LoadingCircleView");

    private static final String TAG = "LoadingCircleView";

    /** duration of each frame in milliseconds */
    private static final int INTRO_FRAME_DURATION = 40;
    private final AnimationDriver animationHelper;
    private final AnimationDrawable introDrawable;
    private final AnimationDrawable loopDrawable;
    /**
     * Swaps the finished intro for the loop; stopping the loop first lets start run it again from
     * its first frame.
     */
    private final OnFinishListener frameListener = new OnFinishListener() {
        @Override
        public void onFinished(AnimationDrawable drawable) {
            loopDrawable.stop();
            setImageDrawable(loopDrawable);
            loopDrawable.start();
        }
    };

    /**
     * The root of the inflated layout must be a LoadingCircleView or the cast fails; it is not
     * attached to parent, so the caller adds it.
     */
    public static LoadingCircleView inflateView(final Context context, final ViewGroup parent) {
        return (LoadingCircleView) LayoutInflater.from(context)
                .inflate(R.layout.loading_indicator, parent, false);
    }

    public LoadingCircleView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingCircleView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // The tint must be read before the drawables are built, because addFrames reads it;
        // without the attribute it stays transparent and no filter is applied.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LoadingCircleView);
        tintColor = ta.getColor(0, Color.TRANSPARENT);
        ta.recycle();

        introDrawable = createIntroDrawable();
        animationHelper = new AnimationDriver(introDrawable);
        loopDrawable = createLoopDrawable();

        // Nothing is shown until startLoading is called.
        setBackground(null);
        setImageDrawable(null);
    }

    private static AnimationDrawable createIntroDrawable() {

        final AnimationDrawable result = new AnimationDrawable();
        result.setOneShot(true);
        addFrames(result,
            R.drawable.loading_000,
            R.drawable.loading_001,
            R.drawable.loading_002,
            R.drawable.loading_003,
            R.drawable.loading_004,
            R.drawable.loading_005,
            R.drawable.loading_006,
            R.drawable.loading_007,
            R.drawable.loading_008,
            R.drawable.loading_009,
            R.drawable.loading_010,
            R.drawable.loading_011,
            R.drawable.loading_012,
            R.drawable.loading_013,
            R.drawable.loading_014
        );
        return result;
    }

    private static AnimationDrawable createLoopDrawable() {
        final AnimationDrawable result = new AnimationDrawable();
        result.setOneShot(false);
        addFrames(result,
            R.drawable.loading_015,
            R.drawable.loading_016,
            R.drawable.loading_017,
            R.drawable.loading_018,
            R.drawable.loading_019
        );
        return result;
    }

    /**
     * A frame whose bitmap cannot be decoded, including on OutOfMemoryError, is logged and
     * skipped, so a drawable can end up with fewer frames than ids. Every frame, intro or loop,
     * lasts 40 ms, so the 15-frame intro takes 600 ms.
     */
    private static void addFrames(AnimationDrawable result, int... resIds) {
        final Resources res = PfCommon.getContext().getResources();
        for(int id : resIds) {
            Bitmap bitmap = frameCache.get(id);
            if(bitmap == null) {
                try {
                    bitmap = BitmapFactory.decodeResource(res, id);
                } catch(OutOfMemoryError e) {
                    Log.e(TAG, "fillFrames(): out of memory!", e);
                }

                if(bitmap == null) {
                    Log.e(TAG, "null frame for resId=" + id);
                    continue;
                }
                frameCache.put(id, bitmap);
            }

            BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
            if(tintColor != Color.TRANSPARENT) {
                drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
            }

            result.addFrame(drawable, INTRO_FRAME_DURATION);
        }
    }

    /**
     * Can be called again to restart: both drawables are stopped before the driver starts the
     * intro anew.
     */
    public void startLoading() {
        setImageDrawable(introDrawable);
        loopDrawable.stop();
        introDrawable.stop();
        animationHelper.start(frameListener);
    }
}
