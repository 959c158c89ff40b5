package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl;

/**
 * The editor's fine-tune page (manual adjustment of the detected face points).
 */
public final class FineTunePageController {

    /** What the fine-tune page reports to the panel under it. */
    public enum Source {
        /** The page was closed. */
        CLOSE
    }

    private FineTunePageController() {
    }
}
