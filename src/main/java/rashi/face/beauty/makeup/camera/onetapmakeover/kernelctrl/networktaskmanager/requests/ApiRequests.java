/*
 * Supplies both halves of the status call: a provider that builds a new HttpRequest to the status
 * URL with the common parameters each time it is asked, and a converter that parses the reply text
 * into an ApiResponse.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.HttpRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ApiResponse;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

/**
 * The status call: when each kind of content last changed (see ApiResponse).
 */
final class ApiRequests {

    private ApiRequests() {
    }

    static ValueProvider<HttpRequest> requestSupplier() {
        // The request is built inside the lambda, so the status URL is read when the provider is
        // asked.
        return () -> {
            HttpRequest request = new HttpRequest(YMKNetworkAPI.getStatusUrl());
            YMKNetworkAPI.addCommonParams(request);
            return request;
        };
    }

    static Converter<ApiResponse> responseConverter() {
        return src -> {
            try {
                return new ApiResponse(src);
            } catch (Throwable e) {
                // Any parse failure, checked ones included, is passed through Exceptions.propagate
                // and thrown, so the converter gives no result for it.
                throw Exceptions.propagate(e);
            }
        };
    }
}
