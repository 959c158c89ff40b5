package rashi.face.beauty.makeup.camera.onetapmakeover.setting;

/** The app stores a build is made for; the China stores get the China servers and settings. */
public enum StoreProvider {
    Google(false),
    China(true);

    /** The store of this build. */
    public static final StoreProvider CURRENT = Google;

    private final boolean china;

    StoreProvider(boolean china) {
        this.china = china;
    }

    public boolean isChina() {
        return china;
    }
}
