/*
 * Builds YMK_Location_Tutorial events through TutorialBuilder, which needs both an operation and
 * the page showing the tutorial. The builder's map starts with ver=1 and can gain popup_times. Its
 * send method creates the private event, which adds operation and page to that map and passes it
 * to addParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

final public class YMKLocationTutorialEvent extends BaseEvent {

    /**
     * YMK_Location_Tutorial
     */

    private YMKLocationTutorialEvent(final TutorialBuilder builder) {
        super("YMK_Location_Tutorial");

        // Works on the builder's own map rather than a copy, so every send writes operation and
        // page into it again.
        final Map<String, String> p = builder.params;

        builder.operation.addTo(p);
        builder.page.addTo(p);

        addParams(p);
    }

    @Override
    boolean skipInitialSource() {
        return true;
    }

    final public static class TutorialBuilder {
        private final Operation operation;
        private final Page page;
        private final Map<String, String> params = new HashMap<>();

        public TutorialBuilder(final Operation operation, final Page page) {
            this.operation = operation;
            this.page = page;
            this.params.put("ver", "1");
        }

        /**
         * Stores the popup count as a decimal string; a second call overwrites the first value.
         */
        public TutorialBuilder setPopupTimes(final long times) {
            params.put("popup_times", String.valueOf(times));
            return this;
        }

        public void send() {
            new YMKLocationTutorialEvent(this).send();
        }
    }

    /**
     * Screen on which the tutorial appeared, sent under page.
     */
    public enum Page {
        PHOTO_PICKER("photo_picker"),
        LIVECAM_PREVIEW("livecam_preview");

        private final String name;

        Page(final String name) {
            this.name = name;
        }

        public void addTo(final Map<String, String> params) {
            params.put("page", name);
        }
    }

    /**
     * Tutorial action sent under operation.
     */
    public enum Operation {
        NOT_NOW("not_now"),
        GO_SETTING("go_setting"),
        SHOW("show");

        private final String name;

        Operation(final String name) {
            this.name = name;
        }

        public void addTo(final Map<String, String> params) {
            params.put("operation", name);
        }
    }
}
