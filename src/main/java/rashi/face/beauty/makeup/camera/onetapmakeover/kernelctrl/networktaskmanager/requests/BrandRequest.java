/*
 * Builds the brand lookup request for a single id, with common params and the region, and maps the
 * JSON reply onto BrandListResponse. The request is built anew each time the provider's get() is
 * called.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BrandListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;

public final class BrandRequest {

    @NonNull
    public static ValueProvider createRequest(@NonNull final String id) {
        return () -> buildRequest(id);
    }

    @NonNull
    private static HttpRequest buildRequest(@NonNull String id) {
        HttpRequest request = new HttpRequest(YMKNetworkAPI.getBrandUrl());
        // This request uses appendCommonParams, where the banner and item-list requests use
        // appendBasicParams.
        YMKNetworkAPI.appendCommonParams(request);

        // lang
        request.addFormField("lang", Value.getDeviceId());
        // The id is sent as a single "id" field, and the region follows under "country".
        request.addFormField("id", id);
        RegionUtils.applyRegion(request, "country");
        return request;
    }

    @NonNull
    public static Converter<BrandListResponse> converter() {
        // ActivityCondition and RequestSigner use GsonBaseResponse.GSON; this converter uses the
        // shared JsonUtils.GSON instead.
        return new Converter.GsonConverter<BrandListResponse>(
                com.pf.common.json.JsonUtils.GSON, new TypeToken<BrandListResponse>() {});
    }
}
