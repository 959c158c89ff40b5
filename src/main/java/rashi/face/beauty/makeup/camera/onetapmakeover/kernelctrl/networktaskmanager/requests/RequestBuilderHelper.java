/*
 * Creates typed request-task builders for the app's server calls. Each public static method checks
 * its object arguments, pairs a request supplier with a converter that turns the response text
 * into a response object, and passes both to MakeupApi.createTask. The one exception is
 * fetchPairedItems, which constructs a RequestTaskBuilder directly. Suppliers come either from
 * per-endpoint request classes or from inline providers and private helpers here that create an
 * HttpRequest for a YMKNetworkAPI URL and add form fields. Inline converters call the response
 * type's String constructor and rethrow any Throwable through Exceptions.propagate. The class
 * keeps no state, so its methods can be called in any order.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import static com.pf.common.base.Preconditions2.checkNotNull;
import com.pf.common.utility.Exceptions;

import android.text.TextUtils;

import com.torletro.beautycircle.model.network.NetworkFile;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.network.Converter;
import com.pf.common.network.RequestTask.RequestTaskBuilder;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.EventType;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.BrandCatalogResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.BrandListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.NetworkRequests;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.ProductListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.SkincareListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.sku.GetSkusResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.sku.SkuRequests;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.sku.SkuTreeResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.IbonSettingResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.AdUnitsResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ApiResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.AppUpdateResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BarcodesResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BeautyFilmListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BrandInfoResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ButtonPostResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.CategoryListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.CategoryResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ColorCodeResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ContestListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.CustomerInfoResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.CustomerListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.EventsResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GetLauncherFeedResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GetReplacedECLinkResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GuidListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.TutorialResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.PagedTemplateListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GetTreeResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.HardwareInfoResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ItemListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ItemMapResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.LookSkuInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.NoticeListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ObjectListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.PageListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ShopTheLookResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ShoppingLinkResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.StoreItemListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.StoreSettingResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.SyncListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.SystemNoticeResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.TemplateListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.TemplateVersionResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.VendorsResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.ListJoiner;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.RequestSkuTask;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateData;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.banner.BannerUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupItemTreeManager;

/**
 * Holds only static factories and no fields, so one call never affects another; callers receive a
 * builder, not a response.
 */
public final class RequestBuilderHelper {
    /**
     * Takes no arguments because ApiRequests supplies both the request and the converter that
     * yields an ApiResponse.
     */
    public static RequestTaskBuilder<ApiResponse> fetchConfigData() {
        return MakeupApi.createTask(ApiRequests.requestSupplier(), ApiRequests.responseConverter());
    }

    /**
     * brandId and type must be non-null. categoryGuid is a primitive and goes to
     * MakeupTemplateRequest unchecked, along with the other two, to build the request and the
     * GetTreeResponse converter.
     */
    public static RequestTaskBuilder<GetTreeResponse> fetchBrandMakeupItems(String brandId, long categoryGuid, MakeupItemTreeManager.DisplayMakeupType type) {
        checkNotNull(brandId, "brandId must not be null");
        checkNotNull(type, "displayType must not be null");
        return MakeupApi.createTask(MakeupTemplateRequest.requestSupplier(brandId, categoryGuid, type), MakeupTemplateRequest.responseConverter());
    }

    /**
     * Only the collection itself is checked for null, not its elements. NamesRequests supplies the
     * request for the names and the parser that produces an ItemMapResponse.
     */
    public static RequestTaskBuilder<ItemMapResponse> fetchNamedItems(Collection<String> names) {
        checkNotNull(names, "names must not be null");
        return MakeupApi.createTask(NamesRequests.namesRequest(names), NamesRequests.namesParser());
    }

    /**
     * Looks up categories for the given numeric guids; CategoryRequests builds both the request
     * and the converter to CategoryResponse.
     */
    public static RequestTaskBuilder<CategoryResponse> fetchCategories(Collection<Long> guids) {
        checkNotNull(guids, "categories must not be null");
        return MakeupApi.createTask(CategoryRequests.requestSupplier(guids), CategoryRequests.responseConverter());
    }

    /**
     * Keys items by numeric ids through MakeupIdsRequests. fetchMakeupItemsByGuids also yields a
     * MakeupItemListResponse, but keys items by string guids.
     */
    public static RequestTaskBuilder<MakeupItemListResponse> fetchItemsByIds(Collection<Long> ids) {
        checkNotNull(ids, "ids must not be null");
        return MakeupApi.createTask(MakeupIdsRequests.makeupIdsRequest(ids), MakeupIdsRequests.makeupIdsParser());
    }

