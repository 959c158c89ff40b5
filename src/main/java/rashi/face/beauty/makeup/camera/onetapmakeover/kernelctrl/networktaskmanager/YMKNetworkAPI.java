package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.HttpRequest;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.AppUpdateResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;

/**
 * The content server's API: the address of each service, the parameters every request carries,
 * the response status and the errors the requests raise.
 *
 * <p>The server is the one the setting {@code R.string.content_server_domain} names (this
 * machine by default); the init call's answer can give each service its own URL
 * ({@link #applyInitResponse}). A service without one is {@code <domain>/service/V2/<api>}.
 */
public final class YMKNetworkAPI {

    private YMKNetworkAPI() {
    }

    /**
     * The status a response of the server carries. NOTFOUND, EXPIRED, EXCEEDLIMITATION and
     * NOTALLOWED are the answers of a brand activation that failed.
     */
    public enum ResponseStatus {
        OK,
        ERROR,
        NOTFOUND,
        EXPIRED,
        EXCEEDLIMITATION,
        NOTALLOWED,
        UNKNOWN_STATUS
    }

    public static class NetworkException extends Exception {
        public NetworkException() {
        }

        public NetworkException(String message) {
            super(message);
        }
    }

    /** No network: the request was not sent. */
    public static class NoConnectionException extends NetworkException {
    }

    /** The server answered with a status other than OK. */
    public static class StatusErrorException extends NetworkException {
    }

    public static class DownloadFailedException extends NetworkException {
    }

    /** The template asked for is not on the server. */
    public static class TemplateNotFoundException extends NetworkException {
        public TemplateNotFoundException() {
        }

        public TemplateNotFoundException(String message) {
            super(message);
        }
    }

    /** The template needs a newer app. */
    public static class TemplateNotSupportException extends NetworkException {
        public TemplateNotSupportException() {
        }

        public TemplateNotSupportException(String message) {
            super(message);
        }
    }

    /** The template's link has expired. */
    public static class TemplateOutOfDateException extends NetworkException {
    }

    /** The template was made for a newer template version than this app reads. */
    public static class TemplateVersionTooLowException extends NetworkException {
    }

    /**
     * A thumbnail of a resource to download: the resource's id, the group (folder) its thumbnails
     * go to and its address. The thumbnail is kept under the id.
     */
    public static class DownloadRequest {
        private final long guid;
        private final String group;
        private final java.net.URI uri;

        public DownloadRequest(long guid, String group, java.net.URI uri) {
            this.guid = guid;
            this.group = group;
            this.uri = uri;
        }

        public long getGuid() {
            return guid;
        }

        public String getGroup() {
            return group;
        }

        /** No request of the app names a subgroup. */
        public String getSubGroup() {
            return null;
        }

        public java.net.URI getUri() {
            return uri;
        }
    }

    /** A thumbnail to download: its name, the group (folder) it goes to and its address. */
    public static class ThumbnailRequest {
        private final String guid;
        private final String group;
        private final java.net.URI uri;

        public ThumbnailRequest(String guid, String group, java.net.URI uri) {
            this.guid = guid;
            this.group = group;
            this.uri = uri;
        }

        public String getGuid() {
            return guid;
        }

        public String getGroup() {
            return group;
        }

        public java.net.URI getUri() {
            return uri;
        }
    }

    // ---- the server ----

    private static final Map<String, String> serviceUrls = new ConcurrentHashMap<>();
    private static volatile boolean testServer;

    /** The server's domain: the one the init call switched to, else the setting. */
    public static String getServerDomain() {
        String previous = QuickLaunchPreferenceHelper.getPreviousServer();
        if (!TextUtils.isEmpty(previous)) {
            return previous;
        }
        return Globals.getAppContext().getString(R.string.content_server_domain);
    }

    /** The domain the init call starts from. */
    public static String getInitDomainUrl() {
        return getServerDomain();
    }

