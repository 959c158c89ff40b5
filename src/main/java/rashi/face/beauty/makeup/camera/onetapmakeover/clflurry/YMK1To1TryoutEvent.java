/*
 * Builds a tryout analytics event for a one-to-one video meeting. The constructor passes a fixed
 * event name to YMKTryoutEvent, then writes meeting fields read from the button controller into
 * the inherited params map, and then writes the operation field. Several inherited setters are
 * overridden with empty bodies, so calling them on this event adds nothing.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import com.pf.common.debug.NotAnError;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.model.MeetingInfo;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;

public class YMK1To1TryoutEvent extends YMKTryoutEvent {
    public enum Operation {
        TRYOUT("tryout"),
        MORE_INFO("more_info"),
        SHOP_NOW("shop_now"),
        FREE_GIFT("free_gift"),
        PRODUCT_USED("product_used"),
        ADD_CART("add_cart")
        ;
        public final String name;

        Operation(String name) {
            this.name = name;
        }

        public void addFields(Map<String, String> fields) {
            fields.put("operation", name);
        }
    }

    public YMK1To1TryoutEvent(final YMKFeatures.EventFeature eventFeature, LiveBaseFragment.ButtonController buttonController, Operation operation) {
        super("YMK_1to1_Tryout", eventFeature, Page.NONE);
        // Meeting fields are written before the operation field; when the meeting info is missing,
        // only the operation and whatever the superclass wrote end up in params.
        fillMeetingParams(buttonController);
        operation.addFields(params);
    }

    private void fillMeetingParams(LiveBaseFragment.ButtonController buttonController) {
        // Teaching mode is inferred from whether the controller's button is visible, then recorded
        // through yesNo.
        final boolean teaching = buttonController.isVisible();
        MeetingInfo meetingInfo = buttonController.getMeetingInfo();
        // A null meeting info is logged through Log.wtf with a NotAnError for its stack trace, and
        // the method returns, so none of the meeting fields are written, including teaching_mode.
        if (meetingInfo == null) {
            Log.wtf("YMK1To1TryoutEvent", "1 to 1 meeting info is null", new NotAnError());
            return;
        }
        params.put("teaching_mode", yesNo(teaching));
        // The host's role decides which id fills which key. With a business-account host,
        // accountId becomes ba_id and the participant id becomes caller_bc_id; otherwise they
        // swap. For example, a user host with accountId 7 and participant 9 gives ba_id "9" and
        // caller_bc_id "7".
        if (meetingInfo.isBusinessAccount) {
            // host is BA
            params.put("applier", "ba");
            params.put("ba_id", String.valueOf(meetingInfo.accountId));
            params.put("caller_bc_id", String.valueOf(meetingInfo.getParticipantBcId()));
        } else {
            // host is user
            params.put("applier", "user");
            params.put("ba_id", String.valueOf(meetingInfo.getParticipantBcId()));
            params.put("caller_bc_id", String.valueOf(meetingInfo.accountId));
        }
        params.put("calling_id", meetingInfo.getCallId());
        params.put("brand_id", meetingInfo.getConsultId());
    }

    @Override
    void putVersion() {
        // ensureParams runs first so the put has a map to write into; this override reports ver
        // "4" for this event.
        ensureParams();
        params.put("ver", "4");
    }

    @Override
    public void setYn(final boolean yn) {
    }

    @Override
    protected void setStyle(final String style) {
    }

    @Override
    public void setPaletteGuid(final String paletteGuid) {
    }

    @Override
    public void setIntensity(String intensity) {
    }
}
