/*
 * Builds and sends the "YMK_Select_Photo" analytics event, which describes the photo-selection
 * screen. A Builder collects an Operation, a Page and optional ad, banner and login fields, and
 * submit constructs the event. The constructor writes the operation, page and version 6 into the
 * same map. SHOW and LEAVE share a static timestamp, so a page's SHOW must be submitted before its
 * LEAVE for the stay time to be measured.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import com.torletro.beautycircle.utility.AccountManager;

import java.util.HashMap;
import java.util.Map;

public class YMKSelectPhotoEvent extends BaseEvent {
    public enum Banner {
        LOCATION("location"),
        CLOUDALBUM("cloud_album"),
        NONE("");

        private final String bannerType;

        Banner(String bannerType) {
            this.bannerType = bannerType;
        }

        public String getType() {
            return bannerType;
        }
    }

    public enum Operation {
        SHOW("show") {
            @Override
            public void addTo(Map<String, String> params) {
                super.addTo(params);
                // Stores the time in the static field that every instance shares, so the next
                // LEAVE measures from the latest SHOW of any page.
                showTimeNanos = System.nanoTime();
            }
        },
        LEAVE("leave") {
            @Override
            public void addTo(Map<String, String> params) {
                super.addTo(params);
                // Elapsed time since the last SHOW. For example, SHOW at nanoTime 5,000,000,000
                // and LEAVE at 7,500,000,000 give 2,500,000,000 ns for nanosToMillisString. LEAVE
                // does not reset the timestamp, so a second LEAVE measures from the same SHOW.
                long timeNanos = System.nanoTime() - showTimeNanos;
                if (timeNanos > 0) {
                    params.put("staytime", nanosToMillisString(timeNanos));
                }
            }
        },
        LIVE_CAM("livecam"),
        DELETE("delete"),
        LOCATION_BANNER("location_banner"),
        CLOUD_ALBUM_BANNER("cloud_album_banner"),
        AD_BANNER("ad_banner"),
        AD_TILE("ad_tile"),
        AD_SHOW("ad_show");

        private final String name;

        Operation(String name) {
            this.name = name;
        }

        public void addTo(Map<String, String> params) {
            params.put("operation", name);
        }
    }

    public enum Page {
        SELECT_PHOTO("select_photo"),
        ALBUM("album"),
        /**
         * NONE overrides addTo with an empty body, so the event carries no "page" key at all.
         */
        NONE("") {
            @Override
            public void addTo(Map<String, String> params) {
            }
        };

        private final String name;

        Page(String name) {
            this.name = name;
        }

        public void addTo(Map<String, String> params) {
            params.put("page", name);
        }
    }

    public final static class Builder {
        private final Operation operation;
        private final Page page;
        Map<String, String> params = new HashMap<String, String>();

        public Builder(Operation operation, Page page) {
            this.operation = operation;
            this.page = page;
        }

        public Builder setAdType(String ad_type) {
            this.params.put("ad_type", ad_type);
            return this;
        }

        public Builder setBanner(Banner banner, String banner_id) {
            // With NONE, the banner_type key is left out, but banner_id is still written, even
            // when it is null.
            if (banner != Banner.NONE) {
                this.params.put("banner_type", banner.getType());
            }
            this.params.put("banner_id", banner_id);
            return this;
        }

        public Builder setLoggedIn() {
            // The log_in value comes from yesNo, based on whether an account token is present when
            // this method is called.
            String loggedIn = yesNo(AccountManager.getAccountToken() != null);
            this.params.put("log_in", loggedIn);
            return this;
        }

        public void submit() {
            new YMKSelectPhotoEvent(this).send();
        }
    }

    // Time of the last SHOW operation, used to compute the stay time on LEAVE.
    private static long showTimeNanos = 0;

    private YMKSelectPhotoEvent(Builder builder) {
        super("YMK_Select_Photo");
        // Uses the builder's own map rather than a copy. The operation, page and "ver" values are
        // written after the builder's keys, so they overwrite any builder entry with the same
        // name.
        Map<String, String> params = builder.params;
        builder.operation.addTo(params);
        builder.page.addTo(params);
        params.put("ver", "6");
        addCommonParams(params);
    }


}
