/*
 * Builds the paged notice-list request and parses the reply into a NoticeListResponse, rethrowing
 * parse failures through Exceptions.propagate.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.HttpRequest;

import java.util.Date;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.NoticeListResponse;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

/**
 * A page of the notices published since a date: count notices from the start-th.
 */
final class NoticeRequests {

    private NoticeRequests() {
    }

    static ValueProvider<HttpRequest> requestSupplier(final Date beginDate, final int start, final int count) {
        return () -> {
            HttpRequest request = new HttpRequest(YMKNetworkAPI.getNoticeListUrl());
            YMKNetworkAPI.addBasicParams(request);
            // The date goes as its epoch milliseconds from getTime. beginDate must be non-null,
            // and a null one throws only when the supplier runs, not when it is created.
            request.addFormField("beginDate", beginDate.getTime());
            // Start and count are sent as given and unchecked, so start 20 and count 10 ask for
            // ten notices from the twentieth on.
            request.addFormField("start", start);
            request.addFormField("count", count);
            return request;
        };
    }

    static Converter<NoticeListResponse> responseConverter() {
        return src -> {
            try {
                return new NoticeListResponse(src);
            } catch (Throwable e) {
                throw Exceptions.propagate(e);
            }
        };
    }
}
