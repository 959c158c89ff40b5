/*
 * Two panel callbacks: reset to the default state, and react to being hidden.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

public interface PanelCallback {
    void resetToDefault();

    void onPanelHidden();
}
