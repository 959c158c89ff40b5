/*
 * Builds and sends the analytics event for a call attempt's result. A CallingBuilder starts from a
 * yes/no Success value and collects optional call details. Its send first copies the shared
 * consultation source context into the parameters, may then replace the source, and finally
 * constructs the event. The event starts from the version map, adds the static previousPage, then
 * lays the builder's parameters over it. previousPage must be set before send, because send calls
 * equals on it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import com.torletro.beautycircle.controller.fragment.AdvisorsFragment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class YMKOneToOneCallingEvent extends BaseEvent {
    /**
     * Static and shared by every send. A value set on one screen stays in effect until something
     * replaces it.
     */
    public static String previousPage;

    private YMKOneToOneCallingEvent(CallingBuilder builder) {
        super("YMK_1to1_calling", "6");
        Map<String, String> params = buildVersionMap();
        params.put("previous_page", previousPage);
        //noinspection ConstantConditions
        params.putAll(builder.params);
        addCommonParams(params);
    }

    public enum Success {
        YES("yes"),
        NO("no");

        final String name;

        Success(String name) {
            this.name = name;
        }
    }

    public enum FailReason {
        ALL_BUSY("all_busy"),
        NETWORK_ERROR("network_error"),
        USER_ABANDON("user_abandon"),
        USER_MISSED("user_missed"),
        BLACKLIST("blacklist");

        final String name;

        FailReason(String name) {
            this.name = name;
        }
    }

    public enum PreviousPage {
        ONE_TO_ONE("1to1"),
        BA_PROFILE("ba_profile"),
        HISTORY("history"),
        BRAND_PROFILE("brand_profile"),
        BA_NO_ONLINE("ba_no_online");

        public final String name;

        PreviousPage(String name) {
            this.name = name;
        }
    }

    public static final class CallingBuilder {
        private final Map<String, String> params = Collections.synchronizedMap(new HashMap<String, String>());

        public CallingBuilder(Success success) {
            params.put("success", success.name);
        }

        public CallingBuilder setFailReason(FailReason failReason) {
            params.put("fail_reason", failReason.name);
            return this;
        }

        public CallingBuilder setBaId(String baId) {
            params.put("ba_id", baId);
            return this;
        }

        public CallingBuilder setBrandId(String brandId) {
            params.put("brand_id", brandId);
            return this;
        }

        public CallingBuilder setCallingId(String callingId) {
            params.put("calling_id", callingId);
            return this;
        }

        public CallingBuilder setCallerBcId(String callerBcId) {
            params.put("caller_bc_id", callerBcId);
            return this;
        }

        public CallingBuilder setWaitingTime(String waitingTime) {
            params.put("waiting_time", waitingTime);
            return this;
        }

        public CallingBuilder setRingWaitPopup(boolean isShow) {
            params.put("ring_wait_popup", BaseEvent.yesNo(isShow));
            return this;
        }

        public void send() {
            YMKOneToOneConsultationEvent.applySource(params);

            // The source is replaced only when the call came from the history page and
            // YMKOneToOneHistory.pageSource equals the message-menu page name. In that case the
            // "source" written by applySource on the line above becomes "message".
            if (previousPage.equals(PreviousPage.HISTORY.name) && AdvisorsFragment.Page.MENU_MESSAGE.getName().equals(YMKOneToOneHistory.pageSource)) {
                params.put("source", "message");
            }
            new YMKOneToOneCallingEvent(this).send();
        }
    }
}
