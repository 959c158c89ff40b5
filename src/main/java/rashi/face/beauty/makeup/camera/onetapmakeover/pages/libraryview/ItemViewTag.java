package rashi.face.beauty.makeup.camera.onetapmakeover.pages.libraryview;

/**
 * Load state of a picker cell's thumbnail.
 */
public final class ItemViewTag {
    public enum ItemState {
        Init,
        Loading,
        Loaded
    }

    private ItemViewTag() {
    }
}
