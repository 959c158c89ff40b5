/*
 * Builds the store-setting request for one brand and store pair and maps the reply JSON onto
 * StoreSettingResponse with the shared Gson instance kept in GsonBaseResponse.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.StoreSettingResponse;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

/**
 * The features a brand's store has on (the store setting).
 */
final class FeatureListRequests {

    private FeatureListRequests() {
    }

    static ValueProvider<HttpRequest> requestSupplier(final String brandId, final String storeId) {
        return () -> {
            HttpRequest request = new HttpRequest(YMKNetworkAPI.getStoreSettingUrl());
            YMKNetworkAPI.addBasicParams(request);
            request.addFormField("brandId", brandId);
            request.addFormField("storeId", storeId);
            return request;
        };
    }

    static Converter<StoreSettingResponse> responseConverter() {
        // Unlike the sibling converters, parsing goes through Gson rather than a BaseResponse
        // constructor, so a malformed reply surfaces as Gson's own exception with no
        // Exceptions.propagate step.
        return src -> GsonBaseResponse.GSON.fromJson(src, StoreSettingResponse.class);
    }
}
