package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the time spent on the promotion page.
 */
public class YMKPageViewPromotionPageEvent extends BaseEvent {
    /**
     * Shared by all instances; each markStartTime call restarts the timing for every later
     * event.
     */
    private static long startTime;
    /**
     * Used up by the next addPageIds call that passes the duration check, then cleared.
     */
    private static boolean backPending;

    public enum SourceType {
        BACK("back"),
        UNRESUME("unresume");

        private final String name;

        SourceType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Marks the next event as a back navigation; it does not change the start time.
     */
    public static void markBackPending() {
        // Only sets the flag; the timer keeps running from the last markStartTime.
        backPending = true;
    }

    /**
     * Records the start time.
     */
    public static void markStartTime() {
        startTime = System.nanoTime();
    }




    /**
     * Skips the event when no positive duration has passed since the start time.
     */
    public YMKPageViewPromotionPageEvent addPageIds(String sourceType, String sourceId, String pageId, String skuGuid, String itemGuid) {
        Map<String, String> params = new HashMap<>();
        final long nanoTime = System.nanoTime();
        // Compares the difference of two nanoTime values rather than the raw values, as
        // System.nanoTime requires.
        long duration = nanoTime - startTime;
        // A zero or negative span returns without params and leaves backPending set for the next
        // call.
        if (duration <= 0) {
            return this;
        }
        params.put("duration", nanosToMillisString(duration));
        // A pending back press replaces the caller's sourceType once.
        if (backPending) {
            backPending = false;
            params.put("source_type", SourceType.BACK.getName());
        } else {
            params.put("source_type", sourceType);
        }
        params.put("source_id", sourceId);
        params.put("page_id", pageId);
        params.put("sku_guid", skuGuid);
        params.put("item_guid", itemGuid);
        // Reached only when the duration is positive, so a skipped call returns an event with no
        // params.
        addCommonParams(params);

        return this;
    }

    public YMKPageViewPromotionPageEvent() {
        super("YMK_PageView_PromotionPage");
    }
}
