/*
 * Builds the request for the list of SKU set types and a Gson converter into SkuSetsResponse. The
 * provider builds a new request on each get(), with the default parameters, content version 2.0, a
 * type list holding only SkuSet, and the region.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.SkuSetsResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.ListJoiner;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;

public final class SkuSetTypeRequest {

    public static ValueProvider createSkuSetTypeRequest() {
        return new ValueProvider() {
            @Override
            public HttpRequest get() {
                return buildSkuSetTypeRequest();
            }
        };
    }

    private static HttpRequest buildSkuSetTypeRequest() {
        HttpRequest httpRequest = new HttpRequest(YMKNetworkAPI.getSkuSetTypesUrl());
        YMKNetworkAPI.addDefaultParams(httpRequest);
        httpRequest.addFormField("contentver", Float.valueOf(2.0F));
        // The type field is built by joining a one-element list, so its value is whatever
        // ListJoiner produces for SkuSet alone.
        httpRequest.addFormField("type", ListJoiner.join(Lists.newArrayList("SkuSet")));
        RegionUtils.applyRegion(httpRequest, "country");
        return httpRequest;
    }

    public static Converter<SkuSetsResponse> skuSetTypeParser() {
        return new Converter.GsonConverter<>(GsonBaseResponse.GSON, new TypeToken<SkuSetsResponse>() {});
    }
}
