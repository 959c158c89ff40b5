/*
 * Builds the customer-info request for a collection of customer ids and parses the reply into a
 * CustomerInfoResponse. When get() runs, the provider joins the ids with commas through the
 * private join helper and adds no other fields. createRequest is public, while converter is
 * package-private.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import androidx.annotation.NonNull;

import com.pf.common.utility.Exceptions;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.CustomerInfoResponse;

public final class GLShaderFilter {

    public static ValueProvider createRequest(final Collection<String> customerIds) {

        return new ValueProvider() {

            @Override
            public HttpRequest get() {
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getCustomerInfoUrl());
                // Every id travels in the single customerIds field.
                request.addFormField("customerIds", join(customerIds));
                return request;
            }
        };
    }

    static Converter<CustomerInfoResponse> converter() {
        return new Converter<CustomerInfoResponse>() {
            @Override
            public CustomerInfoResponse convert(@NonNull String json) {
                try {
                    return new CustomerInfoResponse(json);
                } catch (Throwable tr) {
                    // Failures from the CustomerInfoResponse constructor are passed to
                    // Exceptions.propagate and the result is thrown.
                    throw Objects.requireNonNull(Exceptions.propagate(tr));
                }
            }
        };
    }

    /**
     * Joins without spaces: ["a","b","c"] gives "a,b,c", a single id gives just that id, and an
     * empty collection gives "". The collection must not be null, and null elements come out as
     * the text "null".
     */
    private static String join(Collection<String> collection) {
        if (collection.size() <= 0)
            return "";

        Iterator<String> iterator = collection.iterator();
        StringBuilder str = new StringBuilder();
        // The first element is appended before the loop, so commas fall only between elements,
        // never before the first or after the last.
        str.append(iterator.next());
        while (iterator.hasNext()) {
            str.append(",");
            str.append(iterator.next());
        }
        return str.toString();
    }
}
