/*
 * Supplies both halves of the category call: a provider that builds a new HttpRequest to the
 * category URL with the basic parameters, posting the ids as one JSON array string, and a
 * converter that parses the reply into a CategoryResponse.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.HttpRequest;

import java.util.Collection;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.CategoryResponse;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

/**
 * The makeup categories of the given ids.
 */
final class CategoryRequests {

    private CategoryRequests() {
    }

    static ValueProvider<HttpRequest> requestSupplier(final Collection<Long> ids) {
        return () -> {
            HttpRequest request = new HttpRequest(YMKNetworkAPI.getCategoryUrl());
            YMKNetworkAPI.addBasicParams(request);
            // The collection is turned into JSON only when a request is built, so changes made to
            // ids after requestSupplier returns are part of what is sent.
            request.addFormField("categoryIds", JsonListUtil.toJsonArrayString(ids));
            return request;
        };
    }

    static Converter<CategoryResponse> responseConverter() {
        return src -> {
            try {
                return new CategoryResponse(src);
            } catch (Throwable e) {
                // A parse failure goes through Exceptions.propagate and is thrown instead of
                // returning a response.
                throw Exceptions.propagate(e);
            }
        };
    }
}
