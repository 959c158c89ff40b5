package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import android.text.TextUtils;

import com.pf.common.PfCommon;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.utility.Log;
import com.pf.ymk.model.SkuBeautyMode;
import com.renvivel.model.network.store.QueryProductByLookResponse;
import com.renvivel.model.network.store.QueryProductBySkuResponse;
import com.renvivel.rulenotification.RuleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.model.MeetingInfo;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.AppVersionInfo;

import ui.dialogs.AlertDialog;

/**
 * The video consultation with a beauty advisor: entering and leaving the meeting, the instance of
 * the running meeting, and the consultation's messages and log.
 * <p>
 * Outside a meeting the current instance is the no-op instance {@link #NOP}: the service counts as
 * not available and nothing is in a meeting. {@link #enterMeeting} makes a new instance current
 * and starts the consultation screen with the meeting info; leaving the meeting puts NOP back.
 */
public class VideoConsultationUtility {
    private static final String TAG = "VideoConsultationUtility";

    /**
     * The consultation screen, named rather than linked so that this class stands apart from it.
     */
    private static final String CONSULTATION_ACTIVITY =
            "rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.VideoConsultationActivity";

    static final VideoConsultationUtility NOP = new VideoConsultationUtility();

    private static volatile VideoConsultationUtility currentInstance = NOP;

    VideoConsultationUtility() {
    }

    /** The products of the meeting (as the consultation queried them), by SKU item GUID. */
    private final Map<String, QueryProductBySkuResponse> productMap = new ConcurrentHashMap<>();

    public Map<String, QueryProductBySkuResponse> getProductMap() {
        return productMap;
    }

    /** The meeting's product of the SKU item, or null when the meeting has none. */
    public QueryProductBySkuResponse getSkuItemProduct(String skuItemGuid) {
        return skuItemGuid != null ? productMap.get(skuItemGuid) : null;
    }

    public QueryProductBySkuResponse getProduct(String skuItemGuid) {
        return getSkuItemProduct(skuItemGuid);
    }

    /** The meeting's look products (as the consultation queried them), by look GUID. */
    private final Map<String, QueryProductByLookResponse> lookProductMap = new ConcurrentHashMap<>();

    /** The meeting's skin care products, by product id. */
    private final Map<String, QueryProductByLookResponse> skinCareProductMap = new ConcurrentHashMap<>();

    /** The meeting's products of the look, or null when the meeting has none. */
    public QueryProductByLookResponse getLookProduct(String lookGuid) {
        return lookGuid != null ? lookProductMap.get(lookGuid) : null;
    }

    /** The meeting's skin care product, or null when the meeting has none. */
    public QueryProductByLookResponse getSkinCareProduct(String productId) {
        return productId != null ? skinCareProductMap.get(productId) : null;
    }

    /** The meeting's skin care products, grouped by their brand id. */
    public Map<String, List<QueryProductByLookResponse>> getProductsByBrand() {
        Map<String, List<QueryProductByLookResponse>> byBrand = new LinkedHashMap<>();
        for (QueryProductByLookResponse product : skinCareProductMap.values()) {
            List<QueryProductByLookResponse> products = byBrand.get(product.brandId);
            if (products == null) {
                products = new ArrayList<>();
                byBrand.put(product.brandId, products);
            }
            products.add(product);
        }
        return byBrand;
    }

    /** The meeting this instance runs; null for {@link #NOP}. */
    private MeetingInfo meetingInfo;

    /**
     * The features that the other side of the call can apply, as it reported them; null until it
     * has, and then every feature counts as supported.
     */
    private volatile List<String> features;

    /** A preview meeting (call type 2) shows the consultation without a call. */
    public boolean isPreviewMode() {
        return meetingInfo != null && meetingInfo.callType == 2;
    }

    public void setFeatures(List<String> features) {
        this.features = features;
    }

    public boolean isFeatureEnabled(SkuBeautyMode.FeatureType featureType) {
        final List<String> supported = features;
        return supported == null || supported.contains(featureType.toString());
    }

    /**
     * The partner brand of a proof-of-concept ("POC") call, by the POC tag the brand's extra info
     * carries: the texts and colour of its call pages. EL also offers its web live chat when no
     * advisor answers; any other tag is the default brand.
     */
    public enum POCBrand {
        DEFAULT(""),
        EL("EL");

        private final String tag;

        POCBrand(String tag) {
            this.tag = tag;
        }

        /** The brand of the tag; a missing or unknown tag gives DEFAULT. */
        public static POCBrand from(String tag) {
            for (POCBrand brand : values()) {
                if (!brand.tag.isEmpty() && brand.tag.equalsIgnoreCase(tag)) {
                    return brand;
                }
            }
            return DEFAULT;
        }

