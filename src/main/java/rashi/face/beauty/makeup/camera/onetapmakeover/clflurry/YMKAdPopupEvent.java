/*
 * Records an ad popup's show, click, cancel and end operations, with timing kept in static fields
 * shared by all events. Callers set the page and ad flags, call resetTimes and markStartTime, then
 * call addElapsedTime before sending a CLICK, CANCEL or END event. Those events carry the
 * accumulated stay time and ad time, converted from nanoseconds. A SHOW event adds network status
 * instead.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class YMKAdPopupEvent extends BaseEvent{
    private static long startTime;
    /**
     * Nanosecond totals built up by addElapsedTime; adTime grows only while withAd is true.
     */
    private static long stayTime;
    private static long adTime;
    private static long adStartTime;

    private static Page page = Page.SAVING_PAGE;
    private static boolean withAd;
    private static boolean isI2w;

    public enum Page {
        SAVING_PAGE("savingpage"),
        LAUNCHER("launcher");

        private final String name;

        public String getName() {
            return name;
        }

        Page(String n ) {
            this.name = n;
        }

    }
    public enum Operation {
        /**
         * Each constant first writes operation and page through the shared addFields, then appends
         * its own extra fields.
         */
        SHOW("show") {
            @Override
            protected void addFields(final Map<String, String> fields) {
                super.addFields(fields);
                addNetworkStatus(fields);
            }
        },
        CLICK("click") {
            @Override
            protected void addFields(final Map<String, String> fields) {
                super.addFields(fields);
                addStats(fields);
            }
        },
        CANCEL("cancel") {
            @Override
            protected void addFields(final Map<String, String> fields) {
                super.addFields(fields);
                addStats(fields);
            }
        },
        END("end") {
            @Override
            protected void addFields(final Map<String, String> fields) {
                super.addFields(fields);
                addStats(fields);
            }
        }
        ;

        final String name;

        Operation(String n) {
            name = n;
        }

        protected void addFields(Map<String, String> fields) {
            fields.put("operation", name);
            fields.put("page", page.getName());
        }

        /**
         * with_ad and staytime are always written; ad_showtime and is_i2w are written only when
         * withAd is true, so a popup without an ad leaves them out.
         */
        private static void addStats(final Map<String, String> fields) {
            fields.put("with_ad", yesNo(withAd));
            fields.put("staytime", nanosToMillisString(stayTime));
            if (withAd) {
                fields.put("ad_showtime", nanosToMillisString(adTime));
                fields.put("is_i2w", yesNo(isI2w));
            }
        }
    }

    public static void setPage(final Page p) {
        page = p;
    }

    public static void setWithAd(final boolean withAd) {
        YMKAdPopupEvent.withAd = withAd;
    }

    public static void setIsI2w(final boolean isI2w) {
        YMKAdPopupEvent.isI2w = isI2w;
    }

    public YMKAdPopupEvent(Operation operation) {
        super("YMK_Ad_Popup");
        Map<String, String> fields = new HashMap<>();
        operation.addFields(fields);
        // ver is put after the operation fields, so it replaces any ver key those fields set.
        fields.put("ver", "4");
        addCommonParams(fields);
    }

    /**
     * Expected order: reset totals here, mark the start, then accumulate. For example, a start at
     * t=0 and addElapsedTime at t=2,000,000,000 adds 2 s to stayTime. Calling addElapsedTime
     * again without a new start counts the same span twice.
     */
    public static void resetTimes() {
        stayTime = adTime = 0;
    }

    public static void markStartTime() {
        // Both start times get one shared timestamp, so the stay time and ad time measure the same
        // span when withAd is true.
        startTime = adStartTime = System.nanoTime();
    }

    public static void addElapsedTime() {
        // System.nanoTime is monotonic, so changes to the wall clock do not skew the elapsed
        // difference.
        long now = System.nanoTime();
        stayTime += now - startTime;
        // withAd is read at accumulation time; changing it between the mark and this call decides
        // whether that span also counts as ad time.
        if (withAd) {
            adTime += now - adStartTime;
        }
    }
}
