/*
 * Paints one palette swatch from an inflated item layout: a flat color, a tinted mask, a gloss
 * layer and a texture thumbnail, each drawn into its own child view, and most of these setters
 * skip views the layout lacks. It can also decode two thumbnail bitmaps on a static thread pool
 * shared by every instance, build a two-color drawable from them and set it as the color view's
 * background on the main thread. The running load's Disposable is stored as a tag on the color
 * view so that cancelLoading can find and dispose it. pendingColors remembers a load that
 * detaching cleared, and onAttachedToWindow restarts it. The checked state is simply the view's
 * selected state.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import com.google.common.base.Optional;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.HairDyeCache;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.hairdye2.TwoColorDrawable;

import w.TintableImageView;

public final class ColorPaletteItemView extends FrameLayout implements Checkable {
    private TextView serialNumberView;
    private TintableImageView maskView;
    private View colorView;
    private ImageView textureView;
    private View glossView;

    /**
     * Holds the disposables of running loads. onDetachedFromWindow empties it, and
     * onAttachedToWindow uses its size to decide whether to restart a pending load.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Filled at most once by setMakeupColors, then read through getMakeupColors.
     */
    private final List<YMKPrimitiveData.ColorData> makeupColors = new CopyOnWriteArrayList<>();
    /**
     * Colors of a drawable load that has not yet been delivered. It is set when a load starts and
     * cleared on success or on cancelLoading.
     */
    @Nullable private List<YMKPrimitiveData.ColorData> pendingColors;
    /**
     * Static, so every swatch queues its decodes on the same pool created once by createExecutor.
     */
    private static final Scheduler decodeScheduler = Schedulers.from(createExecutor());

    public ColorPaletteItemView(Context context) {
        this(context, R.layout.color_select_items);
    }

    public ColorPaletteItemView(Context context, int itemLayoutId) {
        super(context);
        inflateLayout(context, itemLayoutId);
    }

    private void inflateLayout(Context context, int layoutId) {
        // Inflating with this as the root attaches the layout as children of this FrameLayout and
        // returns this, so the lookups below search the same tree whether they go through view or
        // not.
        View view = Objects.requireNonNull((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(layoutId, this);
        maskView = view.findViewById(R.id.colorItemMask);
        colorView = view.findViewById(R.id.colorItemColor);
        serialNumberView = view.findViewById(R.id.colorItemSerialNumber);
        textureView = view.findViewById(R.id.colorItemColorTexture);
        glossView = findViewById(R.id.colorGlossMask);
    }

    public void setImage(Bitmap image) {
        // Wraps the bitmap with the application's resources so the drawable is sized for the
        // display density.
        setImage(new BitmapDrawable(Globals.getInstance().getResources(), image));
    }

    private void setImage(Drawable image) {
        if (maskView != null) {
            maskView.setImageDrawable(image);
            maskView.refreshTint();
        }
    }

    public void setColor(YMKPrimitiveData.ColorData makeupColor) {
        // The label color is updated even for a null color, which gives white text.
        setTextColorByShadeColor(makeupColor);

        if (colorView != null && makeupColor  != null) {
                colorView.setBackgroundColor(Color.rgb(makeupColor .getRed(), makeupColor .getGreen(), makeupColor .getBlue()));
        }
    }

    public final void setMaskBitmap(Bitmap mask, int color) {
        if (maskView != null) {
            maskView.setImageBitmap(mask);
            // A single-color tint list applies the same color in every view state.
            maskView.setImageTintList(ColorStateList.valueOf(color));
        }
    }

    public final void hideGloss() {
        if (glossView != null) {
            glossView.setVisibility(View.GONE);
        }
    }

    public final void showGloss(Bitmap gloss) {
        if (glossView != null) {
            final Drawable drawable = new BitmapDrawable(glossView.getContext().getResources(), gloss);
            glossView.setBackground(drawable);
            glossView.setVisibility(View.VISIBLE);
        }
    }

    public void loadTexture(Context context, YMKPrimitiveData.ColorData colorData) {
        // Clears first so a reused view never keeps the previous texture, even when the method
        // returns early.
        textureView.setImageBitmap(null);

        if (colorView == null || colorData == null) {
            return;
        }

        // Resolves the cached thumbnail file for this color, and Glide loads it into textureView
        // with a cross-fade.
        final String textureFileName = HairDyeCache.findThumb(colorData.getThumbnailId(), colorData.getThumbnailType());
        Glide.with(context)
                .load(textureFileName)
                .transition(new DrawableTransitionOptions().crossFade())
                .into(textureView);
    }

    private void setTextColorByShadeColor(@Nullable final YMKPrimitiveData.ColorData makeupColor) {
        if (serialNumberView == null) {
            return;
        }

        @ColorInt
        int textColor;
        // Gray text is used only when all three channels are at least 230. For example, (240, 235,
        // 250) gives gray (138, 138, 138), while (240, 229, 250) gives white.
        if (makeupColor  == null
                || makeupColor .getRed() < 230
                || makeupColor .getGreen() < 230
                || makeupColor .getBlue() < 230) {
            textColor = Color.WHITE;
        }
        else {
            final int INT_138 = 0x8A;
            textColor = Color.rgb(INT_138, INT_138, INT_138);
        }

        serialNumberView.setTextColor(textColor);
    }

    // region: Jobs.

    private static final class ColorBitmapLoader implements Callable<Optional<TwoColorDrawable>> {
        private static final String TAG = "LiveHairPaletteAdapter";
        private final List<YMKPrimitiveData.ColorData> colors;

        ColorBitmapLoader(List<YMKPrimitiveData.ColorData> colors) {
            this.colors = colors;
        }

        /**
         * Decodes the thumbnails of the first two colors into the upper and lower halves of a
         * TwoColorDrawable. It checks for interruption around each decode so that cancel(true)
         * stops it between the steps.
         */
        @Override
        public Optional<TwoColorDrawable> call() throws Exception {
            checkInterrupted();

            // An empty or null list yields absent, which the filter in loadDrawableAsync drops, so
            // the background stays as it is.
            if (CollectionUtils.isEmpty(colors)) {
                Log.d(TAG, "No color can be used.");
                return Optional.absent();
            }

            Bitmap upperBitmap = BitmapFactory.decodeFile(HairDyeCache.findThumb(colors.get(0).getThumbnailId(), colors.get(0).getThumbnailType()));
            checkInterrupted();

            // A list with only one color makes get(1) throw. The exception surfaces through
            // task.get and reaches onLoadError.
            Bitmap lowerBitmap = BitmapFactory.decodeFile(HairDyeCache.findThumb(colors.get(1).getThumbnailId(), colors.get(1).getThumbnailType()));
            checkInterrupted();

            return Optional.of(new TwoColorDrawable(upperBitmap, lowerBitmap));
        }

        /**
         * Only reads the interrupt flag and never clears it.
         */
        private static void checkInterrupted() throws InterruptedException {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Task might be canceled.");
            }
        }
    }

    /**
     * Cancels any earlier load, then wraps the loader in a FutureTask so cancelling can interrupt
     * the pool thread. The chain runs the task on decodeScheduler and drops absent results.
     * doFinally cancels the task on completion or dispose. The drawable is then handed to the main
     * thread.
     */
    void loadDrawableAsync(List<YMKPrimitiveData.ColorData> colors) {
        cancelLoading();
        pendingColors = colors;
        final FutureTask<Optional<TwoColorDrawable>> task = new FutureTask<>(new ColorBitmapLoader(colors));

        final Disposable disp = Observable.fromCallable((Callable<Optional<TwoColorDrawable>>) () -> runLoadTask(task))
                .subscribeOn(decodeScheduler)
                .filter((Predicate<Optional<TwoColorDrawable>>) Optional::isPresent)
                .map(Optional::get)
                .doFinally(() -> cancelLoadTask(task))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<TwoColorDrawable>) drawable -> {
                            // Clearing pendingColors marks the load as delivered, so re-attaching
                            // will not decode again.
                            pendingColors = null;
                            colorView.setBackground(drawable);
                        },
                        (Consumer<Throwable>) e -> onLoadError(task, e));

        // The tag lets the next loadDrawableAsync or cancelLoading on this view dispose this
        // subscription.
        colorView.setTag(R.id.LiveHairDyeSkuSetDrawableTask, disp);
        subscriptions.add(disp);
    }

    @NonNull
    private static Optional<TwoColorDrawable> runLoadTask(FutureTask<Optional<TwoColorDrawable>> task) throws Exception {
        // run executes the loader on the current scheduler thread. If the task was cancelled
        // first, isCancelled is true and absent is returned; otherwise get returns the result or
        // throws the loader's failure wrapped in ExecutionException.
        task.run();

        if (task.isCancelled()) {
            return Optional.absent();
        } else {
            return task.get();
        }
    }

    private static void cancelLoadTask(FutureTask<Optional<TwoColorDrawable>> task) throws Exception {
        // cancel(true) interrupts the loader if it is still running and has no effect once the
        // task has finished.
        task.cancel(true);
    }

    private static void onLoadError(FutureTask<Optional<TwoColorDrawable>> task, Throwable error) throws Exception {
        // Failures after cancellation come from the interrupt and are not logged.
        if (!task.isCancelled()) {
            Log.e("LiveHairPaletteAdapter", "Prepare drawable failed", error);
        }
    }

    void cancelLoading() {
        // Clears pendingColors even when no load is tagged, so a later attach will not restart a
        // load. Disposing runs doFinally, which cancels the FutureTask.
        final Object disp = colorView.getTag(R.id.LiveHairDyeSkuSetDrawableTask);
        pendingColors = null;
        if (disp != null) {
            ((Disposable) disp).dispose();
            subscriptions.remove((Disposable) disp);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts only a load that detaching interrupted. For example, a swatch detached
        // mid-decode and later re-attached has pendingColors set and an empty subscriptions set,
        // so it reloads the same colors.
        if (pendingColors != null && subscriptions.size() == 0) {
            loadDrawableAsync(pendingColors);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // clear disposes every load and leaves the set empty, but pendingColors is kept for the
        // restart on attach.
        subscriptions.clear();
        super.onDetachedFromWindow();
    }

    private static Executor createExecutor() {
        // Sizes the pool at twice the processor count minus one, so 4 cores give 7 threads, with
        // an unbounded queue. allowCoreThreadTimeOut lets even core threads exit after 10 idle
        // seconds.
        int coreCount = (Runtime.getRuntime().availableProcessors() * 2) - 1;
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(coreCount, coreCount, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory() {
            @Override
            protected String nextName() {
                return "LiveHairDyeSkuSetDrawableExecutor#";
            }
        });
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    // endregion

    // region: Checkable.

    @Override
    public void setChecked(boolean checked) {
        setSelected(checked);
    }

    @Override
    public boolean isChecked() {
        return isSelected();
    }

    @Override
    public void toggle() {
        setSelected(!isSelected());
    }

    // endregion

    void setMakeupColors(Collection<YMKPrimitiveData.ColorData> colors) {
        // Only the first call takes effect. Later calls are ignored while the list is non-empty.
        if (makeupColors.isEmpty()) {
            makeupColors.addAll(colors);
        }
    }

    List<YMKPrimitiveData.ColorData> getMakeupColors() {
        // Returns the live list, not a copy.
        return makeupColors;
    }
}
