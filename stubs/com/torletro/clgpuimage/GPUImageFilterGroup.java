// Stand-in for the GPU filter library's filter chain (the renderer is not rebuilt): it hands the
// life-cycle calls and the frame size to each filter it holds, in order.
package com.torletro.clgpuimage;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class GPUImageFilterGroup extends BaseGLFilter {
    private final List<BaseGLFilter> filters = new ArrayList<>();

    public void addFilter(BaseGLFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
    }

    public List<BaseGLFilter> getFilters() {
        return filters;
    }

    @Override
    public void onInit() {
        super.onInit();
        for (BaseGLFilter filter : filters) {
            filter.init();
        }
    }

    @Override
    public void onDestroy() {
        for (BaseGLFilter filter : filters) {
            filter.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        for (BaseGLFilter filter : filters) {
            filter.onSizeChanged(width, height);
        }
    }

    @Override
    public void renderFrame(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        onPostDraw();
        for (BaseGLFilter filter : filters) {
            filter.renderFrame(textureId, vertexBuffer, textureBuffer);
        }
    }
}
