/*
 * Camera preview view built on GPUImageRenderView. It exposes the inherited GPUImage and forwards
 * frame timestamp and render frame rate listeners to it.
 */
package com.pf.makeupcam.camera;

import android.content.Context;
import android.util.AttributeSet;

import com.torletro.clgpuimage.FilterRenderer;
import com.torletro.clgpuimage.GPUImage;
import com.torletro.clgpuimage.GPUImageRenderView;

public class GPUImageCameraView extends GPUImageRenderView {
    public GPUImageCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * setOnCameraFrameAvailableListener
     *
     * A callback function when a new frame is available
     */
    public void setOnCameraFrameAvailableListener(FilterRenderer.TimestampListener listener) {
        gpuImage.setTimestampListener(listener);
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    public void setRenderFrameRateListener(FilterRenderer.FrameRateListener listener) {
        // Does nothing when gpuImage or its renderer is null, so in that case the listener is not
        // attached.
        if (gpuImage != null) {
            FilterRenderer renderer = gpuImage.getRenderer();
            if (renderer != null) {
                renderer.setFrameRateListener(listener);
            }
        }
    }
}
