// Stand-in for the GPU filter library's preview view (the renderer is not rebuilt): a GLSurfaceView
// that runs a FilterRenderer through its GPUImage.
package com.torletro.clgpuimage;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class GPUImageRenderView extends GLSurfaceView {
    protected final GPUImage gpuImage;

    public GPUImageRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gpuImage = new GPUImage(new FilterRenderer(null));
        gpuImage.setGLSurfaceView(this);
        setEGLContextClientVersion(2);
        setRenderer(gpuImage.getRenderer());
    }

    public void setFilter(BaseGLFilter filter) {
        gpuImage.setFilter(filter);
    }

    public BaseGLFilter getFilter() {
        return gpuImage.getFilter();
    }
}
