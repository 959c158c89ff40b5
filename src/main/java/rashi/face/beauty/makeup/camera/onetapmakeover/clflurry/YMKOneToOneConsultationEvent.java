/*
 * Builds and sends the consultation analytics event, and holds the source context that this event
 * and the calling event share. setSource keeps a source and source id in static fields, or for an
 * after-call source only sets a flag; either way it resets registerPage to "no". applySource later
 * copies that context into a parameter map. ConsultationBuilder records the operation and whether
 * an account token exists. Its send applies the source context and then builds the event, which
 * adds register_page and the builder's parameters over the version map.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import android.text.TextUtils;

import com.torletro.beautycircle.utility.AccountManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class YMKOneToOneConsultationEvent extends BaseEvent {
    /**
     * Public and static, so code outside this class can overwrite it between sends. Every
     * setSource call resets it to "no".
     */
    public static String registerPage;
    private static String source;
    private static String sourceId;
    /**
     * When true, applySource adds after_call=yes and leaves the stored source and sourceId
     * unchanged.
     */
    private static boolean afterCall;

    public enum Operation {
        BRAND_SHOW("brand_show"),
        CALL_NOW("call_now"),
        BRAND("brand"),
        BACK("back"),
        RATING("rating"),
        BALANCE("balance"),
        SHOW("show"),
        NO_ONLINE_SHOW("no_online_show"),
        RECENT_SHOW("recent_show"),
        REMIND_ME("remind_me"),
        CANCEL_REMINDER("cancel_reminder"),
        SHOP_CART("shop_cart"),
        INTRO_VIDEO("intro_video"),
        EL_WEB_MESSAGE("el_web_message");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Source {
        LAUNCHER_TILE("launcher_tile"),
        BA_PROFILE("ba_profile"),
        LAUNCHER_BANNER("launcher_banner"),
        BC_POST("bc_post"),
        FB_POST("fb_post"),
        LIVE_CAM("livecam"),
        FEATURE_ROOM("featureroom"),
        REMINDER("reminder"),
        AFTER_CALL("after_call"),
        MESSAGE("message"),
        ONE_ON_ONE_HISTORY("1on1_history");

        final String name;

        Source(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum Tab {
        CALL("call"),
        RECENT_SHOW("recent_show");

        final String name;

        Tab(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum RegisterPage {
        YES("yes"),
        NO("no");

        final String name;

        RegisterPage(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static void setSource(String source, String sourceId) {
        // An after-call source only raises the flag. The earlier source and sourceId are kept, so
        // events sent after the call still report the earlier source.
        if (Source.AFTER_CALL.getName().equals(source)) {
            YMKOneToOneConsultationEvent.afterCall = true;
        } else {
            // An empty or null argument leaves the stored value in place. For example,
            // setSource("bc_post", "") sets source but keeps any sourceId from an earlier call.
            if (!TextUtils.isEmpty(source)) {
                YMKOneToOneConsultationEvent.source = source;
            }
            if (!TextUtils.isEmpty(sourceId)) {
                YMKOneToOneConsultationEvent.sourceId = sourceId;
            }
            YMKOneToOneConsultationEvent.afterCall = false;
        }
        registerPage = RegisterPage.NO.getName();
    }

    static void applySource(Map<String, String> params) {
        if (afterCall) {
            params.put("after_call", "yes");
        }
        // The "source" key is written on every call, even when source is null. "source_id" is
        // written only when it is non-empty.
        params.put("source", source);
        if (!TextUtils.isEmpty(sourceId)) {
            params.put("source_id", sourceId);
        }
    }

    public static final class ConsultationBuilder {
        private final Map<String, String> params = Collections.synchronizedMap(new HashMap<String, String>());

        public ConsultationBuilder(Operation operation) {
            params.put("operation", operation.name);
            // A null account token marks the user as a guest ("yes"). Any token gives "no".
            params.put("guest", AccountManager.getAccountToken() == null ? "yes" : "no");
        }

        public ConsultationBuilder setBrandId(String brandId) {
            params.put("brand_id", brandId);
            return this;
        }

        public ConsultationBuilder setBaOnline(boolean isOnline) {
            params.put("ba_online", BaseEvent.yesNo(isOnline));
            return this;
        }

        public ConsultationBuilder setTab(String tab) {
            params.put("tab", tab);
            return this;
        }

        public void send() {
            applySource(params);
            new YMKOneToOneConsultationEvent(this).send();
        }
    }

    /**
     * register_page is put before the builder's entries, so a builder key with the same name would
     * take precedence.
     */
    private YMKOneToOneConsultationEvent(ConsultationBuilder builder) {
        super("YMK_1to1Consultation", "8");
        Map<String, String> params = buildVersionMap();
        params.put("register_page", registerPage);
        //noinspection ConstantConditions
        params.putAll(builder.params);
        addCommonParams(params);
    }

}
