/*
 * Exercises the plain CPU parts of the GPU filter classes, with no GL context. These are the
 * quality check's mapping bitmap and its check, the copy of the distortion metadata, the copy of
 * the shape data with its third point set, and the texture coordinate rotation of PingPongFilter.
 */
package com.torletro.clgpuimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpuFiltersTest {

    @Test
    public void gpuQualityCheckPassesTheRampAndFlagsAFlattenedOne() {
        Bitmap ramp = CLCheckGPUQualityFilter.createMappingBitmap(CLCheckGPUQualityFilter.CheckQualityType.BYTE_TO_FLOAT_MAPPING);
        assertEquals(1, ramp.getWidth());
        assertEquals(1280, ramp.getHeight());
        // A ramp that comes back as it went steps by one between neighbouring rows.
        assertFalse(CLCheckGPUQualityFilter.checkMappingBitmap(ramp));

        // checkMappingBitmap returns true when it flags a bitmap. So the untouched ramp gives
        // false, and a column that is one opaque grey in all 1280 rows, with no step between
        // neighbours, gives true.
        Bitmap flattened = Bitmap.createBitmap(1, 1280, Bitmap.Config.ARGB_8888);
        flattened.eraseColor(0xFF808080);
        assertTrue(CLCheckGPUQualityFilter.checkMappingBitmap(flattened));
    }

    @Test
    public void distortionMetadataFromAnInvalidSourceTakesOnlyTheFlag() {
        CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata target = new CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata();
        CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata source = new CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata();
        source.is_valid = true;
        source.rotation = 270;
        source.transform_factors[29] = 3f;
        target.Copy(source);
        assertEquals(270, target.rotation);
        assertEquals(3f, target.transform_factors[29], 0f);

        // Once the source is invalid, Copy takes the flag alone. The target keeps its earlier
        // rotation of 270 rather than taking the source's 90.
        source.is_valid = false;
        source.rotation = 90;
        target.Copy(source);
        assertFalse(target.is_valid);
        assertEquals(270, target.rotation);
    }

    @Test
    public void shapeDataTakesTheThirdPointsOnlyOnRefreshOrWhenForced() {
        PingPongFilter.ShapeData source = new PingPongFilter.ShapeData();
        source.allocate(1);
        source.thirdPoints[0] = 5f;
        source.firstPoints[0] = 7f;

        PingPongFilter.ShapeData snapshot = new PingPongFilter.ShapeData();
        // The one-argument copy takes firstPoints but leaves thirdPoints at their zero default.
        // The forced copy below also takes them and sets needsRefresh.
        snapshot.copyFrom(source);
        assertEquals(7f, snapshot.firstPoints[0], 0f);
        assertEquals(0f, snapshot.thirdPoints[0], 0f);

        snapshot.copyFrom(source, true);
        assertEquals(5f, snapshot.thirdPoints[0], 0f);
        assertTrue(snapshot.needsRefresh);
    }

    @Test
    public void pingPongTurnsTheCoordinatesByTheRotationPastTheOrientation() {
        PingPongFilter filter = new PingPongFilter();
        float[] coords = {0, 1, 2, 3, 4, 5, 6, 7};
        // Both default to 90, so the coordinates pass through.
        assertArrayEquals(coords, filter.rotateTextureCoords(coords, 90), 0f);
        // Half a turn past the orientation reverses the corner order.
        assertArrayEquals(new float[]{6, 7, 4, 5, 2, 3, 0, 1}, filter.rotateTextureCoords(coords, 270), 0f);
        filter.setOrientation(0);
        // With orientation 0, a rotation of 90 is a quarter turn past it. The corner pairs move:
        // the third pair comes first, then the first, the fourth and the second.
        assertArrayEquals(new float[]{4, 5, 0, 1, 6, 7, 2, 3}, filter.rotateTextureCoords(coords, 90), 0f);
    }
}
