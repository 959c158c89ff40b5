/*
 * Builds the "YMK_Session_Begin" analytics event in one of two forms. One form reports a device
 * location. The other reports why no location was obtained. Both forms set version "1" and add the
 * common parameters.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import android.location.Location;

import java.util.HashMap;
import java.util.Map;

public class YMKSessionBegin extends BaseEvent {
    public enum FailReason {
        LOCATION_OFF("location_off"),
        REQUEST_TIMEOUT("request_timeout");

        private final String message;

        FailReason(String message) {
            this.message = message;
        }
    }

    public YMKSessionBegin(Location location) {
        super("YMK_Session_Begin");
        Map<String, String> params = new HashMap<String, String>();
        // Concatenating with "" turns the double into its decimal string. The location must not be
        // null, or this line throws NullPointerException.
        params.put("lat", "" + location.getLatitude());
        params.put("lng", "" + location.getLongitude());
        params.put("ver", "1");
        addCommonParams(params);
    }

    public YMKSessionBegin(FailReason reason) {
        super("YMK_Session_Begin");
        Map<String, String> params = new HashMap<String, String>();
        // Empty lat and lng keep the same keys present as in the success form, and fail_reason is
        // added only here.
        params.put("lat", "");
        params.put("lng", "");
        params.put("fail_reason", reason.message);
        params.put("ver", "1");
        addCommonParams(params);
    }
}
