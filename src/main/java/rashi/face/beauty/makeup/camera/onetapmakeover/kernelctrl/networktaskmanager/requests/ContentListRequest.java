/*
 * Builds two content list queries, each paired with a converter that wraps the raw body in a
 * response object. One is a paged query by order and category; the other looks up a list of guids.
 * Both suppliers start from YMKNetworkAPI.addCommonParams and add a country field through
 * RegionUtils. Both build their HttpRequest inside get, so the values captured at creation are
 * read only when the network layer asks. Errors thrown while constructing either response type are
 * rethrown through Exceptions.propagate.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import java.util.List;
import java.util.Objects;

import com.pf.common.utility.Exceptions;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CollageLayoutType;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.ListQuery;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.OrderType;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.PagedTemplateListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.TemplateListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.ListJoiner;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuStyle;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;

final class ContentListRequest
{
    /**
     * offset is sent as sindex and limit as count, so a page of 20 starting at 40 sends sindex=40
     * and count=20. includeUnreleased is sent as beforeAfterFlag, with the text true or false.
     */
    static ValueProvider requestSupplier(final ListQuery listQuery, final int offset, final int limit, final long skuId, final boolean includeUnreleased, final String eventId, final String brandId, final String contentVer)
    {
        return new ValueProvider()
        {
            @Override
            public HttpRequest get()
            {
                // listQuery and both of its types must be non-null, because the name() of each
                // type is sent.
                OrderType orderType = listQuery.getOrderType();
                CategoryType categoryType = listQuery.getCategoryType();
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getAllContentsUrl());
                YMKNetworkAPI.addCommonParams(request);
                request.addFormField("sindex", String.valueOf(offset));
                request.addFormField("count", String.valueOf(limit));
                request.addFormField("ordertype", orderType.name());
                request.addFormField("categorytype", categoryType.name());
                request.addFormField("beforeAfterFlag", String.valueOf(includeUnreleased));
                // String.valueOf turns a null eventId into the text null, while brandId is passed
                // on as it is.
                request.addFormField("eventId", String.valueOf(eventId));
                request.addFormField("brandId", brandId);

                RegionUtils.applyRegion(request, "country");

                // customerId is added only when skuId differs from both SkuStyle.DEFAULT's id and
                // -2. For example, an skuId of 7 that is not the default id adds customerId=7.
                if (skuId != SkuStyle.DEFAULT.getId() && skuId != -2)
                {
                    request.addFormField("customerId", String.valueOf(skuId));
                }
                // The layout field is added only for the COLLAGES category. A NONE layout is
                // passed as null rather than as its name.
                if (categoryType == CategoryType.COLLAGES)
                {
                    CollageLayoutType collageLayoutType = listQuery.getCollageLayoutType();
                    String collageLayoutTypeValue = collageLayoutType != CollageLayoutType.NONE ? collageLayoutType.name() : null;
                    request.addFormField("collagelayout", collageLayoutTypeValue);
                }
                // contentVer is added after the optional customer and collage fields.
                request.addFormField("contentVer", contentVer);
                return request;
            }
        };
    }

    static Converter<PagedTemplateListResponse> responseConverter()
    {
        // convert hands the raw body to parse, which builds a PagedTemplateListResponse from it.
        return new Converter<PagedTemplateListResponse>() {
            @Override
            public PagedTemplateListResponse convert(String response)
            {
                return parse(response);
            }

            public PagedTemplateListResponse parse(String response)
            {
                try
                {
                    return new PagedTemplateListResponse(response);
                }
                catch (Throwable e)
                {
                    // Any failure from the constructor, checked or not, goes to
                    // Exceptions.propagate, and the value it returns is checked with
                    // requireNonNull before it is thrown.
                    throw Objects.requireNonNull(Exceptions.propagate(e));
                }
            }
        };
    }

    /**
     * The whole guid list goes into one request, joined into a single guids field by ListJoiner.
     * contentVersion and brandId are sent with it.
     */
    public static ValueProvider guidsRequest(final List<String> guids, final String brandId, final String contentVersion)
    {
        return new ValueProvider()
        {
            @Override
            public HttpRequest get()
            {
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getContentsByGuidsUrl());
                YMKNetworkAPI.addCommonParams(request);
                request.addFormField("contentVer", contentVersion);
                request.addFormField("guids", ListJoiner.join(guids));
                request.addFormField("brandId", brandId);;

                RegionUtils.applyRegion(request, "country");

                return request;
            }
        };
    }

    /**
     * Follows the same pattern as responseConverter, but the body becomes a TemplateListResponse
     * instead of the paged type.
     */
    public static Converter<TemplateListResponse> guidsResponseConverter()
    {
        return new Converter<TemplateListResponse>() {
            @Override
            public TemplateListResponse convert(String response)
            {
                return parse(response);
            }

            public TemplateListResponse parse(String response)
            {
                try
                {
                    return new TemplateListResponse(response);
                }
                catch (Throwable e)
                {
                    throw Objects.requireNonNull(Exceptions.propagate(e));
                }
            }
        };

    }


}
