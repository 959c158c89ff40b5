/*
 * Checks ImageWorker's memory cache. A subclass counts each decode and returns a fresh 8x8 bitmap.
 * The first load decodes in the background and is polled until shown. A second load of the same
 * key must then be served from the cache at once, without decoding.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photozoompage.imageworker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ImageWorkerTest {

    @Test
    public void aLoadedImageComesFromTheCacheTheNextTime() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AtomicInteger decoded = new AtomicInteger();
        // Overriding processBitmap replaces real decoding and records how often the worker asks
        // for it.
        ImageWorker worker = new ImageWorker(activity) {
            @Override
            protected Bitmap processBitmap(Object data, boolean zoom) {
                decoded.incrementAndGet();
                return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            }
        };
        // Without the fade-in the view ends up with a plain BitmapDrawable rather than a
        // transition, which the checks below rely on.
        worker.setFadeIn(false);
        // The cache is registered through the fragment manager and named for this test alone.
        worker.initImageCache(activity.getSupportFragmentManager(),
                new ImageCache.ImageCacheParams(activity, "image-worker-test"));

        ImageView first = new ImageView(activity);
        worker.loadImage("photo-1", first, null);
        // Polls for up to 100 x 50 ms, sleeping so the background decode can run and idling the
        // main looper so its result is delivered.
        for (int i = 0; i < 100 && decoded.get() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Waits until the drawable's exact class is BitmapDrawable, since a subclass placed while
        // loading does not count as the final image.
        for (int i = 0; i < 100 && !(first.getDrawable() instanceof BitmapDrawable && first.getDrawable().getClass() == BitmapDrawable.class); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("decoded once", 1, decoded.get());
        assertTrue("the decoded image is shown", first.getDrawable() instanceof BitmapDrawable);

        ImageView second = new ImageView(activity);
        // A hit in the memory cache is set on the view at once, so the checks can follow this call
        // with no waiting.
        worker.loadImage("photo-1", second, null);
        assertEquals("the second load is not decoded again", 1, decoded.get());
        // The same drawable object shows up in both views, which proves it came from the cache.
        assertSame("the second view shows the cached drawable at once", first.getDrawable(), second.getDrawable());
    }
}
