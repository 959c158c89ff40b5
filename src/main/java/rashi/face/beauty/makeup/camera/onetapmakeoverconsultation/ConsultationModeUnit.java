package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Surface;
import android.view.WindowManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.pf.common.PfCommon;
import com.pf.common.utility.HangupFilters;
import com.torletro.uma.UMAUniqueID;

import io.reactivex.Single;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuInfo2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchState;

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
            List<String> values = new ArrayList<>();
            JSONArray array = json.optJSONArray(key);
            for (int i = 0; array != null && i < array.length(); i++) {
                values.add(array.optString(i));
            }
            return values;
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
    public static List<String> isShowNewsDialog() {
        return getBrandSetting().strings("blockedDeepLinks");
    }

    /** Consultation mode was entered through a deep link (the brand's link, not an activation code). */
    public static boolean isEnterCMFromDeepLink() {
        return QuickLaunchPreferenceHelper.getBoolean(KEY_FROM_DEEP_LINK, false);
    }

    /**
     * The consultation's activation has expired: true when no expiry is stored (nothing activated
     * it) or when its expiry time has passed.
     */
    public static boolean getExpiredDate() {
        long expiredTime = QuickLaunchState.getConsultationExpiredTime();
        return expiredTime == 0 || System.currentTimeMillis() > expiredTime;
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
}
