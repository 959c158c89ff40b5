/*
 * Keeps a static default source shared by all instances; the constructor passes a null event name.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

public class GlobalSourceEvent extends BaseEvent {
    protected GlobalSourceEvent() {
        super(null);
    }

    private static String sDefaultSource = "";

    public static void setDefaultSource(String source) {
        sDefaultSource = source;
    }
}
