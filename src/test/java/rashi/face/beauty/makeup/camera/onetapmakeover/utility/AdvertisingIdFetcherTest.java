/*
 * Checks that when the advertising-ID service cannot be bound, the future from
 * AdvertisingIdFetcher yields an empty id and that id overwrites the one saved before.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdFetcherTest {

    @Test
    public void withoutTheAdServiceTheEmptyIdIsSaved() throws Exception {
        // A stale non-empty value is saved first, so the final assertion shows that the fetch
        // replaced it.
        QuickLaunchPreferenceHelper.saveAdvertisingId("stale");
        // No services package: the advertising ID service cannot be bound.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(
                "com.google.android.ads.gms.ads.identifier.service.START");

        // The fetch returns a future, and the test waits up to ten seconds for it.
        String id = AdvertisingIdFetcher.fetch().get(10, TimeUnit.SECONDS);

        assertEquals("", id);
        assertEquals("", QuickLaunchPreferenceHelper.getAdvertisingId());
    }
}
