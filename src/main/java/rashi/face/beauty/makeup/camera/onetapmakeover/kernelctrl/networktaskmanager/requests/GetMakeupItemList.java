/*
 * Builds the paged request for one category's makeup item list and the converter that parses the
 * reply into a MakeupItemListResponse. The provider defers construction to get(). It adds the
 * default parameters first, then the content version, category, page window, sort order and
 * region, and finally a fixed type of Look.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import java.util.Objects;

import com.pf.common.utility.Exceptions;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;

public class GetMakeupItemList {

    /**
     * The name string of each constant is sent verbatim as the order field.
     */
    public enum Order {
        TOP("TOP"), NEW("NEW");

        final String name;

        Order(String name) {
            this.name = name;
        }
    }

    /**
     * startIndex and count are sent as sindex and count; for example, startIndex 20 and count 10
     * go out as sindex=20 and count=10. order must be non-null, because its name is read when
     * get() runs.
     */
    static ValueProvider buildRequest(final long categoryId,
                                      final int startIndex,
                                      final int count,
                                      final Order order) {
        return new ValueProvider() {
            @Override
            public HttpRequest get() {
                HttpRequest httpRequest = new HttpRequest(YMKNetworkAPI.getMakeupItemListUrl());
                // The default parameters go on before any request-specific field.
                YMKNetworkAPI.addDefaultParams(httpRequest);
                httpRequest.addFormField("makeupVer", String.valueOf(TemplateUtils.CONTENT_VERSION));
                httpRequest.addFormField("categoryId", String.valueOf(categoryId));
                httpRequest.addFormField("sindex", String.valueOf(startIndex));
                httpRequest.addFormField("count", String.valueOf(count));
                httpRequest.addFormField("order",  order.name);
                RegionUtils.applyRegion(httpRequest, "country");
                httpRequest.addFormField("type", "Look");

                return httpRequest;
            }
        };
    }

    /**
     * Any Throwable from parsing is rethrown unchecked through Exceptions.propagate.
     */
    static Converter<MakeupItemListResponse> responseParser() {
        return new Converter<MakeupItemListResponse>() {
            @Override
            public MakeupItemListResponse convert(String payload) {
                try {
                    return new MakeupItemListResponse(payload);
                } catch (Throwable t) {
                    throw Objects.requireNonNull(Exceptions.propagate(t));
                }
            }
        };
    }
}
