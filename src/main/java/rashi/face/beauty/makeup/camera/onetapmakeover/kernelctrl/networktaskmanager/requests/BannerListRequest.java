/*
 * Builds the item-list request for a set of ad unit ids and parses its reply into an
 * ItemListResponse. The provider assembles a new request on each get(). It adds basic params, one
 * adUnitIDs field per id and a fixed content version, and adds the region only when asked to. The
 * converter is handed out separately so the caller can pair it with the provider.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import androidx.annotation.NonNull;

import com.pf.common.utility.Exceptions;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;

import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ItemListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;

final class BannerListRequest {

    static ValueProvider createRequest(@NonNull final Iterable<String> adUnitIds, final boolean useCountry) {
        return new ValueProvider() {
            @Override
            public HttpRequest get() {
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getItemListUrl());
                YMKNetworkAPI.appendBasicParams(request);

                // Each id becomes its own adUnitIDs field, so ["a","b"] sends the name twice and
                // an empty iterable sends none.
                for (String adUnitId : adUnitIds) {
                    request.addFormField("adUnitIDs", adUnitId);
                }

                // contentVer is passed as the double 4.0, not as a string.
                request.addFormField("contentVer", 4.0);

                // RegionUtils adds the region under the "country" field only when useCountry is
                // true.
                if (useCountry)
                    RegionUtils.applyRegion(request, "country");

                return request;
            }
        };
    }

    static Converter<ItemListResponse> converter() {
        return new Converter<ItemListResponse>() {
            @Override
            public ItemListResponse convert(@NonNull String json) {
                // Any Throwable from the ItemListResponse constructor is passed to
                // Exceptions.propagate and the returned value is thrown, so a body that fails to
                // parse never yields a response.
                try {
                    return new ItemListResponse(json);
                } catch (Throwable tr) {
                    throw Objects.requireNonNull(Exceptions.propagate(tr));
                }
            }
        };
    }
}
