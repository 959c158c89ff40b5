/*
 * Wraps a filter renderer so that each frame draw is timed by a stopwatch. The static factory lets
 * code that builds renderers through FilterRenderer.Factory get this timed variant instead.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.glrender;

import com.pf.common.debug.Stopwatch;
import com.torletro.clgpuimage.BaseGLFilter;
import com.torletro.clgpuimage.FilterRenderer;

import javax.microedition.khronos.opengles.GL10;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper;

public class TimedGpuFilter extends FilterRenderer
{
    public static final FilterRenderer.Factory FACTORY = new FilterRenderer.Factory()
    {
        @Override
        public FilterRenderer create(BaseGLFilter glFilter)
        {
            return new TimedGpuFilter(glFilter);
        }
    };
    /**
     * The live-FPS debug flag is read once, when the instance is built, to decide whether the
     * stopwatch is active; each draw records one split under this label.
     */
    private final Stopwatch drawTimer = Stopwatch.start(TestConfigHelper.getInstance().isDebugLiveFps(), "YmkGPU.DrawFrame");

    public TimedGpuFilter(BaseGLFilter glFilter)
    {
        super(glFilter);
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        Stopwatch.Split split = drawTimer.start();
        // The split is stopped in finally, so a frame's timing ends even when the parent draw
        // throws.
        try
        {
            super.onDrawFrame(gl);
        }
        finally
        {
            split.stop();
        }
    }
}
