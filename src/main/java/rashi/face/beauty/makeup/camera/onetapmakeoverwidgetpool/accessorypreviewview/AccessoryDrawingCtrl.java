package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.accessorypreviewview;

import com.pf.ymk.model.BeautyMode;
import com.torletro.youcammakeup.jniproxy.AccessoryInfo;
import com.torletro.youcammakeup.jniproxy.AccessoryModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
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

    private static final Map<AccessoryType, AccessoryDrawingCtrl> controllers = new EnumMap<>(AccessoryType.class);
    /** The accessories as last handed to the engine (setAccessory), by type. */
    private static final Map<AccessoryType, AccessoryInfo> committed = new EnumMap<>(AccessoryType.class);
    /** The view the accessories are edited on, or null while no accessory panel shows. */
    private static AccessoryView view;
    /** While true the drawings are kept off the view (no pattern picked). */
    private static boolean previewCleared;

    private final AccessoryType type;
    /** Whether the accessory is being edited (drag, pinch, turn) on the view. */
    private boolean active;
    /** Whether the accessory's drawing shows on the view. */
    private boolean visible;

    private AccessoryDrawingCtrl(AccessoryType type) {
        this.type = type;
    }

    /** The accessories a panel of the mode edits: both earrings for earrings, else the one of the mode. */
    public static List<AccessoryType> typesFor(BeautyMode mode) {
        switch (mode) {
            case EARRINGS:
                return Arrays.asList(AccessoryType.LEFT_EARRING, AccessoryType.RIGHT_EARRING);
            case EYE_WEAR:
                return Collections.singletonList(AccessoryType.EYEWEAR);
            case HAIR_BAND:
                return Collections.singletonList(AccessoryType.HAIR_BAND);
            case NECKLACE:
                return Collections.singletonList(AccessoryType.NECKLACE);
            case HAT:
                return Collections.singletonList(AccessoryType.HAT);
            default:
                return Collections.emptyList();
        }
    }

    /** The drawing of the accessory of this type. */
    public static synchronized AccessoryDrawingCtrl get(AccessoryType type) {
        AccessoryDrawingCtrl controller = controllers.get(type);
        if (controller == null) {
            controller = new AccessoryDrawingCtrl(type);
            controllers.put(type, controller);
        }
        return controller;
    }

    /** The drawing of the (first) accessory of the mode. */
    public static AccessoryDrawingCtrl getControllerForMode(BeautyMode mode) {
        return get(typesFor(mode).get(0));
    }

    public static synchronized void setAccessory(AccessoryType type, AccessoryInfo accessory) {
        committed.put(type, accessory);
    }

    public static synchronized void setView(AccessoryView accessoryView) {
        view = accessoryView;
    }

    /** Forgets every placement and stops every drawing. */
    public static synchronized void reset() {
        accessories.clear();
        committed.clear();
        for (AccessoryDrawingCtrl controller : controllers.values()) {
            controller.active = false;
            controller.visible = false;
        }
        invalidateView();
    }

    public static synchronized void clearPreview() {
        previewCleared = true;
        invalidateView();
    }

    public static synchronized void restorePreview() {
        previewCleared = false;
        invalidateView();
    }

    private static void invalidateView() {
        if (view != null) {
            view.invalidate();
        }
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
        if (active) {
            visible = true;
        }
        invalidateView();
    }

    public synchronized boolean isActive() {
        return active;
    }

    /** Whether the drawing shows on the view now. */
    public synchronized boolean isShown() {
        return visible && !previewCleared;
    }

    public synchronized void hide() {
        visible = false;
        invalidateView();
    }

    /** Ends the editing of the accessory; its drawing stays as it is. */
    public synchronized void finish() {
        active = false;
        invalidateView();
    }

    /** The accessory as the drawing places it: its placement as the engine's model, and whether it shows. */
    public synchronized AccessoryInfo getAccessory() {
        Accessory placement = getAccessory(type);
        AccessoryModel model = new AccessoryModel();
        model.setCenterX(placement.getOffsetX());
        model.setCenterY(placement.getOffsetY());
        model.setScale(placement.getScale());
        model.setAngle(placement.getRotation());
        AccessoryInfo info = new AccessoryInfo();
        info.setModel(model);
        info.setVisible(visible);
        return info;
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
