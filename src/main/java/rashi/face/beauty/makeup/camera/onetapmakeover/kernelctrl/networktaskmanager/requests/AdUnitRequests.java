/*
 * Builds the ad-units HTTP request, with the common parameters, and a Gson converter that reads
 * the reply into AdUnitsResponse. The request is assembled only when the returned provider's get()
 * runs.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.AdUnitsResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;

public final class AdUnitRequests {

    /**
     * Each ID becomes its own "adUnitIDs" form field, so ["a","b"] gives two repeated fields and
     * an empty iterable gives none. The iterable is read at get() time, not when the provider is
     * made.
     */
    public static ValueProvider adUnitRequest(final Iterable<String> adUnitIDs) {
        return () -> {
            HttpRequest request = new HttpRequest(YMKNetworkAPI.getAdUnitsUrl());
            YMKNetworkAPI.addCommonParams(request);

            for (String adUnitID : adUnitIDs) {
                request.addFormField("adUnitIDs", adUnitID);
            }
            return request;
        };
    }

    public static Converter<AdUnitsResponse> adUnitParser() {

        return new Converter.GsonConverter<>(GsonBaseResponse.GSON, new TypeToken<AdUnitsResponse>() {
        });
    }
}
