package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl;

/**
 * Changes of the face being edited in a photo with several faces.
 */
public final class FaceChangeController {

    /** What made the edited face change. */
    public enum Source {
        /** The user picked another face with the switch-face button. */
        SWITCH_FACE_BUTTON
    }

    private FaceChangeController() {
    }
}
