package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs;

import com.pf.ymk.engine.MakeupFaceData;

/**
 * Adding a face by hand (EditViewActivity.startAddFace): the callback hears the placed face, or
 * that the user gave up.
 */
public final class GLShaderFilter {
    private GLShaderFilter() {
    }

    public interface AddFaceCallback {
        void onCancelled();

        void onFaceReady(MakeupFaceData data);
    }
}
