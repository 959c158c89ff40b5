package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.unzipped;

import java.io.File;

/**
 * The folder a downloaded template was unzipped into, and the version of its layout.
 */
public final class UnzippedTemplate {
    private final File folder;
    private final int version;

    public UnzippedTemplate(File folder, int version) {
        this.folder = folder;
        this.version = version;
    }

    public File getFolder() {
        return folder;
    }

    public int getVersion() {
        return version;
    }
}
