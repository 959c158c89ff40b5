package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

/**
 * The fine-tune toolbar. Its callers name only the tab a saved image state was made on, and none
 * but "no tab".
 */
public final class FineTuneToolBar {
    private FineTuneToolBar() {
    }

    public enum FineTuneTabType {
        NONE
    }
}
