/*
 * Holds two separate request and converter pairs. One posts IDs to the page-list URL and parses a
 * PageListResponse, and the other posts IDs to the replaced EC link URL and parses a
 * GetReplacedECLinkResponse. Neither pair depends on the other, and each request is built fresh
 * when its provider's get() runs.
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
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GetReplacedECLinkResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.PageListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.ListJoiner;

public final class ReplacedLinkRequests {

    /**
     * Sends the IDs joined into one "ids" field plus "lang", with no common parameters or region.
     */
    static ValueProvider idsRequest(final Collection<String> models) {
        return new ValueProvider() {
            @Override
            public HttpRequest get() {
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getPageListUrl());
                request.addFormField("ids", ListJoiner.join(models));
                request.addFormField("lang", Value.getDeviceId());
                return request;
            }
        };
    }

    static Converter<PageListResponse> idsParser() {
        return new Converter<PageListResponse>() {
            @Override
            public PageListResponse convert(String value) {
                // Any Throwable from the PageListResponse constructor is turned into a thrown
                // exception by Exceptions.propagate, so a malformed reply never yields a null
                // result.
                try {
                    return new PageListResponse(value);
                } catch (Throwable e) {
                    throw Objects.requireNonNull(Exceptions.propagate(e));
                }
            }
        };
    }

    /**
     * Uses the same "ids" field as idsRequest but has no "lang" field, so the two requests differ
     * in URL and in that one parameter.
     */
    static ValueProvider replacedLinkRequest(final Collection<String> models) {
        return new ValueProvider() {
            @Override
            public HttpRequest get() {
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getReplacedEcLinkUrl());
                request.addFormField("ids", ListJoiner.join(models));
                return request;
            }
        };
    }

    static Converter<GetReplacedECLinkResponse> replacedLinkParser() {
        return new Converter<GetReplacedECLinkResponse>() {
            @Override
            public GetReplacedECLinkResponse convert(String value) {
                // Parse failures are handled the same way as in idsParser.
                try {
                    return new GetReplacedECLinkResponse(value);
                } catch (Throwable e) {
                    throw Objects.requireNonNull(Exceptions.propagate(e));
                }
            }
        };
    }

}
