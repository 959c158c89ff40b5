/*
 * Builds the vendors request and a converter that maps the JSON reply onto VendorsResponse through
 * the shared GsonBaseResponse.GSON instance. Each get() call creates a new HttpRequest.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.VendorsResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;

public final class ContentRequests {

    static ValueProvider contentRequest() {
        return new ValueProvider() {
            @Override
            public HttpRequest get() {
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getVendorsUrl());
                // Common parameters and the region, under the "country" key, are read when get()
                // runs, so each call reflects the settings at that moment.
                YMKNetworkAPI.addCommonParams(request);
                RegionUtils.applyRegion(request, "country");
                return request;
            }
        };
    }

    static Converter<VendorsResponse> contentParser() {
        return new Converter.GsonConverter<>(
                GsonBaseResponse.GSON, new TypeToken<VendorsResponse>() {
        });
    }
}
