/*
 * Empty final class with no fields or methods, so it cannot be subclassed.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

public final class BeautyModeSwitchMap {
}
