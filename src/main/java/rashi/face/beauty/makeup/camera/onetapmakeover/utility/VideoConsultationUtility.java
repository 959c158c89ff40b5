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

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.PromisedTask;
import com.torletro.beautycircle.model.network.NetworkStore;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkBA;
import com.torletro.beautycircle.utility.doserver.DoNetworkBrand;
import com.torletro.beautycircle.utility.doserver.DoNetworkCall;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKOneToOneConsultationEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.model.MeetingInfo;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.LiveCategoryCtrl;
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

    /** The categories whose data has arrived in the meeting, in arrival order; liveCategorySubject tells each as it arrives. */
    private final List<LiveCategoryCtrl.LiveCategory> liveCategories = new CopyOnWriteArrayList<>();
    public final Subject<LiveCategoryCtrl.LiveCategory> liveCategorySubject = ReplaySubject.<LiveCategoryCtrl.LiveCategory>create().toSerialized();

    public List<LiveCategoryCtrl.LiveCategory> getLiveCategories() {
        return liveCategories;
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
        if (meetingInfo.isGuest && meetingInfo.callType == 0) {
            PreferenceHelper.setString(KEY_LAST_GUEST_CALL_DAY, today());
        }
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
                R.string.consultation_age_check_yes, (dialog, which) -> {
                    PreferenceHelper.setBoolean(KEY_GUEST_UNDERAGE, false);
                    adult.run();
                },
                R.string.consultation_age_check_no, (dialog, which) -> {
                    PreferenceHelper.setBoolean(KEY_GUEST_UNDERAGE, true);
                    underage.run();
                }, false);
    }

    // ------------------------------------------------------------------------------------------
    // The meeting's products
    // ------------------------------------------------------------------------------------------

    /** The kinds of products a meeting offers, as its product objects list them. */
    public enum ProductType {
        /** Makeup SKUs of more than one category. */
        MAKEUP,
        /** Makeup SKUs of one category only. */
        ONLY_ONE_MAKEUP,
        LOOK,
        SKIN_CARE
    }

    /** The product types of the meeting; empty until its products have been queried. */
    public static final class ProductTypeSet {
        private final Set<ProductType> types = Collections.synchronizedSet(EnumSet.noneOf(ProductType.class));

        public boolean hasProductType(ProductType type) {
            return types.contains(type);
        }

        /** Only makeup SKUs: no looks and no skin care. */
        public boolean isMakeupOnly() {
            return (types.contains(ProductType.MAKEUP) || types.contains(ProductType.ONLY_ONE_MAKEUP))
                    && !types.contains(ProductType.LOOK) && !types.contains(ProductType.SKIN_CARE);
        }

        public String describe() {
            return types.toString();
        }

        void set(Set<ProductType> productTypes) {
            synchronized (types) {
                types.clear();
                types.addAll(productTypes);
            }
        }
    }

    /** The settings the meeting's products give the consult screen. */
    public static final class Settings {
        private volatile boolean panelHidden;

        /** No makeup panel: the meeting's products name no category the camera shows. */
        public boolean isPanelHidden() {
            return panelHidden;
        }
    }

    public final ProductTypeSet productTypes = new ProductTypeSet();
    public final Settings settings = new Settings();

    /** Emits true once the meeting's products are queried and their SKUs looked up. */
    public final BehaviorSubject<Boolean> loadingSubject = BehaviorSubject.create();

    /** The camera categories of the meeting's products, in the order the categories are listed. */
    private volatile List<LiveCategoryCtrl.LiveCategory> productCategories = Collections.emptyList();

    /** Whether the data of some category has arrived in the meeting. */
    public boolean hasLiveCategories() {
        return !getLiveCategories().isEmpty();
    }

    public List<LiveCategoryCtrl.LiveCategory> getCategoriesForProductTypes() {
        return productCategories;
    }

    /**
     * The products of the brand (consultId) the meeting is for, with their store entries, as the
     * meeting's products. A business account (the advisor's side) reads the same products.
     */
    public Single<DoNetworkBrand.ProductObjects> doQueryFlow(String consultId, boolean isBusinessAccount) {
        Logger2.logInfo(TAG, "doQueryFlow, brand: " + consultId + ", business account: " + isBusinessAccount);
        return Single.defer(() -> DoNetworkBrand.getProducts(Collections.singletonList(Long.valueOf(consultId))).toSingle())
                .map(result -> {
                    DoNetworkBrand.ProductObjects objects = null;
                    if (result.getResult() != null && !result.getResult().isEmpty()) {
                        objects = result.getResult().get(0).getProductObjects();
                        setEcLinkAllowed(result.getResult().get(0).getInfo());
                    }
                    return objects != null ? objects : new DoNetworkBrand.ProductObjects();
                })
                .flatMap(this::loadProducts);
    }

    /**
     * A preview meeting's products: those of its preview form, or of its brand when it has no
     * preview id.
     */
    public Single<DoNetworkBrand.ProductObjects> doQueryPreviewFlow(MeetingInfo info) {
        if (TextUtils.isEmpty(info.previewId)) {
            return doQueryFlow(info.getConsultId(), info.isBusinessAccount);
        }
        return DoNetworkBrand.getFormProducts(info.previewId).toSingle()
                .map(result -> {
                    DoNetworkBrand.ProductObjects objects = result.getResult() != null
                            ? result.getResult().getProductObjects() : null;
                    if (result.getResult() != null) {
                        setEcLinkAllowed(result.getResult().getInfo());
                    }
                    return objects != null ? objects : new DoNetworkBrand.ProductObjects();
                })
                .flatMap(this::loadProducts);
    }

    /**
     * Whether the meeting's products may link to their shop pages (the products' info
     * enableSkuLink); true outside a meeting and until the products say otherwise.
     */
    private volatile boolean ecLinkAllowed = true;

    public boolean isEcLinkAllowed() {
        return ecLinkAllowed;
    }

    private void setEcLinkAllowed(DoNetworkBrand.Info info) {
        if (info != null) {
            ecLinkAllowed = info.isEnableSkuLink();
        }
    }

    /**
     * Asks the store for the products of the SKUs, looks and skin care items, keeps them in the
     * meeting's maps, sets the product types and categories, and tells loadingSubject.
     */
    private Single<DoNetworkBrand.ProductObjects> loadProducts(DoNetworkBrand.ProductObjects objects) {
        return Single.fromCallable(() -> {
            final List<String> skuGuids = new ArrayList<>();
            if (objects.getSkus() != null) {
                for (DoNetworkBrand.Sku sku : objects.getSkus()) {
                    skuGuids.add(sku.getGuid());
                }
            }
            final List<String> lookGuids = new ArrayList<>();
            if (objects.getLooks() != null) {
                for (DoNetworkBrand.Look look : objects.getLooks()) {
                    lookGuids.add(look.getGuid());
                }
            }
            final List<String> skinCareIds = new ArrayList<>();
            if (objects.getSkinCare() != null) {
                for (DoNetworkBrand.SkinCare skinCare : objects.getSkinCare()) {
                    skinCareIds.add(skinCare.getProdId());
                }
            }
            if (!skuGuids.isEmpty()) {
                for (QueryProductBySkuResponse product : NetworkStore.INSTANCE.queryProductBySkus(skuGuids).get()) {
                    if (product.skuItemGuid != null) {
                        productMap.put(product.skuItemGuid, product);
                    }
                }
            }
            if (!lookGuids.isEmpty()) {
                for (QueryProductByLookResponse product : NetworkStore.INSTANCE.queryProductByLooks(lookGuids).get()) {
                    if (product.lookGuid != null) {
                        lookProductMap.put(product.lookGuid, product);
                    }
                }
            }
            if (!skinCareIds.isEmpty()) {
                for (QueryProductByLookResponse product : NetworkStore.INSTANCE.queryProductsByLook(skinCareIds).get()) {
                    if (product.productId != null) {
                        skinCareProductMap.put(product.productId, product);
                    }
                }
            }

            final Set<LiveCategoryCtrl.LiveCategory> makeupCategories = new LinkedHashSet<>();
            for (String skuGuid : skuGuids) {
                final SkuMetadata metadata = SkuManager.getInstance().getMetadata(skuGuid);
                if (metadata != null) {
                    final LiveCategoryCtrl.LiveCategory category = LiveCategoryCtrl.LiveCategory.fromFeatureName(metadata.getType());
                    if (category != LiveCategoryCtrl.LiveCategory.NONE) {
                        makeupCategories.add(category);
                    }
                }
            }
            final Set<ProductType> types = EnumSet.noneOf(ProductType.class);
            if (!makeupCategories.isEmpty()) {
                types.add(makeupCategories.size() == 1 ? ProductType.ONLY_ONE_MAKEUP : ProductType.MAKEUP);
            }
            final List<LiveCategoryCtrl.LiveCategory> categories = new ArrayList<>();
            if (!lookGuids.isEmpty()) {
                types.add(ProductType.LOOK);
                categories.add(LiveCategoryCtrl.LiveCategory.LOOKS);
            }
            categories.addAll(makeupCategories);
            if (!skinCareIds.isEmpty()) {
                types.add(ProductType.SKIN_CARE);
                categories.add(LiveCategoryCtrl.LiveCategory.SKINCARE);
            }
            productTypes.set(types);
            productCategories = Collections.unmodifiableList(categories);
            settings.panelHidden = categories.isEmpty();
            loadingSubject.onNext(true);
            return objects;
        }).subscribeOn(Schedulers.io());
    }

    /** The advisor's status (isBA) of the account; useCache lets a recent answer stand. */
    public static ListenableFuture<DoNetworkBA.Result<DoNetworkBA.IsBAResult>> queryBaStatus(Long userId, boolean useCache) {
        return asFuture(DoNetworkBA.queryIsBAWithCache(userId, useCache));
    }

    /** The page of calls between userId (in role) and targetId that starts at next (null: the first). */
    public static ListenableFuture<DoNetworkCall.CallHistoryResponse> queryCallHistory(long userId,
            DoNetworkManager.UserRole role, long targetId, Long next, boolean useCache) {
        return asFuture(DoNetworkCall.listCallHistory(userId, role, targetId, CALL_HISTORY_PAGE_SIZE, next, useCache));
    }

    private static final int CALL_HISTORY_PAGE_SIZE = 20;

    private static <T> ListenableFuture<T> asFuture(PromisedTask<?, ?, T> task) {
        final SettableFuture<T> future = SettableFuture.create();
        task.then(new PromisedTask<T, Void, Void>() {
            @Override
            protected Void run(T result) {
                future.set(result);
                return null;
            }

            @Override
            protected void onError(TaskError error) {
                future.setException(error);
            }

            @Override
            protected void onCancelled() {
                future.cancel(false);
            }
        });
        return future;
    }

    // ------------------------------------------------------------------------------------------
    // Service hours
    // ------------------------------------------------------------------------------------------

    /**
     * Whether the time falls in the service hours: in a weekly normal period (days 0 = Sunday to
     * 6 = Saturday) or in a special period (months 1 to 12) of the time's year; local time.
     */
    public static boolean isInServiceHours(DoNetworkBrand.ServiceHours hours, long time) {
        if (hours == null) {
            return false;
        }
        final Calendar now = Calendar.getInstance();
        now.setTimeInMillis(time);
        if (hours.getNormal() != null) {
            final int minuteOfWeek = weekMinute(now.get(Calendar.DAY_OF_WEEK) - 1,
                    now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
            for (DoNetworkBrand.NormalServiceHour hour : hours.getNormal()) {
                final int begin = weekMinute(hour.getBDay(), hour.getBHr(), hour.getBMin());
                final int end = weekMinute(hour.getEDay(), hour.getEHr(), hour.getEMin());
                if (begin <= end ? minuteOfWeek >= begin && minuteOfWeek < end
                        : minuteOfWeek >= begin || minuteOfWeek < end) {
                    return true;
                }
            }
        }
        if (hours.getSpecial() != null) {
            for (DoNetworkBrand.SpecialServiceHour hour : hours.getSpecial()) {
                final long begin = specialTime(now.get(Calendar.YEAR), hour.getBMon(), hour.getBDate(), hour.getBHr(), hour.getBMin());
                final long end = specialTime(now.get(Calendar.YEAR), hour.getEMon(), hour.getEDate(), hour.getEHr(), hour.getEMin());
                if (time >= begin && time < end) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The next time after the given one at which a normal or special service period begins; 0
     * when there are no service hours.
     */
    public static long getNextServiceStart(DoNetworkBrand.ServiceHours hours, long time) {
        long next = Long.MAX_VALUE;
        if (hours != null && hours.getNormal() != null) {
            for (DoNetworkBrand.NormalServiceHour hour : hours.getNormal()) {
                final Calendar start = Calendar.getInstance();
                start.setTimeInMillis(time);
                start.set(Calendar.HOUR_OF_DAY, hour.getBHr());
                start.set(Calendar.MINUTE, hour.getBMin());
                start.set(Calendar.SECOND, 0);
                start.set(Calendar.MILLISECOND, 0);
                start.add(Calendar.DAY_OF_MONTH, (hour.getBDay() - (start.get(Calendar.DAY_OF_WEEK) - 1) + 7) % 7);
                if (start.getTimeInMillis() <= time) {
                    start.add(Calendar.DAY_OF_MONTH, 7);
                }
                next = Math.min(next, start.getTimeInMillis());
            }
        }
        if (hours != null && hours.getSpecial() != null) {
            final Calendar now = Calendar.getInstance();
            now.setTimeInMillis(time);
            for (DoNetworkBrand.SpecialServiceHour hour : hours.getSpecial()) {
                long start = specialTime(now.get(Calendar.YEAR), hour.getBMon(), hour.getBDate(), hour.getBHr(), hour.getBMin());
                if (start <= time) {
                    start = specialTime(now.get(Calendar.YEAR) + 1, hour.getBMon(), hour.getBDate(), hour.getBHr(), hour.getBMin());
                }
                next = Math.min(next, start);
            }
        }
        return next == Long.MAX_VALUE ? 0 : next;
    }

    private static int weekMinute(int day, int hour, int minute) {
        return (day * 24 + hour) * 60 + minute;
    }

    private static long specialTime(int year, int month, int date, int hour, int minute) {
        final Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, date, hour, minute);
        return calendar.getTimeInMillis();
    }

    // ------------------------------------------------------------------------------------------
    // The caller's device and guest calls
    // ------------------------------------------------------------------------------------------

    private static final String KEY_LAST_GUEST_CALL_DAY = "ONE_TO_ONE_LAST_GUEST_CALL_DAY";
    private static final String KEY_GUEST_UNDERAGE = "ONE_TO_ONE_GUEST_UNDERAGE";

    /** A guest may call once a day: true while no guest call was made today. */
    public static boolean isNewDay() {
        return !today().equals(PreferenceHelper.getString(KEY_LAST_GUEST_CALL_DAY, ""));
    }

    private static String today() {
        final Calendar now = Calendar.getInstance();
        return String.format(Locale.US, "%04d-%02d-%02d", now.get(Calendar.YEAR),
                now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
    }

    /** Whether the age check has verified this guest as below the legal age (the guest said no). */
    public static boolean isAgeVerified() {
        return PreferenceHelper.getBoolean(KEY_GUEST_UNDERAGE, false);
    }

    /** Tells the consultation server this device's push token for the signed-in account. */
    public static void updateDeviceInfo() {
        final String token = AccountManager.getAccountToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        DoNetworkUser.updateDevice(token, Value.getPushToken());
    }

    /** The consultation's deep link opened from the given source (its SourceType). */
    public static Uri buildConsultationUri(YMKOneToOneConsultationEvent.Source source) {
        return new Uri.Builder()
                .scheme(PfCommon.getContext().getString(R.string.appscheme))
                .authority("videoconsultation")
                .appendQueryParameter("SourceType", source.getName())
                .build();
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
