/*
 * Holds six optional accessory placements and copies them deeply, so a beautifier pass can change
 * its copy without touching the original. The copy constructor copies each placement, and each
 * placement rebuilds its transform from the model path, centre, scale and angle. hasAccessories is
 * true when at least one placement is non-null and enabled.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter;

import com.torletro.youcammakeup.jniproxy.AccessoryTransform;

/**
 * The accessories drawn over a photo: sticker, frame, watermark, heart, tattoo and mustache, each
 * with where it is placed.
 */
public final class AccessoryEditData {

    /** Where an accessory is drawn, and whether it is shown. */
    public static final class AccessoryPlacement {
        public AccessoryTransform transform;
        /**
         * A placement can exist but be hidden; isActive needs it to be non-null and enabled.
         */
        public boolean enabled;
        /**
         * The transform is already at the size of the image it is drawn on, so drawing does not
         * scale it again.
         */
        public boolean processed;

        public AccessoryPlacement(AccessoryTransform transform, boolean enabled) {
            this.transform = transform;
            this.enabled = enabled;
        }

        AccessoryPlacement(AccessoryPlacement other) {
            // A null transform stays null. processed is copied afterwards because the two-argument
            // constructor leaves it false.
            this(other.transform == null ? null : copyOf(other.transform), other.enabled);
            processed = other.processed;
        }

        /**
         * Builds a new transform from t's model path, centre X and Y, scale and angle.
         */
        private static AccessoryTransform copyOf(AccessoryTransform t) {
            AccessoryTransform copy = new AccessoryTransform();
            copy.setModelPath(t.getModelPath());
            copy.setCenterX(t.getCenterX());
            copy.setCenterY(t.getCenterY());
            copy.setScale(t.getScale());
            copy.setAngle(t.getAngle());
            return copy;
        }
    }

    private AccessoryPlacement sticker;
    private AccessoryPlacement frame;
    private AccessoryPlacement watermark;
    private AccessoryPlacement heart;
    private AccessoryPlacement tattoo;
    private AccessoryPlacement mustache;

    public AccessoryEditData() {
    }

    /**
     * other must be non-null. Each placement is copied on its own, and a null placement stays null
     * in the copy.
     */
    public AccessoryEditData(AccessoryEditData other) {
        sticker = copy(other.sticker);
        frame = copy(other.frame);
        watermark = copy(other.watermark);
        heart = copy(other.heart);
        tattoo = copy(other.tattoo);
        mustache = copy(other.mustache);
    }

    private static AccessoryPlacement copy(AccessoryPlacement p) {
        return p == null ? null : new AccessoryPlacement(p);
    }

    /** Placed and shown. */
    public static boolean isActive(AccessoryPlacement placement) {
        // A null placement gives false, and so does a non-null one with enabled false.
        return placement != null && placement.enabled;
    }

    public boolean hasAccessories() {
        // Stops at the first active placement, so a shown sticker returns true without looking at
        // the rest.
        return isActive(sticker) || isActive(frame) || isActive(watermark) || isActive(heart) || isActive(tattoo) || isActive(mustache);
    }

    public AccessoryPlacement getSticker() {
        return sticker;
    }

    /**
     * Stores the given placement itself, not a copy, so later changes made through the caller's
     * reference show here.
     */
    public void setSticker(AccessoryPlacement sticker) {
        this.sticker = sticker;
    }

    public AccessoryPlacement getFrame() {
        return frame;
    }

    public void setFrame(AccessoryPlacement frame) {
        this.frame = frame;
    }

    public AccessoryPlacement getWatermark() {
        return watermark;
    }

    public void setWatermark(AccessoryPlacement watermark) {
        this.watermark = watermark;
    }

    public AccessoryPlacement getHeart() {
        return heart;
    }

    public void setHeart(AccessoryPlacement heart) {
        this.heart = heart;
    }

    public AccessoryPlacement getTattoo() {
        return tattoo;
    }

    public void setTattoo(AccessoryPlacement tattoo) {
        this.tattoo = tattoo;
    }

    public AccessoryPlacement getMustache() {
        return mustache;
    }

    public void setMustache(AccessoryPlacement mustache) {
        this.mustache = mustache;
    }
}
