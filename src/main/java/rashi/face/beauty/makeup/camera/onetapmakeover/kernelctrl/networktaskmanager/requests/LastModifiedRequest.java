/*
 * Builds, at once rather than through a ValueProvider, the request that sends the last known
 * modification time together with basic params, the app version and the UMA id.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import com.torletro.uma.UMAUniqueID;
import com.pf.common.utility.HttpRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class LastModifiedRequest {

    public static HttpRequest createRequest(long lastModifiedTime) {
        final HttpRequest request = new HttpRequest(YMKNetworkAPI.getLastModifiedUrl());
        YMKNetworkAPI.appendBasicParams(request);

        request.addFormField("appversion", Value.getAppVersion());
        // The UMA id is read using the application context held by Globals.
        request.addFormField("umaID", UMAUniqueID.getId(Globals.getInstance().getApplicationContext()));
        // The time is sent as decimal text, so 12345 becomes "12345".
        request.addFormField("lastModified", Long.toString(lastModifiedTime));

        return request;
    }
}