    /**
     * relation must be non-null even when includeRelation is false, because its check runs
     * unconditionally before GetMakeupItemByGuids builds the request. The three boolean flags are
     * forwarded unchanged.
     */
    public static RequestTaskBuilder<MakeupItemListResponse> fetchMakeupItemsByGuids(Collection<String> guids, boolean includeRelation, GetMakeupItemByGuids.Relation relation, boolean getRelation, boolean includeContents) {
        checkNotNull(guids, "guids must not be null");
        checkNotNull(relation, "relation must not be null");
        return MakeupApi.createTask(GetMakeupItemByGuids.buildRequest(guids, includeRelation, relation, getRelation, includeContents), GetMakeupItemByGuids.responseParser());
    }

    /**
     * beginDate is required. start and count are forwarded as given to NoticeRequests, which
     * decides how they page the result.
     */
    public static RequestTaskBuilder<NoticeListResponse> fetchItemsSince(Date beginDate, int start, int count) {
        checkNotNull(beginDate, "beginDate must not be null");
        return MakeupApi.createTask(NoticeRequests.requestSupplier(beginDate, start, count), NoticeRequests.responseConverter());
    }

    /**
     * The action collection goes to ResultPagesRequests, whose parser produces a
     * GetResultPagesResponse; elements are not checked here.
     */
    public static RequestTaskBuilder<GetResultPagesResponse> fetchResultPages(Collection<String> actions) {
        checkNotNull(actions, "action must not be null");
        return MakeupApi.createTask(ResultPagesRequests.resultPagesRequest(actions), ResultPagesRequests.resultPagesParser());
    }

    /**
     * order is the only object argument and the only one checked. categoryGuid, pageNum and
     * pageSize are primitives forwarded unchanged to GetMakeupItemList.
     */
    public static RequestTaskBuilder<MakeupItemListResponse> fetchMakeupItemList(long categoryGuid, int pageNum, int pageSize, GetMakeupItemList.Order order) {
        checkNotNull(order, "order must not be null");
        return MakeupApi.createTask(GetMakeupItemList.buildRequest(categoryGuid, pageNum, pageSize, order), GetMakeupItemList.responseParser());
    }

