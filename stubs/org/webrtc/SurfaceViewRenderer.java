// Stand-in for the WebRTC library (a video engine and renderer that no registry serves): only the
// members the app calls; it renders and encodes nothing.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setScalingType(RendererCommon.ScalingType matchOrientation, RendererCommon.ScalingType mismatchOrientation) {
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
    }

    public void release() {
    }
}
