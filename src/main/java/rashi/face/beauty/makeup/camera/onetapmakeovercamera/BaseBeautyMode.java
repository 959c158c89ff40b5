package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;

/**
 * Beauty-mode lookups that the camera panels share.
 */
public final class BaseBeautyMode {
    private BaseBeautyMode() {
    }

    /**
     * The effect that the current session's registry holds for the mode (its path), or null when
     * the session set none. A panel with such an effect is built again from the session.
     */
    public static String fetchLegacyBeautyEffect(BeautyMode mode) {
        return BeautyRegistry.getInstance().getPath(mode);
    }
}
