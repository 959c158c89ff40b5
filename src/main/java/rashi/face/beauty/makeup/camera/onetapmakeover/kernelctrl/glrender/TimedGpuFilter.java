package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.glrender;

import com.torletro.clgpuimage.m;
import com.torletro.clgpuimage.o;

import javax.microedition.khronos.opengles.GL10;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper;

public class TimedGpuFilter extends o
{
    /**
     * Callers use this factory to wrap a filter in the timed variant.
     */
    public static final o.a_2 FACTORY = new o.a_2()
    {
        @Override
        public o a(m glFilter)
        {
            return new TimedGpuFilter(glFilter);
        }
    };
    /**
     * The debug-live-FPS flag is read once, when each instance is created.
     */
    private final com.pf.common.debug.c drawTimer = com.pf.common.debug.c.a(TestConfigHelper.getInstance().isDebugLiveFps(), "YmkGPU.DrawFrame");

    public TimedGpuFilter(m glFilter)
    {
        super(glFilter);
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        com.pf.common.debug.c.c_2 split = drawTimer.a();
        try
        {
            super.onDrawFrame(gl);
        }
        finally
        {
            // This is in finally so the split ends even when drawing throws.
            split.a();
        }
    }
}
