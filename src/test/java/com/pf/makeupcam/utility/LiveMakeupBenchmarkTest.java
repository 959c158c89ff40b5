/*
 * Tests LiveMakeupBenchmark.chooseSizeByRatioExact, which picks a camera size for an aspect ratio.
 * It prefers a size of exactly the wanted shape and, when none exists, still returns one of the
 * others instead of nothing.
 */
package com.pf.makeupcam.utility;

import static org.junit.Assert.assertEquals;

import com.pf.pfcamera.CameraSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveMakeupBenchmarkTest {

    @Test
    public void sizesOfTheWantedShapeComeFirstAndTheOthersAreTheFallback() {
        List<CameraSize> sizes = Arrays.asList(new CameraSize(640, 480), new CameraSize(1280, 720));
        // 1280x720 is exactly 16:9, so it wins over 640x480, which is 4:3.
        LiveMakeupBenchmark.ProfileSelection wide = LiveMakeupBenchmark.chooseSizeByRatioExact(
                AspectRatio.RATIO_16_TO_9, sizes, 1280, 720);
        assertEquals(new CameraSize(1280, 720), wide.size);

        // With only a 4:3 size offered, the selection falls back to it.
        LiveMakeupBenchmark.ProfileSelection fallback = LiveMakeupBenchmark.chooseSizeByRatioExact(
                AspectRatio.RATIO_16_TO_9, Arrays.asList(new CameraSize(640, 480)), 1280, 720);
        assertEquals("with no 16:9 size the nearest of the rest is taken", new CameraSize(640, 480), fallback.size);
    }
}
