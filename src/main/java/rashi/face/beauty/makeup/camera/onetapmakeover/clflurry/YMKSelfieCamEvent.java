/*
 * Holds static selfie-camera state: a Source, the current effect name and id, and referrer fields.
 * setEffectItem copies the item's name into effectName and the item's category into effectId. The
 * constructor only calls the base constructor and adds no parameters.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.ColorEffectAdapter;

public class YMKSelfieCamEvent extends BaseEvent {
    public static enum Source {
        TUTORIAL("tutorial"),
        LAUNCHER_TILE("launcher_tile"),
        DEEP_LINK("deeplink") {};

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    private static Source source = Source.LAUNCHER_TILE;

    private static String effectName;
    private static String effectId;
    private static String referrer = "";
    private static String referrerId = "";

    public static void setEffectItem(ColorEffectAdapter.EffectItem item) {
        effectName = item.getName();
        effectId = item.getCategory();
    }

    protected YMKSelfieCamEvent() {
        // Passes null as the event name and builds no parameter map.
        super(null);
    }
}
