/*
 * Builds the request for SKU sets by GUID and parses the reply with Gson into a
 * SkuSetListResponse. The Mode chosen at creation decides which common parameters are attached.
 * DEFAULT uses YMKNetworkAPI's defaults. EXCLUSIVE and PREVIEW write their own platform, product,
 * version and version-type values, plus the OS level, an optional forced IP country and lang.
 * After that, every mode gets the same brand, content version, type, GUID, region and optional
 * cross-country filter fields.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import android.os.Build;
import android.text.TextUtils;

import java.util.Collection;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.ListJoiner;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

public final class GetSkuSetList {

    /**
     * The request is assembled on each get() call, so the quick-launch state and the test config
     * are read at send time.
     */
    public static ValueProvider createSkuSetRequest(final Collection<String> guids, final boolean contryZoneOnly, final Mode mode) {
        return new ValueProvider() {
            @Override
            public HttpRequest get() {
                return buildSkuSetParams(mode, guids, contryZoneOnly);
            }
        };
    }

    private static HttpRequest buildSkuSetParams(Mode mode, Collection guids, boolean contryZoneOnly) {
        HttpRequest httpRequest = new HttpRequest(YMKNetworkAPI.getSkuSetListUrl());
        // mode must be non-null; switching on a null enum throws NullPointerException.
        switch (mode) {
            case DEFAULT:
                YMKNetworkAPI.addDefaultParams(httpRequest);
                break;
            case EXCLUSIVE:
            case PREVIEW:
                // EXCLUSIVE and PREVIEW both land here, and no YMKNetworkAPI default parameters
                // are added for them.
                addModeParams(httpRequest, mode);
            default:
                break;
        }

        // brandId is sent only while quick launch is enabled.
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()) {
            httpRequest.addFormField("brandId",  ConsultationModeUnit.getBrandId());
        }
        httpRequest.addFormField("contentver", Float.valueOf(2.0F));
        httpRequest.addFormField("type", "SkuSet");
        httpRequest.addFormField("guids", ListJoiner.join(guids));
        RegionUtils.applyRegion(httpRequest, "country");
        // When contryZoneOnly is true, filterType=crossCountry is added; when it is false, the
        // field is absent.
        if (contryZoneOnly) {
            httpRequest.addFormField("filterType", "crossCountry");
        }
        return httpRequest;
    }

    private static void addModeParams(HttpRequest httpRequest, Mode mode) {
        httpRequest.addFormField("platform", mode.platform);
        httpRequest.addFormField("product", mode.product);
        httpRequest.addFormField("version", mode.version);
        httpRequest.addFormField("versiontype", mode.versionType);
        httpRequest.addFormField("osversion", String.valueOf(Build.VERSION.SDK_INT));
        // A non-empty forced country from the test config is sent as forceIPCountry; a null or
        // empty value sends nothing.
        String forceIpCountry = TestConfigHelper.getInstance().getForceIpCountry();
        if (!TextUtils.isEmpty(forceIpCountry)) {
            httpRequest.addFormField("forceIPCountry", forceIpCountry);
        }
        httpRequest.addFormField("lang", Value.getDeviceId());
    }

    public static Converter<SkuSetListResponse> skuSetParser() {
        return new Converter.GsonConverter<>(GsonBaseResponse.GSON, new TypeToken<SkuSetListResponse>() {});
    }

    /**
     * Holds the per-mode values that addModeParams sends. DEFAULT's empty strings are never sent,
     * because DEFAULT does not go through addModeParams.
     */
    public enum Mode {
        DEFAULT     ("",    "", "", ""),
        EXCLUSIVE   ("all", "Exclusive", "1.0", "all"),
        PREVIEW     ("all", "Preview", "1.0", "all");

        final String platform;
        final String product;
        final String version;
        final String versionType;

        Mode(String platform, String product, String version, String versionType) {
            this.platform = platform;
            this.product = product;
            this.version = version;
            this.versionType = versionType;
        }
    }
}
