package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.HttpRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BeautyFilmListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.CategoryListResponse;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

/**
 * Pages of the beauty tips: the category list, and the films of one category.
 */
final class PagedEntryRequests {

    private PagedEntryRequests() {
    }

    /** count categories from the start-th. */
    static ValueProvider<HttpRequest> requestSupplier(final int start, final int count) {
        return () -> {
            HttpRequest request = new HttpRequest(YMKNetworkAPI.getCategoryListUrl());
            YMKNetworkAPI.addBasicParams(request);
            request.addFormField("start", start);
            request.addFormField("count", count);
            return request;
        };
    }

    static Converter<CategoryListResponse> responseConverter() {
        return src -> {
            try {
                return new CategoryListResponse(src);
            } catch (Throwable e) {
                throw Exceptions.propagate(e);
            }
        };
    }

    /** count films of the category from the start-th. */
    static ValueProvider<HttpRequest> requestSupplierById(final long categoryId, final int start, final int count) {
        return () -> {
            HttpRequest request = new HttpRequest(YMKNetworkAPI.getFilmListUrl());
            YMKNetworkAPI.addBasicParams(request);
            request.addFormField("categoryId", categoryId);
            request.addFormField("start", start);
            request.addFormField("count", count);
            return request;
        };
    }

    static Converter<BeautyFilmListResponse> responseConverterById() {
        return src -> {
            try {
                return new BeautyFilmListResponse(src);
            } catch (Throwable e) {
                throw Exceptions.propagate(e);
            }
        };
    }
}
