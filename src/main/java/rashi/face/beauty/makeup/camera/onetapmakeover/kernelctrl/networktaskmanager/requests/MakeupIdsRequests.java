/*
 * Builds the request that fetches makeup items by numeric ID and a converter that constructs
 * MakeupItemListResponse from the raw reply text. The request carries the joined IDs, the "lang"
 * field, the current content version and the region.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import java.util.Collection;
import java.util.Objects;

import com.pf.common.utility.Exceptions;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.ListJoiner;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;

final class MakeupIdsRequests {
    static ValueProvider makeupIdsRequest(final Collection<Long> models) {
        return new ValueProvider() {
            @Override
            public HttpRequest get() {
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getMakeupIdsUrl());
                request.addFormField("mkIds", ListJoiner.join(models));
                request.addFormField("lang", Value.getDeviceId());
                // contentVersion is read when get() runs and sent as its decimal string, so a
                // value of 3 goes out as "3".
                request.addFormField("contentVer", String.valueOf(TemplateUtils.contentVersion));
                RegionUtils.applyRegion(request, "country");
                return request;
            }
        };
    }

    static Converter<MakeupItemListResponse> makeupIdsParser() {
        return new Converter<MakeupItemListResponse>() {
            // The response class parses in its constructor. Any Throwable it throws goes to
            // Exceptions.propagate and the result is thrown, so a bad reply reaches the caller as
            // an exception and convert never returns null.
            @Override
            public MakeupItemListResponse convert(String value) {
                try {
                    return new MakeupItemListResponse(value);
                } catch (Throwable e) {
                    throw Objects.requireNonNull(Exceptions.propagate(e));
                }
            }
        };
    }
}
