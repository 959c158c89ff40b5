package rashi.face.beauty.makeup.camera.onetapmakeover.database.validation;

/**
 * Tells the ids of photos in the photo database from the ids the app reserves below zero for
 * images that only the engine holds (and -1, no image).
 */
public final class ImageIdValidator {

    private ImageIdValidator() {
    }

    public static boolean isValid(long imageId) {
        return imageId >= 0;
    }
}
