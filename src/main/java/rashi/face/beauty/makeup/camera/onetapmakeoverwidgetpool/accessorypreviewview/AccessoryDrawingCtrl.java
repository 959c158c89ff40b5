package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.accessorypreviewview;

import java.util.EnumMap;
import java.util.Map;

/**
 * The accessories placed on the photo in the editor, each with the placement the user gives it
 * through its edit view (drag, pinch, turn).
 */
public final class AccessoryDrawingCtrl {

    /** The accessories that can be placed: one of each, and one earring per ear. */
    public enum AccessoryType {
        EYEWEAR, HAIR_BAND, NECKLACE, HAT, LEFT_EARRING, RIGHT_EARRING
    }

    private static final Map<AccessoryType, Accessory> accessories = new EnumMap<>(AccessoryType.class);

    private AccessoryDrawingCtrl() {
    }

    /** The placement of the accessory of this type; the first call makes an unmoved one. */
    public static synchronized Accessory getAccessory(AccessoryType type) {
        Accessory accessory = accessories.get(type);
        if (accessory == null) {
            accessory = new Accessory();
            accessories.put(type, accessory);
        }
        return accessory;
    }

    /**
     * Where an accessory sits against its place on the face: an offset in image pixels, a scale
     * (1 is its own size) and a rotation in degrees.
     */
    public static final class Accessory {
        private float offsetX;
        private float offsetY;
        private float scale = 1.0F;
        private float rotation;

        public synchronized float getOffsetX() {
            return offsetX;
        }

        public synchronized float getOffsetY() {
            return offsetY;
        }

        public synchronized void setOffset(float x, float y) {
            offsetX = x;
            offsetY = y;
        }

        public synchronized float getScale() {
            return scale;
        }

        public synchronized void setScale(float scale) {
            this.scale = scale;
        }

        public synchronized float getRotation() {
            return rotation;
        }

        public synchronized void setRotation(float rotation) {
            this.rotation = rotation;
        }
    }
}
