/*
 * Builds a request that looks items up by name and a converter that turns the reply text into
 * ItemMapResponse. Only the joined names and the "lang" field are sent, with no common parameters
 * or region.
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
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ItemMapResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.ListJoiner;

public final class NamesRequests {

    public static ValueProvider<HttpRequest> namesRequest(final Collection<String> models) {
        return new ValueProvider() {
            @Override
            public HttpRequest get() {
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getNamesUrl());
                // The whole collection goes in one "names" field joined by ListJoiner. It is read
                // at get() time, so changes made to the collection before then are included.
                request.addFormField("names", ListJoiner.join(models));
                request.addFormField("lang", Value.getDeviceId());
                return request;
            }
        };
    }

    static Converter<ItemMapResponse> namesParser() {
        return new Converter<ItemMapResponse>() {
            @Override
            public ItemMapResponse convert(String value) {
                try {
                    return new ItemMapResponse(value);
                } catch (Throwable e) {
                    throw Objects.requireNonNull(Exceptions.propagate(e));
                }
            }
        };
    }
}
