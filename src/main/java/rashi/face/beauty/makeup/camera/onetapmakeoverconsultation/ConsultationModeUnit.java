package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pf.common.PfCommon;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.torletro.uma.UMAUniqueID;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.AppUpdateResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ProductListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuInfo2;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchState;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.LiveCategoryCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.DownloadProgressDialog;

/**
 * The brand consultation mode: which brand the device runs for, whether the consultation has been
 * activated, and the consultation's own log.
 */
public final class ConsultationModeUnit {
    static final String KEY_ACTIVATED = "CONSULTATION_ACTIVATED";
    /** The store and beauty advisor the activation bound this device to. */
    static final String KEY_STORE_ID = "CONSULTATION_STORE_ID";
    static final String KEY_BA_ID = "CONSULTATION_BA_ID";
    /** The brand code the device was activated with. */
    static final String KEY_ACTIVATION_CODE = "CONSULTATION_ACTIVATION_CODE";
    /** Set when consultation mode is entered through the brand's deep link. */
    static final String KEY_FROM_DEEP_LINK = "CONSULTATION_FROM_DEEP_LINK";

    /** A customer's session starts once per run of the app, after the customer allowed it. */
    private static volatile boolean sessionAllowed;

    private ConsultationModeUnit() {
    }

    /** Progress of a brand download: one call per item, then the end of the whole download. */
    public interface DownloadCallback {
        DownloadCallback DEFAULT = new DownloadCallback() {
        };

        default void onProgress() {
        }

        default void onComplete() {
        }

        default void onFailure() {
        }

        default void onFinish() {
        }
    }

    /** A download callback that also hears of each item that arrived. */
    public interface DownloadFailureListener extends DownloadCallback {
        DownloadFailureListener EMPTY = new DownloadFailureListener() {
        };

        /** Writes each failed item to the consultation log. */
        DownloadFailureListener DEFAULT = new DownloadFailureListener() {
            @Override
            public void onFailure() {
                logTestMessage("Test_Log", "download item failed");
            }
        };

        default void onItemDownloaded() {
        }
    }

    /** The current brand's setting, as the brand-setting request sent it, under this key. */
    static final String KEY_BRAND_SETTING = "CONSULTATION_BRAND_SETTING";

    /**
     * The brand's settings as the device holds them: enabled only while consultation mode is on,
     * for the quick-launch brand; without a stored setting, the default layouts and no lists.
     */
    public static BrandSetting getBrandSetting() {
        JSONObject json;
        try {
            json = new JSONObject(PreferenceHelper.getString(KEY_BRAND_SETTING, "{}"));
        } catch (JSONException e) {
            json = new JSONObject();
        }
        BrandSetting stored = new BrandSetting(isConsultationMode(), json);
        return stored.getBrandId().equals(getBrandId()) ? stored : new BrandSetting(isConsultationMode(), brandOnly(getBrandId()));
    }

