package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import android.app.Activity;

import com.pf.common.PfCommon;
import com.pf.common.utility.HangupFilters;
import com.torletro.uma.UMAUniqueID;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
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

    /**
     * The brand's settings as the device holds them: enabled only while consultation mode is on,
     * for the quick-launch brand, with the default layouts and no preview.
     */
    public static BrandSetting getBrandSetting() {
        return new BrandSetting(isConsultationMode(), getBrandId());
    }

    /** One brand's consultation settings. */
    public static final class BrandSetting {
        private final boolean enabled;
        private final String brandId;

        BrandSetting(boolean enabled, String brandId) {
            this.enabled = enabled;
            this.brandId = brandId == null ? "" : brandId;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getBrandId() {
            return brandId;
        }

        /** 0 is the default vendor layout; 1 the wide one. */
        public int getVendorLayoutType() {
            return 0;
        }

        public int getPanelLayoutType() {
            return 0;
        }

        public boolean isPreviewMode() {
            return false;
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
}
