package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.UUID;

/**
 * Event "YMK_Saving_Page": what is done on the page that edits and saves a photo. The source (the
 * camera the photo came from) and the page id are static: they hold for every event of one visit
 * of the page. A new visit gets a new page id.
 */
public class YMKSavingPageEvent extends BaseEvent {

    public enum Source {
        NONE(""),
        LIVE_CAM("livecam"),
        HAIR_CAM("haircam");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    public enum Operation {
        SHOW("show"),
        HELP("help"),
        MOUTH("mouth"),
        FACE("face"),
        EYE("eye"),
        HAIR("hair"),
        ACCESSORIES("accessories"),
        LONG_PRESS_TO_FAVORITE("long_press_to_favorite"),
        REMOVE_FROM_FAVORITE("remove_from_favorite");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum PageType {
        MAKEUP("makeup");

        private final String name;

        PageType(String name) {
            this.name = name;
        }
    }

    private static volatile Source source = Source.NONE;
    private static volatile String pageId = newPageId();

    public YMKSavingPageEvent(@NonNull Operation operation) {
        super("YMK_Saving_Page", "3");
        Map<String, String> params = buildOperationMap(operation.name);
        params.put("page_id", pageId);
        if (source != Source.NONE) {
            params.put("source", source.name);
        }
        addParams(params);
    }

    public static void setSource(@NonNull Source source) {
        YMKSavingPageEvent.source = source;
    }

    /**
     * The page was left: the source is forgotten and the next visit gets a new page id.
     */
    public static void reset() {
        source = Source.NONE;
        resetPageId();
    }

    public static void resetPageId() {
        pageId = newPageId();
    }

    /**
     * Tells which kind of page was shown.
     */
    public static void sendPageType(@NonNull PageType pageType) {
        YMKSavingPageEvent event = new YMKSavingPageEvent(Operation.SHOW);
        event.params.put("page_type", pageType.name);
        event.send();
    }

    private static String newPageId() {
        return UUID.randomUUID().toString();
    }
}
