/*
 * Builds the category-detail request for a collection of category ids and parses the reply into a
 * CategoryResponse. Each time get() runs, the provider joins the ids into one categoryIds field
 * with ListJoiner and adds lang. No basic or common params are appended.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import androidx.annotation.NonNull;

import com.pf.common.utility.Exceptions;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;

import java.util.Collection;
import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.CategoryResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.ListJoiner;

final class CategoryDetailRequest {

    static ValueProvider createRequest(final Collection<Long> categoryIds) {
        return new ValueProvider() {
            @Override
            public HttpRequest get() {
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getCategoryUrl());

                String lang = Value.getDeviceId();
                // All ids travel in the single field produced by ListJoiner.join. The collection
                // is read when get() runs, so changes made to it after createRequest are seen by
                // the request.
                request.addFormField("categoryIds", ListJoiner.join(categoryIds));
                request.addFormField("lang",  lang);
                return request;
            }
        };
    }

    static Converter<CategoryResponse> converter() {
        return new Converter<CategoryResponse>() {
            @Override
            public CategoryResponse convert(@NonNull String json) {
                try {
                    return new CategoryResponse(json);
                } catch (Throwable tr) {
                    // Parse failures are routed through Exceptions.propagate and the result is
                    // thrown, so convert never returns a partial response.
                    throw Objects.requireNonNull(Exceptions.propagate(tr));
                }
            }
        };
    }
}