    /**
     * Returns the raw response body as a String through Converter.StringConverter instead of
     * parsing it into a model.
     */
    public static RequestTaskBuilder<String> fetchTemplateIds(final Collection<Long> tids) {
        checkNotNull(tids, "tids must not be null");
        return MakeupApi.createTask(new ValueProvider() {
            @Override
            public HttpRequest get() {
                // The anonymous provider captures tids by reference and reads it only when get()
                // runs, so the request reflects the collection's contents at that moment, not at
                // the factory call.
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getMakeupIdsUrl());

                // Each id becomes its own mkIds form field, so tids of [3, 7] produce two fields,
                // "3" and "7". An empty collection sends the request with no mkIds field at all.
                for (Long tid : tids) {
                    request.addFormField("mkIds", String.valueOf(tid));
                }
                return request;
            }
        }, new Converter.StringConverter());
    }

    /**
     * Unlike fetchTemplateIds, which repeats one field per id, this variant targets the template
     * info URL and sends all ids joined by ListJoiner into a single tids field, next to the mid
     * value.
     */
    public static RequestTaskBuilder<String> fetchTemplateIdsWithMid(final Collection<Long> tids) {
        checkNotNull(tids, "tids must not be null");
        return MakeupApi.createTask(new ValueProvider() {
            @Override
            public HttpRequest get() {
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getTemplateInfoUrl());

                // The value from YMKNetworkAPI.getMid() is sent as its text form through
                // String.valueOf.
                request.addFormField("mid", String.valueOf(YMKNetworkAPI.getMid()));
                request.addFormField("tids", ListJoiner.join(tids));
                return request;
            }
        }, new Converter.StringConverter());
    }

    /**
     * Builds the color code request from the basic params, a lang field and the region, then
     * parses the body with the ColorCodeResponse constructor.
     */
    public static RequestTaskBuilder<ColorCodeResponse> fetchLocaleResponse() {
        return MakeupApi.createTask(new ValueProvider() {
            @Override
            public HttpRequest get() {
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getColorCodeUrl());

                YMKNetworkAPI.addBasicParams(request);
                // The lang field carries Value.getDeviceId(). fetchRegionalSection and
                // buildContentParams put the same value in their lang fields.
                request.addFormField("lang", Value.getDeviceId());
                RegionUtils.applyRegion(request, "country");
                return request;
            }
        }, new Converter<ColorCodeResponse>() {
            @Override
            public ColorCodeResponse convert(String src) {
                // Any Throwable from parsing, checked or unchecked, goes to Exceptions.propagate.
                // The throw keyword in front lets the compiler accept a catch branch that returns
                // no value. Every inline converter below follows this pattern.
                try {
                    return new ColorCodeResponse(src);
                } catch (Throwable e) {
                    throw Exceptions.propagate(e);
                }
            }
        });
    }

    /**
     * The same settings object is given to both the request factory and the parser factory in
     * SkuRequests.
     */
    public static RequestTaskBuilder<GetSkusResponse> fetchSkuSetting(RequestSkuTask.RequestSettings setting) {
        checkNotNull(setting, "setting must not be null");
        return MakeupApi.createTask(SkuRequests.createSkusByGuidRequest(setting), SkuRequests.createSkusByGuidParser(setting));
    }

    /**
     * type and setting are both required. SkuRequests builds a sku tree request; unlike the
     * guid-based variants, its parser takes no settings.
     */
    public static RequestTaskBuilder<SkuTreeResponse> fetchTypedSkuSetting(String type, RequestSkuTask.RequestSettings setting) {
        checkNotNull(type, "type must not be null");
        checkNotNull(setting, "setting must not be null");
        return MakeupApi.createTask(SkuRequests.createSkuTreeRequest(type, setting), SkuRequests.createSkuTreeParser());
    }

    /**
     * Uses the V2 guid request, but the same settings-based parser factory as fetchSkuSetting, so
     * both methods return GetSkusResponse built the same way.
     */
    public static RequestTaskBuilder<GetSkusResponse> fetchGuidSkuSetting(Collection<String> guids, RequestSkuTask.RequestSettings settings) {
        checkNotNull(guids, "guids must not be null");
        checkNotNull(settings, "setting must not be null");
        return MakeupApi.createTask(SkuRequests.createSkusByGuidsV2Request(guids, settings), SkuRequests.createSkusByGuidParser(settings));
    }

    /**
     * Only brandId is needed; BrandInfoRequests supplies the request and the BrandInfoResponse
     * converter.
     */
    public static RequestTaskBuilder<BrandInfoResponse> fetchBrandInfo(String brandId) {
        checkNotNull(brandId, "brandId must not be null");
        return MakeupApi.createTask(BrandInfoRequests.requestSupplier(brandId), BrandInfoRequests.responseConverter());
    }

    /**
     * eventType, eventId and brandId are checked, but includeFrom is forwarded without a check.
     * length, offset, amount and flag go to ContentListRequest unchanged and in the same order.
     */
    public static RequestTaskBuilder<PagedTemplateListResponse> fetchEventItems(EventType eventType, int length, int offset, long amount, boolean flag, String eventId, String brandId, String includeFrom) {
        checkNotNull(eventType, "type must not be null");
        checkNotNull(eventId, "eventId must not be null");
        checkNotNull(brandId, "brandId must not be null");
        return MakeupApi.createTask(ContentListRequest.requestSupplier(eventType, length, offset, amount, flag, eventId, brandId, includeFrom), ContentListRequest.responseConverter());
    }

    /**
     * guids and brandId are checked, but contentVersion is not. The guid variant of
     * ContentListRequest builds the request and converter.
     */
    public static RequestTaskBuilder<TemplateListResponse> fetchStatusListByGuids(List<String> guids, String brandId, String contentVersion) {
        checkNotNull(guids, "guids must not be null");
        checkNotNull(brandId, "brandId must not be null");
        return MakeupApi.createTask(ContentListRequest.guidsRequest(guids, brandId, contentVersion), ContentListRequest.guidsResponseConverter());
    }

    public static RequestTaskBuilder<SystemNoticeResponse> fetchSystemNotices() {
        return MakeupApi.createTask(new ValueProvider<HttpRequest>() {
            @Override
            public HttpRequest get() {
                // The system notice request carries only the common params from addCommonParams,
                // with no endpoint-specific field.
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getSystemNoticeUrl());
                YMKNetworkAPI.addCommonParams(request);
                return request;
            }
        }, new Converter<SystemNoticeResponse>() {
            @Override
            public SystemNoticeResponse convert(String src) {
                try {
                    return new SystemNoticeResponse(src);
                } catch (Throwable e) {
                    throw Exceptions.propagate(e);
                }
            }
        });
    }

    public static RequestTaskBuilder<CustomerListResponse> fetchMenuResponse() {
        return MakeupApi.createTask(new ValueProvider<HttpRequest>() {
            @Override
            public HttpRequest get() {
                // The customer list URL is requested with just the common params, and the body is
                // parsed into a CustomerListResponse.
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getCustomerListUrl());
                YMKNetworkAPI.addCommonParams(request);
                return request;
            }
        }, new Converter<CustomerListResponse>() {
            @Override
            public CustomerListResponse convert(String source) {
                try {
                    return new CustomerListResponse(source);
                } catch (Throwable e) {
                    throw Exceptions.propagate(e);
                }
            }
        });
    }

    public static RequestTaskBuilder<GetLauncherFeedResponse> fetchLauncherFeed() {
        return MakeupApi.createTask(new ValueProvider<HttpRequest>() {
            @Override
            public HttpRequest get() {
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getLauncherFeedUrl());
                // Fixed product, version, versiontype and platform strings identify the client.
                // fetchPhoneSwitch sends the same four values.
                request.addFormField("product", "One Tap Makeover");
                request.addFormField("version", "1.0");
                request.addFormField("versiontype", "for Android");
                request.addFormField("platform", "Android");
                // locale and appVersion are read inside get(), so they reflect the account and app
                // state when the request is built, not when the builder was created.
                request.addFormField("locale", AccountManager.getLocale());
                request.addFormField("appVersion",
                        Value.getAppVersion());
                return request;
            }
        }, new Converter<GetLauncherFeedResponse>() {
            @Override
            public GetLauncherFeedResponse convert(String source) {
                try {
                    return new GetLauncherFeedResponse(source);
                } catch (Throwable e) {
                    throw Exceptions.propagate(e);
                }
            }
        });
    }

    /**
     * Only the id iterable is checked; includeAll is forwarded unchanged to ItemListRequests.
     */
    public static RequestTaskBuilder<ItemListResponse> fetchAdUnits(Iterable<String> adUnitIDs, boolean includeAll) {
        checkNotNull(adUnitIDs, "adUnitIDs must not be null");
        return MakeupApi.createTask(ItemListRequests.requestSupplier(adUnitIDs, includeAll), ItemListRequests.responseConverter());
    }

    /**
     * Delegates to InitRequest with the domain. The converter's result is typed AppUpdateResponse.
     */
    public static RequestTaskBuilder<AppUpdateResponse> fetchDomainInfo(String domain) {
        checkNotNull(domain, "domain must not be null");
        return MakeupApi.createTask(InitRequest.requestSupplier(domain), InitRequest.responseConverter());
    }

    /**
     * fid is a primitive, so no null check applies. It is sent as its decimal text in filmIds, and
     * the raw body comes back as a String.
     */
    public static RequestTaskBuilder<String> fetchFilmIds(final long fid) {
        return MakeupApi.createTask(new ValueProvider<HttpRequest>() {
            @Override
            public HttpRequest get() {
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getFilmInfoUrl());
                request.addFormField("filmIds", String.valueOf(fid));
                return request;
            }
        }, new Converter.StringConverter());
    }

    /**
     * Sends a single type and version pair wrapped in a one-element JSON array under templateVer,
     * along with the basic params.
     */
    public static RequestTaskBuilder<TemplateVersionResponse> fetchTemplateVersion(final String type, final String version) {
        checkNotNull(type, "type must not be null");
        checkNotNull(version, "version must not be null");
        return MakeupApi.createTask(new ValueProvider<HttpRequest>() {
            @Override
            public HttpRequest get() {
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getTemplateVersionUrl());
                YMKNetworkAPI.addBasicParams(request);
                // org.json's accumulate declares the checked JSONException, so building the array
                // sits in a try block, and any failure is rethrown through Exceptions.propagate.
                try {
                    JSONArray array = new JSONArray();
                    JSONObject object = new JSONObject();
                    // On a fresh JSONObject, accumulate stores each value as put would. For type
                    // makeup and version 2, the field holds an array with one object whose type is
                    // makeup and whose ver is 2.
                    object.accumulate("type", type);
                    object.accumulate("ver", version);
                    array.put(object);
                    request.addFormField("templateVer", array.toString());
                    return request;
                } catch (Throwable e) {
                    throw Exceptions.propagate(e);
                }
            }
        }, new Converter<TemplateVersionResponse>() {
            @Override
            public TemplateVersionResponse convert(String src) {
                try {
                    return new TemplateVersionResponse(src);
                } catch (Throwable e) {
                    throw Exceptions.propagate(e);
                }
            }
        });
    }

    /**
     * length and limit are forwarded to the category list request in CategoryFilmRequests.
     */
    public static RequestTaskBuilder<CategoryListResponse> fetchPagedEntries(int length, int limit) {
        return MakeupApi.createTask(CategoryFilmRequests.categoryListRequest(length, limit), CategoryFilmRequests.categoryListConverter());
    }

    /**
     * The film list variant takes a long length plus an int id and limit, and parses a
     * BeautyFilmListResponse.
     */
    public static RequestTaskBuilder<BeautyFilmListResponse> fetchPagedEntriesById(long length, int id, int limit) {
        return MakeupApi.createTask(CategoryFilmRequests.filmListRequest(length, id, limit), CategoryFilmRequests.filmListConverter());
    }

    /** The app's content settings (the HTML pack's URL and the collages): ProductInfoRequests' request. */
    public static RequestTaskBuilder<IbonSettingResponse> fetchPlainSection() {
        return MakeupApi.createTask(ProductInfoRequests.productInfoRequest(), ProductInfoRequests.productInfoParser());
    }

    /**
     * Builds the shopping link request like fetchLocaleResponse, with lang and the country region,
     * except that it starts from addCommonParams instead of addBasicParams.
     */
    public static RequestTaskBuilder<ShoppingLinkResponse> fetchRegionalSection() {
        return MakeupApi.createTask(new ValueProvider<HttpRequest>() {
            @Override
            public HttpRequest get() {
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getShoppingLinkUrl());

                YMKNetworkAPI.addCommonParams(request);
                request.addFormField("lang", Value.getDeviceId());
                RegionUtils.applyRegion(request, "country");
                return request;
            }
        }, new Converter<ShoppingLinkResponse>() {
            @Override
            public ShoppingLinkResponse convert(String src) {
                try {
                    return new ShoppingLinkResponse(src);
                } catch (Throwable e) {
                    throw Exceptions.propagate(e);
                }
            }
        });
    }

    public static RequestTaskBuilder<ButtonPostResponse> fetchStoreNames() {
        return MakeupApi.createTask(new ValueProvider<HttpRequest>() {
            @Override
            public HttpRequest get() {
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getButtonPostUrl());
                String language = AccountManager.getLocale();
                // TextUtils.isEmpty is true for both null and "", so a missing or blank account
                // locale falls back to Value.getDeviceId() for lang.
                request.addFormField("lang", TextUtils.isEmpty(language) ? Value.getDeviceId() : language);
                return request;
            }
        }, new Converter<ButtonPostResponse>() {
            @Override
            public ButtonPostResponse convert(String src) {
                try {
                    return new ButtonPostResponse(src);
                } catch (Throwable e) {
                    throw Exceptions.propagate(e);
                }
            }
        });
    }

    public static RequestTaskBuilder<BaseResponse> fetchExclusiveMakeup(String contestGuid) {
        // The null check guards the GUID that is sent as the exclusiveId form field.
        checkNotNull(contestGuid, "exclusiveId must not be null");
        return MakeupApi.createTask(new ValueProvider<HttpRequest>() {
            @Override
            public HttpRequest get() {
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getExclusiveMakeupUrl());
                // makeupVer carries the template version code. skuFormatVer is
                // String.valueOf(4.0F), which is the text 4.0. The basic params are added after
                // these endpoint fields.
                request.addFormField("makeupVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION_CODE));
                request.addFormField("skuFormatVer", String.valueOf(4.0F));
                request.addFormField("exclusiveId", contestGuid);
                YMKNetworkAPI.addBasicParams(request);
                return request;
            }
        }, new Converter<BaseResponse>() {
            @Override
            public BaseResponse convert(String src) {
                try {
                    return new BaseResponse(src);
                } catch (Throwable e) {
                    throw Exceptions.propagate(e);
                }
            }
        });
    }

    public static RequestTaskBuilder<BaseResponse> fetchPhoneSwitch(boolean newest) {
        return MakeupApi.createTask(new ValueProvider<HttpRequest>() {
            @Override
            public HttpRequest get() {
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getPhoneSwitchUrl());
                request.addFormField("product", "One Tap Makeover");
                request.addFormField("version", "1.0");
                request.addFormField("versiontype", "for Android");
                request.addFormField("platform", "Android");
                request.addFormField("phoneId", Value.getPushToken());
                // The flag is sent as the capitalized strings True or False, unlike the lowercase
                // true or false that buildContentParams sends for inplace.
                request.addFormField("on", newest ? "True" : "False");
                return request;
            }
        }, new Converter<BaseResponse>() {
            @Override
            public BaseResponse convert(String src) {
                try {
                    return new BaseResponse(src);
                } catch (Throwable e) {
                    throw Exceptions.propagate(e);
                }
            }
        });
    }

    public static RequestTaskBuilder<EventsResponse> fetchEventStatuses(final Collection<String> eventIds) {
        checkNotNull(eventIds, "eventIds must not be null");
        return MakeupApi.createTask(new ValueProvider<HttpRequest>() {
            @Override
            public HttpRequest get() {
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getEventStatusUrl());

                YMKNetworkAPI.addBasicParams(request);
                // Adds one eventIds field per id, in iteration order. An empty collection yields a
                // request with only the basic params and the country region.
                for (String eventId : eventIds) {
                    request.addFormField("eventIds", eventId);
                }
                RegionUtils.applyRegion(request, "country");
                return request;
            }
        }, new Converter<EventsResponse>() {
            @Override
            public EventsResponse convert(String src) {
                try {
                    return new EventsResponse(src);
                } catch (Throwable e) {
                    throw Exceptions.propagate(e);
                }
            }
        });
    }

    /**
     * Checks no arguments. The lambdas capture type, hasShortLink and isContent, and the request
     * is built only when the supplier lambda is invoked.
     */
    public static RequestTaskBuilder<ShopTheLookResponse> fetchContentByType(String type, boolean hasShortLink, boolean isContent) {
        return MakeupApi.createTask(() -> buildContentParams(hasShortLink, type, isContent),
                json -> parseContentResponse(json));
    }

    /**
     * hasShortLink selects both the version type and contentVer. true gives MAKEUP_COLLECTION with
     * contentVer 4.0, and false gives DEFAULT with TemplateUtils.TEMPLATE_VERSION_CODE.
     */
    private static HttpRequest buildContentParams(boolean hasShortLink, String type, boolean isContent) {
        HttpRequest request = new HttpRequest(YMKNetworkAPI.getShopTheLookUrl());

        YMKNetworkAPI.addVersionedParams(request, hasShortLink ? Value.VersionType.MAKEUP_COLLECTION : Value.VersionType.DEFAULT);
        request.addFormField("lang", Value.getDeviceId());
        request.addFormField("contentVer", hasShortLink ? "4.0" : String.valueOf(TemplateUtils.TEMPLATE_VERSION_CODE));
        request.addFormField("type", type);
        // Boolean.toString yields lowercase true or false.
        request.addFormField("inplace", Boolean.valueOf(isContent).toString());
        RegionUtils.applyRegion(request, "country");
        return request;
    }

    /**
     * A named form of the inline converter pattern: parse through the constructor and rethrow any
     * Throwable through Exceptions.propagate.
     */
    private static ShopTheLookResponse parseContentResponse(String json) {
        try {
            return new ShopTheLookResponse(json);
        } catch (Throwable e) {
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Shares ReplacedLinkRequests with fetchReplacedLinks but uses a different request and parser
     * pair, producing a PageListResponse instead of a GetReplacedECLinkResponse.
     */
    public static RequestTaskBuilder<PageListResponse> fetchIdItems(Collection<String> ids) {
        checkNotNull(ids, "ids must not be null");
        return MakeupApi.createTask(ReplacedLinkRequests.idsRequest(ids), ReplacedLinkRequests.idsParser());
    }

    public static RequestTaskBuilder<GetReplacedECLinkResponse> fetchReplacedLinks(Collection<String> ids) {
        checkNotNull(ids, "ids must not be null");
        return MakeupApi.createTask(ReplacedLinkRequests.replacedLinkRequest(ids), ReplacedLinkRequests.replacedLinkParser());
    }

    /**
     * Only the content object is checked. EmailRequests' converter returns the raw String body.
     */
    public static RequestTaskBuilder<String> sendEmail(EmailRequests.EmailContent emailContent) {
        checkNotNull(emailContent, "emailContent must not be null");
        return MakeupApi.createTask(EmailRequests.requestSupplier(emailContent), EmailRequests.responseConverter());
    }

    /**
     * Sends the customer ids through CustomerInfoRequests; the collection is checked, but its
     * elements are not.
     */
    public static RequestTaskBuilder<CustomerInfoResponse> fetchCustomerInfo(Collection<String> customerIds) {
        checkNotNull(customerIds, "customerIds must not be null");
        return MakeupApi.createTask(CustomerInfoRequests.requestSupplier(customerIds), CustomerInfoRequests.responseConverter());
    }

    /**
     * Only the attachment is checked. style, prompt and negativePrompt may be null as far as this
     * method is concerned and are forwarded to AiTransferRequest as given.
     */
    public static RequestTaskBuilder<LookSkuInfo> fetchAiTransfer(String style, String prompt, String negativePrompt, NetworkFile.FileAttachment transferFile) {
        checkNotNull(transferFile, "Ai transfer file must not be null");
        return MakeupApi.createTask(AiTransferRequest.createAiTransferRequest(style, prompt, negativePrompt, transferFile), AiTransferRequest.aiTransferParser());
    }

    /**
     * Takes no arguments; HardwareInfoRequests supplies the request and the HardwareInfoResponse
     * converter.
     */
    public static RequestTaskBuilder<HardwareInfoResponse> fetchHardwareInfo() {
        return MakeupApi.createTask(HardwareInfoRequests.requestSupplier(), HardwareInfoRequests.responseConverter());
    }

    /**
     * This and the next three methods delegate to the skincare NetworkRequests, each with its own
     * matching request and parser pair.
     */
    public static RequestTaskBuilder<SkincareListResponse> fetchPromoAd() {
        return MakeupApi.createTask(NetworkRequests.getSkincareRequest(), NetworkRequests.getSkincareParser());
    }

    public static RequestTaskBuilder<BrandCatalogResponse> fetchPromoList() {
        return MakeupApi.createTask(NetworkRequests.getBrandCatalogRequest(), NetworkRequests.getBrandCatalogParser());
    }

    /**
     * brandIds is passed through without a null check here, as guids is in fetchPromoByGuids.
     */
    public static RequestTaskBuilder<BrandListResponse> fetchPromoByIds(Collection<String> brandIds) {
        return MakeupApi.createTask(NetworkRequests.getBrandListRequest(brandIds), NetworkRequests.getBrandListParser());
    }

    public static RequestTaskBuilder<ProductListResponse> fetchPromoByGuids(Collection<String> guids) {
        return MakeupApi.createTask(NetworkRequests.getProductListRequest(guids), NetworkRequests.getProductListParser());
    }

    /**
     * Menu items come from SettingsRequests and are typed as a GuidListResponse.
     */
    public static RequestTaskBuilder<GuidListResponse> fetchMenuItems() {
        return MakeupApi.createTask(SettingsRequests.settingsRequest(), SettingsRequests.settingsParser());
    }

    /**
     * guids and type are not checked here. buildContestParams calls type.toString(), so a null
     * type throws when the supplier lambda builds the request.
     */
    public static RequestTaskBuilder<ContestListResponse> fetchContestEntries(List<String> guids, ContestType type) {
        return MakeupApi.createTask(() -> buildContestParams(guids, type),
                json -> parseContestResponse(json));
    }

    /**
     * Takes a raw List, so any element type reaches JsonListUtil.toJsonArrayString.
     */
    private static HttpRequest buildContestParams(List guids, ContestType type) {
        HttpRequest request = new HttpRequest(YMKNetworkAPI.getContestListUrl());
        // The whole guid list is serialized into one JSON array string in a single guid field,
        // rather than sent as repeated fields.
        request.addFormField("guid", JsonListUtil.toJsonArrayString(guids));
        // Locale.ENGLISH keeps the lowercasing independent of the device locale, so LOOK always
        // becomes look and COLLAGE becomes collage.
        request.addFormField("type", type.toString().toLowerCase(Locale.ENGLISH));
        request.addFormField("bcLocale", AccountManager.getLocale());
        return request;
    }

    private static ContestListResponse parseContestResponse(String json) {
        try {
            return new ContestListResponse(json);
        } catch (Throwable e) {
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Requests the contest info URL with only a lang field and parses the body into a
     * TutorialResponse.
     */
    public static RequestTaskBuilder<TutorialResponse> fetchContestList() {
        return MakeupApi.createTask(() -> buildListParams(),
                json -> parseListResponse(json));
    }

    private static HttpRequest buildListParams() {
        HttpRequest request = new HttpRequest(YMKNetworkAPI.getContestInfoUrl());
        // Here lang is the account locale itself, with no device-id fallback as in
        // fetchStoreNames.
        request.addFormField("lang", AccountManager.getLocale());
        return request;
    }

    private static TutorialResponse parseListResponse(String json) {
        try {
            return new TutorialResponse(json);
        } catch (Throwable e) {
            throw Exceptions.propagate(e);
        }
    }

    /**
     * type, brandId and scene go straight to BannerRequest with no checks here, and its converter
     * yields an ObjectListResponse.
     */
    public static RequestTaskBuilder<ObjectListResponse> fetchBannerAds(BannerUtils.BannerAdUnitType type, String brandId, String scene) {
        return MakeupApi.createTask(BannerRequest.createRequest(type, brandId, scene), BannerRequest.converter());
    }

    /**
     * ContentRequests supplies a request and parser that produce a VendorsResponse.
     */
    public static RequestTaskBuilder<VendorsResponse> fetchCatalog() {
        return MakeupApi.createTask(ContentRequests.contentRequest(), ContentRequests.contentParser());
    }

    /**
     * keyword and url go unchecked to FeatureListRequests, whose converter yields a
     * StoreSettingResponse.
     */
    public static RequestTaskBuilder<StoreSettingResponse> fetchFeatureList(String keyword, String url) {
        return MakeupApi.createTask(FeatureListRequests.requestSupplier(keyword, url), FeatureListRequests.responseConverter());
    }

    /**
     * The barcodes and placeId go unchecked to BarcodeRequest, which builds the request and the
     * BarcodesResponse parser.
     */
    public static RequestTaskBuilder<BarcodesResponse> fetchPreviewPages(Collection<String> barcodes, String placeId) {
        return MakeupApi.createTask(BarcodeRequest.createBarcodeRequest(barcodes, placeId), BarcodeRequest.barcodeParser());
    }

    /**
     * Unlike fetchAdUnits, this takes no includeAll flag and does not check the iterable;
     * AdUnitRequests returns an AdUnitsResponse.
     */
    public static RequestTaskBuilder<AdUnitsResponse> fetchInfoItems(Iterable<String> adUnitIDs) {
        return MakeupApi.createTask(AdUnitRequests.adUnitRequest(adUnitIDs), AdUnitRequests.adUnitParser());
    }

    /**
     * Delegates to PayloadRequest. sendPayload takes the same two required arguments but builds
     * its request inline against getPayloadUrl.
     */
    public static RequestTaskBuilder<BaseResponse> fetchPayloadResult(String payload, String env) {
        checkNotNull(payload, "payload must not be null");
        checkNotNull(env, "env must not be null");
        return MakeupApi.createTask(PayloadRequest.requestSupplier(payload, env), PayloadRequest.responseConverter());
    }

    /**
     * All four arguments are required. ZipUploadRequest receives the File object itself along with
     * the three identifiers.
     */
    public static RequestTaskBuilder<BaseResponse> uploadZipFile(String secretId, File zipFile, String name, String guid) {
        checkNotNull(secretId, "secretId must not be null");
        checkNotNull(zipFile, "zipFile must not be null");
        checkNotNull(name, "name must not be null");
        checkNotNull(guid, "guid must not be null");
        return MakeupApi.createTask(ZipUploadRequest.requestSupplier(secretId, zipFile, name, guid), ZipUploadRequest.responseConverter());
    }

    /**
     * brandId, email and payload are all required. BrandEmailRequests' converter returns the raw
     * String body.
     */
    public static RequestTaskBuilder<String> fetchBrandEmail(String brandId, String email, String payload) {
        checkNotNull(brandId, "brandId must not be null");
        checkNotNull(email, "email must not be null");
        checkNotNull(payload, "payload must not be null");
        return MakeupApi.createTask(BrandEmailRequests.requestSupplier(brandId, email, payload), BrandEmailRequests.responseConverter());
    }

    /**
     * guids are forwarded unchecked to MakeupCollectionRequests, whose parser yields a
     * StoreItemListResponse.
     */
    public static RequestTaskBuilder<StoreItemListResponse> fetchStatusByList(List<String> guids) {
        return MakeupApi.createTask(MakeupCollectionRequests.makeupCollectionRequest(guids), MakeupCollectionRequests.makeupCollectionParser());
    }

    public static RequestTaskBuilder<BaseResponse> sendPayload(String payload, String env) {
        checkNotNull(payload, "payload must not be null");
        checkNotNull(env, "env must not be null");
        return MakeupApi.createTask(() -> buildPayloadParams(payload, env),
                json -> parsePayloadResponse(json));
    }

    /**
     * Only the payload and env form fields are sent; no common or basic params are added to this
     * request.
     */
    private static HttpRequest buildPayloadParams(String payload, String env) {
        HttpRequest request = new HttpRequest(YMKNetworkAPI.getPayloadUrl());
        request.addFormField("payload", payload);
        request.addFormField("env", env);
        return request;
    }

    private static BaseResponse parsePayloadResponse(String json) {
        try {
            return new BaseResponse(json);
        } catch (Throwable e) {
            throw Exceptions.propagate(e);
        }
    }

    /**
     * ContentIdsRequests builds the request for the ids and parses a
     * TemplateData.TemplateResponse.
     */
    public static RequestTaskBuilder<TemplateData.TemplateResponse> fetchTemplateBundles(Collection<String> ids) {
        checkNotNull(ids, "ids must not be null");
        return MakeupApi.createTask(ContentIdsRequests.contentIdsRequest(ids), ContentIdsRequests.contentIdsParser());
    }

    /**
     * The only factory here that constructs RequestTaskBuilder directly instead of going through
     * MakeupApi.createTask. The supplier and converter come from MakeupCollectionRequest.
     */
    public static RequestTaskBuilder<SyncListResponse> fetchPairedItems() {
        return new RequestTaskBuilder<>(MakeupCollectionRequest.requestSupplier(), MakeupCollectionRequest.responseConverter());
    }

    /**
     * Values for the type field of contest list requests. The constant's name, lowercased, is what
     * gets sent, not its ordinal.
     */
    public enum ContestType {
        LOOK,
        COLLAGE
    }
}