    private static String serviceUrl(String api) {
        String url = serviceUrls.get(api);
        return url != null ? url : getServerDomain() + "/service/V2/" + api;
    }

    /** The init call's result text, set when its answer has been applied. */
    private static final SettableFuture<String> initResult = SettableFuture.create();

    /** Takes the service URLs and the server kind from the init call's answer. */
    public static void applyInitResponse(AppUpdateResponse response) {
        serviceUrls.putAll(response.getServiceUrls());
        testServer = !TextUtils.isEmpty(response.getTestServerDomain())
                && response.getTestServerDomain().equals(getServerDomain());
        initResult.set(response.getResult());
    }

    /** Forgets the service URLs, so that the next request asks the init call again. */
    public static ListenableFuture<Void> clearCache() {
        serviceUrls.clear();
        return Futures.immediateFuture(null);
    }

    /**
     * The init call's result text (with the upgrade info and the settings it carries applied). The
     * init call runs once, before the first request of the network task manager; the future
     * completes when its answer has come.
     */
    public static ListenableFuture<String> fetchUpgradeInfo() {
        return Futures.nonCancellationPropagating(initResult);
    }

    public static ListenableFuture<String> fetchConfig() {
        return fetchUpgradeInfo();
    }

    public static boolean isTestServer() {
        return testServer;
    }

    public static boolean isTestbed() {
        return testServer;
    }

    /** The app switches to the test server when the test settings ask for it. */
    public static boolean shouldSwitchTestServer() {
        return QuickLaunchPreferenceHelper.getBoolean("SWITCH_TO_TEST_SERVER", false);
    }

    /** Notices are shown unless the app runs in quick-launch (brand consultation) mode. */
    public static boolean shouldShowNotice() {
        return !QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled();
    }

    /** A test server's content never expires. */
    public static boolean isExpiryExempt() {
        return testServer;
    }

    /** The machine id the server knows this device by. */
    public static long getMid() {
        return Value.getDeviceId().hashCode() & 0xFFFFFFFFL;
    }

    /** The folder downloads are kept under. */
    public static String getStorageRoot() {
        return Globals.getAppContext().getFilesDir().getAbsolutePath() + File.separator + "ymk";
    }

