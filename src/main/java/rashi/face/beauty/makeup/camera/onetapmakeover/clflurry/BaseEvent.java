/*
 * Base for analytics events. Each subclass constructor fills a string map and hands it to
 * addCommonParams, which appends session and country keys, strips null values and keeps the map as
 * the event's params. Sending passes the whole event to CLFlurryAgentHelper. All events share
 * static state: the session id pair written by sessionListener, the barcode campaign, customer and
 * store ids, and the initial and referrer values kept in SessionInfo through the record and set
 * methods. Events built with the one-argument constructor have a null version, so buildVersionMap
 * and buildOperationMap cannot be used with them.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torletro.uma.countly.CountlySdk;
import com.renvivel.analytics.SessionInfo;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.Base64Utils;
import com.pf.common.utility.StringUtils2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.setting.StoreProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ExclusiveModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

public class BaseEvent {
    /**
     * Event name before any mode prefix is added; see getPrefixedName.
     */
    final private String eventName;
    private final String version;

    /**
     * Barcode-scan ids set through the static setters below. buildCommonParams reads them only
     * when the event's own "source" param is "barcode_scan". They are volatile, so a value set on
     * one thread is seen by another thread that builds params.
     */
    private static volatile String storeId = "";
    private static volatile String customerId = "";
    private static volatile String campaignId = "";

    /**
     * Keeps the current session id and its index for the common event params.
     */
    public static final CountlySdk.SessionListener sessionListener = new CountlySdk.SessionListener() {
        @Override
        public void onSessionStart(String id, String index) {
            sessionId = id;
            sessionIdIndex = index;
        }

        @Override
        public void onSessionEnd(String id, String index) {
        }
    };

    /**
     * Both start empty until the first session-start callback; addCommonParams copies whatever
     * pair is current when an event is built.
     */
    private static String sessionId = "";
    private static String sessionIdIndex = "";

    @Nullable
    Map<String, String> params;
    /**
     * Always 1 from the constructor; no shown code changes it.
     */
    private int sendType;

    /**
     * Leaves the version null, so events created this way cannot call buildVersionMap.
     */
    @Deprecated
    public BaseEvent(final String name) {
        this(name, null);
    }

    public BaseEvent(final String name, @Nullable String version) {
        eventName = name;
        this.version = version;
        this.sendType = 1;
    }

    /**
     * ExclusiveModeUnit takes priority over the brand-mode flag. For example, "YMK_Capture"
     * becomes "ExclusiveMode_YMK_Capture" when both are on, and stays unchanged when neither is.
     */
    String getPrefixedName() {
        if (ExclusiveModeUnit.isActive())
            return "ExclusiveMode_" + eventName;
        else if (CLFlurryAgentHelper.useBrandModePrefix) {
            return "BrandMode_" + eventName;
        }
        else
            return eventName;
    }

    /**
     * The first call copies the given map, so later changes to the caller's map do not reach the
     * event. Later calls merge into the existing map, and a new value replaces an old one for the
     * same key.
     */
    void addParams(Map<String, String> params) {
        if (this.params == null) {
            this.params = new HashMap<>(params);
        } else {
            this.params.putAll(params);
        }
    }

    @Nullable
    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Changes the caller's map in place and keeps that same map as params, replacing anything set
     * by addParams rather than merging with it. A null map returns before params is touched.
     */
    public void addCommonParams(@Nullable final Map<String, String> eventParams) {
        if (eventParams == null) {
            return;
        }
        // These keys are added before the null sweep, so a null country code is removed like any
        // other null value.
        eventParams.put("session_id", sessionId);
        eventParams.put("session_id_idx", sessionIdIndex);
        eventParams.put("app_country", RegionUtils.getCountryCode());

        // Null keys are gathered first and removed in a second loop, because removing entries
        // while iterating the entry set would throw ConcurrentModificationException.
        Collection<String> nullKeys = new ArrayList<>();
        for(Map.Entry<String, String> e : eventParams.entrySet()) {
            String key = e.getKey();
            String value = e.getValue();
            if (value == null)
                nullKeys.add(key);
        }
        for (String key : nullKeys) {
            eventParams.remove(key);
        }

        // The map can only be empty here if the three keys above were also null; params then
        // becomes null rather than an empty map.
        if (eventParams.isEmpty())
            this.params = null;
        else
            this.params = eventParams;
    }

    public int getSendType() {
        return this.sendType;
    }

    /**
     * Older form that puts both keys at once and takes the version as an argument instead of from
     * the constructor.
     */
    @Deprecated
    static Map<String, String> buildVersionParams(String ver, String op) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("ver", ver);
        params.put("operation", op);

        return params;
    }

    final Map<String, String> buildVersionMap() {
        Map<String, String> params = new HashMap<String, String>();

        // Requires a non-null version, which Preconditions2.checkNotNull checks with the message
        // shown.
        params.put("ver", Preconditions2.checkNotNull(version, "mVersion can't be null"));

        return params;
    }

    /**
     * Same as buildVersionMap plus the "operation" key, so it also needs a non-null version.
     */
    final Map<String, String> buildOperationMap(String op) {
        Map<String, String> params = buildVersionMap();

        params.put("operation", op);

        return params;
    }

    /**
     * Writes "1" or "0"; addNetworkStatus writes the same key as "yes" or "no" instead.
     */
    @Deprecated
    static void addNetworkParam(Map<String, String> params) {
        params.put("network", String.valueOf(YMKNetworkAPI.isNetworkAvailable() ? 1 : 0));
    }

    static void addNetworkStatus(@NonNull Map<String, String> params) {
        params.put("network", yesNo(YMKNetworkAPI.isNetworkAvailable()));
    }

    /**
     * Hands the whole event to CLFlurryAgentHelper.logEvent; sendEvent below makes the same call.
     */
    public final void send() {
        CLFlurryAgentHelper.logEvent(this);
    }

    public final void sendEvent() {
        send();
    }

    /**
     * Same handoff as send, through the helper's later and immediate variants.
     */
    final void sendLater() {
        CLFlurryAgentHelper.logEventLater(this);
    }

    final void sendImmediately() {
        CLFlurryAgentHelper.logEventImmediately(this);
    }

    /**
     * Stores the push as both the referrer and the initial values: "push_notification" and the
     * title, with a null or empty title stored as "".
     */
    public static void recordPushNotification(@Nullable String title) {
        setReferrerSource("push_notification");
        setReferrerId(TextUtils.isEmpty(title) ? "" : title);
        setInitialId("push_notification");
        setInitialSource(TextUtils.isEmpty(title) ? "" : title);
    }

    /**
     * Only the referrer values get fallbacks; the initial id and source receive the raw arguments.
     * For example, a null action with a URL gives referrer source "deeplink", referrer id the URL,
     * initial id null and initial source the URL.
     */
    public static void recordDeeplink(@Nullable String deepLinkAction, @Nullable String url) {
        setReferrerSource(TextUtils.isEmpty(deepLinkAction)? "deeplink" : deepLinkAction);
        setReferrerId(TextUtils.isEmpty(url) ? "" : url);
        setInitialId(deepLinkAction);
        setInitialSource(url);
    }

    /**
     * The type goes to the initial id and the id to the initial source, the same order the two
     * record methods use.
     */
    public static void setSessionSource(@Nullable final String type, @Nullable final String id) {
        setInitialId(type);
        setInitialSource(id);
    }

    /**
     * Builds a fresh map on each call and only reads params, to check its "source" value.
     */
    public Map<String, String> buildCommonParams() {
        Map<String, String> commonParams = new HashMap<>();
        // Subclasses that override skipInitialSource, such as PushNotificationShowEvent, leave out
        // both initial keys; empty values are left out as well.
        if (!skipInitialSource()) {
            if (!TextUtils.isEmpty(getInitialSource())) {
                commonParams.put("initial_source", getInitialSource());
            }
            if (!TextUtils.isEmpty(getInitialId())) {
                commonParams.put("initial_id", getInitialId());
            }
        }
        commonParams.put("app_type", StoreProvider.CURRENT.isChina() ? "china" : "generic");
        commonParams.put("appversion_index", "30191731");

        // The quick-launch keys appear only while that state is enabled; storeId and ba_id also
        // need non-empty values from ConsultationModeUnit.
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()) {
            commonParams.put("brand_id", QuickLaunchPreferenceHelper.QuickLaunchState.getBrandId());
            commonParams.put("active", yesNo(ConsultationModeUnit.isActivated()));
            commonParams.put("server_type", YMKNetworkAPI.isTestServer() ? "test" : "production");
            if (!TextUtils.isEmpty(ConsultationModeUnit.getStoreId())) {
                commonParams.put("storeId", ConsultationModeUnit.getStoreId());
            }
            if (!TextUtils.isEmpty(ConsultationModeUnit.getBrandUrl())) {
                commonParams.put("ba_id", ConsultationModeUnit.getBrandUrl());
            }

            // The brand-mode session and camera type are added only when the session value is
            // positive; zero or a negative value adds neither.
            long brandmodeSession = SessionStartEvent.getBrandModeSession();
            if (brandmodeSession > 0) {
                commonParams.put("brandmode_session", String.valueOf(brandmodeSession));
                commonParams.put("cam_type", EventHelper.getCamTypeName());
            }
        }

        if (ExclusiveModeUnit.isActive() && !TextUtils.isEmpty(ExclusiveModeUnit.getModeKey())) {
            commonParams.put("emid", ExclusiveModeUnit.getModeKey());
        }

        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.getRequester())) {
            // The requester is sent Base64-encoded rather than as plain text.
            commonParams.put("requester", Base64Utils.encodeBase64(QuickLaunchPreferenceHelper.getRequester()));
        }

        // Only events whose own params carry source "barcode_scan" get the static campaign,
        // customer and store ids. A non-empty static store id overwrites any storeId written from
        // ConsultationModeUnit above.
        if (params != null && "barcode_scan".equals(params.get("source"))) {
            String campaignId = getCampaignId();
            if (!StringUtils2.isEmpty(campaignId)) {
                commonParams.put("campaign_id", campaignId);
            }

            String customerId = getCustomerId();
            if (!StringUtils2.isEmpty(customerId)) {
                commonParams.put("customer_id", customerId);
            }

            String storeId = getStoreId();
            if (!StringUtils2.isEmpty(storeId)) {
                commonParams.put("storeId", storeId);
            }

        }

        return commonParams;
    }

    /**
     * Reads the referrer source and id from SessionInfo into session_source and session_source_id,
     * skipping each one that is empty.
     */
    static void addSessionSource(@NonNull Map<String, String> params) {
        if (!TextUtils.isEmpty(getSessionSource())) {
            params.put("session_source", getSessionSource());
        }
        if (!TextUtils.isEmpty(getSessionSourceId())) {
            params.put("session_source_id", getSessionSourceId());
        }
    }

    private static void setReferrerId(final String source) {
        SessionInfo.setReferrerId(source);
    }

    private static void setReferrerSource(final String type) {
        SessionInfo.setReferrerSource(type);
    }

    private static String getInitialId() {
        return SessionInfo.getInitialId();
    }

    private static String getInitialSource() {
        return SessionInfo.getInitialSource();
    }

    private static void setInitialId(final String type) {
        SessionInfo.setInitialId(type);
    }

    private static void setInitialSource(final String source) {
        SessionInfo.setInitialSource(source);
    }

    public static void setCampaignId(String campaignId) {
        BaseEvent.campaignId = campaignId;
    }

    public static void setCustomerId(String customerId) {
        BaseEvent.customerId = customerId;
    }

    public static void setStoreId(String storeId) {
        BaseEvent.storeId = storeId;
    }

    private static String getSessionSource() {
        return SessionInfo.getReferrerSource();
    }

    private static String getSessionSourceId() {
        return SessionInfo.getReferrerId();
    }

    private static String getCampaignId() {
        return campaignId;
    }

    private static String getCustomerId() {
        return customerId;
    }

    private static String getStoreId() {
        return storeId;
    }

    /**
     * Cross extras take priority: if either one is present both are read, and a missing one is
     * passed as null. Otherwise the data URI's query is used, so "?CrossType=a&CrossId=b" sets
     * initial id "a" and initial source "b".
     */
    public static void applyCrossIntent(Intent intent) {
        if (intent == null)
            return;

        if (intent.hasExtra("CrossType") || intent.hasExtra("CrossId")) {
            setSessionSource(intent.getStringExtra("CrossType"), intent.getStringExtra("CrossId"));
        } else if (intent.getData() != null && !TextUtils.isEmpty(intent.getData().toString())) {
            setSessionSource(intent.getData().getQueryParameter("CrossType"), intent.getData().getQueryParameter("CrossId"));
        }
    }

    /**
     * TimeUnit conversion truncates, so 1999999 nanoseconds gives "1".
     */
    protected static String nanosToMillisString(long nanoValue) {
        return String.valueOf(TimeUnit.MILLISECONDS.convert(nanoValue, TimeUnit.NANOSECONDS));
    }

    static String yesNo(boolean flag) {
        return flag ? "yes" : "no"; // NON-NLS
    }

    static String onOff(boolean flag) {
        return flag ? "on" : "off"; // NON-NLS
    }

    /**
     * Subclasses override this to drop initial_source and initial_id from buildCommonParams.
     */
    boolean skipInitialSource() {
        return false;
    }

    public interface TryoutEventSupplier {
        @Nullable
        YMKTryoutEvent getTryoutEvent();
    }
}
