/*
 * Builds the customer-info form request and turns its reply text into a CustomerInfoResponse. The
 * two halves are handed out as a ValueProvider and a Converter, so the caller decides when the
 * request is built and when the reply is parsed.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.HttpRequest;

import java.util.Collection;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.CustomerInfoResponse;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

/**
 * The brands (customers) of the given ids.
 */
public final class CustomerInfoRequests {

    private CustomerInfoRequests() {
    }

    public static ValueProvider<HttpRequest> requestSupplier(final Collection<String> customerIds) {
        return () -> {
            HttpRequest request = new HttpRequest(YMKNetworkAPI.getCustomerInfoUrl());
            YMKNetworkAPI.addBasicParams(request);
            // The ids go as one field holding a JSON array text, so ids a and b send ["a","b"] and
            // a null collection sends [].
            request.addFormField("customerIds", JsonListUtil.toJsonArrayString(customerIds));
            return request;
        };
    }

    static Converter<CustomerInfoResponse> responseConverter() {
        return src -> {
            try {
                return new CustomerInfoResponse(src);
            } catch (Throwable e) {
                throw Exceptions.propagate(e);
            }
        };
    }
}
