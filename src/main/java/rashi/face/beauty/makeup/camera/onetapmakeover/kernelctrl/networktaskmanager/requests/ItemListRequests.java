/*
 * Builds the item-list request for a set of ad units and parses the reply into an
 * ItemListResponse, with parse failures rethrown through Exceptions.propagate.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.HttpRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ItemListResponse;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

/**
 * The items of the given ad units; includeAll asks for the hidden ones too.
 */
final class ItemListRequests {

    private ItemListRequests() {
    }

    static ValueProvider<HttpRequest> requestSupplier(final Iterable<String> adUnitIds, final boolean includeAll) {
        return () -> {
            HttpRequest request = new HttpRequest(YMKNetworkAPI.getItemListUrl());
            YMKNetworkAPI.addBasicParams(request);
            // Each id becomes its own repeated adUnitIDs field, so ids u1 and u2 send two fields.
            // An empty iterable sends none, and the iterable is walked again each time the
            // supplier runs.
            for (String adUnitId : adUnitIds) {
                request.addFormField("adUnitIDs", adUnitId);
            }
            // This field is sent on every request, false included.
            request.addFormField("includeAll", includeAll);
            return request;
        };
    }

    static Converter<ItemListResponse> responseConverter() {
        return src -> {
            try {
                return new ItemListResponse(src);
            } catch (Throwable e) {
                throw Exceptions.propagate(e);
            }
        };
    }
}
