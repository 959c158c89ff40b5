package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

/**
 * Sends a brand's payload (e.g. a look or a result) to a mail address through the server; the
 * answer is its raw text.
 */
final class BrandEmailRequests {

    private BrandEmailRequests() {
    }

    static ValueProvider<HttpRequest> requestSupplier(final String brandId, final String email, final String payload) {
        return () -> {
            HttpRequest request = new HttpRequest(YMKNetworkAPI.getSendMailUrl());
            YMKNetworkAPI.addBasicParams(request);
            request.addFormField("brandId", brandId);
            request.addFormField("email", email);
            request.addFormField("payload", payload);
            return request;
        };
    }

    static Converter<String> responseConverter() {
        return src -> src;
    }
}
