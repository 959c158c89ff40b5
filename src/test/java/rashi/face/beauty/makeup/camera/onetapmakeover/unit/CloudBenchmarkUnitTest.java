package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class CloudBenchmarkUnitTest {

    /** A device that no bundled table names gets no result, and all callers share one lookup. */
    @Test
    public void unknownDeviceGetsNoResultFromOneSharedLookup() throws Exception {
        assertSame(CloudBenchmarkUnit.getOrStartTask(), CloudBenchmarkUnit.getOrStartTask());
        assertNull(CloudBenchmarkUnit.getOrStartTask().get(5, TimeUnit.SECONDS));
        assertNull(CloudBenchmarkUnit.getResult());
    }
}
