package rashi.face.beauty.makeup.camera.onetapmakeover;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.FloatBuffer;

@RunWith(RobolectricTestRunner.class)
public class GlDebugUtilTest {

    @Test
    public void aBufferFilledBelowItsCapacityIsFormattedUpToItsLimit() {
        // a draw buffer with room for four floats, two put and flipped for drawing
        FloatBuffer buffer = FloatBuffer.allocate(4);
        buffer.put(1f).put(0f).flip();

        assertEquals("[1.0,0.0]", GlDebugUtil.GlTextureLogger.FloatBufferFormatter.format(buffer));
    }
}
