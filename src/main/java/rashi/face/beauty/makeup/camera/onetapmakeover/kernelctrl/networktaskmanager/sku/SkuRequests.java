/*
 * Builds three SKU queries, namely SKUs by GUID, the SKU tree for a type and the v2 SKUs-by-GUIDs
 * call, plus converters for two of the replies. Each create method captures a RequestSettings and
 * returns a provider that assembles a fresh HttpRequest in get(). Before returning, it logs the
 * full URL through ConsultationModeUnit. The by-GUID reply is parsed with GetSkusResponse, using
 * the settings' action as its request type, and the tree reply is parsed with Gson into
 * SkuTreeResponse.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.sku;

import com.pf.common.utility.Exceptions;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;

import java.util.Collection;
import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.JsonListUtil;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.RequestSkuTask;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

public final class SkuRequests {

    /**
     * requestSettings fields are read when get() runs, not when the provider is made.
     */
    public static ValueProvider createSkusByGuidRequest(final RequestSkuTask.RequestSettings requestSettings) {
        return new ValueProvider() {
            @Override
            public HttpRequest get() {
                return buildSkusByGuidRequest(requestSettings);
            }
        };
    }

    private static HttpRequest buildSkusByGuidRequest(RequestSkuTask.RequestSettings requestSettings) {
        // querySkuList picks the main-body URL and also adds mainBody=1 further down;
        // secondaryOption is passed to whichever URL getter is used.
        HttpRequest httpRequest = new HttpRequest(requestSettings.querySkuList ? YMKNetworkAPI.getSkusByGuidMainBodyUrl(requestSettings.secondaryOption) : YMKNetworkAPI.getSkusByGuidUrl(requestSettings.secondaryOption));
        // extraOption selects the MAKEUP_COLLECTION version-type parameters instead of DEFAULT.
        YMKNetworkAPI.addVersionTypeParams(httpRequest, requestSettings.extraOption ? Value.VersionType.MAKEUP_COLLECTION : Value.VersionType.DEFAULT );
        httpRequest.addFormField("lang", requestSettings.language);
        httpRequest.addFormField("makeupVer", String.valueOf(TemplateUtils.CONTENT_VERSION));
        httpRequest.addFormField("skuFormatVer", String.valueOf(4.0F));
        // GUIDs go out as a JSON array string, and the language comes from the settings rather
        // than from the device.
        httpRequest.addFormField("guids", JsonListUtil.toJsonArrayString(requestSettings.skuIds));
        // Status is ignored when a language change is being checked or when SkuManager2 says so;
        // the value is passed as a boolean.
        httpRequest.addFormField("ignoreStatus", requestSettings.checkLanguageChange || SkuManager2.shouldIgnoreStatus());
        if (requestSettings.querySkuList) {
            httpRequest.addFormField("mainBody", String.valueOf(1));
        }
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()) {
            httpRequest.addFormField("brandId", ConsultationModeUnit.getBrandId());
        }
        RegionUtils.applyRegion(httpRequest, "country");
        // The URL is built here only so that it can be logged.
        ConsultationModeUnit.logTestMessage("GetSkus", "get sku by guid url=" + httpRequest.buildUrl());
        return httpRequest;
    }

    /**
     * GetSkusResponse throws checked IOException and JSONException, which convert cannot declare,
     * so any Throwable is rethrown unchecked through Exceptions.propagate.
     */
    public static Converter<GetSkusResponse> createSkusByGuidParser(final RequestSkuTask.RequestSettings requestSettings) {
        return new Converter<GetSkusResponse>() {
            @Override
            public GetSkusResponse convert(String s) {
                try {
                    return new GetSkusResponse(s, requestSettings.action);
                } catch (Throwable t) {
                    throw Objects.requireNonNull(Exceptions.propagate(t));
                }
            }
        };
    }

    /**
     * type and requestSettings are captured; the tree request uses the base parameters rather than
     * the default or version-type ones.
     */
    public static ValueProvider createSkuTreeRequest(final String type, final RequestSkuTask.RequestSettings requestSettings) {
        return new ValueProvider() {
            @Override
            public HttpRequest get() {
                return buildSkuTreeRequest(requestSettings, type);
            }
        };
    }

    private static HttpRequest buildSkuTreeRequest(RequestSkuTask.RequestSettings requestSettings, String type) {
        HttpRequest httpRequest = new HttpRequest(YMKNetworkAPI.getSkuTreeUrl());
        YMKNetworkAPI.addBaseParams(httpRequest);
        httpRequest.addFormField("lang", requestSettings.language);
        httpRequest.addFormField("type", type);
        httpRequest.addFormField("makeupVer", String.valueOf(TemplateUtils.CONTENT_VERSION));
        // secretIds and brandId come straight from the settings, so brandId is sent even when
        // quick launch is off, unlike in the by-GUID request.
        httpRequest.addFormField("secretIds", JsonListUtil.toJsonArrayString(requestSettings.secretIds));
        httpRequest.addFormField("skuFormatVer", String.valueOf(4.0F));
        httpRequest.addFormField("brandId", requestSettings.brandId);
        RegionUtils.applyRegion(httpRequest, "country");
        ConsultationModeUnit.logTestMessage("GetSkus", "get sku tree url=" + httpRequest.buildUrl());
        return httpRequest;
    }

    public static Converter<SkuTreeResponse> createSkuTreeParser() {
        return new Converter.GsonConverter<>(GsonBaseResponse.GSON, new TypeToken<SkuTreeResponse>() {});
    }

    /**
     * The 30-GUID limit is checked immediately at creation, not when get() runs: 30 GUIDs are
     * accepted and 31 throw IllegalArgumentException. A null collection fails here with
     * NullPointerException from size().
     */
    public static ValueProvider createSkusByGuidsV2Request(final Collection<String> skuGuids, final RequestSkuTask.RequestSettings requestSettings) {
        if (skuGuids.size() > 30) {
            throw new IllegalArgumentException("getSkuByGuidsV2 api only support 30 skus in one query");
        }
        return new ValueProvider() {
            @Override
            public HttpRequest get() {
                return buildSkusByGuidsV2Request(requestSettings, skuGuids);
            }
        };
    }

    /**
     * Unlike the first by-GUID request, this one carries no ignoreStatus, mainBody or brandId
     * field and always uses the v2 URL.
     */
    private static HttpRequest buildSkusByGuidsV2Request(RequestSkuTask.RequestSettings requestSettings, Collection skuGuids) {
        HttpRequest httpRequest = new HttpRequest(YMKNetworkAPI.getSkusByGuidsV2Url());
        YMKNetworkAPI.addBaseParams(httpRequest);
        httpRequest.addFormField("lang", requestSettings.language);
        httpRequest.addFormField("makeupVer", String.valueOf(TemplateUtils.CONTENT_VERSION));
        httpRequest.addFormField("skuFormatVer", String.valueOf(4.0F));
        httpRequest.addFormField("guids", JsonListUtil.toJsonArrayString(skuGuids));
        RegionUtils.applyRegion(httpRequest, "country");
        ConsultationModeUnit.logTestMessage("GetSkus", "get sku by guid v2 url=" + httpRequest.buildUrl());
        return httpRequest;
    }
}
