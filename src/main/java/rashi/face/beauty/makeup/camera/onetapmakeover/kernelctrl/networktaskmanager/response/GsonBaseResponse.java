/*
 * Base for replies parsed with Gson. It turns the textual "status" field into a ResponseStatus
 * value.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pf.common.json.TypeMarker;
import com.pf.common.utility.Log;

import java.util.Locale;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

@TypeMarker
public class GsonBaseResponse {
    public static final Gson GSON = new GsonBuilder().create();
    private final String status = YMKNetworkAPI.ResponseStatus.OK.name();

    public final YMKNetworkAPI.ResponseStatus getResponseStatus() {
        // A null or empty status maps to ERROR.
        if (TextUtils.isEmpty(this.status)) {
            return YMKNetworkAPI.ResponseStatus.ERROR;
        }
        // Locale.US keeps the upper-casing independent of the device locale, so "ok" becomes "OK"
        // and maps to OK.
        String upperCase = this.status.toUpperCase(Locale.US);
        try {
            return YMKNetworkAPI.ResponseStatus.valueOf(upperCase);
        } catch (Throwable e) {
            Log.e("GsonBaseResponse", "get enum for status: " + this.status + " error: ", e);
            return YMKNetworkAPI.ResponseStatus.UNKNOWN_STATUS;
        }
    }
}
