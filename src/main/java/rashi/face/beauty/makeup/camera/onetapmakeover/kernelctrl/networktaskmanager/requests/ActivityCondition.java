/*
 * Builds the store-setting request for one brand and one store, and supplies the Gson converter
 * that maps its JSON reply onto StoreSettingResponse. createRequest returns a provider whose get()
 * calls buildRequest, so the request is assembled only when the network layer asks for it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.StoreSettingResponse;

public final class ActivityCondition {

    @NonNull
    public static ValueProvider createRequest(
            @NonNull final String brandId, @NonNull final String storeId) {
        // The lambda captures both ids, and each get() builds a fresh HttpRequest, so no request
        // is shared between calls.
        return () -> buildRequest(brandId, storeId);
    }

    @NonNull
    private static HttpRequest buildRequest(@NonNull String brandId, @NonNull String storeId) {

        // No basic or common params are appended here; the request carries only the two form
        // fields below.
        HttpRequest request = new HttpRequest(YMKNetworkAPI.getStoreSettingUrl());

        request.addFormField("brandId", brandId);
        request.addFormField("storeId", storeId);

        return request;
    }

    @NonNull
    public static Converter<StoreSettingResponse> converter() {
        // The anonymous TypeToken subclass keeps the generic type, so the shared
        // GsonBaseResponse.GSON can bind the body to StoreSettingResponse.
        return new Converter.GsonConverter<>(GsonBaseResponse.GSON, new TypeToken<StoreSettingResponse>(){});
    }
}