    // ---- network state ----

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) Globals.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean hasNetwork() {
        return isNetworkAvailable();
    }

    public static boolean isAvailable() {
        return isNetworkAvailable();
    }

    // ---- errors ----

    /** A short text for the error, for logs and listeners. */
    public static String getErrorMessage(Throwable t) {
        if (t == null) {
            return "";
        }
        return t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
    }

    /** The error's kind as a lower-case word ("noconnection", "templatenotfound", ...). */
    public static String getErrorType(Throwable t) {
        if (t == null) {
            return "";
        }
        return t.getClass().getSimpleName().replace("Exception", "").toLowerCase(Locale.US);
    }

    // ---- parameters ----

    /** The app and device every request names. */
    public static void addBasicParams(HttpRequest request) {
        request.addFormField("platform", "Android");
        request.addFormField("product", "YouCam Makeup");
        request.addFormField("version", Value.getAppVersion());
        request.addFormField("versiontype", Value.VersionType.DEFAULT.getType());
        request.addFormField("lang", Locale.getDefault().toString());
    }

    public static void appendBasicParams(HttpRequest request) {
        addBasicParams(request);
    }

    public static void addBaseParams(HttpRequest request) {
        addBasicParams(request);
    }

    public static void addDefaultParams(HttpRequest request) {
        addBasicParams(request);
    }

    /** The basic parameters with the device's model, time zone and id. */
    public static void addCommonParams(HttpRequest request) {
        addBasicParams(request);
        request.addFormField("model", Value.model);
        request.addFormField("vendor", Value.manufacturer);
        request.addFormField("timezone", Value.getTimeZoneId());
        request.addFormField("uuid", Value.getDeviceId());
    }

    public static void addCommonParameters(HttpRequest request) {
        addCommonParams(request);
    }

    public static void appendCommonParams(HttpRequest request) {
        addCommonParams(request);
    }

    /** The app's version and build. */
    public static void addVersionParams(HttpRequest request) {
        request.addFormField("version", Value.getAppVersion());
        request.addFormField("buildnumber", Value.getBuildNumber(Globals.getAppContext()));
    }

    /** The version parameters, with the version type given. */
    public static void addVersionParams(HttpRequest request, Value.VersionType type) {
        addVersionParams(request);
        addVersionType(request, type);
    }

    /** The basic parameters with the content version kind. */
    public static void addVersionType(HttpRequest request, Value.VersionType type) {
        addBasicParams(request);
        request.addFormField("versiontype", type.getType());
    }

    public static void addVersionTypeParams(HttpRequest request, Value.VersionType type) {
        addVersionType(request, type);
    }

    public static void addVersionedParams(HttpRequest request, Value.VersionType type) {
        addVersionType(request, type);
    }

    // ---- the services ----

    public static String getAdUnitsUrl() {
        return serviceUrl("adUnits");
    }

    public static String getAiRecommendProductsUrl() {
        return serviceUrl("aiRecommendProducts");
    }

    public static String getAllContentsUrl() {
        return serviceUrl("allContents");
    }

    public static String getBannerUrl() {
        return serviceUrl("banner");
    }

    public static String getBarcodesUrl() {
        return serviceUrl("barcodes");
    }

    public static String getBrandActivationUrl() {
        return serviceUrl("brandActivation");
    }

    public static String getBrandPayloadUrl() {
        return serviceUrl("brandPayload");
    }

    public static String getBrandSettingsUrl() {
        return serviceUrl("brandSettings");
    }

    public static String getBrandUrl() {
        return serviceUrl("brand");
    }

    public static String getButtonPostUrl() {
        return serviceUrl("buttonPost");
    }

    public static String getCategoryListUrl() {
        return serviceUrl("categoryList");
    }

    public static String getCategoryUrl() {
        return serviceUrl("category");
    }

    public static String getCheckPayloadUrl() {
        return serviceUrl("checkPayload");
    }

    public static String getColorCodeUrl() {
        return serviceUrl("colorCode");
    }

    public static String getContentIdsUrl() {
        return serviceUrl("contentIds");
    }

    public static String getContentsByGuidsUrl() {
        return serviceUrl("contentsByGuids");
    }

    public static String getContestInfoUrl() {
        return serviceUrl("contestInfo");
    }

    public static String getContestListUrl() {
        return serviceUrl("contestList");
    }

    public static String getCustomerInfoUrl() {
        return serviceUrl("customerInfo");
    }

    public static String getCustomerListUrl() {
        return serviceUrl("customerList");
    }

    public static String getEventStatusUrl() {
        return serviceUrl("eventStatus");
    }

    public static String getExclusiveMakeupUrl() {
        return serviceUrl("exclusiveMakeup");
    }

    public static String getFilmInfoUrl() {
        return serviceUrl("filmInfo");
    }

    public static String getFilmListUrl() {
        return serviceUrl("filmList");
    }

    public static String getHardwareInfoUrl() {
        return serviceUrl("hardwareInfo");
    }


    public static String getItemListUrl() {
        return serviceUrl("itemList");
    }

    public static String getLastModifiedUrl() {
        return serviceUrl("lastModified");
    }

    public static String getLauncherFeedUrl() {
        return serviceUrl("launcherFeed");
    }

    public static String getMakeupCollectionUrl() {
        return serviceUrl("makeupCollection");
    }

    public static String getMakeupIdsUrl() {
        return serviceUrl("makeupIds");
    }

    public static String getMakeupItemByGuidsUrl(boolean alternate) {
        return serviceUrl(alternate ? "makeupItemByGuidsAlt" : "makeupItemByGuids");
    }

    public static String getMakeupItemListUrl() {
        return serviceUrl("makeupItemList");
    }

    public static String getMakeupTreeUrl() {
        return serviceUrl("makeupTree");
    }

    public static String getNamesUrl() {
        return serviceUrl("names");
    }

    public static String getNoticeListUrl() {
        return serviceUrl("noticeList");
    }

    public static String getPageListUrl() {
        return serviceUrl("pageList");
    }

    public static String getPayloadUrl() {
        return serviceUrl("payload");
    }

    public static String getPhoneSwitchUrl() {
        return serviceUrl("phoneSwitch");
    }

    public static String getProductInfoUrl() {
        return serviceUrl("productInfo");
    }

    public static String getReplacedEcLinkUrl() {
        return serviceUrl("replacedEcLink");
    }

    public static String getSendMailUrl() {
        return serviceUrl("sendMail");
    }

    public static String getServerTimestampUrl() {
        return serviceUrl("serverTimestamp");
    }

    public static String getSettingsUrl() {
        return serviceUrl("settings");
    }

    public static String getShopTheLookUrl() {
        return serviceUrl("shopTheLook");
    }

    public static String getShoppingLinkUrl() {
        return serviceUrl("shoppingLink");
    }

    public static String getSkincareBrandListUrl() {
        return serviceUrl("skincareBrandList");
    }

    public static String getSkincareBrandsUrl() {
        return serviceUrl("skincareBrands");
    }

    public static String getSkincareProductsUrl() {
        return serviceUrl("skincareProducts");
    }

    public static String getSkincareStatusUrl() {
        return serviceUrl("skincareStatus");
    }

    public static String getSkuSetListUrl() {
        return serviceUrl("skuSetList");
    }

    public static String getSkuSetTypesUrl() {
        return serviceUrl("skuSetTypes");
    }

    public static String getSkuTreeUrl() {
        return serviceUrl("skuTree");
    }

    public static String getSkusByGuidMainBodyUrl(boolean alternate) {
        return serviceUrl(alternate ? "skusByGuidMainBodyAlt" : "skusByGuidMainBody");
    }

    public static String getSkusByGuidUrl(boolean alternate) {
        return serviceUrl(alternate ? "skusByGuidAlt" : "skusByGuid");
    }

    public static String getSkusByGuidsV2Url() {
        return serviceUrl("skusByGuidsV2");
    }

    /** The status call: when each kind of content last changed. */
    public static String getStatusUrl() {
        return serviceUrl("status");
    }

    public static String getStoreDetailsUrl() {
        return serviceUrl("storeDetails");
    }

    public static String getStoreSettingUrl() {
        return serviceUrl("storeSetting");
    }

    public static String getSubscribeUrl() {
        return serviceUrl("subscribe");
    }

    public static String getSubscriptionIdsUrl() {
        return serviceUrl("subscriptionIds");
    }

    public static String getSwitchBrandUrl() {
        return serviceUrl("switchBrand");
    }

    public static String getSystemNoticeUrl() {
        return serviceUrl("systemNotice");
    }

    public static String getTemplateInfoUrl() {
        return serviceUrl("templateInfo");
    }

    public static String getTemplateVersionUrl() {
        return serviceUrl("templateVersion");
    }

    public static String getUploadFileUrl() {
        return serviceUrl("uploadFile");
    }

    public static String getUploadForAiBaUrl() {
        return serviceUrl("uploadForAiBa");
    }

    public static String getUploadForAiUrl() {
        return serviceUrl("uploadForAi");
    }

    public static String getUploadTemplateUrl() {
        return serviceUrl("uploadTemplate");
    }

    public static String getVendorsUrl() {
        return serviceUrl("vendors");
    }

    public static String getWarmUpUrl() {
        return serviceUrl("warmUp");
    }
}