        /** The background of the brand's card on the calling wall. */
        public int getColor() {
            return PfCommon.getContext().getResources().getColor(R.color.call_panel_title_color_pink);
        }

        public String formatServiceHours(String serviceHours) {
            return PfCommon.getContext().getString(R.string.service_hour, serviceHours);
        }

        public String formatServiceHoursWithBrand(String serviceHours, String brandName) {
            return PfCommon.getContext().getString(R.string.brand_service_hours, brandName, serviceHours);
        }

        /** The reminder that service hours began. */
        public String getNotificationTitle() {
            return PfCommon.getContext().getString(R.string.consult_reminder_title);
        }

        public String getNotificationContent() {
            return PfCommon.getContext().getString(R.string.consult_reminder_content);
        }

        /** What the call panel says when no advisor of the brand answers. */
        public String getNoBaText() {
            return PfCommon.getContext().getString(R.string.no_beauty_advisors_are_available_now);
        }
    }

    /**
     * The permissions of a video call, the camera and the microphone, with the camera's hint when
     * they were refused.
     */
    public static PermissionRequest.Builder buildCallPermission(Activity activity) {
        return PermissionHelper.buildPermissionDialog(activity, R.string.permission_camera_fail)
                .setPermissions(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO));
    }

    /**
     * Whether this app's version is below the given minimum ("5.10" is below "5.12.1"). No minimum
     * means no version is below it.
     */
    public static boolean isVersionBelow(String minimumVersion) {
        return !TextUtils.isEmpty(minimumVersion)
                && RuleUtils.compareVersion(AppVersionInfo.getVersion(), minimumVersion) < 0;
    }

    /** Drops the products the current meeting holds (a cache clean). */
    public static void clearVideoConsultationProducts() {
        currentInstance.productMap.clear();
        currentInstance.lookProductMap.clear();
        currentInstance.skinCareProductMap.clear();
    }

    public static VideoConsultationUtility getCurrentInstance() {
        return currentInstance;
    }

    public static VideoConsultationUtility getInstance() {
        return currentInstance;
    }

    /**
     * The meeting's manager: the instance of the running meeting.
     */
    public static VideoConsultationUtility getManager() {
        return currentInstance;
    }

    public static boolean isAvailable() {
        return currentInstance != NOP;
    }

    public static boolean isInMeeting() {
        return currentInstance != NOP;
    }

    /**
     * Only one meeting runs at a time.
     */
    public static boolean shouldEnterMeeting() {
        return !isInMeeting();
    }

    /**
     * Starts the consultation screen for the meeting. fromDeeplink tells the screen that it was not
     * opened from the app's own call flow, so a denied camera permission finishes it instead of
     * leading to the app's settings.
     */
    public static void enterMeeting(Activity activity, MeetingInfo meetingInfo, boolean fromDeeplink) {
        Logger2.logInfo(TAG, "enterMeeting, callType: " + meetingInfo.callType);
        currentInstance = new VideoConsultationUtility();
        currentInstance.meetingInfo = meetingInfo;
        Intent intent = new Intent().setClassName(activity, CONSULTATION_ACTIVITY);
        intent.putExtra("MEETING_INFO", meetingInfo);
        intent.putExtra("FROM_DEEPLINK", fromDeeplink);
        activity.startActivity(intent);
    }

    /**
     * Enters the meeting that the intent's "MEETING_INFO" extra describes.
     */
    public static void startVideoConsultation(Activity activity, Intent intent) {
        MeetingInfo meetingInfo = intent.getParcelableExtra("MEETING_INFO");
        if (meetingInfo == null) {
            Logger2.logErrorMessage(TAG, "startVideoConsultation without meeting info");
            return;
        }
        enterMeeting(activity, meetingInfo, intent.getBooleanExtra("FROM_DEEPLINK", false));
    }

    /**
     * Ends the running meeting; afterwards nothing is in a meeting.
     */
    public void leaveMeeting() {
        if (currentInstance == this) {
            currentInstance = NOP;
        }
    }

    /**
     * A call's length as minutes and seconds, with hours in front from one hour on: 65,000 ms is
     * "01:05", 3,725,000 ms is "1:02:05".
     */
    public static String formatDuration(long elapsedMillis) {
        long totalSeconds = Math.max(0, elapsedMillis / 1000);
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * A message with one OK button; listener may be null.
     */
    public static void showMessage(Activity activity, CharSequence message, DialogInterface.OnClickListener listener) {
        showDialog(activity, message, android.R.string.ok, listener, 0, null, true);
    }

    private static void showDialog(Activity activity, CharSequence message,
                                   int positiveText, DialogInterface.OnClickListener positive,
                                   int negativeText, DialogInterface.OnClickListener negative,
                                   boolean cancelable) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(positiveText, positive)
                .setCancelable(cancelable);
        if (negativeText != 0) {
            builder.setNegativeButton(negativeText, negative);
        }
        builder.show();
    }

    public static void showNetworkNotAvailable(Activity activity) {
        showNetworkNotAvailable(activity, null);
    }

    public static void showNetworkNotAvailable(Activity activity, DialogInterface.OnClickListener listener) {
        showDialog(activity, activity.getString(R.string.consultation_network_not_available),
                android.R.string.ok, listener, 0, null, true);
    }

    /**
     * The server could not be reached though the device is online.
     */
    public static void showCheckConnectionPrompt(Activity activity) {
        showCheckConnectionPrompt(activity, null);
    }

    public static void showCheckConnectionPrompt(Activity activity, DialogInterface.OnClickListener listener) {
        showDialog(activity, activity.getString(R.string.consultation_check_connection),
                android.R.string.ok, listener, 0, null, true);
    }

    public static void showErrorDialog(Activity activity) {
        showErrorDialog(activity, null);
    }

    public static void showErrorDialog(Activity activity, DialogInterface.OnClickListener listener) {
        showDialog(activity, activity.getString(R.string.consultation_error),
                android.R.string.ok, listener, 0, null, false);
    }

    /**
     * Asks to try again; cancel leaves it.
     */
    public static void showRetryDialog(Activity activity, DialogInterface.OnClickListener retry,
                                       DialogInterface.OnClickListener cancel) {
        showDialog(activity, activity.getString(R.string.consultation_retry),
                R.string.consultation_retry_button, retry, android.R.string.cancel, cancel, false);
    }

    public static void showOutOfServiceHours(Activity activity, DialogInterface.OnClickListener listener) {
        showDialog(activity, activity.getString(R.string.consultation_out_of_service_hours),
                android.R.string.ok, listener, 0, null, false);
    }

    public static void showUnavailableNotice(Activity activity) {
        showDialog(activity, activity.getString(R.string.consultation_unavailable),
                android.R.string.ok, null, 0, null, true);
    }

    /**
     * The app is too old for the consultation. The update button opens the app's store page and
     * then runs listener, which may be null; the dialog can't be cancelled.
     */
    public static void showUpdateRequired(final Activity activity, final DialogInterface.OnClickListener listener) {
        showDialog(activity, activity.getString(R.string.consultation_update_required),
                R.string.consultation_update_button, (dialog, which) -> {
                    Intent store = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName()));
                    if (store.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(store);
                    }
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }, 0, null, false);
    }

    /**
     * The credit doesn't pay one minute of the call.
     */
    public static void showBalanceNotEnough(Activity activity, DialogInterface.OnClickListener cancel,
                                            DialogInterface.OnClickListener confirm) {
        showDialog(activity, activity.getString(R.string.consultation_balance_not_enough),
                android.R.string.ok, confirm, android.R.string.cancel, cancel, true);
    }

    /**
     * The credit pays fewer than five minutes of the call; confirm starts it anyway.
     */
    public static void showLowBalance(Activity activity, DialogInterface.OnClickListener cancel,
                                      DialogInterface.OnClickListener confirm, long credit, int feePerMinute) {
        long minutes = feePerMinute > 0 ? credit / feePerMinute : 0;
        showDialog(activity, activity.getString(R.string.consultation_low_balance, minutes),
                android.R.string.ok, confirm, android.R.string.cancel, cancel, true);
    }

    public static void showCoinBalanceDialog(Activity activity) {
        showDialog(activity, activity.getString(R.string.consultation_coin_balance),
                android.R.string.ok, null, 0, null, true);
    }

    /**
     * Asks whether the caller is old enough: yes runs adult, no runs underage.
     */
    public static void showAgeCheckDialog(Activity activity, final Runnable adult, final Runnable underage) {
        showDialog(activity, activity.getString(R.string.consultation_age_check),
                R.string.consultation_age_check_yes, (dialog, which) -> adult.run(),
                R.string.consultation_age_check_no, (dialog, which) -> underage.run(), false);
    }

    /**
     * The consultation's log, under the caller's tag.
     */
    public static final class Logger2 {
        private Logger2() {
        }

        public static void logDebug(String tag, String message) {
            Log.d(tag, message);
        }

        public static void logInfo(String tag, String message) {
            Log.i(tag, message);
        }

        public static void logErrorMessage(String tag, String message) {
            Log.e(tag, message);
        }
    }
}
