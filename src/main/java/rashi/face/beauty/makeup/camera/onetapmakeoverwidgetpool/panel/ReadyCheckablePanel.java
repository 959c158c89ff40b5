package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel;

/**
 * A panel that can tell whether it is ready to leave (its pending work is done); the menu toolbar
 * asks it before switching to another feature.
 */
public interface ReadyCheckablePanel {
    boolean isReady();
}
