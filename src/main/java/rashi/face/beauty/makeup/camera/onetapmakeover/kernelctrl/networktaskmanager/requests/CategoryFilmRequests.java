/*
 * Builds two paged requests, one for the category list and one for the films in a category, each
 * paired with a converter for its JSON reply. Both providers add common params, lang, a content
 * version read from a static field of a page class, the start index and the count, and then the
 * region. These values are read each time get() runs, so a change to those static fields alters
 * the next request built. The converters rethrow any parse failure through Exceptions.propagate.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import androidx.annotation.NonNull;

import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.HttpRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BeautyFilmListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.CategoryListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview.BeautyCategoryLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview.BeautyTipGridAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;

final class CategoryFilmRequests {

    /**
     * contentVer is sent as the decimal text of BeautyCategoryLoader.ratio. Paging example:
     * startIdx 20 with num 10 sends sindex "20" and count "10".
     */
    static ValueProvider categoryListRequest(final int startIdx, final int num) {
        return new ValueProvider() {
            @Override
            public HttpRequest get() {
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getCategoryListUrl());
                YMKNetworkAPI.appendCommonParams(request);

                // lang
                request.addFormField("lang", Value.getDeviceId());
                // content version
                request.addFormField("contentVer", String.valueOf(BeautyCategoryLoader.ratio));
                // start index and count
                request.addFormField("sindex", String.valueOf(startIdx));
                request.addFormField("count", String.valueOf(num));
                // The region is appended last, under the "country" field.
                RegionUtils.applyRegion(request, "country");
                return request;
            }
        };
    }

    static Converter<CategoryListResponse> categoryListConverter() {
        return new Converter<CategoryListResponse>() {
            @Override
            public CategoryListResponse convert(@NonNull String json) {
                try {
                    return new CategoryListResponse(json);
                } catch (Throwable tr) {
                    // Unlike the converters in the other request classes, this one throws the
                    // propagated value directly, without Objects.requireNonNull.
                    throw Exceptions.propagate(tr);
                }
            }
        };
    }

    /**
     * contentVer here is the text of BeautyTipGridAdapter.defaultAlpha. All three numbers are sent
     * as decimal text, so categoryId 7, startIdx 0 and num 30 become "7", "0" and "30".
     */
    static ValueProvider filmListRequest(final long categoryId, final int startIdx, final int num) {
        return new ValueProvider() {
            @Override
            public HttpRequest get() {
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getFilmListUrl());
                YMKNetworkAPI.appendCommonParams(request);

                // lang
                request.addFormField("lang", Value.getDeviceId());
                // content version
                request.addFormField("contentVer", String.valueOf(BeautyTipGridAdapter.defaultAlpha));
                // category Id
                request.addFormField("categoryId", String.valueOf(categoryId));
                // start index and count
                request.addFormField("sindex", String.valueOf(startIdx));
                request.addFormField("count", String.valueOf(num));
                // As in categoryListRequest, the region is added after the paging fields.
                RegionUtils.applyRegion(request, "country");
                return request;
            }
        };
    }

    static Converter<BeautyFilmListResponse> filmListConverter() {
        return new Converter<BeautyFilmListResponse>() {
            @Override
            public BeautyFilmListResponse convert(@NonNull String string) {
                try {
                    return new BeautyFilmListResponse(string);
                } catch (Throwable tr) {
                    // Any Throwable from the film list constructor is passed to
                    // Exceptions.propagate and the returned value is thrown.
                    throw Exceptions.propagate(tr);
                }
            }
        };
    }
}
