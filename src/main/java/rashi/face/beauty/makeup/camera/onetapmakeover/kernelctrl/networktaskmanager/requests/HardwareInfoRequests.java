/*
 * Builds the hardware-info request, which takes no arguments of its own, and parses the reply into
 * a HardwareInfoResponse, rethrowing any parse failure through Exceptions.propagate.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.HttpRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.HardwareInfoResponse;

/**
 * The device's hardware information (model, vendor) as the server keeps it.
 */
final class HardwareInfoRequests {

    private HardwareInfoRequests() {
    }

    static ValueProvider<HttpRequest> requestSupplier() {
        return () -> {
            HttpRequest request = new HttpRequest(YMKNetworkAPI.getHardwareInfoUrl());
            // Unlike the other requests here it calls addCommonParams, not addBasicParams, so it
            // sends that set of parameters and nothing else.
            YMKNetworkAPI.addCommonParams(request);
            return request;
        };
    }

    static Converter<HardwareInfoResponse> responseConverter() {
        return src -> {
            try {
                return new HardwareInfoResponse(src);
            } catch (Throwable e) {
                throw Exceptions.propagate(e);
            }
        };
    }
}
