/*
 * Counts how many caches and how many views hold this drawable, and recycles its bitmap once both
 * counts are zero or below, provided it has been displayed at least once; a bitmap that was only
 * ever cached is not recycled here. Counter changes and the check lock on the drawable itself.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photozoompage.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RecyclingBitmapDrawable extends BitmapDrawable
{
    private int cacheRefCount = 0;
    private int displayRefCount = 0;
    private boolean hasBeenDisplayed;
    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap)
    {
        super(res, bitmap);
    }

    public void setDisplaying(boolean displaying)
    {
        synchronized (this)
        {
            if (displaying)
            {
                displayRefCount++;
                hasBeenDisplayed = true;
            }
            else
            {
                displayRefCount--;
            }
        }

        checkState();
    }

    public void setCaching(boolean caching)
    {
        synchronized (this)
        {
            if (caching)
            {
                cacheRefCount++;
            } else
            {
                cacheRefCount--;
            }
        }
        checkState();
    }

    private synchronized void checkState()
    {
        // Example: cached (1), shown (1), hidden (0) keeps the bitmap; a later setCaching(false)
        // brings the cache count to 0 and recycles it. isBitmapValid prevents a second recycle.
        if (cacheRefCount <= 0 && displayRefCount <= 0 && hasBeenDisplayed && isBitmapValid())
        {
            getBitmap().recycle();
        }
    }

    private synchronized boolean isBitmapValid()
    {
        final Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }
}
