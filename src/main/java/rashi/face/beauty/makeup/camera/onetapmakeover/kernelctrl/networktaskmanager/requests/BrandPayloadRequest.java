/*
 * Posts a brand id and a payload string as form fields to the brand payload URL and reads the
 * reply as a UuidResponse. The supplier puts off building the HttpRequest until the network layer
 * asks for it, and the converter parses the body with GsonBaseResponse.GSON.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.UuidResponse;

public final class BrandPayloadRequest
{
    public static ValueProvider requestSupplier(String brandId, String payload)
    {
        // The lambda implements ValueProvider's get, so a new request is built on each call and
        // the URL is read from YMKNetworkAPI at that moment.
        return () -> buildRequest(brandId, payload);
    }

    private static HttpRequest buildRequest(String brandId, String payload)
    {
        HttpRequest instance = new HttpRequest(YMKNetworkAPI.getBrandPayloadUrl());
        instance.addFormField("brandId", brandId);
        instance.addFormField("payload", payload);
        return instance;
    }

    public static Converter<UuidResponse> responseConverter()
    {
        // The empty anonymous TypeToken subclass keeps UuidResponse as the target type for Gson at
        // runtime.
        return new Converter.GsonConverter<>(GsonBaseResponse.GSON, new TypeToken<UuidResponse>()
        {
        });
    }
}
