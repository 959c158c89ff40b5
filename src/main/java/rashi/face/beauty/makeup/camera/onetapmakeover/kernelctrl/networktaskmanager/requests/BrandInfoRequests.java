/*
 * Supplies both halves of the brand-info call: a provider that builds a new HttpRequest to the
 * brand URL with the basic parameters and a brandId form field each time it is asked, and a
 * converter that parses the reply into a BrandInfoResponse.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.HttpRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BrandInfoResponse;

/**
 * One brand's information.
 */
final class BrandInfoRequests {

    private BrandInfoRequests() {
    }

    static ValueProvider<HttpRequest> requestSupplier(final String brandId) {
        return () -> {
            HttpRequest request = new HttpRequest(YMKNetworkAPI.getBrandUrl());
            YMKNetworkAPI.addBasicParams(request);
            // brandId is captured when the supplier is made and posted unchanged on every request
            // it builds.
            request.addFormField("brandId", brandId);
            return request;
        };
    }

    static Converter<BrandInfoResponse> responseConverter() {
        return src -> {
            try {
                return new BrandInfoResponse(src);
            } catch (Throwable e) {
                throw Exceptions.propagate(e);
            }
        };
    }
}
