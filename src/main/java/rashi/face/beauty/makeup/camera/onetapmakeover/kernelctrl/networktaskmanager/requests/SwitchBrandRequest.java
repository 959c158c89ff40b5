/*
 * Builds the request to switch from one brand id to another and reads the reply as a
 * SuccessResponse. Besides both ids, it adds the default version params, a lang field from
 * Value.getDeviceId and the country region field.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.json.JsonUtils;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.SuccessResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;

public final class SwitchBrandRequest
{
    public static ValueProvider requestSupplier(String brandId, String switchBrandId)
    {
        // Each get call builds a new request from the two captured ids.
        return () -> buildRequest(brandId, switchBrandId);
    }

    private static HttpRequest buildRequest(String brandId, String switchBrandId)
    {
        HttpRequest instance = new HttpRequest(YMKNetworkAPI.getSwitchBrandUrl());
        YMKNetworkAPI.addVersionParams(instance);
        instance.addFormField("lang", Value.getDeviceId());
        instance.addFormField("brandId", brandId);
        instance.addFormField("switchBrandId", switchBrandId);
        RegionUtils.applyRegion(instance, "country");
        return instance;
    }

    public static Converter<SuccessResponse> responseConverter()
    {
        // Parsed with the shared JsonUtils.GSON instead of GsonBaseResponse.GSON.
        return new Converter.GsonConverter<>(JsonUtils.GSON, new TypeToken<SuccessResponse>()
        {
        });
    }
}
