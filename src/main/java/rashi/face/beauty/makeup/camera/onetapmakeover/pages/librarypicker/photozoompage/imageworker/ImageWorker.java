/*
 * Loads bitmaps into ImageViews in the background, with an ImageCache in front of the subclass's
 * processBitmap. loadImage tries the memory cache first. On a miss it cancels any different
 * request bound to the view, shows an AsyncDrawable placeholder that weakly points at a new
 * BitmapWorkerTask, and runs that task on a shared bounded pool. The task asks the cache through
 * getCachedBitmap, else decodes and optionally post-processes through a BitmapProcessor tag. It
 * then stores the result and fades it in only if the view still points at that task. Cache setup,
 * flush and close run as CacheTask jobs chosen by an integer code.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photozoompage.imageworker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.pf.common.utility.Bitmaps;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photozoompage.util.BitmapSupport;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photozoompage.view.RecyclingBitmapDrawable;

public abstract class ImageWorker
{
    private static final int FADE_IN_TIME = 200;
    protected Resources resources;
    private Bitmap loadingImage;
    private boolean fadeIn = true;
    private boolean exiting = false;
    /**
     * Guarded by pauseWorkLock: while true, worker tasks block in doInBackground until it clears
     * or they are cancelled.
     */
    protected boolean pauseWork = false;
    private final Object pauseWorkLock = new Object();
    /**
     * Pool sizing follows the processor count: with 4 cores the pool keeps 5 threads and may grow
     * to 9.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;

    private static final int MAXIMUM_POOL_SIZE = 2 * CPU_COUNT + 1;
    private static final int KEEP_ALIVE = 1;
    /**
     * Holds up to 128 waiting tasks; ThreadPoolExecutor starts threads beyond the core size only
     * once this queue is full.
     */
    private static final BlockingQueue<Runnable> POOL_WORK_QUEUE =new LinkedBlockingQueue<Runnable>(128);
    private static final ThreadFactory THREAD_FACTORY =new ThreadFactory()
    {
        private final AtomicInteger threadCount =new AtomicInteger(1);

        public Thread newThread(Runnable r)
        {
            return new Thread(r, "ImageWorker #"+ threadCount.getAndIncrement());
        }
    };
    /**
     * When the queue is full and all threads are busy, the oldest waiting task is discarded to
     * admit the new one; a discarded task never runs, so its view keeps the placeholder.
     */
    private static final RejectedExecutionHandler REJECTED_HANDLER = new ThreadPoolExecutor.DiscardOldestPolicy();
    private static final Executor THREAD_POOL_EXECUTOR
            =  new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,TimeUnit.SECONDS, POOL_WORK_QUEUE, THREAD_FACTORY, REJECTED_HANDLER);
    /**
     * Volatile because closeCacheInternal nulls it on a CacheTask thread while loadImage and
     * worker tasks read it on other threads.
     */
    private volatile ImageCache imageCache;
    private ImageCache.ImageCacheParams cacheParams;
    public ImageWorker(Context context)
    {
        resources = context.getResources();
    }

    /**
     * Does nothing until initImageCache has set a cache; the key includes the file's modification
     * time.
     */
    public void addBitmapToCache(String data, BitmapDrawable value)
    {
        if (imageCache != null)
            imageCache.addBitmapToCache(createCacheKey(String.valueOf(data)), value);
    }

    public void loadImage(Object data, ImageView imageView, Object tag)
    {
        // Null data is ignored, leaving whatever the view already shows.
        if(data==null)
            return;
        BitmapDrawable value = null;
        if (imageCache != null)
            value = imageCache.getBitmapFromMemCache(createCacheKey(String.valueOf(data)));
        // A memory hit is shown at once, with no fade and no background task.
        if(value != null)
        {
            imageView.setImageDrawable(value);
        }
        else
        {
            // A false result means a task for the same data is already bound to this view, so no
            // second task is started.
            if(cancelPotentialWork(data,imageView))
            {
                BitmapWorkerTask task = new BitmapWorkerTask(imageView);
                AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingImage, task);
                imageView.setImageDrawable(asyncDrawable);
                // data and tag reach doInBackground as params[0] and params[1].
                task.executeOnExecutor(THREAD_POOL_EXECUTOR, data, tag);
            }
        }
    }

    /**
     * Runs on a pool thread. zoom comes from a Boolean tag and is false for any other tag;
     * returning null leaves the placeholder in place.
     */
    protected abstract Bitmap processBitmap(Object data,boolean zoom);

    public void initImageCache(FragmentManager fragmentManager,ImageCache.ImageCacheParams imageCacheParams)
    {
        cacheParams = imageCacheParams;
        imageCache = ImageCache.getInstance(fragmentManager, cacheParams);
        // Code 1 makes the CacheTask call initDiskCache in the background.
        new CacheTask().execute(Integer.valueOf(1));
    }

    public void setFadeIn(boolean fadeIn)
    {
        this.fadeIn = fadeIn;
    }

    protected ImageCache getImageCache()
    {
        return imageCache;
    }

    /**
     * Returns true when the caller should start a new load: either no task is bound to the view or
     * the bound task was for other data and has been cancelled.
     */
    public static boolean cancelPotentialWork(Object data, ImageView imageView)
    {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if(bitmapWorkerTask != null)
        {
            final Object bitmapData = bitmapWorkerTask.data;
            if(bitmapData == null || !bitmapData.equals(data))
            {
                // cancel(true) may interrupt the worker thread; the pause loop swallows
                // InterruptedException and re-checks isCancelled.
                bitmapWorkerTask.cancel(true);
            } else
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for a null view, for a drawable that is not an AsyncDrawable such as a finished
     * image, or once the weakly held task has been collected.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView)
    {
        if(imageView!=null)
        {
            final Drawable drawable = imageView.getDrawable();
            if(drawable instanceof AsyncDrawable)
            {
                final AsyncDrawable asyncDrawable = (AsyncDrawable)drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    private void fadeInImage(ImageView imageView, Drawable drawable)
    {
        // Cross-fades from transparent to the new drawable over 200 ms, with the loading image set
        // as background so it shows through during the fade.
        if(fadeIn)
        {
            TransitionDrawable td = new TransitionDrawable(new Drawable[]{new ColorDrawable(android.graphics.Color.TRANSPARENT),drawable});
            imageView.setBackgroundDrawable(new BitmapDrawable(resources, loadingImage));
            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        }
        else
        {
            imageView.setImageDrawable(drawable);
        }
        imageView.postInvalidate();
    }

    /**
     * Ties entries to the file's state: "/sdcard/a.jpg" last modified at 1500 gives
     * "/sdcard/a.jpg_1500", so editing the file misses old entries; a missing file gets
     * lastModified 0 and ends in "_0".
     */
    protected static String createCacheKey(String data)
    {
        File file = new File(data);
        return new StringBuilder(data).append("_").append(file.lastModified()).toString();
    }

    /**
     * Placeholder that both shows the loading image and links the view to its pending task; the
     * link is weak so the drawable does not keep the task reachable.
     */
    private static class AsyncDrawable extends BitmapDrawable
    {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,BitmapWorkerTask bitmapWorkerTask)
        {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }
        public BitmapWorkerTask getBitmapWorkerTask()
        {
            return bitmapWorkerTaskReference.get();
        }
    }

    private class BitmapWorkerTask extends AsyncTask<Object, Void, BitmapDrawable>
    {
        /**
         * Assigned only when doInBackground starts, so a task still waiting in the queue has null
         * data and cancelPotentialWork replaces it even for the same request.
         */
        private Object data;
        private Object tag;
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView)
        {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected BitmapDrawable doInBackground(Object... params)
        {
            data = params[0];
            tag = params[1];
            final String dataString = String.valueOf(data);
            // Read once so a concurrent closeCache that nulls the field cannot switch caches
            // mid-task.
            final ImageCache cache = imageCache;
            Bitmap bitmap = null;
            BitmapDrawable drawable = null;
            boolean zoom = false;
            if(tag instanceof Boolean)
            {
                zoom = (Boolean) tag;
            }

            // The loop re-checks after each wake because notifyAll wakes every waiting task, not
            // just the one whose condition changed.
            synchronized (pauseWorkLock)
            {
                while (pauseWork && !isCancelled())
                {
                    try
                    {
                        pauseWorkLock.wait();
                    }
                    catch (InterruptedException e){}
                }
            }

            // Each stage is skipped once the task is cancelled, the view has moved to another
            // task, or exiting is set.
            if (cache != null && !isCancelled() && getAttachedImageView() != null && !exiting)
            {
                bitmap = cache.getCachedBitmap(createCacheKey(dataString));
            }

            if (bitmap == null && !isCancelled() && getAttachedImageView() != null && !exiting)
            {
                bitmap = processBitmap(params[0],zoom);
                // A tag is either a Boolean zoom flag or a BitmapProcessor, so a processed bitmap
                // is always decoded with zoom false.
                if(bitmap != null && tag instanceof BitmapProcessor)
                {
                    bitmap = ((BitmapProcessor) tag).process(bitmap);
                }
            }

            if (bitmap != null)
            {
                // RecyclingBitmapDrawable lets cache and display code count references before its
                // bitmap is recycled; BitmapSupport decides when a plain drawable is used instead.
                if (BitmapSupport.usePlainDrawable())
                    drawable = new BitmapDrawable(resources, bitmap);
                else
                    drawable = new RecyclingBitmapDrawable(resources, bitmap);

                // The result is stored under the same key even when it came from getCachedBitmap.
                if (cache != null)
                    cache.addBitmapToCache(createCacheKey(dataString), drawable);
            }
            return drawable;
        }

        @Override
        protected void onPostExecute(BitmapDrawable drawabl)
        {
            setImageDrawableIfValid(drawabl);
        }

        @Override
        protected void onCancelled(BitmapDrawable drawable)
        {
            super.onCancelled(drawable);

            /*
             * All done - notify so that tasks waiting for completion may proceed
             */
            synchronized (pauseWorkLock)
            {
                pauseWorkLock.notifyAll();
            }
        }

        /**
         * Discards the result if cancelled or exiting, and applies it only if the view's current
         * AsyncDrawable still points at this task.
         */
        protected void setImageDrawableIfValid(BitmapDrawable drawable)
        {
            if (isCancelled() || exiting)
            {
                drawable = null;
            }
            final ImageView imageView = getAttachedImageView();
            if (drawable != null && imageView != null)
            {
                fadeInImage(imageView, drawable);
            }
        }

        /**
         * Returns the view only while it still belongs to this request; a view reused for other
         * data holds a newer AsyncDrawable or a finished drawable and yields null.
         */
        private ImageView getAttachedImageView()
        {
            final ImageView imageView = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
            if (this == bitmapWorkerTask)
            {
                return imageView;
            }
            return null;
        }
    }

    protected class CacheTask extends AsyncTask<Object, Void, Void>
    {
        @Override
        protected Void doInBackground(Object... params)
        {
            // Codes are 0 flush, 1 init disk cache, 2 clear, 3 close; any other integer does
            // nothing.
            switch ((Integer)params[0])
            {
                case 1:
                    initDiskCacheInternal();
                    break;
                case 0:
                    flushCacheInternal();
                    break;
                case 2:
                    clearCacheInternal();
                    break;
                case 3:
                    closeCacheInternal();
                    break;
                default:
                    break;
            }
            return null;
        }
    }

    private void initDiskCacheInternal()
    {
        if (imageCache != null)
        {
            imageCache.initDiskCache();
        }
    }

    private void flushCacheInternal()
    {
        if (imageCache != null)
        {
            imageCache.flush();
        }
    }

    private void clearCacheInternal()
    {
        if (imageCache != null)
        {
            imageCache.clearCache();
        }
    }

    private void closeCacheInternal()
    {
        if (imageCache != null)
        {
            imageCache.close();
            // Nulled after closing so later loads and tasks skip the cache entirely.
            imageCache = null;
        }
    }

    public void flushCache()
    {
        new CacheTask().execute(Integer.valueOf(0));
    }

    public void closeCache()
    {
        new CacheTask().execute(Integer.valueOf(3));
    }

    /**
     * Crops a fixed margin from each side of a decoded bitmap.
     */
    public static class BitmapCropper implements BitmapProcessor
    {
        public int left, bottom, right, top;

        /**
         * Argument order is bottom, left, right, top, unlike the field order.
         */
        public BitmapCropper(int bottom, int left, int right, int top)
        {
            this.bottom = bottom;
            this.left = left;
            this.right = right;
            this.top = top;
        }

        public BitmapCropper(int even)
        {
            this(even, even, even, even);
        }

        /**
         * Leaves every margin at 0, which crops to the full bitmap.
         */
        public BitmapCropper()
        {
        }

        @Override
        public Bitmap process(Bitmap bitmap)
        {
            // Passes a rectangle starting at (left, top): a 100 x 80 bitmap with BitmapCropper(5)
            // gives a 90 x 70 region at (5, 5).
            return Bitmaps.crop(bitmap, left, top,
                    bitmap.getWidth() - left - right, bitmap.getHeight() - top - bottom);
        }
    }
    public interface BitmapProcessor
    {
        Bitmap process(Bitmap bitmap);
    }
}