    private static JSONObject brandOnly(String brandId) {
        try {
            return new JSONObject().put("brandId", brandId == null ? "" : brandId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One brand's consultation settings: each value is read from the brand's JSON object. */
    public static final class BrandSetting {
        private final boolean enabled;
        private final JSONObject json;

        BrandSetting(boolean enabled, JSONObject json) {
            this.enabled = enabled;
            this.json = json;
        }

        /** The settings of each brand in a brand-setting answer ("brandSettings", one object a brand). */
        public static List<BrandSetting> parseList(JSONObject response) {
            List<BrandSetting> settings = new ArrayList<>();
            JSONArray brands = response == null ? null : response.optJSONArray("brandSettings");
            for (int i = 0; brands != null && i < brands.length(); i++) {
                JSONObject brand = brands.optJSONObject(i);
                if (brand != null) {
                    settings.add(new BrandSetting(true, brand));
                }
            }
            return settings;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getBrandId() {
            return json.optString("brandId", "");
        }

        /** 0 is the default vendor layout; 1 the wide one. */
        public int getVendorLayoutType() {
            return json.optInt("vendorLayoutType", 0);
        }

        public int getPanelLayoutType() {
            return json.optInt("panelLayoutType", 0);
        }

        public boolean isPreviewMode() {
            return json.optBoolean("previewMode", false);
        }

        public String getWatermarkUrl() {
            return json.optString("watermarkUrl", "");
        }

        public String getCoBrandingLogoUrl() {
            return json.optString("coBrandingLogoUrl", "");
        }

        public String getQrCodeUrl() {
            return json.optString("qrCodeUrl", "");
        }

        // The web pages the device keeps offline (WebPageDownloader): "" when the brand has none.
        public String getQrCodePageUrl() {
            return json.optString("qrCodePageUrl", "");
        }

        public String getSharePageUrl() {
            return json.optString("sharePageUrl", "");
        }

        public String getExpiredBrandPageUrl() {
            return json.optString("expiredBrandPageUrl", "");
        }

        public String getVirtualTryonFilterPageUrl() {
            return json.optString("virtualTryonFilterPageUrl", "");
        }

        public String getPromotionPageActionUrl() {
            return json.optString("promotionPageActionUrl", "");
        }

        public String getDeepLinkUrl() {
            return json.optString("deepLinkUrl", "");
        }

        /** Whether the brand shows the look's detail page (the collage of its products) after a capture. */
        public boolean hasDetailPage() {
            return json.optBoolean("detailPage", false);
        }

        public String getRegion() {
            return json.optString("region", "");
        }

        /** The region the signed requests of this brand name. */
        public String getMailContent() {
            return json.optString("mailContent", "");
        }

        /** How long, in seconds, an uploaded photo of this brand is kept. */
        public int getTtl() {
            return json.optInt("ttl", 0);
        }

        /** When the brand's collage templates last changed (ms), to compare with the stored date. */
        public long isActivationDue() {
            return json.optLong("collageLastModified", 0L);
        }

        public List<String> getSkuSetIds() {
            return strings("skuSetIds");
        }

        public List<String> getLookGuids() {
            return strings("lookGuids");
        }

        public List<String> getIncludeGuids() {
            return strings("includeGuids");
        }

        public List<String> getExcludeGuids() {
            return strings("excludeGuids");
        }

        public List<String> getCollageGuids() {
            return strings("collageGuids");
        }

        public List<String> getIdSystemIds() {
            return strings("idSystemIds");
        }

        /** The SKU ids the brand highlights. */
        public List<String> getBrandLanguages() {
            return strings("brandLanguages");
        }

        public List<String> getWebBrandListHtml() {
            return strings("webBrandListHtml");
        }

        /** The brand's versioned vendor order ("brandList": customer ids); empty when it has none. */
        public List<Long> checkBrandSettingUpdate() {
            List<Long> ids = new ArrayList<>();
            JSONArray array = json.optJSONArray("brandList");
            for (int i = 0; array != null && i < array.length(); i++) {
                ids.add(array.optLong(i));
            }
            return ids;
        }

        /** The SKUs whose customer logos the consultation shows. */
        public List<SkuInfo2> getCustomerLogoSkus() {
            List<SkuInfo2> skus = new ArrayList<>();
            JSONArray array = json.optJSONArray("customerLogoSkus");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject sku = array.optJSONObject(i);
                if (sku != null) {
                    skus.add(new SkuInfo2.Builder().setId(sku.optLong("id")).setName(sku.optString("name", ""))
                            .setUpdatedAt(sku.optLong("updatedAt")).build());
                }
            }
            return skus;
        }

        List<String> strings(String key) {
            return strings(json, key);
        }

        static List<String> strings(JSONObject json, String key) {
            List<String> values = new ArrayList<>();
            JSONArray array = json.optJSONArray(key);
            for (int i = 0; array != null && i < array.length(); i++) {
                values.add(array.optString(i));
            }
            return values;
        }

        /** The brand's live camera settings ("liveCamSetting"); all off when there are none. */
        public LiveCamSetting getLiveCamSetting() {
            JSONObject liveCamSetting = json.optJSONObject("liveCamSetting");
            return new LiveCamSetting(liveCamSetting != null ? liveCamSetting : new JSONObject());
        }

        /** What the live camera does for the brand. */
        public static final class LiveCamSetting {
            private final JSONObject json;

            LiveCamSetting(JSONObject json) {
                this.json = json;
            }

            /** The shade finder shows the skin tone detected in the live camera. */
            public boolean isEnableDetectSkinToneInLiveCam() {
                return json.optBoolean("enableDetectSkinToneInLiveCam", false);
            }
        }

        /** The brand's AI recommendation settings ("aiRecommend"); no patterns when there are none. */
        public AiRecommend getAiRecommend() {
            JSONObject aiRecommend = json.optJSONObject("aiRecommend");
            return new AiRecommend(aiRecommend != null ? aiRecommend : new JSONObject());
        }

        /** The patterns the AI recommendation applies, one entry a makeup type ("patterns"). */
        public static final class AiRecommend {
            private final JSONObject json;

            AiRecommend(JSONObject json) {
                this.json = json;
            }

            public List<PatternSetting> getPatterns() {
                List<PatternSetting> patterns = new ArrayList<>();
                JSONArray array = json.optJSONArray("patterns");
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject pattern = array.optJSONObject(i);
                    if (pattern != null) {
                        patterns.add(new PatternSetting(pattern));
                    }
                }
                return patterns;
            }
        }

        /** One makeup type's patterns: the SKU type ("patternType") and the pattern GUIDs ("guidList"). */
        public static final class PatternSetting {
            private final JSONObject json;

            PatternSetting(JSONObject json) {
                this.json = json;
            }

            public String getPatternType() {
                return json.optString("patternType", "");
            }

            public List<String> getGuidList() {
                return strings(json, "guidList");
            }
        }
    }

    /**
     * The AI product recommendation the consultation keeps for the customer: the answer to the
     * recommendation request for the customer's photo, kept as JSON in the quick-launch state (its AI
     * recommend SKU), plus the palettes the customer has picked since.
     */
    public static final class AiRecommendHelper {
        private static String source;
        private static Response response;

        private AiRecommendHelper() {
        }

        /** The kept recommendation, read again when the kept JSON changes; empty when there is none. */
        public static synchronized Response perfectColorModeResponse() {
            String json = QuickLaunchState.getAiRecommendSku();
            if (response == null || !json.equals(source)) {
                Response parsed = null;
                try {
                    parsed = new Gson().fromJson(json, Response.class);
                } catch (JsonParseException e) {
                    logTestError("AiRecommendHelper", "bad recommendation", e);
                }
                response = parsed != null ? parsed : new Response();
                source = json;
            }
            return response;
        }

        /** The beauty modes of the recommended products, each once, in the answer's order. */
        public static List<BeautyMode> getRecommendedModes() {
            Set<BeautyMode> modes = new LinkedHashSet<>();
            for (ProductListResponse.Product product : perfectColorModeResponse().getRecommendProducts()) {
                modes.add(SkuTemplateUtils.toBeautyMode(product.getSkuTypeXMLName()));
            }
            return new ArrayList<>(modes);
        }

        /**
         * The camera's categories with those of the recommended products first, in the answer's
         * order (the recommendation is the kept one, the JSON the caller read from the quick-launch
         * state); a category matches a product by its feature type.
         */
        public static void applyRecommendSku(List<LiveCategoryCtrl.LiveCategory> categories, String recommendSku) {
            List<LiveCategoryCtrl.LiveCategory> recommended = new ArrayList<>();
            for (BeautyMode mode : getRecommendedModes()) {
                for (LiveCategoryCtrl.LiveCategory category : categories) {
                    if (category.getFeatureType() == mode.getFeatureType() && !recommended.contains(category)) {
                        recommended.add(category);
                    }
                }
            }
            categories.removeAll(recommended);
            categories.addAll(0, recommended);
        }

        /**
         * In a consultation with a recommendation, the recommended products' category (ALL, the AI
         * product panel) leads the camera's categories.
         */
        public static void applyConsultationCategories(List<LiveCategoryCtrl.LiveCategory> categories) {
            if (!perfectColorModeResponse().getRecommendProducts().isEmpty() && !categories.contains(LiveCategoryCtrl.LiveCategory.ALL)) {
                categories.add(0, LiveCategoryCtrl.LiveCategory.ALL);
            }
        }

        /** The recommendation request's products and colours, the photo's URL and the picked palette ids. */
        public static final class Response {
            private List<ProductListResponse.Product> products;
            private ProductListResponse.Misc misc;
            private String photoDownloadUrl;
            private List<String> appliedIds;

            public List<ProductListResponse.Product> getRecommendProducts() {
                return products != null ? products : Collections.<ProductListResponse.Product>emptyList();
            }

            public ProductListResponse.Misc getRecommendProductMisc() {
                if (misc == null) {
                    misc = new ProductListResponse.Misc();
                }
                return misc;
            }

            public String getPhotoDownloadUrl() {
                return photoDownloadUrl != null ? photoDownloadUrl : "";
            }

            /** The palette ids the customer picked; the panels add to and remove from this list. */
            public List<String> getAppliedIds() {
                if (appliedIds == null) {
                    appliedIds = new ArrayList<>();
                }
                return appliedIds;
            }
        }
    }

    /** The brand of the quick-launch state, set whether or not consultation is enabled. */
    public static String getBrandId() {
        return QuickLaunchState.getBrandId();
    }

    /** The brand the app runs for now: empty unless quick launch is enabled. */
    public static String getCurrentBrandId() {
        return QuickLaunchState.isEnabled() ? QuickLaunchState.getBrandId() : "";
    }

    /** A photo is taken in the camera: noted in the consultation's log while a consultation runs. */
    public static void onTakePhoto() {
        if (isConsultationMode()) {
            log("ConsultationModeUnit", "take photo");
        }
    }

    public static boolean isConsultationMode() {
        return QuickLaunchState.isConsultationMode();
    }

    public static boolean isActive() {
        return isConsultationMode();
    }

    /** True once the consultation was activated for its brand, while consultation is enabled. */
    public static boolean isActivated() {
        return isConsultationMode() && QuickLaunchPreferenceHelper.getBoolean(KEY_ACTIVATED, false);
    }

    /** The consultation's own log (ConsultationLogger), kept while its logging is enabled. */
    public static void log(String tag, String message) {
        ConsultationLogger.logInfo(tag, message);
    }

    public static void log(String tag, String message, Throwable t) {
        ConsultationLogger.logInfoWithError(tag, message, t);
    }

    /** The mode the consultation camera is in; DEFAULT until a panel puts it in another. */
    public enum CameraMode {
        DEFAULT
    }

    private static CameraMode cameraMode = CameraMode.DEFAULT;

    public static CameraMode getCameraMode() {
        return cameraMode;
    }

    public static void setCameraMode(CameraMode mode) {
        cameraMode = mode;
    }

    public static void logTestMessage(String tag, String message) {
        ConsultationLogger.logInfo(tag, message);
    }

    public static void logTestError(String tag, String message, Throwable t) {
        ConsultationLogger.logError(tag, message, t);
    }

    /** The store this consultation device is bound to; empty outside consultation mode. */
    public static String getStoreId() {
        return isConsultationMode() ? PreferenceHelper.getString(KEY_STORE_ID, "") : "";
    }

    /** The beauty advisor (guide) the device is bound to, sent as ba_id and guideId. */
    public static String getBrandUrl() {
        return isConsultationMode() ? PreferenceHelper.getString(KEY_BA_ID, "") : "";
    }

    /** This device's id, the one the store's bound device list holds. */
    public static String getMailContent() {
        return UMAUniqueID.getId(PfCommon.getContext());
    }

    /** True while an activated consultation still waits for the customer to allow the session. */
    public static boolean isEnableSessionBegin() {
        return isActivated() && !sessionAllowed;
    }

    /** The customer's session ends (back at the launcher): the next customer is asked again. */
    public static void stopBrandModeSession() {
        sessionAllowed = false;
    }

    /** Asks the customer to allow the consultation session; the session begins once allowed. */
    public static void showPermissionDialog(Activity activity) {
        if (!HangupFilters.isActivityAlive(activity)) {
            return;
        }
        new ui.dialogs.AlertDialog.StyledBuilder(activity)
                .useNoTitleStyle()
                .setMessageRes(R.string.consultation_session_permission)
                .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> sessionAllowed = true)
                .setCancelable(false)
                .show();
    }

    public static String getActivationCode() {
        return PreferenceHelper.getString(KEY_ACTIVATION_CODE, "");
    }

    /**
     * Activates this device for the brand code the user typed. On OK the code and the answer's
     * expiry are stored; any other status fails with the text the activation answer gives for it.
     */
    public static Completable initConsultation(Activity activity, String code) {
        return new MakeupApi.FetchBrandActivation(code, getMailContent(), QuickLaunchPreferenceHelper.getAdvertisingId())
                .toObservable()
                .flatMapCompletable(response -> {
                    if (response.getStatus() != YMKNetworkAPI.ResponseStatus.OK) {
                        return Completable.error(new IllegalStateException(BrandActivationResponse.buildErrorMessage(
                                response.getStatus(), response.getExpiredDate(), getMailContent())));
                    }
                    if (!isConsultationMode()) {
                        // The code is the brand's id (the activation request sends it as brandId).
                        QuickLaunchState.enterBrandMode(code, true);
                    }
                    QuickLaunchPreferenceHelper.QuickLaunchState.setConsultationExpiredTime(response.getExpiredDate());
                    PreferenceHelper.setString(KEY_ACTIVATION_CODE, code);
                    QuickLaunchPreferenceHelper.setBoolean(KEY_ACTIVATED, true);
                    return Completable.complete();
                });
    }

    /**
     * Activates the brand again after a setting changed (a new country): its files are stale from
     * now on, and after delayMillis its activation is sent again (initConsultation) with the code
     * given, or with the stored activation code when none is. Until the answer confirms it, the
     * consultation is not activated; a refused or failed activation leaves it so.
     */
    public static void activateBrandWithDelay(Activity activity, String code, long delayMillis) {
        final String activationCode = TextUtils.isEmpty(code) ? getActivationCode() : code;
        QuickLaunchState.invalidate();
        QuickLaunchPreferenceHelper.setBoolean(KEY_ACTIVATED, false);
        Completable.timer(delayMillis, java.util.concurrent.TimeUnit.MILLISECONDS)
                .andThen(Completable.defer(() -> initConsultation(activity, activationCode)))
                .subscribe(() -> log("ConsultationModeUnit", "brand activated again"),
                        error -> log("ConsultationModeUnit", "brand activation failed", error));
    }

    /**
     * Enters the consultation again with its brand's settings (the settings page's store change):
     * they are fetched anew and stored; without the server's answer it fails and nothing changes.
     */
    public static Completable enterCMWithBrandSetting() {
        return Completable.defer(() -> loadBrandSettings(null));
    }

    /** The brand's downloaded files are stale from now on: the launcher fetches them again. */
    public static void clearBrandDownloadCache() {
        QuickLaunchState.invalidate();
    }

    /** While quick launch runs for a brand, the launcher starts again for it; this page closes. */
    public static void launchBrandActivityIfEnabled(Activity activity) {
        if (!QuickLaunchState.isEnabled()) {
            return;
        }
        ActivityHelper.startLauncher(activity);
        activity.finish();
    }

    /**
     * Another brand id is to be entered: the device's activation (its code) is dropped, and the
     * launcher starts again, where the activation code is asked for anew.
     */
    public static void changeBrandId(Activity activity, ActivityLifecycleHost support) {
        PreferenceHelper.setString(KEY_ACTIVATION_CODE, "");
        QuickLaunchPreferenceHelper.setBoolean(KEY_ACTIVATED, false);
        support.postIfActive(() -> launchBrandActivityIfEnabled(activity));
    }

    // ---- the launcher: entering a brand, its settings and its files ----

    /** The server a brand's deep link names ("Server"); its domains come from the init answer. */
    public enum Server {
        PRODUCTION,
        TESTBED;

        /** The server of that name (in any case); PRODUCTION for no name or an unknown one. */
        public static Server fromName(String name) {
            for (Server server : values()) {
                if (server.name().equalsIgnoreCase(name)) {
                    return server;
                }
            }
            return PRODUCTION;
        }

        /** The server's domain; empty while no init answer names it (the current server stays). */
        public String getDomain() {
            AppUpdateResponse init = YMKInitDomainHandler.getInitResponse();
            String domain = init == null ? null : this == TESTBED ? init.getTestbedDomain() : init.getProductionDomain();
            return domain == null ? "" : domain;
        }

        public String getCdnDomain() {
            AppUpdateResponse init = YMKInitDomainHandler.getInitResponse();
            String domain = init == null ? null : init.getAmazonCdnDomain();
            return domain == null ? "" : domain;
        }
    }

    /** How enterBrandMode enters a brand. */
    public static final class RequestOptions {
        private final boolean activate;
        private final boolean fromDeepLink;
        private final String domain;
        private final String cdnDomain;

        private RequestOptions(RequestOptionsBuilder builder) {
            activate = builder.activate;
            fromDeepLink = builder.fromDeepLink;
            domain = builder.domain;
            cdnDomain = builder.cdnDomain;
        }

        /** The brand is entered as a consultation (which its activation then unlocks). */
        public boolean isActivate() {
            return activate;
        }

        public boolean isFromDeepLink() {
            return fromDeepLink;
        }

        public String getDomain() {
            return domain;
        }

        public String getCdnDomain() {
            return cdnDomain;
        }

        public static final class RequestOptionsBuilder {
            private boolean activate;
            private boolean fromDeepLink;
            private String domain = "";
            private String cdnDomain = "";

            public RequestOptionsBuilder setActivate(boolean activate) {
                this.activate = activate;
                return this;
            }

            public RequestOptionsBuilder setFromDeepLink(boolean fromDeepLink) {
                this.fromDeepLink = fromDeepLink;
                return this;
            }

            public RequestOptionsBuilder setDomain(String domain) {
                this.domain = domain == null ? "" : domain;
                return this;
            }

            public RequestOptionsBuilder setCdnDomain(String cdnDomain) {
                this.cdnDomain = cdnDomain == null ? "" : cdnDomain;
                return this;
            }

            public RequestOptions build() {
                return new RequestOptions(this);
            }
        }
    }

    /**
     * Enters the brand a deep link names: quick launch runs for the brand (as a consultation when
     * the link activates it, or when a consultation runs already: the server allowed the switch),
     * its requests go to the link's server, and the launcher starts again for it. Entered from
     * outside a consultation, the device is not activated until initConsultation activates it.
     */
    public static void enterBrandMode(Activity activity, ActivityLifecycleHost support, String brandId, RequestOptions options) {
        if (TextUtils.isEmpty(brandId)) {
            logTestMessage("Test_Log", "enterBrandMode without brand id");
            return;
        }
        boolean consultation = isConsultationMode();
        if (!consultation) {
            QuickLaunchPreferenceHelper.setBoolean(KEY_ACTIVATED, false);
        }
        if (!options.getDomain().isEmpty() && !options.getDomain().equals(QuickLaunchPreferenceHelper.getPreviousServer())) {
            QuickLaunchPreferenceHelper.setPreviousServer(options.getDomain());
            YMKNetworkAPI.clearCache();
        }
        QuickLaunchPreferenceHelper.setBoolean(KEY_FROM_DEEP_LINK, options.isFromDeepLink());
        QuickLaunchState.enterBrandMode(brandId, consultation || options.isActivate());
        logTestMessage("Test_Log", "enter brand mode " + brandId);
        support.postIfActive(() -> {
            activity.startActivity(new Intent(activity, activity.getClass())
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            activity.finish();
        });
    }

    /**
     * Fetches the current brand's settings and stores them (getBrandSetting reads them); fails
     * when the server sends none for the brand.
     */
    public static Completable loadBrandSettings(Activity activity) {
        final String brandId = getBrandId();
        return new MakeupApi.FetchBrandSettings(brandId).toObservable().flatMapCompletable(response -> {
            for (BrandSetting setting : response.getModes()) {
                if (brandId.equals(setting.getBrandId())) {
                    PreferenceHelper.setString(KEY_BRAND_SETTING, setting.json.toString());
                    return Completable.complete();
                }
            }
            return Completable.error(new IllegalStateException(getErrorMessage(null)));
        });
    }

    /** Before the brand's downloads: the SKU data of the brand's languages is brought up to date. */
    public static Completable prepareData() {
        return ConsultationSkuDownloader.syncSkuData();
    }

    /**
     * Downloads the brand's SKUs (with their logos), customer logos and looks; the dialog's
     * progress runs up to their count. The first download of a run starts from nothing: the
     * files stored for a brand before are cleared first.
     */
    public static Completable downloadSkuAndCustomerLogos(Activity activity, DownloadProgressDialog dialog, boolean firstDownload) {
        final ConsultationSkuDownloader skuDownloader = new ConsultationSkuDownloader();
        final ConsultationLookUnit lookUnit = new ConsultationLookUnit();
        return (firstDownload ? clearBrandFiles() : Completable.complete())
                .andThen(Single.zip(skuDownloader.countSkuDownloads(), ConsultationCustomerLogoUnit.countCustomerLogos(),
                        lookUnit.countLookDownloads(), (skus, logos, looks) -> skus + logos + looks))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(count -> {
                    dialog.setMaxProgress(count);
                    DownloadFailureListener progress = new ProgressListener(dialog);
                    return Completable.concatArray(skuDownloader.downloadSkus(activity, progress),
                            Completable.wrap(ConsultationCustomerLogoUnit.downloadCustomerLogos(progress)),
                            lookUnit.downloadLooks(activity, progress));
                });
    }

    /** With preload, the brand's other files download together with its SKUs. */
    public static Completable preloadResources() {
        return Completable.defer(ConsultationModeUnit::downloadResources);
    }

    /** After the SKUs: the brand's other files, unless the preload fetched them already. */
    public static Completable downloadMakeupData() {
        return Completable.defer(() -> isPreloadEnabled() ? Completable.complete() : downloadResources());
    }

    /** The customer logos, when none are stored; after them the brand's files are up to date. */
    public static Completable downloadCustomerLogos() {
        return Completable.defer(() -> ConsultationCustomerLogoUnit.downloadCustomerLogos(DownloadFailureListener.DEFAULT))
                .doOnComplete(QuickLaunchState::markUpdated);
    }

    /** The launcher is shown: an activated consultation checks that the device is still bound to its store. */
    public static void onLauncherStart(Activity activity) {
        if (isActivated()) {
            StatusMonitor.checkDeviceStatus();
        }
    }

    /** The brand's filter (with a store), web pages, promotion page, watermark, co-branding logo, collages and banners. */
    private static Completable downloadResources() {
        DownloadFailureListener listener = DownloadFailureListener.DEFAULT;
        List<CompletableSource> downloads = new ArrayList<>();
        if (!TextUtils.isEmpty(getStoreId())) {
            downloads.add(ConsultationFilterDownloader.downloadConsultationFilter(listener));
        }
        downloads.add(WebPageDownloader.downloadWebPage(listener));
        downloads.add(PromotionPageDownloader.downloadPromotionPage(listener));
        downloads.add(BrandWatermarkDownloader.downloadWatermark(listener));
        downloads.add(CoBrandingLogoDownloader.downloadCoBrandingLogo(listener));
        downloads.add(CollageDownloader.downloadCollages(listener));
        downloads.add(ConsultationBannerUnit.downloadBanners(listener));
        return Completable.mergeDelayError(downloads);
    }

    /** The files stored for the brand before: customer logos, filter, web pages, promotion pages, banners. */
    private static Completable clearBrandFiles() {
        return Completable.concatArray(ConsultationCustomerLogoUnit.clearCustomerLogos(),
                ConsultationFilterDownloader.clearFilterCache(), WebPageDownloader.downloadAllWebPages(),
                PromotionPageDownloader.listDownloadedPages(), ConsultationBannerUnit.deleteBanners());
    }

    /** Moves the launcher's download dialog one step for each item that arrives. */
    private static final class ProgressListener implements DownloadFailureListener {
        private final DownloadProgressDialog dialog;
        private final AtomicInteger done = new AtomicInteger();

        ProgressListener(DownloadProgressDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onProgress() {
            step();
        }

        @Override
        public void onComplete() {
            step();
        }

        @Override
        public void onItemDownloaded() {
            step();
        }

        @Override
        public void onFailure() {
            DownloadFailureListener.DEFAULT.onFailure();
        }

        private void step() {
            final int progress = done.incrementAndGet();
            PfCommon.runOnMainThread(() -> dialog.updateProgress(progress));
        }
    }

    /** Activated, and the brand's files are up to date: nothing to download before the launcher. */
    public static boolean isConsultationReady() {
        return isActivated() && !QuickLaunchState.needsUpdate();
    }

    /** The brand's large-type layouts for accessibility, in consultation mode only. */
    public static boolean hasLuxuryPage() {
        return isConsultationMode() && getBrandSetting().json.optBoolean("accessibility", false);
    }

    /** The brand offers the shade finder, in consultation mode only. */
    public static boolean isShadeFinderEnabled() {
        return isConsultationMode() && getBrandSetting().json.optBoolean("shadeFinder", false);
    }

    /** The brand's web brand list names this id (a feature's deep link type). */
    public static boolean isBrandIdValid(String id) {
        return getBrandSetting().getWebBrandListHtml().contains(id);
    }

    /** The brand preloads its resources together with its SKUs and logos. */
    public static boolean isPreloadEnabled() {
        return getBrandSetting().json.optBoolean("preload", false);
    }

    /** The brand shows its vendors as several brands: the vendor list stays even with one vendor. */
    public static boolean isMultiBrandMode() {
        return getBrandSetting().json.optBoolean("multiBrandMode", false);
    }

    /** The brand filters the camera's categories: the hair dye category is left out. */
    public static boolean hasCategoryFilter() {
        return getBrandSetting().json.optBoolean("categoryFilter", false);
    }

    /** The brand hides the categories it names as hidden. */
    public static boolean isHideCategoriesEnabled() {
        return getBrandSetting().json.optBoolean("hideCategories", false);
    }

    /** The brand always shows its brand wall, even with a single SKU vendor. */
    public static boolean hasPerfectPage() {
        return getBrandSetting().json.optBoolean("alwaysShowBrandWall", false);
    }

    /** The brand's QR code feature, with a QR code URL: SKU actions then run even offline. */
    public static boolean hasQrCodeFeature() {
        return isConsultationMode() && getBrandSetting().json.optBoolean("qrCodeFeature", false)
                && !getBrandSetting().getQrCodeUrl().isEmpty();
    }

    /** The customer's photos are shared, in consultation mode only. */
    public static boolean hasPhotoSharing() {
        return isConsultationMode() && getBrandSetting().json.optBoolean("photoSharing", false);
    }

    /** The feature panels show their tabs. */
    public static boolean isFeatureTabsEnabled() {
        return getBrandSetting().json.optBoolean("featureTabs", false);
    }

    /** The brand's name, as the consultant the QR code page names. */
    public static String getBrandName() {
        return getBrandSetting().json.optString("brandName", "");
    }

    /** The feature deep links (BeautyMode deep link types) whose panels take the brand's deep link. */
    public static List<String> getEnterCMCompletable() {
        return getBrandSetting().strings("enabledDeepLinks");
    }

    /** The feature deep links (BeautyMode deep link types) the brand blocks. */
    public static List<String> getBlockedDeepLinks() {
        return getBrandSetting().strings("blockedDeepLinks");
    }

    /** The brand's consultation shows its news dialog (the live camera then runs on Camera2). */
    public static boolean isShowNewsDialog() {
        return isConsultationMode() && getBrandSetting().json.optBoolean("showNewsDialog", false);
    }

    /** Consultation mode was entered through a deep link (the brand's link, not an activation code). */
    public static boolean isEnterCMFromDeepLink() {
        return QuickLaunchPreferenceHelper.getBoolean(KEY_FROM_DEEP_LINK, false);
    }

    /** The server's date texts (the init response's server time and consultation start), in UTC. */
    public static final DateFormat DATE_FORMAT = utcFormat();

    private static DateFormat utcFormat() {
        DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * The consultation's time line after the init answer: deviceTime and serverTime are the same
     * moment on both clocks (serverTime 0: the server's time is unknown, the last offset stays), so
     * the expiry is judged on the server's clock; startTime is the consultation period's start.
     */
    public static void updateSchedule(long deviceTime, long serverTime, long startTime) {
        if (serverTime > 0) {
            QuickLaunchPreferenceHelper.setConsultationTimeOffset(serverTime - deviceTime);
        }
        Log.d("ConsultationModeUnit", "[updateSchedule] start=" + startTime
                + " offset=" + QuickLaunchPreferenceHelper.getConsultationTimeOffset());
    }

    /**
     * The consultation's activation has expired: true when no expiry is stored (nothing activated
     * it) or when its expiry time has passed (on the server's clock, as far as it is known).
     */
    public static boolean getExpiredDate() {
        long expiredTime = QuickLaunchState.getConsultationExpiredTime();
        return expiredTime == 0 || System.currentTimeMillis() + QuickLaunchPreferenceHelper.getConsultationTimeOffset() > expiredTime;
    }

    /** The rotation of the device's display (Surface.ROTATION_*), which the live panels turn by. */
    public static int getDisplayRotation() {
        WindowManager windowManager = (WindowManager) PfCommon.getContext().getSystemService(Context.WINDOW_SERVICE);
        return windowManager == null ? Surface.ROTATION_0 : windowManager.getDefaultDisplay().getRotation();
    }

    /** The SKUs the brand offers. */
    public static List<String> getSkuIds() {
        return getBrandSetting().strings("skuIds");
    }

    /** The camera categories the brand hides (LiveCategory names listed in the brand setting). */
    public static List<LiveCategoryCtrl.LiveCategory> getHiddenCategories() {
        return categories("hiddenCategories");
    }

    /** The categories the brand lists only while their SKUs are ready. */
    public static List<LiveCategoryCtrl.LiveCategory> getSkuOnlyCategories() {
        return categories("skuOnlyCategories");
    }

    private static List<LiveCategoryCtrl.LiveCategory> categories(String key) {
        List<String> names = getBrandSetting().strings(key);
        List<LiveCategoryCtrl.LiveCategory> categories = new ArrayList<>();
        for (LiveCategoryCtrl.LiveCategory category : LiveCategoryCtrl.LiveCategory.values()) {
            if (names.contains(category.name())) {
                categories.add(category);
            }
        }
        return categories;
    }

    /** What accessibility reads for a palette of the given feature: the palette's name. */
    public static String getPaletteName(BeautyMode beautyMode, SkuUnit2.Palette palette) {
        return palette.getName();
    }

    /** What accessibility reads for a pattern: the pattern's name (empty: the caller numbers it). */
    public static String getPatternDescription(SkuUnit2.Pattern2 pattern) {
        return pattern.getPatternData().getName().getLocalized();
    }

    /** The brand's secret menu page; empty when the brand has none. */
    public static Single<String> getSecretMenuUrl() {
        return Single.fromCallable(() -> getBrandSetting().json.optString("secretMenuUrl", ""));
    }

    /** What the launcher shows when no contact page is known. */
    public static String getContactMessage() {
        return PfCommon.getContext().getString(R.string.consultation_contact_message);
    }

    /**
     * The text the error dialog shows for a failed activation or download: a network failure
     * asks to check the connection, another failure shows its own message.
     */
    public static String getErrorMessage(Throwable error) {
        if (error instanceof IOException || (error != null && error.getCause() instanceof IOException)) {
            return PfCommon.getContext().getString(R.string.consultation_check_connection);
        }
        String message = error == null ? null : error.getMessage();
        return message == null || message.isEmpty() ? PfCommon.getContext().getString(R.string.consultation_error) : message;
    }

    /** The brand could not be checked against the activation code: the user may retry. */
    public static void showBrandCheckFailedDialog(Activity activity, DialogInterface.OnClickListener retryListener) {
        if (!HangupFilters.isActivityAlive(activity)) {
            return;
        }
        new ui.dialogs.AlertDialog.StyledBuilder(activity)
                .useNoTitleStyle()
                .setMessageRes(R.string.consultation_retry)
                .setPositiveButton(R.string.consultation_retry_button, retryListener)
                .setCancelable(false)
                .show();
    }

    /**
     * The QR code of the photo at the path (it encodes the photo's file URI), as a PNG in the
     * cache folder; made off the main thread.
     */
    public static com.google.common.util.concurrent.ListenableFuture<android.net.Uri> createQrCode(final String path) {
        final com.google.common.util.concurrent.ListenableFutureTask<android.net.Uri> task = com.google.common.util.concurrent.ListenableFutureTask.create(() -> {
            final com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter().encode(android.net.Uri.fromFile(new java.io.File(path)).toString(), com.google.zxing.BarcodeFormat.QR_CODE, 512, 512);
            final android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? android.graphics.Color.BLACK : android.graphics.Color.WHITE);
                }
            }
            final java.io.File file = new java.io.File(PfCommon.getContext().getCacheDir(), "qrcode.png");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
            return android.net.Uri.fromFile(file);
        });
        new Thread(task, "createQrCode").start();
        return task;
    }

    /** A copy of the QR code image under a name of its time, so each shown code keeps its own file. */
    public static com.google.common.util.concurrent.ListenableFuture<android.net.Uri> convertUri(final long time, final android.net.Uri qrCodeUri) {
        final com.google.common.util.concurrent.ListenableFutureTask<android.net.Uri> task = com.google.common.util.concurrent.ListenableFutureTask.create(() -> {
            final java.io.File file = new java.io.File(PfCommon.getContext().getCacheDir(), "qrcode_" + time + ".png");
            java.nio.file.Files.copy(new java.io.File(qrCodeUri.getPath()).toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return android.net.Uri.fromFile(file);
        });
        new Thread(task, "convertUri").start();
        return task;
    }
}
