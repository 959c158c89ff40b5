/*
 * Wraps a server reply as parsed JSON plus a status enum, which subclasses check before reading
 * their own fields. The string constructor parses the whole body and maps its "status" field to a
 * ResponseStatus. The no-argument constructor builds an empty reply that reports OK and has no
 * JSON.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class BaseResponse {
    protected final String rawResponse;
    protected final JSONObject json;
    protected final YMKNetworkAPI.ResponseStatus status;

    public BaseResponse() {
        this.rawResponse = null;
        this.json = null;
        this.status = YMKNetworkAPI.ResponseStatus.OK;
    }

    public BaseResponse(final String response) throws IOException, JSONException {
        this.rawResponse = response;
        this.json = new JSONObject(rawResponse);

        // getString throws JSONException when "status" is missing, so a reply without that key
        // fails inside the constructor.
        final String status = this.json.getString("status");
        if (status == null) {
            this.status = YMKNetworkAPI.ResponseStatus.ERROR;
        } else {
            // Upper-casing with Locale.US maps "ok" to OK under any device locale; a status not
            // named in ResponseStatus makes valueOf throw IllegalArgumentException.
            this.status = YMKNetworkAPI.ResponseStatus.valueOf(status.toUpperCase(Locale.US));
        }
    }

    public JSONObject getJson() {
        return json;
    }

    public YMKNetworkAPI.ResponseStatus getStatus() {
        return status;
    }
}
